/*
 * Route model shared by the ObjectBox store, Gson (exposed fields) and Android parcels. The raw
 * strings points, stopsForward and stopsBackward are parsed on first use into a RouteShape and a
 * RouteTimings and cached. The map polyline is built from the shape and cached too. Colour comes
 * from the per-route palette index in Settings, and initColors must run first to set the fallback
 * colour. Selection, vehicle count and the caches are neither stored nor parcelled; color is
 * parcelled but not stored.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.objectbox.annotation.Entity;

import androidx.core.content.ContextCompat;

import app.settings.UiUtils;

import ua.in.citybus.CityBusApplication;

import java.util.ArrayList;
import java.util.Locale;

@Entity
public class Route implements Parcelable {

    /**
     * Direction codes returned by getDirectionAt and taken by getStopOffsets and getStopIds.
     */
    public static final byte DIRECTION_UNKNOWN = 0;
    public static final byte DIRECTION_FORWARD = 1;
    public static final byte DIRECTION_BACKWARD = 2;
    private static final int POLYLINE_WIDTH = 5;
    /**
     * Used by Android to rebuild routes from parcels through the protected constructor.
     */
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

    @com.google.gson.annotations.Expose
    private long id;
    @com.google.gson.annotations.Expose
    private int trackerId;
    @com.google.gson.annotations.Expose
    private int type;
    @com.google.gson.annotations.Expose
    private String name;
    @com.google.gson.annotations.Expose
    private int nameNumeric;
    @com.google.gson.annotations.Expose
    private float price;
    @com.google.gson.annotations.Expose
    private int intervalMin;
    @com.google.gson.annotations.Expose
    private int intervalMax;
    /**
     * Path index where the backward direction begins; see getDirectionAt.
     */
    @com.google.gson.annotations.Expose
    private int midpoint;
    /**
     * Path JSON, turned into a RouteShape by getGraph.
     */
    @com.google.gson.annotations.Expose
    private String points;
    /**
     * Raw stop data per direction, parsed together into RouteTimings by getRouteStops.
     */
    @com.google.gson.annotations.Expose
    private String stopsForward;
    @com.google.gson.annotations.Expose
    private String stopsBackward;
    /**
     * A zero length in either direction marks the route as circular.
     */
    @com.google.gson.annotations.Expose
    private float lengthForward;
    @com.google.gson.annotations.Expose
    private float lengthBackward;
    @com.google.gson.annotations.Expose
    private String workStart;
    @com.google.gson.annotations.Expose
    private String workEnd;
    @com.google.gson.annotations.Expose
    private String description;
    @com.google.gson.annotations.Expose
    private float avgSpeed;

    /**
     * Built once from the path; later calls only recolour it.
     */
    private com.google.android.gms.maps.model.PolylineOptions polylineOptions;
    private RouteShape path;
    private RouteTimings stops;
    private int color;
    /**
     * Used when the palette index is negative. It is not parcelled, so it is 0 on a route rebuilt
     * from a parcel until initColors runs.
     */
    private int defaultColor;

    private boolean selected;
    private int count;
    /**
     * Exposed to Gson and stored, but not parcelled.
     */
    @com.google.gson.annotations.Expose
    private boolean disabled;

    public Route() {

    }

    /**
     * Reads in exactly the order writeToParcel writes, so changing one side alone shifts every
     * later field. avgSpeed, disabled and note are not in the parcel and keep their defaults.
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
     * Parses the stop data on first call through getRouteStops; DIRECTION_UNKNOWN also gets the
     * backward table.
     */
    public androidx.collection.LongSparseArray<RouteArrivals> getStopOffsets(byte direction) {
        return direction == Route.DIRECTION_FORWARD
                ? getRouteStops().getForwardTimes()
                : getRouteStops().getBackwardTimes();
    }

    /**
     * Built once from the strings present on first call; isCircular is passed in at that
     * moment.
     */
    public RouteTimings getRouteStops() {
        if (null == stops)
            stops = new RouteTimings(stopsForward, stopsBackward, isCircular());
        return stops;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Keeps the default marker colour and applies the colour index stored for the route (-1 for
     * none).
     */
    public void initColors(int defaultColor, int colorIndex) {
        this.defaultColor = defaultColor;
        setColorIndex(colorIndex);
    }

    /**
     * An index of 0 or more picks one of the markerColor0..11 resources, a negative one the
     * default colour.
     */
    public void setColorIndex(int colorIndex) {
        // The index is taken modulo 12, so 13 picks markerColor1, and the resource is looked up by
        // name at runtime. A polyline already built picks up the new colour only on the next
        // getPolylineOptions call.
        color = colorIndex < 0 ? defaultColor : ContextCompat.getColor(CityBusApplication.getInstance(),
                UiUtils.getAppResourceId(String.format(Locale.US, "markerColor%d", colorIndex % 12), "color"));
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Same rule as getStopOffsets: anything but forward maps to the backward keys.
     */
    public ArrayList<Long> getStopIds(byte direction) {
        return direction == Route.DIRECTION_FORWARD
                ? getRouteStops().getForwardKeys()
                : getRouteStops().getBackwardKeys();
    }

    /**
     * Parses points on first call and keeps the shape for later calls.
     */
    public RouteShape getGraph() {
        if (null == path)
            path = RouteShape.fromJson(points);
        return path;
    }


    public void setTrackerId(int trackerId) {
        this.trackerId = trackerId;
    }

    public void setVehiclesCount(int count) {
        this.count = count;
    }

    /**
     * E.g. forward 12.5 with backward 0 counts as circular; two non-zero lengths do not.
     */
    public boolean isCircular() {
        return lengthBackward == 0 || lengthForward == 0;
    }

    /**
     * Positions outside the path are unknown; inside it, positions before midpoint are forward and
     * the rest backward. With 100 points and midpoint 40, position 39 is forward, 40 is backward
     * and 100 is unknown.
     */
    public int getDirectionAt(int pathPosition) {
        return pathPosition < 0 || pathPosition >= getGraph().size()
                ? Route.DIRECTION_UNKNOWN
                : pathPosition < midpoint
                ? Route.DIRECTION_FORWARD
                : Route.DIRECTION_BACKWARD;
    }

    /**
     * The polyline takes whatever getColor returns at each call, so the colour should be set
     * before the map asks for it.
     */
    public com.google.android.gms.maps.model.PolylineOptions getPolylineOptions() {

        if (null == polylineOptions) {
            polylineOptions = new com.google.android.gms.maps.model.PolylineOptions()
                    .width(POLYLINE_WIDTH)
                    .zIndex(-2f)
                    .color(getColor());

            // Closes the polyline by returning to the first point
            for (RoutePoint point : getGraph().getPoints())
                polylineOptions.add(point.getPosition());
            polylineOptions.add(getGraph().getPoint(0).getPosition());
        } else {
            // The points stay as first built; only the colour is refreshed, which picks up a later
            // setColor or setColorIndex.
            polylineOptions.color(getColor());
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

    public int getDirectionSplit() {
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

    public float getBackwardLength() {
        return lengthBackward;
    }

    public float getForwardLength() {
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
        return String.format(Locale.US, "Route %s; id:%d; type:%d", this.name, this.id, this.type);
    }

    public boolean isSelected() {
        return selected;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    public int getVehiclesCount() {
        return count;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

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
     * Resource ids are found by a name built from the type, e.g. type 2 looks up
     * vehicle_type_short_2; getTypeName and getTypeIcon follow the same pattern.
     */
    public int getVehicleTypeShortResId() {
        return UiUtils.getAppResourceId(String.format(Locale.US, "vehicle_type_short_%d", type), "string");
    }

    public int getTypeName() {
        return UiUtils.getAppResourceId(String.format(Locale.US, "vehicle_type_%d", type), "string");
    }

    public int getTypeIcon() {
        return UiUtils.getAppResourceId(String.format(Locale.US, "ic_vehicle_type_%d", type), "drawable");
    }

    /**
     * The palette index (0..11, a markerColorN colour) the user picked for this route, or -1 when
     * the route keeps the default colour.
     */
    public int getColorIndex() {
        // Reads the saved choice on each call, so it follows the setting rather than the color
        // field.
        return app.settings.Settings.getRouteColor(id);
    }

    /**
     * The default colour is none of the palette's, so its index is -1: the adapters' neutral
     * fallback.
     */
    public int getDefaultColorIndex() {
        return -1;
    }

    /** The colour resource of the route's colour: markerColorN for a picked index, else markerColor. */
    public int getColorRes() {
        int colorIndex = getColorIndex();
        // E.g. index 3 gives markerColor3.
        return colorIndex < 0 ? ua.in.citybus.lviv.R.color.markerColor
                : UiUtils.getAppResourceId(String.format(Locale.US, "markerColor%d", colorIndex), "color");
    }

    /** Text in the route's colour, for light backgrounds. */
    public int getTextColor() {
        // Returns a colour value, not a resource id like getDefaultTextColorRes.
        return color;
    }

    /** Text colour resource for the default palette, on light backgrounds. */
    public int getDefaultTextColorRes() {
        return ua.in.citybus.lviv.R.color.text_color_dark;
    }

    /** A rounded background in the route's colour: bg_rounded_all_N for a picked index, else the main colour's. */
    public int getBackgroundResource() {
        int colorIndex = getColorIndex();
        // E.g. index 5 gives bg_rounded_all_5.
        return colorIndex < 0 ? ua.in.citybus.lviv.R.drawable.bg_rounded_all_main
                : UiUtils.getAppResourceId(String.format(Locale.US, "bg_rounded_all_%d", colorIndex), "drawable");
    }

    /**
     * Optional remark shown under the route in lists, read from the server's "note" (HTML). It is
     * not a database property, so a route loaded from the database has none (null).
     */
    @com.google.gson.annotations.Expose
    private String note;

    public String getNote() {
        return note;
    }

    /**
     * The price formatted with R.string.search_price, e.g. 8.0 gives "8.00".
     */
    public String getPriceText(android.content.Context context) {
        return String.format(Locale.getDefault(), context.getString(ua.in.citybus.lviv.R.string.search_price), price);
    }

    /**
     * Badge drawable of the route's vehicle type: bg_rounded_all_<type>, the colours of the
     * vehicle-type filter chips.
     */
    public int getBadgeResource() {
        // Uses the vehicle type, not the colour index, in the same bg_rounded_all_N naming as
        // getBackgroundResource, so type 2 and colour index 2 give the same drawable.
        return UiUtils.getAppResourceId(String.format(Locale.US, "bg_rounded_all_%d", type), "drawable");
    }
}
