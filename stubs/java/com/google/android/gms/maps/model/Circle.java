// Stand-in for Google Maps' Circle (Google Play services can't run here): holds its options and state; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> map;
    private LatLng center;
    private double radius;
    private boolean visible = true;

    /** A circle of the map whose circles are {@code map}; made by GoogleMap.addCircle. */
    public Circle(CircleOptions options, List<Circle> map) {
        if (options.center == null) {
            throw new IllegalArgumentException("center must not be null.");
        }
        this.map = map;
        center = options.center;
        // The stroke and fill settings of the options are dropped here, while Google Maps keeps
        // them, with getters and setters.
        radius = options.radius;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius is negative");
        }
        this.radius = radius;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
