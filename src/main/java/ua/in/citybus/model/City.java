/*
 * Data model for one city entry, filled from server JSON through Gson. Its @Expose fields carry
 * the map start position, default selections, branding and search area. Most getters return the
 * stored value, and three convert it. Missing route ids become an empty string, the four-number
 * search box becomes a RectangularBounds, and the raw alert object becomes a Bundle when asked
 * for.
 */
package ua.in.citybus.model;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.List;

import app.settings.BundleTypeAdapterFactory;

/**
 * A city of the server's city list (snake_case JSON). code is the city's path on the server and
 * version the version of its database.
 */
public class City {
    @Expose
    private long id;
    @Expose
    private String code;
    @Expose
    private long version;
    @Expose
    private float latitude;
    @Expose
    private float longitude;
    @Expose
    private float zoom;
    @Expose
    private String defaultRouteIds;
    @Expose
    private long defaultRouteId;
    @Expose
    private long defaultStopId;
    @Expose
    private String logoUrl;
    @Expose
    private int gradientStartColor;
    @Expose
    private int gradientEndColor;
    @Expose
    private List<Integer> vehicleTypes;
    /**
     * south, west, north, east
     */
    @Expose
    private double[] searchBounds;
    /**
     * Kept as raw JSON and converted only when getAlertBundle is called.
     */
    @Expose
    private JsonObject alert;

    /**
     * Gson can build instances through this no-argument constructor; every field keeps its default
     * until it is filled.
     */
    public City() {
    }

    /**
     * Only the id is set, so the other getters return 0, null or an empty string.
     */
    public City(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public long getVersion() {
        return version;
    }

    /**
     * The only setter; the other fields change only through deserialisation.
     */
    public void setVersion(long version) {
        this.version = version;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Comma-separated route ids selected when the city is first chosen.
     */
    public String getDefaultRouteIds() {
        // Never null: a missing value reads as an empty string.
        return defaultRouteIds == null ? "" : defaultRouteIds;
    }

    public long getDefaultRouteId() {
        return defaultRouteId;
    }

    public long getDefaultStopId() {
        return defaultStopId;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getGradientStartColor() {
        return gradientStartColor;
    }

    public int getGradientEndColor() {
        return gradientEndColor;
    }

    public List<Integer> getVehicleTypes() {
        return vehicleTypes;
    }

    public RectangularBounds getSearchBounds() {
        // For example, [49.7, 23.9, 49.9, 24.1] gives southwest (49.7, 23.9) and northeast (49.9,
        // 24.1). A missing or shorter array gives null, and values after the fourth are ignored.
        return searchBounds == null || searchBounds.length < 4 ? null : RectangularBounds.newInstance(
                new LatLng(searchBounds[0], searchBounds[1]), new LatLng(searchBounds[2], searchBounds[3]));
    }

    /**
     * The city's alert message (int "id" and "timeout" among its keys), or null.
     */
    public Bundle getAlertBundle() {
        // A new Gson with the Bundle adapter is built on each call, so every call returns a new
        // Bundle.
        return alert == null ? null : new GsonBuilder()
                .registerTypeAdapterFactory(new BundleTypeAdapterFactory())
                .create()
                .fromJson(alert, Bundle.class);
    }

    @Expose
    private String name;

    /**
     * The city's display name from the server's city list.
     */
    public String getName() {
        return name;
    }
}
