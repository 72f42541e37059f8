// Stand-in for Play services' FusedLocationProviderClient (Google Play services can't run here): the last location is a fixed one set by a test or the start command, none by default.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private static volatile Location fixedLocation;

    private final Context context;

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
}
