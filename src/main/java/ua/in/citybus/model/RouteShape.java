/*
 * Turns a JSON list of four-number arrays into RoutePoints whose offsets accumulate the segment
 * lengths, then treats the list as a ring: indices wrap modulo the point count, and distances
 * between points are taken either forward along the ring or by the shorter signed way.
 */
package ua.in.citybus.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class RouteShape
{
    private double totalLength = 0;
    private int pointCount;
    private List<RoutePoint> points = new ArrayList<>();

    private RouteShape(List<float[]> pointsList)
    {
        // Each offset is the sum of earlier segment lengths; lengths 100, 50 and 30 give offsets
        // 0, 100 and 150 and totalLength 180.
        for(float[] p : pointsList)
        {
            points.add(RoutePoint.fromArray(p, totalLength));
            totalLength += p[2];
        }

        pointCount = points.size();
    }

    public static RouteShape fromJson(String json)
    {
        List<float[]> pointsList =
                new Gson().fromJson(json, new TypeToken<List<float[]>>() {
                }.getType()
        );

        return new RouteShape(pointsList);
    }

    public RoutePoint getPoint(int pointIndex)
    {
        // Wraps indices at the end, so size() maps to point 0; an empty shape throws
        // ArithmeticException, and a negative index stays negative and fails the list lookup.
        return points.get(pointIndex % pointCount);
    }

    public RoutePoint getNextPoint(int pointIndex)
    {
        return getPoint(pointIndex + 1);
    }

    public int nextIndex(int pointIndex)
    {
        return (pointIndex + 1) % pointCount;
    }

    public int previousIndex(int pointIndex)
    {
        // Adding pointCount keeps the result non-negative, so index 0 wraps to the last point.
        return (pointIndex - 1 + pointCount) % pointCount;
    }

    public double getLength()
    {
        return totalLength;
    }

    public int size()
    {
        return pointCount;
    }

    public List<RoutePoint> getPoints()
    {
        return points;
    }

    /**
     * Smallest difference between two angles in degrees; 350 and 10 differ by 340, so 20 is
     * returned.
     */
    public static double angleBetween(double measure1, double measure2)
    {
        double distance = Math.abs(measure1 - measure2);

        if (distance > 180)
            distance = 360 - distance;

        return distance;
    }

    public double distanceAt(int point1, int point2, boolean straight)
    {
        if (point1 == point2)
            return 0;

        double distance = getPoint(point2).getRouteDistance() - getPoint(point1).getRouteDistance();

        // Example with totalLength 1000, point1 at offset 900 and point2 at 100: the raw value is
        // -800; straight adds 1000 to give 200, and non-straight also gives 200 because point2's
        // index is smaller.
        if(straight)
        {
            if(distance > totalLength / 2)
                distance -= totalLength;
            else if(distance < -totalLength / 2)
                distance += totalLength;
        }
        else if(point2 < point1)
        {
            distance += totalLength;
        }

        return distance;
    }
}
