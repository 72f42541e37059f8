/*
 * Holds one stop's schedule entry within a route direction. Rows are chained by link, so each row
 * can work out the time and distance to the following stop from its neighbour's cumulative values.
 * Package code fills in the index and segment index after construction, and both read 0 until
 * then.
 */
package ua.in.citybus.model;

/**
 * One row of a route's stop table: the stop, its scheduled time (s) and distance (m) from the
 * start of its direction, and its position in that direction's list.
 */
public class RouteArrivals {
    private final long stopId;
    private final int arrivalTime;
    private final double distance;
    private final byte direction;
    private int index;
    /**
     * Null for the last row and for any row that no link call has followed.
     */
    private RouteArrivals next;

    public RouteArrivals(long stopId, int arrivalTime, double distance, byte direction) {
        this.stopId = stopId;
        this.arrivalTime = arrivalTime;
        this.distance = distance;
        this.direction = direction;
    }

    /**
     * Sets the row's position and makes it the row after previous (null for the first row).
     */
    void link(int index, RouteArrivals previous) {
        this.index = index;
        if (previous != null) {
            previous.next = this;
        }
    }

    public long getStopId() {
        return stopId;
    }

    public double getDistance() {
        return distance;
    }

    public byte getDirection() {
        return direction;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Scheduled seconds from the start of the direction.
     */
    public int getDelay() {
        return arrivalTime;
    }

    /**
     * The same value as getDelay, widened to double.
     */
    public double getCumulativeTime() {
        return arrivalTime;
    }

    /**
     * Seconds from this stop to the next one, 0 for the last stop.
     */
    public int getTimeOffset() {
        // Example: rows at 120 s and 300 s give 180 for the first row.
        return next == null ? 0 : next.arrivalTime - arrivalTime;
    }

    /**
     * Distance from this stop to the next one, 0 for the last stop.
     */
    public double getSegmentLength() {
        // Example: rows at 450.5 m and 1200 m give 749.5 for the first row.
        return next == null ? 0 : next.distance - distance;
    }

    private int segmentIndex;

    /**
     * The graph index of the stop: the point of the route's shape that starts the segment the
     * stop lies on (set by RouteTimings.locateStops, 0 before).
     */
    public int getSegmentIndex() {
        return segmentIndex;
    }

    void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }
}
