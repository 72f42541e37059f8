// Stand-in for Google Maps' Gap (Google Play services can't run here): a gap of a line pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
