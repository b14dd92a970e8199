/*
 * Robolectric tests that drive MainActivity through its start, choose and translator screens by
 * clicking views, dispatching mic touches and running the paused main looper, then check
 * visibility, texts, started intents, queued and played sounds and ad state. setUp resets the
 * shared state: the static actionCounter and isInnerAds, which decide when an ad break falls, and
 * a ShadowMediaPlayer info provider that records every data source the activity plays into played.
 * Tests that need in-house ads first write a JSON database into a temporary folder with database()
 * and app(), then call launch(); tearDown clears the property that points at that file. Most tests
 * begin with launch() or toTranslator(), which set controller and activity.
 */
package com.belnorix.dogtranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Data sources handed to MediaPlayer, in play order, appended by the provider set in setUp;
     * tests compare its size with the queued count.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() {
        // Both fields are static, so they outlive one test; resetting them keeps an earlier test's
        // count or flag from moving the next ad break.
        MainActivity.actionCounter = 0;
        MainActivity.isInnerAds = false;
        // Each data source is recorded, then given MediaInfo(100, 0): a 100 ms sound with no
        // preparation delay, so one idle() of 10 s lets a whole queue play out.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            played.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    @After
    public void tearDown() {
        // Without this, a later test that never calls database() would read the previous test's
        // file instead of the stub's default path.
        System.clearProperty("firebase.database");
    }

    // ---- jobs 1 to 9 ----

    @Test
    public void launchShowsStartScreenAndLoadsAds() {
        launch();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shown(R.id.screen_start));
        assertFalse(shown(R.id.screen_choose));
        assertFalse(shown(R.id.screen_translator));
        // Ad is the text the AdView stub sets in loadAd, so this shows the banner was loaded.
        assertEquals("Ad", text(R.id.adVi));
        // The interstitial stub fills on every load, so it reads loaded right after launch.
        assertTrue(activity.googleAd.interstitial.isLoaded());
        assertTrue(activity.belnorixAds.ready);
        assertEquals(0, activity.currentType);
    }

    @Test
    public void startOpensChooseScreen() {
        launch();
        click(R.id.btn_start_start);
        assertFalse(shown(R.id.screen_start));
        assertTrue(shown(R.id.screen_choose));
    }

    @Test
    public void moreAppsOpensStoreAndFallsBackToWeb() {
        launch();
        click(R.id.btn_start_more);
        // Robolectric does not check resolution here, so every intent counts as started and the
        // first click records the store URI.
        assertEquals(activity.getString(R.string.market_app), shadowOf(activity).getNextStartedActivity().getDataString());

        // From here startActivity throws for an intent nothing resolves; only the web URI gets a
        // fake browser, so the test expects the store intent to fail and the activity to fall back
        // to the web page.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.market_web))), browser);
        click(R.id.btn_start_more);
        assertEquals(activity.getString(R.string.market_web), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void choosingADogShowsItsCheckAndPicture() {
        launch();
        click(R.id.btn_start_start);
        click(R.id.btn_choose_type1);
        assertTrue(shown(R.id.check1));
        assertFalse(shown(R.id.check2));
        assertTrue(shown(R.id.btn_choose_forward));
        assertEquals(R.mipmap.dog_full_hd, dogPicture());

        click(R.id.btn_choose_type2);
        assertFalse(shown(R.id.check1));
        assertTrue(shown(R.id.check2));
        assertEquals(R.mipmap.dog_full_hd_2, dogPicture());
    }

    @Test
    public void backButtonAndBackKeyReturnFromChooseToStart() {
        launch();
        click(R.id.btn_start_start);
        click(R.id.btn_choose_back);
        assertTrue(shown(R.id.screen_start));
        assertFalse(shown(R.id.screen_choose));

        // The first trip and the back step each counted as an action; resetting keeps the second
        // trip from landing on an ad break.
        MainActivity.actionCounter = 0;
        click(R.id.btn_start_start);
        activity.onBackPressed();
        assertTrue(shown(R.id.screen_start));
        assertFalse(shown(R.id.screen_choose));
    }

    @Test
    public void forwardOpensTranslatorWithPrompt() {
        toTranslator(1);
        assertTrue(shown(R.id.screen_translator));
        assertFalse(shown(R.id.screen_choose));
        assertEquals(activity.getString(R.string.press_mic_text), text(R.id.textview));
        assertFalse(shown(R.id.linear_layout_dog));
    }

    @Test
    public void holdingTheMicShowsTheDogAndQueuesTwoSoundsPerSecond() throws Exception {
        toTranslator(1);
        touchMic(MotionEvent.ACTION_DOWN);
        assertTrue(shown(R.id.linear_layout_dog));
        assertFalse(shown(R.id.textview));
        // Real time, not looper time: the test expects holding for 1.3 s at two sounds a second to
        // queue 2, and the cloud text to be filled by then.
        Thread.sleep(1300);
        idle();
        // Five symbols from %#*@$ followed by one of .?!, for example #%@$*!.
        assertTrue(text(R.id.text_view_cloud).matches("[%#*@$]{5}[.?!]"));
        touchMic(MotionEvent.ACTION_UP);
        assertEquals(2, activity.queue);
        assertEquals(activity.getString(R.string.recording_is_ready), text(R.id.textview));
        assertFalse(shown(R.id.linear_layout_dog));
    }

    @Test
    public void aShortPressQueuesNothingAndPlayThenPlaysNothing() throws Exception {
        toTranslator(1);
        // 300 ms at two sounds a second is 0.6, which the test expects to queue nothing.
        record(300);
        assertEquals(0, activity.queue);
        assertEquals(activity.getString(R.string.press_mic_text), text(R.id.textview));
        click(R.id.btn_translate_play);
        idle();
        assertTrue(played.isEmpty());
    }

    @Test
    public void playPlaysTheQueuedSoundsOfDogOneAndIgnoresTheMicMeanwhile() throws Exception {
        toTranslator(1);
        record(1300);
        click(R.id.btn_translate_play);
        // The mic press during playback must neither count as an action nor show the dog.
        int counter = MainActivity.actionCounter;
        touchMic(MotionEvent.ACTION_DOWN);
        assertFalse(shown(R.id.linear_layout_dog));
        assertEquals(counter, MainActivity.actionCounter);
        idle();
        assertEquals(2, played.size());
        // Every played source must be one of dog one's raw sounds, a1 to a10.
        assertTrue(sounds("a").containsAll(played));
        assertEquals(activity.getString(R.string.press_mic_again), text(R.id.textview));
    }

    @Test
    public void dogTwoPlaysOnlyItsOwnSounds() {
        toTranslator(2);
        // Set directly instead of recording three seconds.
        activity.queue = 6;
        click(R.id.btn_translate_play);
        idle();
        assertEquals(6, played.size());
        assertTrue(sounds("b").containsAll(played));

        activity.queue = 6;
        click(R.id.btn_translate_play);
        // Destroying mid-playback: the test expects the player released (END) and only the sound
        // the click started to be recorded, 6 + 1 = 7.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).getState());
        idle();
        assertEquals(7, played.size());
    }

    @Test
    public void backKeyStepsBackAndFinishesOnTheStartScreen() throws Exception {
        toTranslator(1);
        record(1300);
        // Reset so that neither back step falls on an ad break.
        MainActivity.actionCounter = 0;
        activity.onBackPressed();
        assertTrue(shown(R.id.screen_choose));
        assertFalse(shown(R.id.screen_translator));
        // Going back to choose is expected to clear the queue and the chosen dog, so forward stays
        // hidden until a dog is picked again.
        assertEquals(0, activity.queue);
        assertEquals(0, activity.currentType);
        assertFalse(shown(R.id.check1));
        assertFalse(shown(R.id.btn_choose_forward));

        activity.onBackPressed();
        assertTrue(shown(R.id.screen_start));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---- job 10: ad breaks ----

    @Test
    public void forwardBreakShowsTheInterstitialAndTheNextBackBreakTheInHouseDialog() {
        launch();
        // 2 is the value at which the tests expect the next action to take a break; after it the
        // counter is expected to be 1.
        MainActivity.actionCounter = 2;
        click(R.id.btn_start_start);
        assertEquals(1, MainActivity.actionCounter);
        assertFalse(shown(R.id.screen_start));
        assertFalse(shown(R.id.screen_choose));
        // The stub's show() uses the ad up and posts the close, so neither screen shows until
        // idle() runs that close.
        assertFalse(activity.googleAd.interstitial.isLoaded());
        idle();
        assertTrue(shown(R.id.screen_choose));
        // After the close the choose screen appears and the activity is expected to load a new
        // interstitial.
        assertTrue(activity.googleAd.interstitial.isLoaded());

        MainActivity.actionCounter = 2;
        click(R.id.btn_choose_back);
        idle();
        // The back break after a Google break is expected to use the in-house dialog fragment,
        // with both screens hidden until it closes.
        assertTrue(activity.belnorixAds.isAdded());
        assertFalse(shown(R.id.screen_choose));
        assertFalse(shown(R.id.screen_start));
        assertTrue(activity.googleAd.interstitial.isLoaded());
    }

    @Test
    public void withNoAdReadyTheScreenChangesAtOnce() throws Exception {
        // The app's own entry has is_advertised false and no is_promote; the test expects no
        // in-house app ready even though one app is advertised.
        database("\"com_belnorix_dogtranslator\": {\"is_advertised\": false}," + app("com_example_one", true, 0, "One"));
        launch();
        assertFalse(activity.belnorixAds.ready);
        assertTrue(activity.belnorixAds.apps.isEmpty());
        // A fresh interstitial that was never loaded, so no Google ad is ready either.
        activity.googleAd.interstitial = new InterstitialAd(activity);
        MainActivity.actionCounter = 2;
        click(R.id.btn_start_start);
        assertTrue(shown(R.id.screen_choose));
        assertFalse(shown(R.id.screen_start));

        MainActivity.actionCounter = 2;
        // In-house ads are chosen, but none is ready, so the back step changes screen at once.
        MainActivity.isInnerAds = true;
        click(R.id.btn_choose_back);
        assertTrue(shown(R.id.screen_start));
        assertFalse(shown(R.id.screen_choose));
    }

    @Test
    public void everySecondPlaybackShowsAnInterstitialWithNoScreenChangeWhenDue() {
        launch();
        click(R.id.btn_start_start);
        click(R.id.btn_choose_type1);
        MainActivity.actionCounter = 0;
        click(R.id.btn_choose_forward);
        MainActivity.actionCounter = 2;
        activity.onBackPressed(); // a Google break on the way back
        idle();
        click(R.id.btn_choose_type1);
        MainActivity.actionCounter = 0;
        click(R.id.btn_choose_forward);
        assertTrue(shown(R.id.screen_translator));

        playback();
        assertTrue(activity.googleAd.interstitial.isLoaded());
        // From 0, two playbacks are expected to raise the counter to 2, and the third to show the
        // interstitial while staying on the translator screen and reset the counter to 0.
        MainActivity.actionCounter = 0;
        playback();
        assertTrue(activity.googleAd.interstitial.isLoaded());
        playback();
        assertTrue(activity.googleAd.interstitial.isLoaded());
        assertEquals(2, MainActivity.actionCounter);
        playback();
        assertEquals(0, MainActivity.actionCounter);
        assertTrue(shown(R.id.screen_translator));
        assertFalse(shown(R.id.screen_choose));
    }

    // ---- job 11: in-house promotion ----

    @Test
    public void promotionShowsTheAppAndDownloadOpensItsStorePage() throws Exception {
        showPromotion();
        // These come from title_eng and offer_eng written by app().
        assertEquals("One", text(activity.belnorixAds.getView(), R.id.ad_title));
        assertEquals("Offer One", text(activity.belnorixAds.getView(), R.id.ad_offer));
        assertNotNull(((ImageView) activity.belnorixAds.getView().findViewById(R.id.ad_icon)).getDrawable());

        activity.belnorixAds.getView().findViewById(R.id.btn_download).performClick();
        // The key com_example_one is expected to become the package com.example.one in the store
        // URI.
        assertEquals("market://details?id=com.example.one", shadowOf(activity).getNextStartedActivity().getDataString());
        idle();
        // Downloading also closes the dialog, and since it was a back break the start screen
        // follows.
        assertFalse(activity.belnorixAds.isAdded());
        assertTrue(shown(R.id.screen_start));
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void promotionIsInRussianUnderRuRu() throws Exception {
        showPromotion();
        assertEquals("Один", text(activity.belnorixAds.getView(), R.id.ad_title));
        assertEquals("Предложение One", text(activity.belnorixAds.getView(), R.id.ad_offer));
    }

    @Test
    public void closingShowsTheNextScreenAndTheNextAppInPriorityOrder() throws Exception {
        // A and B have priority 0 and C priority 2; X is not advertised, so it must never show.
        database("\"com_belnorix_dogtranslator\": {\"is_promote\": true, \"is_advertised\": true, \"priority\": 0},"
                + app("com_example_a", true, 0, "A") + "," + app("com_example_b", true, 0, "B") + ","
                + app("com_example_c", true, 2, "C") + "," + app("com_example_x", false, 0, "X"));
        launch();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Odd rounds are back breaks, so closing is expected to show the start screen; even
            // rounds show the choose screen.
            boolean isOnBack = i % 2 == 1;
            activity.belnorixAds.showAd(activity.getFragmentManager(), "NLA", isOnBack);
            idle();
            titles.add(text(activity.belnorixAds.getView(), R.id.ad_title));
            activity.belnorixAds.getView().findViewById(R.id.btn_dismiss).performClick();
            idle();
            assertFalse(activity.belnorixAds.isAdded());
            assertTrue(shown(isOnBack ? R.id.screen_start : R.id.screen_choose));
        }
        // The test expects A and B first in either order, then C, then A or B again: equal
        // priorities in any order, lower values first.
        assertEquals(new HashSet<>(titles.subList(0, 2)), new HashSet<>(Arrays.asList("A", "B")));
        assertEquals("C", titles.get(2));
        assertTrue(Arrays.asList("A", "B").contains(titles.get(3)));
    }

    // ---- helpers ----

    private void launch() {
        // setup() runs create, start and resume and makes the activity visible; idle() then
        // delivers posted work such as the database read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        // Advances the paused main looper by 10 s and runs every task due by then, such as ad
        // closes, database callbacks and sound completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int dogPicture() {
        // getCreatedFromResId on the background's shadow drawable gives the mipmap id it was made
        // from.
        return shadowOf(activity.findViewById(R.id.linear_layout_dog).getBackground()).getCreatedFromResId();
    }

    private void toTranslator(int dog) {
        launch();
        click(R.id.btn_start_start);
        // Any value other than 1 picks dog two.
        click(dog == 1 ? R.id.btn_choose_type1 : R.id.btn_choose_type2);
        click(R.id.btn_choose_forward);
        idle();
    }

    private void touchMic(int action) {
        // Zero times, coordinates and meta state; only the action matters here.
        activity.findViewById(R.id.btn_translate_mic).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private void record(long millis) throws InterruptedException {
        touchMic(MotionEvent.ACTION_DOWN);
        Thread.sleep(millis);
        touchMic(MotionEvent.ACTION_UP);
    }

    private void playback() {
        // Queues two sounds without recording, so each call is one playback.
        activity.queue = 2;
        click(R.id.btn_translate_play);
        idle();
    }

    private Set<DataSource> sounds(String prefix) {
        Set<DataSource> sounds = new HashSet<>();
        for (int i = 1; i <= 10; i++) {
            // Assumes ten raw sounds per dog, named prefix plus 1 to 10, such as a1 or b10,
            // addressed by resource id in the URI.
            int id = activity.getResources().getIdentifier(prefix + i, "raw", activity.getPackageName());
            sounds.add(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + id));
        }
        return sounds;
    }

    private void database(String apps) throws Exception {
        // TemporaryFolder.newFile fails if the file exists, so a test can call this only once.
        File file = folder.newFile("database.json");
        Files.write(file.toPath(), ("{" + apps + "}").getBytes(StandardCharsets.UTF_8));
        // The Firebase stub reads this property when getReference is called, so it must be set
        // before launch().
        System.setProperty("firebase.database", file.getPath());
    }

    private String app(String key, boolean isAdvertised, int priority, String title) throws Exception {
        File icon = folder.newFile(key + ".png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            // A real 8×8 PNG, so the icon URI in the JSON points to an image that can be loaded.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only the title One gets a Russian title, Один; every offer gets the prefix Offer or
        // Предложение.
        return "\"" + key + "\": {\"is_advertised\": " + isAdvertised + ", \"priority\": " + priority
                + ", \"title_eng\": \"" + title + "\", \"offer_eng\": \"Offer " + title
                + "\", \"title_ru\": \"" + (title.equals("One") ? "Один" : title) + "\", \"offer_ru\": \"Предложение "
                + title + "\", \"icon\": \"" + "file://" + icon.getAbsolutePath() + "\"}";
    }

    /** Shows the dialog through a back break from the choose screen, once the icon has loaded. */
    private void showPromotion() throws Exception {
        database("\"com_belnorix_dogtranslator\": {\"is_promote\": true}," + app("com_example_one", true, 0, "One"));
        launch();
        // Waits in real time, up to 100 tries of 20 ms, for the in-house icon to load before the
        // dialog is requested, with idle() delivering results between sleeps.
        for (int i = 0; i < 100 && activity.belnorixAds.temporaryImageView.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        click(R.id.btn_start_start);
        // 2 together with isInnerAds true makes the back click an in-house break.
        MainActivity.actionCounter = 2;
        MainActivity.isInnerAds = true;
        click(R.id.btn_choose_back);
        idle();
        assertTrue(activity.belnorixAds.isAdded());
        assertFalse(shown(R.id.screen_choose));
        assertFalse(shown(R.id.screen_start));
    }
}
