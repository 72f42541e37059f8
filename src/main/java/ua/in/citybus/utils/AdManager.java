/*
 * Fills the bottom ad area of MainActivity from up to four banner sources, chosen by remotely
 * configured priorities. When none is left, it shows a substitute banner that links to the app's
 * store page. start must run first, since it reads the priority list and finds the container that
 * showNextAd and the loaders use. Each load failure sets that source's priority to 0 and calls
 * showNextAd again, so sources are tried from highest priority down. Once the substitute shows, an
 * AdBlockDetector result is passed on to the activity. It also fetches subscription purchases from
 * the billing client and checks signatures against a key from resources.
 */
package ua.in.citybus.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.b.f_2;
import io.b.g_2;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.security.SignatureVerifier;
import ua.in.citybus.lviv.R;

public class AdManager implements PurchasesUpdatedListener {

    /**
     * Read once when the class is initialised, so the application instance must already exist when
     * AdManager is first used.
     */
    private static final String playKey = CityBusApplication.getInstance().getString(R.string.play_key);

    private MainActivity activity;
    private List<Long> adPriorities;
    private FrameLayout container;
    private BillingClient billingClient;
    private com.facebook.ads.h facebookBanner;
    // AdBlockDetector holds its listener only weakly, so this one is kept here.
    private final AdBlockDetector.OnResultListener detectionListener = this::onDetectionResult;

    public AdManager(MainActivity activity) {
        this.activity = activity;
    }

    public void start() {
        // Skips setup while the activity is finishing or being recreated for a configuration
        // change.
        if (activity == null || activity.isChangingConfigurations() || activity.isFinishing())
            return;

        com.google.android.gms.ads.h.a(activity.getApplicationContext(), activity.getString(R.string.ad_app_id));

        adPriorities = RemoteConfig.getAdPriorities();

        container = (FrameLayout)activity.findViewById(R.id.ad_bottom_container);
        container.setVisibility(View.VISIBLE);

        showNextAd();
    }

    public void destroy() {
        if (facebookBanner != null) {
            facebookBanner.b();
            facebookBanner = null;
        }
    }

    private void showNextAd() {
        if (activity.isFinishing() || activity.isChangingConfigurations())
            return;

        // Collections.max throws on an empty list, so the remote priority list needs at least one
        // entry.
        long maxPriority = Collections.max(adPriorities);
        if (maxPriority > 0) {
            // The index picks the source: 0, 1 and 2 are AdViews in the layout, and 3 is the
            // Facebook banner. indexOf returns the first index holding the maximum, so ties go to
            // the lower index: [2, 5, 5, 1] loads index 1. An index above 3 falls out of the
            // switch to the substitute.
            switch (adPriorities.indexOf(maxPriority)) {
                case 0:
                    loadBanner(R.id.ad_bottom_target, 0);
                    return;
                case 1:
                    loadBanner(R.id.ad_bottom_mediation, 1);
                    return;
                case 2:
                    loadBanner(R.id.ad_bottom_admob, 2);
                    return;
                case 3:
                    loadFacebookBanner();
                    return;
            }
        }

        // Reached once every priority is 0 or below.
        showSubstituteBanner();
    }

    private void loadBanner(int adViewId, int adIndex) {
        AdView adView = activity.findViewById(adViewId);

        com.google.android.gms.ads.c_2 adRequest = new com.google.android.gms.ads.c_2.a_2().a();
        adView.setAdListener(new com.google.android.gms.ads.a_2() {

            // On failure the view is hidden and this source's priority is zeroed, so max cannot
            // pick it again. The next source is then tried. With [3, 5, 0, 0], a failure at index
            // 1 gives [3, 0, 0, 0] and loads index 0.
            @Override
            public void a(int errorCode) {
                adView.setVisibility(View.GONE);
                adPriorities.set(adIndex, 0L);
                showNextAd();
            }

            // On a successful load the view is shown and the activity is told that ads are not
            // blocked.
            @Override
            public void a() {
                adView.setVisibility(View.VISIBLE);
                activity.onAdBlockedChanged(false);
            }
        });
        adView.a(adRequest);
    }

    private void loadFacebookBanner() {
        // Converts the banner height from pixels to dp. At density 3.0, 150 px gives 50 dp, which
        // picks size c, and anything above 50 picks d.
        int dp = (int)(activity.getResources().getDimension(R.dimen.bottom_banner_height) / activity.getResources().getDisplayMetrics().density);
        com.facebook.ads.g adSize = dp <= 50 ? com.facebook.ads.g.c : com.facebook.ads.g.d;
        facebookBanner = new com.facebook.ads.h(activity, activity.getString(R.string.facebook_bottom_banner_id), adSize);
        container.addView(facebookBanner);

        facebookBanner.setAdListener(new com.facebook.ads.e() {
            @Override
            public void a(com.facebook.ads.a_2 ad) {
                // The null check covers destroy having cleared the field before a late callback.
                if (facebookBanner != null)
                    facebookBanner.setVisibility(View.VISIBLE);

                activity.onAdBlockedChanged(false);
            }

            @Override
            public void a(com.facebook.ads.a_2 ad, com.facebook.ads.c_2 adError) {
                if (facebookBanner != null)
                    facebookBanner.setVisibility(View.GONE);

                // Index 3 is hard-coded because the Facebook banner only ever uses that slot.
                adPriorities.set(3, 0L);
                showNextAd();
            }

            // Impressions and clicks on the Facebook banner are logged as analytics events.
            @Override
            public void c(com.facebook.ads.a_2 ad) {
                FirebaseAnalytics.getInstance(activity).logEvent("ad_impression_fan", null);
            }

            @Override
            public void b(com.facebook.ads.a_2 ad) {
                FirebaseAnalytics.getInstance(activity).logEvent("ad_click_fan", null);
            }
        });
        facebookBanner.a();
    }

    private void showSubstituteBanner() {
        LinearLayout substitute = (LinearLayout)activity.findViewById(R.id.ad_bottom_substitute);
        substitute.setOnClickListener(this::openPlayStore);
        substitute.setVisibility(View.VISIBLE);

        // Detection runs only after every ad source has been given up.
        new AdBlockDetector(activity).detect(detectionListener);
    }

    private void openPlayStore(View v) {
        FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("ad_substitute_clicked", null);

        String packageName = v.getContext().getPackageName();
        // Tries the store app's market URI first, and if nothing handles it, the web page for the
        // same package.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void onDetectionResult(boolean blocked, AdBlockDetector.DetectionResult res) {
        // Only the blocked flag reaches the activity; the detection details in res are not used.
        activity.onAdBlockedChanged(blocked);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
    }

    public f_2<List<Purchase>> subscribePurchases() {
        // Each call builds a new billing client and replaces the one queryPurchases uses, so this
        // must run before the returned stream is subscribed.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        return f_2.a(this::queryPurchases);
    }

    /**
     * Connects to billing and, when setup reports OK, emits the current subscription purchases. A
     * disconnect or any other response code emits an exception instead.
     */
    private void queryPurchases(g_2<List<Purchase>> emitter) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                emitter.a(new Exception());
            }

            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> purchases = purchasesResult.getPurchasesList();
                    emitter.a(purchases);
                } else
                    emitter.a(new Exception());
            }
        });
    }

    public static boolean verifySignature(String data, String signature) {
        try {
            return SignatureVerifier.verify(playKey, data, signature);
        } catch (IOException e) {
            // An IOException from the verifier is reported as an invalid signature.
            return false;
        }
    }

}
