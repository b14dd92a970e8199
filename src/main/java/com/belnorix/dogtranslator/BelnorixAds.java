/*
 * Shows a full-screen dialog that advertises another app listed in Firebase Realtime Database.
 * init waits for this app's is_promote flag to turn true, then reads the whole database once. It
 * sorts the advertised apps other than this one into five priority buckets and preloads the first
 * ad. Only after that does showAd display the dialog; until then it just changes screen. Each
 * dismissal moves the ScreenController on in the stored direction and preloads the next ad, so ads
 * rotate through the buckets in priority order.
 */
package com.belnorix.dogtranslator;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.Collections;

public class BelnorixAds extends DialogFragment implements View.OnClickListener {

    private static final String TAG = BelnorixAds.class.getSimpleName();
    ImageView temporaryImageView, appIconImageView;
    String packageName;
    TextView appTitleTextView, appOfferTextView;
    ArrayList<ArrayList<DataSnapshot>> apps = new ArrayList<>();
    int appIndex = 0, listIndex = 0;
    boolean ready, isOnBack;
    DatabaseReference rootRef, isPromoteRef;
    Context context;
    AdvertisedApp advertisedApp;
    int layoutID;
    View dialogView;
    DataSnapshot rootSnapshot;

    /**
     * Must run before the fragment is shown, because onCreateView inflates layoutID and fillAd
     * reads context. The database key for this app is its package name with dots replaced by
     * underscores, since Firebase keys cannot contain dots.
     */
    public void init(int layoutID, Context context) {
        this.layoutID = layoutID;
        this.context = context;
        // Off-screen view that receives the downloaded icon, so the drawable can later be copied
        // into the dialog by fillAd.
        temporaryImageView = new ImageView(context);
        rootRef = FirebaseDatabase.getInstance().getReference();
        isPromoteRef = rootRef.child(context.getPackageName().replace(".", "_")).child("is_promote");
        isPromoteRef.addValueEventListener(isPromoteListener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MY_DIALOG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        dialogView = inflater.inflate(layoutID, container, false);
        dialogView.findViewById(R.id.btn_download).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_dismiss).setOnClickListener(this);
        appTitleTextView = dialogView.findViewById(R.id.ad_title);
        appOfferTextView = dialogView.findViewById(R.id.ad_offer);
        appIconImageView = dialogView.findViewById(R.id.ad_icon);
        setStyle(DialogFragment.STYLE_NORMAL, getTheme());

        fillAd();

        return dialogView;
    }

    /**
     * Takes the next app of bucket listIndex and advances appIndex; when a bucket is used up it
     * moves to the next bucket, wrapping from the last to 0, and retries. Example with bucket
     * sizes 0,2,0,0,1: successive calls pick bucket 1 item 0, bucket 1 item 1, bucket 4 item 0,
     * then bucket 1 item 0 again. If every bucket were empty it would keep recursing, so
     * rootListener calls it only after isAdvertisedAppsExist finds an app.
     */
    private void findAdvertisedApp() {
        if (apps.get(listIndex).size() > appIndex) {
            advertisedApp = apps.get(listIndex).get(appIndex).getValue(AdvertisedApp.class);
            // Turns the database key back into the package name used for the store link.
            packageName = apps.get(listIndex).get(appIndex).getKey().replace("_", ".");
            UrlImageViewHelper.setUrlDrawable(temporaryImageView, advertisedApp.icon);
            appIndex++;
            ready = true;
            Log.d(TAG, "BelnorixAds is ready");
        } else {
            if (listIndex != apps.size() - 1) listIndex++;
            else listIndex = 0;
            appIndex = 0;
            findAdvertisedApp();
        }
    }

    /**
     * Each advertised app except this one goes into the bucket given by its priority, which must
     * be 0 to 4. Every bucket is then shuffled, so apps of equal priority rotate in a random
     * order.
     */
    private void initAppsList() {
        // FIRST CELL - HIGHEST PRIORITY
        for (int i = 0; i < 5; i++)
            apps.add(new ArrayList<DataSnapshot>());

        for (DataSnapshot dS : rootSnapshot.getChildren()) {

            // A child without is_advertised is not advertised. Advertised ones need priority: a
            // missing value unboxes to null and throws.
            if (Boolean.TRUE.equals(dS.child("is_advertised").getValue(Boolean.class)) && !isCurrentApp(dS.getKey())) {
                int priority = dS.child("priority").getValue(Integer.class);
                apps.get(priority).add(dS);
            }
        }

        for (ArrayList<DataSnapshot> list : apps)
            Collections.shuffle(list);
    }

    /**
     * Does nothing until an ad has been found. Only the exact locale ru_RU gets the Russian texts;
     * a plain ru locale or ru_UA gets the English ones.
     */
    private void fillAd() {
        if (advertisedApp != null) {
            if (context.getResources().getConfiguration().locale.toString().equals("ru_RU")) {
                appTitleTextView.setText(advertisedApp.title_ru);
                appOfferTextView.setText(advertisedApp.offer_ru);
            } else {
                appTitleTextView.setText(advertisedApp.title_eng);
                appOfferTextView.setText(advertisedApp.offer_eng);
            }
            appIconImageView.setImageDrawable(temporaryImageView.getDrawable());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_download:
                download();
                dismiss();
                break;
            case R.id.btn_dismiss:
                dismiss();
                break;
        }
    }

    /**
     * The market scheme opens the store app; if no activity handles it, startActivity throws and
     * the web page for the same package opens instead.
     */
    private void download() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Preloads the next ad for the following showing, then completes the screen change that showAd
     * began with hidePrevScreen, in the same direction.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        load();
        MainActivity.screenController.showNextScreen(isOnBack);
    }

    public void load() {
        findAdvertisedApp();
        fillAd();
    }

    /**
     * Filled by getValue, so field names must match the child keys of an app entry, such as
     * title_eng.
     */
    public static class AdvertisedApp {
        public String icon, title_ru, offer_ru, title_eng, offer_eng;
        public boolean is_advertised, is_promote;
        public int priority;

        public AdvertisedApp() {
            // Default constructor required for calls to DataSnapshot.getValue(AdvertisedApp.class)
        }
    }

    /**
     * Stretches the dialog window to the full screen; getDialog is null when the fragment is not
     * used as a dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            final int width = ViewGroup.LayoutParams.MATCH_PARENT;
            final int height = ViewGroup.LayoutParams.MATCH_PARENT;
            d.getWindow().setLayout(width, height);
        }
    }

    /**
     * Runs once with the whole database and then unregisters itself, so later edits do not rebuild
     * the buckets. If no advertised app exists, ready stays false and showAd keeps falling back to
     * a plain screen change.
     */
    ValueEventListener rootListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            rootSnapshot = dataSnapshot;
            Log.d(TAG, "SnapShot received");

            if (isAdvertisedAppsExist()) {
                initAppsList();
                findAdvertisedApp();
            }
            rootRef.removeEventListener(rootListener);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /**
     * Stays registered while is_promote is false or missing, so switching it on later still
     * triggers loading.
     */
    ValueEventListener isPromoteListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (Boolean.TRUE.equals(dataSnapshot.getValue(Boolean.class))) {
                rootRef.addValueEventListener(rootListener);

                isPromoteRef.removeEventListener(isPromoteListener);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private boolean isCurrentApp(String key) {
        return key.equals(context.getPackageName().replace(".", "_"));
    }

    /**
     * Applies the same test as initAppsList but stops at the first match.
     */
    private boolean isAdvertisedAppsExist() {
        for (DataSnapshot dataSnapshot : rootSnapshot.getChildren()) {
            if (Boolean.TRUE.equals(dataSnapshot.child("is_advertised").getValue(Boolean.class)) && !isCurrentApp(dataSnapshot.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * isOnBack is stored for onDismiss. When an ad is ready, the current screen is hidden now and
     * the next one is shown on dismissal; otherwise the screen changes at once.
     */
    public boolean showAd(FragmentManager manager, String tag, boolean isOnBack) {
        this.isOnBack = isOnBack;
        if (ready) {
            super.show(manager, tag);
            MainActivity.screenController.hidePrevScreen(isOnBack);
            return true;
        } else {
            MainActivity.screenController.changeScreen(isOnBack);
            return false;
        }
    }
}
