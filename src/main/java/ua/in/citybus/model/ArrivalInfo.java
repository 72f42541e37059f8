/*
 * Estimates when one vehicle reaches a scheduled stop point and derives a status colour for it.
 * The constructor first computes the distance still to travel, then turns it into travel time
 * using the route's average speed. The minute count and the HH:mm text both come from that time. A
 * negative offset means the vehicle cannot reach the point in its current direction.
 */
package ua.in.citybus.model;

import android.graphics.Color;

import ua.in.citybus.utils.Utils;

public class ArrivalInfo {
    private final String arrivalText;
    private final int minutesLeft;
    private final VehicleModel stopInfo;
    private final RouteArrivals schedule;
    private double startOffset;
    private float averageSpeed;

    public ArrivalInfo(VehicleModel stopInfo, RouteArrivals schedule) {
        this.stopInfo = stopInfo;
        this.schedule = schedule;
        // startOffset must be set before calculateTravelMillis runs, because that method reads it.
        this.startOffset = calculateStartOffset();
        long travelTime = calculateTravelMillis();
        // A negative offset gives -1 minutes and empty text. Example: offset 1000 at the default
        // speed 24 gives 1000/(24/3600)=150000, less 30000 ms since the last report, which is
        // 120000, so floor gives 2 minutes.
        minutesLeft = (this.startOffset < 0) ? -1 : (int) Math.floor(travelTime / 60000D);
        arrivalText = (this.startOffset < 0) ? "" : Utils.formatDate("HH:mm", Utils.getServerTime() + travelTime);
    }

    private long calculateTravelMillis() {
        averageSpeed = stopInfo.getRoute().getAvgSpeed() > 0 ?
                stopInfo.getRoute().getAvgSpeed() :
                24.0F;
        // The quotient has server-time millis subtracted from it, so it is treated as
        // milliseconds. averageSpeed is also stored here for getColor.
        return (long) (startOffset / (averageSpeed / 3600f) - (Utils.getServerTime() - stopInfo.lastTime));
    }

    private double calculateStartOffset() {
        // A vehicle with a negative index, or one already past the stop's point index, gets -1.
        if (stopInfo.currentIndex < 0 || stopInfo.currentIndex > schedule.getPointIndex()) {
            return -1;
        }
        double distance = stopInfo.route.getPath().getDistance(0, stopInfo.currentIndex, false);
        // Direction 2 adds lengthForward before the vehicle's progress (path distance to its index
        // plus distanceAlong) is subtracted. Example: direction 1, stop distance 1500, vehicle at
        // 1000 plus 200 gives 300. A status that differs from the direction gives -1.
        return (getStatus() != schedule.getDirection()) ? -1 :
                (schedule.getDistance() + (schedule.getDirection() == 2 ? (double) stopInfo.route.getLengthForward() : 0) - (distance + stopInfo.distanceAlong));
    }

    public byte getStatus() {
        return stopInfo.currentIndex < 0 ? (byte) 0 :
                stopInfo.currentIndex < stopInfo.getRoute().getMidpoint() ? (byte) 1 : (byte) 2;
    }

    public VehicleModel getStopInfo() {
        return stopInfo;
    }

    public int getMinutesLeft() {
        return minutesLeft;
    }

    public double getStartOffset() {
        return startOffset;
    }

    public String getArrivalText() {
        return arrivalText;
    }

    public int getColor() {
        // timePx rises from 0 at 20000 ms since the last report to 1 at 140000 ms.
        float speedPx = Math.abs(stopInfo.getSpeed() - averageSpeed) / averageSpeed;
        speedPx = android.support.v4.c.a_2.a(speedPx, 0, 1);

        float timePx = (Utils.getServerTime() - stopInfo.lastTime - 20000) / 120000f;
        timePx = android.support.v4.c.a_2.a(timePx, 0, 1);

        // When speedPx+timePx is 1, the raw values are r 64, g 64 and b 255. When it is 0, they
        // are r -127, g 255 and b 64. Each value is passed to a_2.a with 64 and 255.
        int r = android.support.v4.c.a_2.a((int) (64 + 191 * (speedPx + timePx - 1)), 64, 255);
        int g = android.support.v4.c.a_2.a((int) (64 + 191 * (1 - (speedPx + timePx))), 64, 255);
        int b = android.support.v4.c.a_2.a((int) (64 + 191 * (1 - Math.abs(1 - speedPx - timePx))), 64, 255);

        return Color.rgb(r, g, b);
    }
}
