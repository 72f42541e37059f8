// Stand-in for Play Billing's BillingClient, 1.x API (Google Play can't be reached here): answers unpaid: no purchases, and no purchase succeeds.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /**
     * Only four response codes are declared here; the real annotation also has others, such as
     * ERROR, BILLING_UNAVAILABLE and ITEM_ALREADY_OWNED.
     */
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static volatile List<Purchase> testPurchases = Collections.emptyList();
    private static volatile List<SkuDetails> testSkuDetails = Collections.emptyList();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Stand-in hook for tests (not in the real API): the purchases queryPurchases answers; none by default. */
    public static void setTestPurchases(List<Purchase> purchases) {
        testPurchases = purchases == null ? Collections.emptyList() : new ArrayList<>(purchases);
    }

    /**
     * Stand-in hook for tests (not in the real API): the products querySkuDetailsAsync knows; none by default.
     * Buying a known product still ends in USER_CANCELED.
     */
    public static void setTestSkuDetails(List<SkuDetails> skuDetails) {
        testSkuDetails = skuDetails == null ? Collections.emptyList() : new ArrayList<>(skuDetails);
    }

    /**
     * context is ignored here; the real client uses it to bind to the Play Store's billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    /** Connects at once; the listener hears OK on the main looper. */
    public void startConnection(final BillingClientStateListener stateListener) {
        // onBillingServiceDisconnected is never called by this stub, while the real client calls
        // it when its connection to the billing service drops.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(testPurchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        if (!ready) {
            main.post(() -> detailsListener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null));
            return;
        }
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : testSkuDetails) {
            if (params.getSkusList().contains(details.getSku())
                    && (params.getSkuType() == null || params.getSkuType().equals(details.getType()))) {
                found.add(details);
            }
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    /**
     * An unknown product answers ITEM_UNAVAILABLE. A known one opens the flow (OK) and the purchases
     * listener then hears USER_CANCELED: no purchase succeeds.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        for (SkuDetails details : testSkuDetails) {
            if (details.getSku().equals(params.getSku())) {
                main.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
                return BillingResponse.OK;
            }
        }
        return BillingResponse.ITEM_UNAVAILABLE;
    }
}
