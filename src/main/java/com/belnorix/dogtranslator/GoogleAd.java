/*
 * Loads a banner into the activity's adVi view and keeps one interstitial loaded. showInterstitial
 * hides the current screen and shows the ad; when the ad closes, the listener reloads it and moves
 * the ScreenController on in the stored direction. showInterstitialWithoutScreens shows the ad
 * with no screen change. Both show methods return false and do nothing while no ad is loaded.
 */
package com.belnorix.dogtranslator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class GoogleAd extends Application {

    public InterstitialAd interstitial;
    Activity activity;
    AdRequest adRequest;
    boolean isOnBack,
            isInterstitialShowing,
            isWithScreens;

    /**
     * The context must be an Activity, because the banner is looked up among its views; activity
     * is assigned before initBanner needs it.
     */
    public GoogleAd(Context context) {
        activity = (Activity) context;
        initInterstitial(context);
        initBanner(context);
    }

    private void initBanner(Context context) {
        AdView mAdView = activity.findViewById(R.id.adVi);
        AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
        adRequestBannerBuilder.addTestDevice(context.getString(R.string.tester_id));
        AdRequest adRequestBanner = adRequestBannerBuilder.build();
        mAdView.loadAd(adRequestBanner);
    }

    private void initInterstitial(Context context) {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(context.getString(R.string.banner_inter));
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice(context.getString(R.string.tester_id));
        // Kept in a field so onAdClosed can reuse it for every reload.
        adRequest = adRequestBuilder.build();

        interstitial.setAdListener(new AdListener() {
            // Loads the next ad before moving on, then shows the screen that showInterstitial hid,
            // using the direction stored there. An ad shown without screens changes none.
            public void onAdClosed() {
                interstitial.loadAd(adRequest);
                isInterstitialShowing = false;
                if (isWithScreens) MainActivity.screenController.showNextScreen(isOnBack);
            }
        });

        interstitial.loadAd(adRequest);
    }

    public boolean showInterstitial(boolean isOnBack) {
        this.isOnBack = isOnBack;
        if (interstitial != null && interstitial.isLoaded()) {
            isInterstitialShowing = true;
            // Tells onAdClosed to finish the screen change that hidePrevScreen below begins.
            isWithScreens = true;
            interstitial.show();
            MainActivity.screenController.hidePrevScreen(isOnBack);
            return true;
        } else return false;
    }

    public boolean showInterstitialWithoutScreens() {
        if (interstitial != null && interstitial.isLoaded()) {
            isInterstitialShowing = true;
            isWithScreens = false;
            interstitial.show();
            return true;
        } else return false;
    }
}
