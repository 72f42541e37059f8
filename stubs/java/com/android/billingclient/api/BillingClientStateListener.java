// Stand-in for Play Billing's BillingClientStateListener (Google Play can't be reached here): told when the stand-in client is connected.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
