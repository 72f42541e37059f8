package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.objectbox.annotation.Entity;

import ua.in.citybus.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Route loaded from the database or a parcel; path, stops and polylineOptions are built lazily
 * from points and the stop strings, then cached.
 */
@Entity
public class Route implements Parcelable {

    public static final byte DIRECTION_UNKNOWN = 0;
    public static final byte DIRECTION_FORWARD = 1;
    public static final byte DIRECTION_BACKWARD = 2;
    private static final int POLYLINE_WIDTH = 5;
    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

    @com.google.b.a.a_2
    private long id;
    @com.google.b.a.a_2
    private int trackerId;
    @com.google.b.a.a_2
    private int type;
    @com.google.b.a.a_2
    private String name;
    @com.google.b.a.a_2
    private int nameNumeric;
    @com.google.b.a.a_2
    private float price;
    @com.google.b.a.a_2
    private int intervalMin;
    @com.google.b.a.a_2
    private int intervalMax;
    @com.google.b.a.a_2
    private int midpoint;
    @com.google.b.a.a_2
    private String points;
    @com.google.b.a.a_2
    private String stopsForward;
    @com.google.b.a.a_2
    private String stopsBackward;
    @com.google.b.a.a_2
    private float lengthForward;
    @com.google.b.a.a_2
    private float lengthBackward;
    @com.google.b.a.a_2
    private String workStart;
    @com.google.b.a.a_2
    private String workEnd;
    @com.google.b.a.a_2
    private String description;
    @com.google.b.a.a_2
    private float avgSpeed;

    /**
     * None of these fields are written by RouteCursor.put, and only color travels through the
     * parcel.
     */
    private com.google.android.gms.maps.model.n polylineOptions;
    private RouteShape path;
    private RouteTimings stops;
    private int color;

    private boolean selected;
    private int count;

    public Route() {

    }

    /**
     * Reads must stay in the same order as writeToParcel; avgSpeed, selected and count are not
     * parceled, so they come back as 0 or false.
     */
    protected Route(Parcel in) {
        id = in.readLong();
        trackerId = in.readInt();
        type = in.readInt();
        name = in.readString();
        nameNumeric = in.readInt();
        price = in.readFloat();
        intervalMin = in.readInt();
        intervalMax = in.readInt();
        midpoint = in.readInt();
        points = in.readString();
        stopsForward = in.readString();
        stopsBackward = in.readString();
        lengthForward = in.readFloat();
        lengthBackward = in.readFloat();
        workStart = in.readString();
        workEnd = in.readString();
        description = in.readString();
        color = in.readInt();
    }

    public String getPoints() {
        return points;
    }

    public String getStopsForward() {
        return stopsForward;
    }

    public String getStopsBackward() {
        return stopsBackward;
    }

    /**
     * Any direction other than DIRECTION_FORWARD, including DIRECTION_UNKNOWN, gets the backward
     * times.
     */
    public android.support.v4.h.f<RouteArrivals> getStopsForDirection(byte direction) {
        return direction == Route.DIRECTION_FORWARD
                ? getRouteStops().getForwardTimes()
                : getRouteStops().getBackwardTimes();
    }

    /**
     * Built once from the strings present on first call; hasZeroLength is passed in at that
     * moment.
     */
    public RouteTimings getRouteStops() {
        if (null == stops)
            stops = new RouteTimings(stopsForward, stopsBackward, hasZeroLength());
        return stops;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Same rule as getStopsForDirection: anything but forward maps to the backward keys.
     */
    public ArrayList<Long> getStopIdsForDirection(byte direction) {
        return direction == Route.DIRECTION_FORWARD
                ? getRouteStops().getForwardKeys()
                : getRouteStops().getBackwardKeys();
    }

    public RouteShape getPath() {
        if (null == path)
            path = RouteShape.fromJson(points);
        return path;
    }


    public void setTrackerId(int trackerId) {
        this.trackerId = trackerId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * True if either direction has length exactly 0.
     */
    public boolean hasZeroLength() {
        return lengthBackward == 0 || lengthForward == 0;
    }

    /**
     * Indexes before midpoint are forward, from midpoint up are backward; e.g. midpoint 40 with
     * 100 points: 39 forward, 40 backward, 100 or -1 unknown.
     */
    public int getDirectionAtIndex(int pathPosition) {
        return pathPosition < 0 || pathPosition >= getPath().getPointCount()
                ? Route.DIRECTION_UNKNOWN
                : pathPosition < midpoint
                ? Route.DIRECTION_FORWARD
                : Route.DIRECTION_BACKWARD;
    }

    public com.google.android.gms.maps.model.n getPolylineOptions() {

        // The first call builds the options and adds every path point plus the first one again;
        // later calls only reapply the current color.
        if (null == polylineOptions) {
            polylineOptions = new com.google.android.gms.maps.model.n()
                    .a((float) POLYLINE_WIDTH)
                    .b(-2f)
                    .a(getColor());

            // Closes the polyline by returning to the first point
            for (RoutePoint point : getPath().getPoints())
                polylineOptions.a(point.getPosition());
            polylineOptions.a(getPath().getPoint(0).getPosition());
        } else {
            polylineOptions.a(getColor());
        }

        return polylineOptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public int getNameNumeric() {
        return nameNumeric;
    }

    public int getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    public int getIntervalMax() {
        return intervalMax;
    }

    public int getIntervalMin() {
        return intervalMin;
    }

    public int getMidpoint() {
        return midpoint;
    }

    public float getPrice() {
        return price;
    }

    public String getWorkEnd() {
        return workEnd;
    }

    public String getWorkStart() {
        return workStart;
    }

    public float getLengthBackward() {
        return lengthBackward;
    }

    public float getLengthForward() {
        return lengthForward;
    }

    public long getId() {
        return id;
    }

    public int getTrackerId() {
        return trackerId;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // Locale.US keeps the id and type digits in ASCII whatever the device locale is.
        return String.format(Locale.US, "Route %s; id:%d; type:%d", this.name, this.id, this.type);
    }

    public boolean isSelected() {
        return selected;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    public int getCount() {
        return count;
    }

    /**
     * Write order must match the Parcel constructor; cached path, stops and polylineOptions are
     * rebuilt after unparceling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(trackerId);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeInt(nameNumeric);
        dest.writeFloat(price);
        dest.writeInt(intervalMin);
        dest.writeInt(intervalMax);
        dest.writeInt(midpoint);
        dest.writeString(points);
        dest.writeString(stopsForward);
        dest.writeString(stopsBackward);
        dest.writeFloat(lengthForward);
        dest.writeFloat(lengthBackward);
        dest.writeString(workStart);
        dest.writeString(workEnd);
        dest.writeString(description);
        dest.writeInt(color);
    }

    /**
     * The resource name is built from type, e.g. type 3 looks up the string vehicle_type_short_3.
     */
    public int getVehicleTypeShortResId() {
        return Utils.getAppResourceId(String.format(Locale.US, "vehicle_type_short_%d", type), "string");
    }

    public int getVehicleTypeResId() {
        return Utils.getAppResourceId(String.format(Locale.US, "vehicle_type_%d", type), "string");
    }

    public int getVehicleIconResId() {
        return Utils.getAppResourceId(String.format(Locale.US, "ic_vehicle_type_%d", type), "drawable");
    }
}
