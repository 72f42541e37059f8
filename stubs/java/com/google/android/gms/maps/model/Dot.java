// Stand-in for Google Maps' Dot (Google Play services can't run here): a dot of a line pattern.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
    }
}
