// Stand-in for Play services' SettingsClient (Google Play services can't run here): the device's location settings always satisfy the request.
package com.google.android.gms.location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    SettingsClient() {
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        // Always succeeds here; Play services may fail with ResolvableApiException.
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
