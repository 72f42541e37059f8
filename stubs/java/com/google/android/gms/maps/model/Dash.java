// Stand-in for Google Maps' Dash (Google Play services can't run here): a dash of a line pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = length;
    }
}
