// Stand-in for Play services' ResolvableApiException (Google Play services can't run here): a failure the user could fix in a system dialog; the stand-ins never fail this way.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {
    private final PendingIntent resolution;

    /**
     * The real class is built from a Status and also hands out its PendingIntent through
     * getResolution.
     */
    public ResolvableApiException(int statusCode, PendingIntent resolution) {
        super(statusCode, "resolution required");
        this.resolution = resolution;
    }

    /** Starts the fixing dialog; its answer comes back to the activity's onActivityResult with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
