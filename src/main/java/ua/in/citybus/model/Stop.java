/*
 * Holds a transit stop that is stored with ObjectBox, filled by Gson from its exposed fields, and
 * passed between Android components as a Parcelable. The map position and the list of route ids
 * are built from the float coordinates and the comma-separated routes string on first use, then
 * cached. The distance and favourite flags are set locally and are not exposed to Gson, but they
 * do travel through the parcel.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.List;

@Entity
public class Stop implements Parcelable {

	/**
	 * Rebuilds a stop through the protected parcel constructor.
	 */
	public static final Creator<Stop> CREATOR = new Creator<Stop>() {
		@Override public Stop createFromParcel(Parcel in) { return new Stop(in);}
		@Override public Stop[] newArray(int size) { return new Stop[size];}
	};
	private static final String SPLITTER = ",";

	@com.google.gson.annotations.Expose private long id;
	@com.google.gson.annotations.Expose @com.google.gson.annotations.SerializedName("tracker_id")
	private String trackerId = "";
	@com.google.gson.annotations.Expose private String name;
	@com.google.gson.annotations.Expose private float lat;
	@com.google.gson.annotations.Expose private float lng;
	@com.google.gson.annotations.Expose private String routes;
	@com.google.gson.annotations.Expose private int dir = -1;

	private LatLng position;
	private List<Long> routeIDs;
	private double distance;
	private boolean favourite;

	public Stop() {}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so any field added or moved
	 * must change in both places.
	 */
	protected Stop(Parcel in) {
		id = in.readLong();
		trackerId = in.readString();
		name = in.readString();
		lat = in.readFloat();
		lng = in.readFloat();
		routes = in.readString();
		dir = in.readInt();
		position = in.readParcelable(LatLng.class.getClassLoader());
		// When the id list was never built before writing, it comes back null, and getRouteIds
		// parses the routes string again.
		routeIDs = in.readArrayList(Long.class.getClassLoader());
		distance = in.readDouble();
		favourite = in.readByte() != 0;
	}

	public int getDirection() {
		return dir;
	}

	public double getDistance() {
		return distance;
	}

	/**
	 * Great-circle distance in meters between the two stops' cached positions.
	 */
	public double distanceTo(Stop other) {
		return com.google.maps.android.SphericalUtil.computeDistanceBetween(getPosition(), other.getPosition());
	}

	@Override
	public int describeContents() { return 0;}

	public long getId() { return id;}

	public float getLat() { return lat;}

	public float getLng() { return lng;}

	public String getName() { return name;}

	/**
	 * Built once from the float lat and lng, then reused.
	 */
	public LatLng getPosition() {
		if (position == null) {
			position = new LatLng(lat, lng);
		}
		return position;
	}

	/**
	 * Parses the routes string on first call, so "12,7" gives [12, 7]. A part that is not a number
	 * makes Long.valueOf throw.
	 */
	public List<Long> getRouteIds() {
		if (routeIDs == null) {
			String[] ids = TextUtils.split(routes, SPLITTER);
			routeIDs = new ArrayList<>(ids.length);
			for (String id : ids) {
				routeIDs.add(Long.valueOf(id));
			}
		}
		return routeIDs;
	}

	public String getRoutes() { return routes;}

	public String getTrackerId() { return trackerId;}

	public boolean isFavourite() {
		return favourite;
	}

	@Override
	public String toString() {
		return name;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public void setId(long id) { this.id = id;}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(trackerId);
		out.writeString(name);
		out.writeFloat(lat);
		out.writeFloat(lng);
		out.writeString(routes);
		out.writeInt(dir);
		out.writeParcelable(position, flags);
		out.writeList(routeIDs);
		out.writeDouble(distance);
		// The favourite flag is stored as one byte, 1 or 0, and read back as nonzero.
		out.writeByte(favourite ? (byte) 1 : 0);
	}

}
