/*
 * Starts and stops fused location updates for one activity according to a wanted on/off flag.
 * setEnabled(true) checks the permission, then asks the settings client whether the request can be
 * served. On success requestUpdates runs, and a resolvable failure shows the resolution dialog.
 * setEnabled(false) and release remove the updates. requestUpdates rereads the shared enabled
 * flag, so a late settings answer does nothing once tracking is off.
 */
package app.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

/**
 * While enabled, keeps the fused location provider receiving fixes (every 10 s, balanced power),
 * so the last known location that the map screens read stays fresh. Enabling first checks the
 * device's location settings; when they can be fixed, the system dialog is shown and the activity
 * gets request code 5001 back. Without a location permission nothing is requested.
 */
public class LocationTracker {
    private final Activity activity;
    private final FusedLocationProviderClient client;
    private final LocationRequest request;
    /**
     * It has no overrides, so fixes are not handled here. The same instance goes to
     * requestLocationUpdates and removeLocationUpdates, so the removal matches the registration.
     */
    private final LocationCallback callback = new LocationCallback() {
    };
    /**
     * The wanted state, not whether updates are running: it is already true while the settings
     * check is pending, and it stays true after a check that found no permission.
     */
    private boolean enabled;

    public LocationTracker(Activity activity) {
        this.activity = activity;
        client = LocationServices.getFusedLocationProviderClient(activity);
        request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(10000);
    }

    public void setEnabled(boolean enabled) {
        // Repeated calls with the same value do nothing, so enabling twice starts only one
        // settings check.
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            checkSettings();
        } else {
            client.removeLocationUpdates(callback);
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkSettings() {
        // enabled stays true here, so once the permission is granted the caller has to disable and
        // enable again to retry.
        if (!hasPermission()) {
            return;
        }
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .build();
        LocationServices.getSettingsClient(activity)
                .checkLocationSettings(settingsRequest)
                .addOnSuccessListener(activity, response -> requestUpdates())
                .addOnFailureListener(activity, this::onSettingsFailure);
    }

    /**
     * Settings the user can change get the system dialog; any other failure leaves location off.
     */
    private void onSettingsFailure(Exception e) {
        if (e instanceof ResolvableApiException && !activity.isFinishing()) {
            try {
                ((ResolvableApiException) e).startResolutionForResult(activity, 5001);
            } catch (IntentSender.SendIntentException sendFailed) {
                // Resetting the flag lets a later setEnabled(true) run the check again instead of
                // returning early.
                enabled = false;
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void requestUpdates() {
        // Disabled or released while the settings were being checked.
        if (enabled && hasPermission()) {
            client.requestLocationUpdates(request, callback, Looper.getMainLooper());
        }
    }

    /** Stops the updates; called when the activity goes away. */
    public void release() {
        enabled = false;
        client.removeLocationUpdates(callback);
    }
}
