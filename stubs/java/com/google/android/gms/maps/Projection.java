// Stand-in for Google Maps' Projection (Google Play services can't run here): Web-Mercator maths (256 px tiles × density) on a camera snapshot.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    /** Size of the world at zoom 0, in density-independent pixels. */
    static final double WORLD = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final VisibleRegion visibleRegion;

    /** The camera target sits at the centre of the padded area (left, top, right, bottom in pixels). */
    Projection(CameraPosition camera, int left, int top, int right, int bottom, float density) {
        // Tilt is ignored, so the region is a rotated rectangle; Google Maps widens the far edge
        // when the camera is tilted.
        double scale = density * Math.pow(2, camera.zoom);
        double tx = worldX(camera.target.longitude), ty = worldY(camera.target.latitude);
        double cx = (left + right) / 2.0, cy = (top + bottom) / 2.0;
        double bearing = Math.toRadians(camera.bearing);
        double cos = Math.cos(bearing), sin = Math.sin(bearing);
        int[][] corners = {{left, top}, {right, top}, {left, bottom}, {right, bottom}};
        double[] xs = new double[4], ys = new double[4];
        for (int i = 0; i < 4; i++) {
            double dx = corners[i][0] - cx, dy = corners[i][1] - cy;
            xs[i] = tx + (dx * cos - dy * sin) / scale;
            ys[i] = Math.max(0, Math.min(WORLD, ty + (dx * sin + dy * cos) / scale));
        }
        double minX = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
        double maxX = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
        double minY = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
        double maxY = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
        LatLngBounds bounds;
        if (maxX - minX >= WORLD) {
            bounds = new LatLngBounds(new LatLng(latitude(maxY), -180), new LatLng(latitude(minY), 179.99999999));
        } else {
            bounds = new LatLngBounds(new LatLng(latitude(maxY), longitude(minX)), new LatLng(latitude(minY), longitude(maxX)));
        }
        visibleRegion = new VisibleRegion(point(xs[2], ys[2]), point(xs[3], ys[3]), point(xs[0], ys[0]), point(xs[1], ys[1]), bounds);
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    private static LatLng point(double x, double y) {
        return new LatLng(latitude(y), longitude(x));
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360 * WORLD;
    }

    static double worldY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * WORLD;
    }

    static double longitude(double x) {
        return x / WORLD * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / WORLD))));
    }
}
