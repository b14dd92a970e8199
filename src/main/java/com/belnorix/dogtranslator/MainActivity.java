/*
 * Runs a joke dog translator across three screens: start, a choice between two dog types, and the
 * translator. Holding the mic button only times the press, and each full second held queues two
 * random clips of the chosen type for the play button. Most taps bump the static actionCounter.
 * Once the counter passes 1, the next move goes through a Google interstitial or the in-house ad,
 * and that ad then finishes the screen change through ScreenController.
 */
package com.belnorix.dogtranslator;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import java.util.Date;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    final int SCREEN_ANIMATION_DELAY = 0;
    final int SCREEN_ANIMATION_DURATION = 300;
    boolean isSecondPlayback;
    int[] IDs;
    int queue;
    Random random;
    MediaPlayer mediaPlayer;
    View[] screens;
    int currentType;
    TextView textView, cloudTextView;
    LinearLayout linearLayout;
    GoogleAd googleAd;
    BelnorixAds belnorixAds;
    private boolean isPlaying = false;
    private boolean isPressing = false;
    Date micStartDate;
    /**
     * Shared with both ad classes, which finish screen changes after their ads close.
     */
    public static ScreenController screenController;
    /**
     * True when the last due ad was a Google interstitial, so the next back move shows the
     * in-house ad instead.
     */
    static boolean isInnerAds;
    /**
     * Counts user actions between ad slots and is reset to 0 whenever an ad slot comes due.
     */
    static int actionCounter = 0;

    /**
     * LIFECYCLE
     **/
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Lets the app load code split across several dex files on platforms without built-in
        // multidex support.
        MultiDex.install(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees whichever player is current, either the last clip's or the placeholder from
        // initSounds.
        mediaPlayer.release();
    }

    /**
     * initScreens runs first so screenController and the views exist before any handler can fire.
     * chooseType(0) starts with no dog chosen and the forward button hidden.
     */
    private void init() {
        initScreens();
        initButtons();
        initSounds();
        initAds();
        chooseType(0);
    }

    private void initAds() {
        isSecondPlayback = false;
        googleAd = new GoogleAd(this);
        belnorixAds = new BelnorixAds();
        belnorixAds.init(R.layout.belnorix_ads, this);
    }

    private void initSounds() {
        micStartDate = new Date();
        // Indices 0 to 9 hold the clips for dog type 1 and 10 to 19 those for type 2;
        // playRandomSound relies on this layout.
        IDs = new int[20];
        IDs[0] = R.raw.a1;
        IDs[1] = R.raw.a2;
        IDs[2] = R.raw.a3;
        IDs[3] = R.raw.a4;
        IDs[4] = R.raw.a5;
        IDs[5] = R.raw.a6;
        IDs[6] = R.raw.a7;
        IDs[7] = R.raw.a8;
        IDs[8] = R.raw.a9;
        IDs[9] = R.raw.a10;
        IDs[10] = R.raw.b1;
        IDs[11] = R.raw.b2;
        IDs[12] = R.raw.b3;
        IDs[13] = R.raw.b4;
        IDs[14] = R.raw.b5;
        IDs[15] = R.raw.b6;
        IDs[16] = R.raw.b7;
        IDs[17] = R.raw.b8;
        IDs[18] = R.raw.b9;
        IDs[19] = R.raw.b10;
        queue = 0;
        random = new Random(System.currentTimeMillis());
        // An unprepared placeholder, so the first playRandomSound and onDestroy always have a
        // player to release.
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Ad slot for a screen move; at counts below 2 it only changes screen. Otherwise, a back move
     * right after a Google ad uses the in-house ad. Any other move tries the interstitial first
     * and falls back to the in-house ad, which itself changes screen directly when not ready.
     * Every branch therefore gives one screen change, either now or when the ad closes. Example:
     * start (counter 0, plain change, then 1), type 1 (2), forward (2 > 1, ad, reset to 0, then
     * 1).
     */
    void showMixInterstitial(boolean isOnBack) {
        if (actionCounter > 1) {
            actionCounter = 0;

            if (isOnBack && isInnerAds) {
                belnorixAds.showAd(getFragmentManager(), "NLA", isOnBack);
                isInnerAds = false;
            } else if (!googleAd.showInterstitial(isOnBack)) {
                belnorixAds.showAd(getFragmentManager(), "NLA", isOnBack);
                isInnerAds = false;
            } else isInnerAds = true;
        } else {
            screenController.changeScreen(isOnBack);
        }
    }

    /**
     * Same counter rule for ads outside navigation. If no interstitial is loaded, nothing is
     * shown, but the counter has already been reset.
     */
    void showMixInterstitialWithoutScreens() {
        if (actionCounter > 1) {
            actionCounter = 0;
            googleAd.showInterstitialWithoutScreens();
        }
    }

    /**
     * SOUNDS
     **/

    private void queueEnd() {
        isPlaying = false;
        textView.setText(R.string.press_mic_again);

        // isSecondPlayback flips on every finished queue, so an ad is tried only after every second
        // playback, and only if the counter is due.
        if (isSecondPlayback) showMixInterstitialWithoutScreens();
        isSecondPlayback = !isSecondPlayback;
    }

    /**
     * Releases the previous player and creates one for a random clip of the current type: type 1
     * gives index 0 to 9, type 2 gives 10 to 19. Each completion decrements queue and chains the
     * next clip while queue stays above 0, then queueEnd runs.
     */
    private void playRandomSound() {
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, IDs[(currentType - 1) * 10 + random.nextInt(10)]);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                queue--;
                if (queue > 0) {
                    playRandomSound();
                } else {
                    queueEnd();
                }
            }
        });

        mediaPlayer.start();
        isPlaying = true;
    }

    private void initScreens() {
        screenController = new ScreenController();
        screenController.addScreen(findViewById(R.id.screen_start));
        screenController.addScreen(findViewById(R.id.screen_choose));
        screenController.addScreen(findViewById(R.id.screen_translator));
        textView = findViewById(R.id.textview);
        cloudTextView = findViewById(R.id.text_view_cloud);
        linearLayout = findViewById(R.id.linear_layout_dog);
    }

    private void initButtons() {
        findViewById(R.id.btn_start_start).setOnClickListener(this);
        findViewById(R.id.btn_start_more).setOnClickListener(this);
        findViewById(R.id.btn_choose_back).setOnClickListener(this);
        findViewById(R.id.btn_choose_forward).setOnClickListener(this);
        findViewById(R.id.btn_choose_type1).setOnClickListener(this);
        findViewById(R.id.btn_choose_type2).setOnClickListener(this);
        findViewById(R.id.btn_translate_play).setOnClickListener(this);

        // A touch listener rather than a click listener, so both press and release are seen.
        // Returning true on ACTION_DOWN makes the view deliver the later UP or CANCEL to this
        // listener. While clips play, presses are ignored.
        findViewById(R.id.btn_translate_mic).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!isPlaying) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        actionCounter++;
                        startMic();
                        return true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                        stopMic();
                    return false;
                } else return false;
            }
        });
    }

    private void startMic() {
        // Reuses the single Date as the press start time that stopMic reads.
        micStartDate.setTime(System.currentTimeMillis());
        Log.d("Mic", "start " + micStartDate.getTime());
        textView.setVisibility(View.INVISIBLE);
        linearLayout.setVisibility(View.VISIBLE);
        isPressing = true;
        // Polls isPressing every 20 ms and ends once stopMic clears it. Views may only be touched
        // on the UI thread, so the text change is posted there. After about 51 ticks (elapsed
        // passes 1000) the text is refreshed.
        new Thread() {
            int elapsed = 0;

            public void run() {
                while (isPressing) {
                    try {
                        if (elapsed > 1000) {
                            elapsed = 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    changeCloudText();
                                }
                            });
                        } else {
                            elapsed += 20;
                        }
                        sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Builds five random symbols from five choices plus one of three end marks, giving six
     * characters such as @#%*@?.
     */
    private void changeCloudText() {
        String text = "";
        for (int i = 0; i < 5; i++) {
            switch (random.nextInt(5)) {
                case 0:
                    text += "%";
                    break;
                case 1:
                    text += "#";
                    break;
                case 2:
                    text += "*";
                    break;
                case 3:
                    text += "@";
                    break;
                case 4:
                    text += "$";
                    break;
            }
        }
        switch (random.nextInt(3)) {
            case 0:
                text += ".";
                break;
            case 1:
                text += "?";
                break;
            case 2:
                text += "!";
                break;
        }
        cloudTextView.setText(text);
    }

    private void stopMic() {
        isPressing = false;
        textView.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.INVISIBLE);
        // Elapsed time is negated by dividing by -1000, and integer division drops the fraction.
        // Held 2700 ms gives 2 seconds and a queue of 4 clips; under one second gives 0, so the
        // prompt stays.
        long seconds = (micStartDate.getTime() - System.currentTimeMillis()) / -1000;
        Log.d("Mic", "stop " + seconds);
        queue = (int) seconds * 2;
        if (queue == 0) textView.setText(R.string.press_mic_text);
        else textView.setText(R.string.recording_is_ready);
    }

    /**
     * BUTTONS
     **/
    @Override
    public void onClick(View view) {
        // The start button's chooseType(0) clears any earlier choice; the forward button resets
        // the translator view to its prompt before that screen appears.
        switch (view.getId()) {
            case R.id.btn_start_start:
                showMixInterstitial(false);
                chooseType(0);
                actionCounter++;
                break;
            case R.id.btn_start_more:
                actionCounter++;
                moreGames();
                break;
            case R.id.btn_choose_type1:
                actionCounter++;
                chooseType(1);
                break;
            case R.id.btn_choose_type2:
                actionCounter++;
                chooseType(2);
                break;
            case R.id.btn_choose_back:
                showMixInterstitial(true);
                actionCounter++;
                break;
            case R.id.btn_choose_forward:
                showMixInterstitial(false);
                actionCounter++;
                textView.setText(R.string.press_mic_text);
                linearLayout.setVisibility(View.INVISIBLE);
                textView.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_translate_play:
                actionCounter++;
                // With nothing recorded, the tap only counts as an action.
                if (queue > 0) playRandomSound();
                break;
        }
    }

    /**
     * Type 0 means no choice: both checks and the forward button are hidden, so the translator
     * cannot be reached without a type. Types 1 and 2 mark their own check and set the dog
     * picture.
     */
    private void chooseType(int type) {
        currentType = type;
        switch (type) {
            case 0:
                findViewById(R.id.check1).setVisibility(View.INVISIBLE);
                findViewById(R.id.check2).setVisibility(View.INVISIBLE);
                findViewById(R.id.btn_choose_forward).setVisibility(View.INVISIBLE);
                break;
            case 1:
                findViewById(R.id.check1).setVisibility(View.VISIBLE);
                findViewById(R.id.check2).setVisibility(View.INVISIBLE);
                findViewById(R.id.btn_choose_forward).setVisibility(View.VISIBLE);
                linearLayout.setBackground(getResources().getDrawable(R.mipmap.dog_full_hd));
                break;
            case 2:
                findViewById(R.id.check1).setVisibility(View.INVISIBLE);
                findViewById(R.id.check2).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_choose_forward).setVisibility(View.VISIBLE);
                linearLayout.setBackground(getResources().getDrawable(R.mipmap.dog_full_hd_2));
                break;
        }
    }


    public void onBackPressed() {
        // Clearing queue drops the recording and ends any running chain after the current clip:
        // the completion handler takes queue to -1, which is not above 0, so queueEnd runs. When
        // neither the translator nor the choose screen is visible, the default back behaviour
        // runs.
        queue = 0;
        if (findViewById(R.id.screen_translator).getVisibility() == View.VISIBLE) {
            showMixInterstitial(true);
            actionCounter++;
            chooseType(0);
        } else if (findViewById(R.id.screen_choose).getVisibility() == View.VISIBLE) {
            showMixInterstitial(true);
            actionCounter++;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the store app link from resources and falls back to the web link when no activity can
     * handle it.
     */
    private void moreGames() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.market_app))));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.market_web))));
        }
    }

    /**
     * SCREEN CHOOSER
     **/
    private void toScreen(int requiredScreen) {

        // Index 1 is the choose screen, and going there resets the type choice. Every other screen
        // fades out and the required one fades in.
        if (requiredScreen == 1) {
            chooseType(0);
        }
        for (int y = 0; y < screens.length; y++) {
            if (y != requiredScreen) setViewVisibility(screens[y], false);
            else setViewVisibility(screens[y], true);
        }
    }

    /**
     * Fades the view in or out over SCREEN_ANIMATION_DURATION ms; the listener from getListener
     * switches its visibility.
     */
    void setViewVisibility(final View view, boolean toVisible) {
        if (toVisible)
            YoYo.with(Techniques.FadeIn)
                    .withListener(getListener(view, true))
                    .duration(SCREEN_ANIMATION_DURATION)
                    .delay(SCREEN_ANIMATION_DELAY)
                    .playOn(view);
        else
            YoYo.with(Techniques.FadeOut)
                    .withListener(getListener(view, false))
                    .duration(SCREEN_ANIMATION_DURATION)
                    .delay(SCREEN_ANIMATION_DELAY)
                    .playOn(view);
    }

    /**
     * Fade-in makes the view visible at near-zero alpha when the animation starts, so it does not
     * flash at full opacity. Fade-out hides the view when done and restores alpha to 1, so a later
     * plain setVisibility from ScreenController shows it fully opaque.
     */
    private Animator.AnimatorListener getListener(final View view, final boolean isIn) {
        if (isIn) {
            return new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setAlpha(0.01f);
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
        } else {
            return new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setAlpha(1f);
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };

        }
    }

}
