// Stand-in for Google Mobile Ads' MobileAds (Google Play services can't run here): no ad network, initialising only records that it was asked.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static boolean initialized;

    private MobileAds() {
    }

    /** Marks the SDK as set up for the app; no ads are ever served by the stand-in. */
    public static void initialize(Context context) {
        initialized = context != null;
    }
}
