// Stand-in for Google Maps' OnMapReadyCallback (Google Play services can't run here): told when the stand-in map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
