// Stand-in for Play services' FusedLocationProviderClient (Google Play services can't run here): the last location is a fixed one set by a test or the start command, none by default.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static volatile Location fixedLocation;

    private final Context context;
    /** Where each registered callback's fixes are posted. */
    private final Map<LocationCallback, Handler> updates = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** Stand-in hook (not in the real API): the location every client answers from now on; null for none. */
    public static void setLastLocation(Location location) {
        fixedLocation = location == null ? null : new Location(location);
    }

    /** Succeeds with the fixed location, or with null when none is set, as a device without a fix does. */
    public Task<Location> getLastLocation() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        }
        Location location = fixedLocation;
        return Tasks.forResult(location == null ? null : new Location(location));
    }

    /**
     * Registers callback; the fixed location, when one is set, is delivered to it once on looper
     * (a fixed position gives no further updates).
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        }
        removeLocationUpdates(callback);
        // A null looper makes this Handler fail, whereas the real client then delivers on the
        // calling thread's looper; request is ignored here, while the real client paces its fixes
        // by the request's interval.
        Handler handler = new Handler(looper);
        updates.put(callback, handler);
        Location location = fixedLocation;
        if (location != null) {
            Location fix = new Location(location);
            handler.postAtTime(() -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix))),
                    callback, SystemClock.uptimeMillis());
        }
        return Tasks.forResult(null);
    }

    /** Unregisters callback; a fix not yet delivered to it is dropped. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Handler handler = updates.remove(callback);
        if (handler != null) {
            handler.removeCallbacksAndMessages(callback);
        }
        return Tasks.forResult(null);
    }
}
