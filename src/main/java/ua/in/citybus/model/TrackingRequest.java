/*
 * A vehicle report as Gson reads it from short JSON keys, only fields marked @Expose taking part,
 * and as Android passes it between components through a Parcel. Position and millisecond time are
 * not sent; getPosition and getTime derive them on first use and cache them. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. Fields that
 * writeToParcel leaves out come back with their declared defaults.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class TrackingRequest implements Parcelable
{
    /**
     * Android rebuilds parceled reports through this creator, which hands the Parcel to the
     * protected constructor below.
     */
    public static final Parcelable.Creator<TrackingRequest> CREATOR = new Parcelable.Creator<TrackingRequest>() {
        @Override
        public TrackingRequest createFromParcel(Parcel source) {
            return new TrackingRequest(source);
        }

        @Override
        public TrackingRequest[] newArray(int size) {
            return new TrackingRequest[size];
        }
    };

    @Expose
    private long id;

    @SerializedName("sn")
    @Expose
    private String plates;

    @SerializedName("lt")
    @Expose
    private double lat;

    @SerializedName("ln")
    @Expose
    private double lng;

    /**
     * Gson builds through the no-argument constructor, so a report without "s" keeps -1, which
     * hasSpeed reads as no speed.
     */
    @SerializedName("s")
    @Expose
    private int speed = -1;

    /**
     * 0 doubles as "no heading": isHeadingValid and getSpeedMps treat a heading of 0 as unknown.
     */
    @SerializedName("c")
    @Expose
    private int heading;

    @SerializedName("dir")
    @Expose
    private int direction = 0;

    /**
     * Seconds, as sent; getTime turns this into milliseconds.
     */
    @SerializedName("d")
    @Expose
    private long time;

    @SerializedName("r")
    @Expose
    private String routeName;

    @SerializedName("g")
    @Expose
    private String schedule;

    @SerializedName("td")
    @Expose
    private int delay;

    @SerializedName("lf")
    @Expose
    private boolean lowFloor = false;

    @SerializedName("rid")
    @Expose
    private long routeId;

    @SerializedName("dr")
    @Expose
    private int dir;

    @SerializedName("tr")
    @Expose
    private boolean tracked = false;

    /**
     * A report without "v" stays visible.
     */
    @SerializedName("v")
    @Expose
    private boolean visible = true;

    /**
     * Not exposed, so Gson never fills it; getPosition builds it, or the Parcel constructor
     * restores it.
     */
    private LatLng latLng;
    /**
     * -1 marks that timeMillis has not yet been derived from time.
     */
    private long timeMillis = -1;

    /**
     * Built once from lat/lng and cached; this cached value is what gets parceled.
     */
    public LatLng getPosition()
    {
        if(latLng == null)
            latLng = new LatLng(lat, lng);

        return latLng;
    }

    public void setHeading(int heading)
    {
        this.heading = heading;
    }

    /**
     * The argument is in milliseconds and goes to timeMillis, bypassing the seconds field; passing
     * -1 makes getTime derive from time again.
     */
    public void setTime(long timeMillis)
    {
        this.timeMillis = timeMillis;
    }

    public long getRouteId()
    {
        return routeId;
    }

    /**
     * Speed in meters per second
     */
    public double getSpeedMps()
    {
        // speed is in km/h: 36 gives 36 / 3.6 = 10 m/s. Without a speed, 6 m/s is assumed when a
        // heading is known, else 0.
        if(hasSpeed())
            return speed / 3.6;
        else
            return (isHeadingValid() ? 6 : 0);
    }

    /**
     * time is in seconds, e.g. 1500 gives 1,500,000 ms. A value set through setTime wins
     * over this.
     */
    public long getTime()
    {
        // The conversion runs at most once; after that the cached or set value is returned even if
        // time changes.
        if(timeMillis == -1)
            timeMillis = time * 1000;

        return timeMillis;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public long getId()
    {
        return id;
    }

    public int getSpeed()
    {
        return speed;
    }

    public int getHeading()
    {
        return heading;
    }

    public int getDirection()
    {
        return direction;
    }

    public String getRoutes()
    {
        return routeName;
    }

    public String getName()
    {
        return plates;
    }

    public String getSchedule()
    {
        return schedule;
    }

    public int getDelay()
    {
        return delay;
    }

    public boolean isLowFloor()
    {
        return lowFloor;
    }

    public int getDir()
    {
        return dir;
    }

    public boolean isTracked()
    {
        return tracked;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean hasSpeed()
    {
        // -1 is the only value meaning no speed; 0 counts as a reported standstill.
        return speed != -1;
    }

    /**
     * Any non-zero heading, negative included, counts as valid.
     */
    public boolean isHeadingValid()
    {
        return heading != 0;
    }

    @Override
    public String toString()
    {
        // Locale.US keeps '.' as the decimal separator on every device.
        return String.format(Locale.US,
                "route:%s, lat:%f, lng:%f, speed:%d, heading:%d, time:%d, plates:%s",
                getRoutes(), lat, lng, speed, heading, time, plates
        );
    }

    /**
     * Reads in exactly the order writeToParcel writes. schedule, delay and routeId are not in the
     * parcel and come back as null or 0.
     */
    protected TrackingRequest(Parcel in)
    {
        // dir, tracked, visible and conditioner are not read either, so they keep their declared
        // defaults: 0, false, true and false.
        id = in.readLong();
        plates = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        speed = in.readInt();
        heading = in.readInt();
        direction = in.readInt();
        lowFloor = in.readByte() != 0;
        time = in.readLong();
        // Both time fields travel, so a value given through setTime survives the trip.
        timeMillis = in.readLong();
        routeName = in.readString();
        // Null when getPosition was never called before parceling; getPosition then rebuilds it
        // from lat and lng read above.
        latLng = in.readParcelable(LatLng.class.getClassLoader());
    }

    public TrackingRequest()
    {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Any field added here needs a read at the same position in the Parcel constructor, or
        // every later read shifts.
        dest.writeLong(id);
        dest.writeString(plates);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeInt(speed);
        dest.writeInt(heading);
        dest.writeInt(direction);
        // Parcel has no boolean write here, so lowFloor goes as 1 or 0 and is read back with != 0.
        dest.writeByte(lowFloor ? (byte) 1 : (byte) 0);
        dest.writeLong(time);
        dest.writeLong(timeMillis);
        // getRoutes returns routeName, so this pairs with the routeName read in the constructor.
        dest.writeString(getRoutes());
        dest.writeParcelable(latLng, flags);
    }

    /**
     * Exposed to Gson but not written to the Parcel, so it is false after parceling.
     */
    @SerializedName("ac")
    @Expose
    private boolean conditioner = false;

    /** True if the vehicle has air conditioning (sent as "ac"; false when the server leaves it out). */
    public boolean hasConditioner()
    {
        return conditioner;
    }
}
