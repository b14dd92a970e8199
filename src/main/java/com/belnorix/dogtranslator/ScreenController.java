/*
 * Tracks which added screen is current and steps one screen forward or back, hiding the old screen
 * and showing its neighbour. Callers may split the two halves so an ad can appear in between.
 * Screens are indexed in the order added, and moves past either end are ignored.
 */
package com.belnorix.dogtranslator;

import android.view.View;

import java.util.ArrayList;

class ScreenController {

    private ArrayList<View> screens = new ArrayList<>();
    private int currentScreen;

    void addScreen(View screen) {
        screens.add(screen);
    }

    /**
     * Uses the same bounds as showNextScreen and leaves currentScreen unchanged, so each hide is
     * followed by its matching show.
     */
    void hidePrevScreen(boolean isOnBack) {
        if (isOnBack) {
            if (currentScreen != 0) {
                screens.get(currentScreen).setVisibility(View.INVISIBLE);
            }
        } else {
            if (currentScreen < screens.size() - 1) {
                screens.get(currentScreen).setVisibility(View.INVISIBLE);
            }
        }
    }

    void showNextScreen(boolean isOnBack) {
        if (isOnBack) {
            if (currentScreen != 0) {
                screens.get(--currentScreen).setVisibility(View.VISIBLE);
            }
        } else {
            if (currentScreen < screens.size() - 1) {
                screens.get(++currentScreen).setVisibility(View.VISIBLE);
            }
        }
    }

    void changeScreen(boolean isOnBack) {
        hidePrevScreen(isOnBack);
        showNextScreen(isOnBack);
    }
}
