/*
 * Holds one vertex of a route shape: its position, the length of the segment that starts there, a
 * bearing, and its distance along the route from the first vertex.
 */
package ua.in.citybus.model;

import com.google.android.gms.maps.model.LatLng;

public class RoutePoint
{
    private float segmentLength;
    private float bearing;
    private LatLng position;
    private double offset;

    public RoutePoint(double lat, double lng, float segmentLength, float bearing, double offset)
    {
        this.segmentLength = segmentLength;
        this.bearing = bearing;
        this.offset = offset;
        this.position = new LatLng(lat, lng);
    }

    public LatLng getPosition()
    {
        return position;
    }

    public float getLength()
    {
        return segmentLength;
    }

    public float getBearing()
    {
        return bearing;
    }

    public double getRouteDistance()
    {
        return offset;
    }

    /**
     * p must be [lat, lng, segmentLength, bearing]; an array of any other length gives null
     * instead of a point.
     */
    public static RoutePoint fromArray(float[] p, double offset)
    {
        return p.length == 4 ? new RoutePoint(p[0], p[1], p[2], p[3], offset) : null;
    }
}
