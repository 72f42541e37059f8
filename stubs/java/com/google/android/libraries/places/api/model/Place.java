// Stand-in for Places' Place (Google's servers can't be reached here): a named place with its coordinates.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    public enum Field {
        NAME, LAT_LNG
    }

    private final String name;
    private final LatLng latLng;

    /** Made by the stand-in PlacesClient with the fields asked for (the others null). */
    public Place(String name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
