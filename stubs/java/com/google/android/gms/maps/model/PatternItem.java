// Stand-in for Google Maps' PatternItem (Google Play services can't run here): one step of a line pattern.
package com.google.android.gms.maps.model;

/**
 * Holds no type or length, unlike the real class.
 */
public class PatternItem {
    PatternItem() {
    }
}
