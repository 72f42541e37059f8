// Stand-in for Play services' LocationCallback (Google Play services can't run here): told the fixes the fused client delivers.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
