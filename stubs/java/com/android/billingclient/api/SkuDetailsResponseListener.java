// Stand-in for Play Billing's SkuDetailsResponseListener (Google Play can't be reached here): told the products found.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
