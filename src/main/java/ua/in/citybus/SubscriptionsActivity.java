/*
 * Builds the subscription list from the remote ids, connects a BillingClient, and redraws the list
 * whenever one of its three inputs changes: the ids, the SKU details (title and price), and the
 * set of verified active ids. Control runs from onCreate to onBillingReady. That method reads
 * owned purchases at once and then fetches SKU details asynchronously. Purchases made on this
 * screen come back through onPurchasesUpdated. showList rebuilds every row from scratch, so it can
 * be called at any stage. A row's button works only once its details have arrived and the
 * subscription is not active. The connection is closed in onDestroy.
 */
package ua.in.citybus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.settings.Analytics;

import ua.in.citybus.lviv.R;

/**
 * Lists the subscriptions named by the remote config ("subscriptions_ids"), with their price and
 * state from Google Play billing, and starts a purchase. Extra "caller": 1 from the drawer, 2 from
 * the preferences. A subscription counts as active only when Play reports its purchase and the
 * purchase's signature verifies against the app's Play licence key.
 */
public class SubscriptionsActivity extends AppCompatActivity {

    private BillingClient billingClient;
    /**
     * Holds trimmed, non-blank ids in remote order. It is filled only in onCreate, and it serves
     * both as the SKU query and as the filter for purchases.
     */
    private final List<String> subscriptionIds = new ArrayList<>();
    /**
     * This list is replaced as a whole by each details response. Until the first response it is
     * empty, which keeps every buy button disabled.
     */
    private final List<SkuDetails> details = new ArrayList<>();
    /**
     * Rebuilt from scratch on every purchase update.
     */
    private final Set<String> activeIds = new HashSet<>();
    private ViewGroup listView;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Analytics.logScreen(this, "subscriptions");

        Bundle params = new Bundle();
        // The caller is logged as 0 when the extra is absent.
        params.putInt("caller", getIntent().getIntExtra("caller", 0));
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("subscriptions_open", params);

        listView = findViewById(R.id.subscriptions_list);
        statusView = findViewById(R.id.subscriptions_status);
        findViewById(R.id.subscriptions_manage).setOnClickListener(v -> openManage());

        String[] ids = Analytics.getSubscriptionIds();
        if (ids != null) {
            for (String id : ids) {
                // For example, {" a ", "", null} yields [a].
                if (id != null && !id.trim().isEmpty()) {
                    subscriptionIds.add(id.trim());
                }
            }
        }
        // This first draw happens before billing connects. Rows show the raw id and the no-price
        // text, and their buttons are disabled.
        showList();

        billingClient = BillingClient.newBuilder(this)
                .setListener(this::onPurchasesUpdated)
                .build();
        statusView.setText(R.string.subscriptions_connecting);
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                onBillingReady(responseCode);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the status text changes; the shown code makes no attempt to reconnect.
                statusView.setText(R.string.subscriptions_unavailable);
            }
        });
    }

    private void onBillingReady(int responseCode) {
        // The setup callback can arrive after the user has left. In that case a finishing screen
        // is not updated.
        if (isFinishing()) {
            return;
        }
        if (responseCode != BillingClient.BillingResponse.OK) {
            statusView.setText(R.string.subscriptions_unavailable);
            return;
        }
        // Active states are set before the details query, so they show even if details never
        // arrive.
        updatePurchases(billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList());
        // With no ids there is nothing to query, and showList has already shown the empty message.
        if (subscriptionIds.isEmpty()) {
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(subscriptionIds)
                .setType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.querySkuDetailsAsync(params, (detailsCode, list) -> {
            details.clear();
            // On failure the details stay empty, so rows keep the id and no-price text and cannot
            // be bought.
            if (detailsCode == BillingClient.BillingResponse.OK && list != null) {
                details.addAll(list);
            }
            showList();
        });
    }

    private void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            updatePurchases(purchases);
        } else if (responseCode != BillingClient.BillingResponse.USER_CANCELED) {
            statusView.setText(R.string.subscriptions_purchase_error);
        }
    }

    /**
     * Play signs each purchase with the app's key (SHA1withRSA over the purchase JSON). Without a
     * key, or with a bad signature, the purchase does not count.
     */
    static boolean verifyPurchase(String base64Key, String json, String signature) {
        // Empty inputs return false before any key parsing.
        if (TextUtils.isEmpty(base64Key) || TextUtils.isEmpty(json) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key text is decoded as Base64 X.509 public-key bytes. A malformed key throws,
            // and the catch below turns that into false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the original JSON, so the purchase's
            // own string must be passed unchanged.
            verifier.update(json.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only verified purchases of a listed subscription count.
     */
    private void updatePurchases(List<Purchase> purchases) {
        activeIds.clear();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // A valid purchase for an id that is not in the remote list is ignored and never
                // counts as active.
                if (subscriptionIds.contains(purchase.getSku())
                        && verifyPurchase(getString(R.string.play_key), purchase.getOriginalJson(), purchase.getSignature())) {
                    activeIds.add(purchase.getSku());
                }
            }
        }
        // The status reflects only verified, listed ids.
        statusView.setText(activeIds.isEmpty() ? R.string.subscriptions_none : R.string.subscriptions_active);
        showList();
    }

    /**
     * Linear search over the details. It returns null when details have not arrived or Play
     * returned nothing for that id.
     */
    private SkuDetails findDetails(String id) {
        for (SkuDetails d : details) {
            if (id.equals(d.getSku())) {
                return d;
            }
        }
        return null;
    }

    private void showList() {
        listView.removeAllViews();
        // With no ids this message is the one that stays, because updatePurchases sets its own
        // status and then calls showList, which sets this one again.
        if (subscriptionIds.isEmpty()) {
            statusView.setText(R.string.subscriptions_empty);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String id : subscriptionIds) {
            // Passing false for attach keeps listView's layout params for the row without
            // attaching it twice; addView below attaches it.
            View row = inflater.inflate(R.layout.item_subscription, listView, false);
            SkuDetails d = findDetails(id);
            boolean active = activeIds.contains(id);
            ((TextView) row.findViewById(R.id.title)).setText(d != null ? d.getTitle() : id);
            ((TextView) row.findViewById(R.id.price)).setText(d != null ? d.getPrice() : getString(R.string.subscriptions_no_price));
            ((TextView) row.findViewById(R.id.status)).setText(active ? R.string.subscriptions_state_active : R.string.subscriptions_state_inactive);
            Button button = row.findViewById(R.id.subscribe);
            // For example, a row with details that is not active is enabled, an active row is
            // disabled, and a row with no details is always disabled.
            button.setEnabled(d != null && !active);
            // The lambda captures this row's details. When they are null, buy returns at once.
            button.setOnClickListener(v -> buy(d));
            listView.addView(row);
        }
    }

    private void buy(SkuDetails d) {
        if (d == null) {
            return;
        }
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("subscriptions_buy", null);
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(d.getSku())
                .setType(BillingClient.SkuType.SUBS)
                .build();
        // Only the launch result is checked here; the purchase outcome arrives later in
        // onPurchasesUpdated.
        if (billingClient.launchBillingFlow(this, params) != BillingClient.BillingResponse.OK) {
            statusView.setText(R.string.subscriptions_purchase_error);
        }
    }

    private void openManage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.subscriptions_manage_url))));
        } catch (Exception e) {
            // nothing can open the link
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only finishes, returning to whichever screen opened this one.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // billingClient is null only if onCreate never reached the builder.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }
}
