/*
 * Static getters and setters over one SharedPreferences instance, each key falling back to a
 * default written in code. setPrefs must run before any other call, since getPrefs returns the
 * field unchanged and every accessor reads through it. Writes go through apply, so the in-memory
 * value changes at once while the disk write happens later. Several numeric settings are held as
 * strings and parsed on each read. The camera position is only stored and restored when it passes
 * the isWithin checks against a default centre.
 */
package ua.in.citybus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Settings {

    /**
     * Null until setPrefs is called; until then every accessor fails with NullPointerException.
     */
    private static SharedPreferences prefs;

    public static int getMapType() {
        // Kept as a string and parsed on each read; a stored value that isn't an integer throws
        // NumberFormatException.
        return Integer.parseInt(getPrefs().getString("map_type", String.valueOf(1)));
    }

    public static String getToken() {
        return getPrefs().getString("token", "");
    }

    public static void setToken(String token) {
        getPrefs().edit().putString("token", token).apply();
    }

    public static long getDbVersion() {
        return getPrefs().getLong("db_version", 1548000000L);
    }

    public static void setDbVersion(long version) {
        getPrefs().edit().putLong("db_version", version).apply();
    }

    public static long getDbMapping() {
        return getPrefs().getLong("db_mapping", 1548000000L);
    }

    public static void setDbMapping(long mapping) {
        getPrefs().edit().putLong("db_mapping", mapping).apply();
    }

    public static boolean hasDbUpdateMethod() {
        // Checks only whether the key exists, while getDbUpdateMethod falls back to 1, so that
        // method can return 1 even when this is false.
        return getPrefs().getString("db_update_method", null) != null;
    }

    public static void setDbUpdateMethod(int method) {
        getPrefs().edit().putString("db_update_method", String.valueOf(method)).apply();
    }

    public static void setTutorialShown(boolean shown) {
        getPrefs().edit().putBoolean("tutorial", shown).apply();
    }

    public static void setLatestRouteTypeIndex(int index) {
        getPrefs().edit().putInt("latest_route_type_index", index).apply();
    }

    public static boolean isTutorialShown() {
        return getPrefs().getBoolean("tutorial", false);
    }

    public static int getLatestRouteTypeIndex() {
        return getPrefs().getInt("latest_route_type_index", 0);
    }

    public static boolean isKeepScreenOn() {
        return getPrefs().getBoolean("keep_screen_on", false);
    }

    public static String getAppLanguage() {
        return getPrefs().getString("app_language", "default");
    }

    public static boolean isPathsAutoShow() {
        return getPrefs().getBoolean("paths_auto_show", false);
    }

    public static int getDrawMode() {
        return Integer.parseInt(getPrefs().getString("draw_mode", "2"));
    }

    public static boolean isZoomToFit() {
        return getPrefs().getBoolean("zoom_to_fit", false);
    }

    public static boolean isMapRotationEnabled() {
        return getPrefs().getBoolean("map_rotation_enabled", true);
    }

    public static boolean isShowBusesCount() {
        return getPrefs().getBoolean("show_buses_count", false);
    }

    public static boolean isShowRouteSchedule() {
        return getPrefs().getBoolean("show_route_schedule", false);
    }

    public static int getMarkerSize() {
        return getPrefs().getInt("marker_size", 28);
    }

    public static float getMarkerRingWidth() {
        return getPrefs().getFloat("marker_ring_width", 2.5f);
    }

    public static float getMarkerSpeedMultiplier() {
        return getPrefs().getFloat("marker_speed_multiplier", 2f);
    }

    public static int getMarkerZeroSpeedAngle() {
        return getPrefs().getInt("marker_zero_speed_angle", 5);
    }

    public static int getAnimationFramerate() {
        return Integer.parseInt(getPrefs().getString("animation_framerate", "1"));
    }

    public static boolean isMultiplePathsEnabled() {
        return getPrefs().getBoolean("multiple_paths_enabled", false);
    }

    /**
     * The threshold is clamped first: with 12 stored it becomes 14, so zoom 15 counts as smart
     * view and zoom 13.5 does not; nothing counts when smart view is off.
     */
    public static boolean isSmartViewZoom(float zoom) {
        return isSmartViewEnabled() && zoom >= getTrackingZoomThreshold();
    }

    private static boolean isSmartViewEnabled() {
        return getPrefs().getBoolean("smart_view_enabled", true);
    }

    private static float getTrackingZoomThreshold() {
        float zoom = getPrefs().getFloat("tracking_zoom_threshold", 16f);
        // Keeps the threshold within 14 to 21 whatever is stored, so a stored 25 reads as 21.
        if (zoom < 14f) {
            zoom = 14f;
        }
        if (zoom > 21f) {
            zoom = 21f;
        }
        return zoom;
    }

    public static boolean isShowStops() {
        return getPrefs().getBoolean("show_stops", true);
    }

    public static boolean isStopsSmartHintEnabled() {
        return getPrefs().getBoolean("stops_smart_hint_enabled", true);
    }

    public static void setStopsSmartHintEnabled(boolean enabled) {
        getPrefs().edit().putBoolean("stops_smart_hint_enabled", enabled).apply();
    }

    public static Set<String> getSearchVehicleTypes() {
        String types = "1,2,3";
        // The default is used only when the key is absent: splitting "1,2,3" gives the set
        // {"1","2","3"}.
        return getPrefs().getStringSet("search_vehicle_types", new HashSet<>(Arrays.asList(TextUtils.split(types, ","))));
    }

    public static void setSearchVehicleTypes(Set<String> types) {
        getPrefs().edit().putStringSet("search_vehicle_types", types).apply();
    }

    public static int getSearchRadius() {
        return getPrefs().getInt("search_radius_value", 250);
    }

    public static void setSearchRadius(int radius) {
        getPrefs().edit().putInt("search_radius_value", radius).apply();
    }

    public static void markBroadcastShown(int id, int delaySeconds) {
        // Multiplying by 1000L does the arithmetic in long, so large delays don't overflow int;
        // 3,000,000 seconds would overflow as an int product.
        getPrefs().edit()
                .putInt("broadcast_last_id", id)
                .putLong("broadcast_show_at", System.currentTimeMillis() + delaySeconds * 1000L)
                .apply();
    }

    public static boolean isBroadcastDue(int id) {
        // Due when the id differs from the last one marked, or when its show time has passed;
        // after markBroadcastShown(5, 3600), id 5 waits an hour while id 6 is due at once.
        return id != getPrefs().getInt("broadcast_last_id", 0)
                || getPrefs().getLong("broadcast_show_at", 0) < System.currentTimeMillis();
    }

    public static boolean isLikeDialogDue(long delayMillis) {
        long toShowAt = getPrefs().getLong("like_dialog_show_at", 0);
        // A stored 0 means no time was ever scheduled: the first call schedules one delayMillis
        // ahead and reports not due.
        if (toShowAt == 0) {
            scheduleLikeDialog(delayMillis);
            return false;
        }
        return toShowAt < System.currentTimeMillis();
    }

    /**
     * Delay until next show.
     *
     * @param delayMillis milliseconds from now until the dialog is due
     */
    public static void scheduleLikeDialog(long delayMillis) {
        getPrefs().edit()
                .putLong("like_dialog_show_at", System.currentTimeMillis() + delayMillis)
                .apply();
    }

    public static boolean isMapTrafficEnabled() {
        return getPrefs().getBoolean("map_traffic_enabled", false);
    }

    public static void setMapTrafficEnabled(boolean enabled) {
        getPrefs().edit().putBoolean("map_traffic_enabled", enabled).apply();
    }

    public static boolean canUpdateDatabase(Context context) {
        // Method 2 always allows updates, method 1 needs a ConnectivityManager and a false result
        // from a(connManager), and any other value never allows them; with nothing stored, the
        // method reads as 1.
        switch (getDbUpdateMethod()) {
            case 1:
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                return connManager != null && !android.support.v4.d.a_2.a(connManager);
            case 2:
                return true;
            default:
                return false;
        }
    }

    public static int getDbUpdateMethod() {
        return Integer.parseInt(getPrefs().getString("db_update_method", "1"));
    }

    public static void setPrefs(SharedPreferences prefs) {
        Settings.prefs = prefs;
    }

    public static void setUserName(String userName) {
        getPrefs().edit().putString("user_name", userName).apply();
    }

    public static String getUserName() {
        return getPrefs().getString("user_name", "");
    }

    public static void setSelectedRouteIds(List<Long> ids) {
        // An empty list is stored as an empty string, which getSelectedRouteIds reads back as an
        // empty list rather than the default.
        getPrefs().edit().putString("routes_ids_selected", TextUtils.join(",", ids)).apply();
    }

    public static ArrayList<Long> getSelectedRouteIds() {
        // The default list is used only when the key is absent; each comma-separated piece goes
        // through Long.valueOf, so a non-numeric piece throws NumberFormatException.
        String[] ids = TextUtils.split(getPrefs().getString("routes_ids_selected", "62,71,26,16,70"), ",");
        ArrayList<Long> idList = new ArrayList<>(ids.length);
        for (String id : ids) {
            idList.add(Long.valueOf(id));
        }
        return idList;
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static CameraPosition getCameraPosition() {
        float lat = getPrefs().getFloat("buses_map_camera_lat", 49.84f);
        float lng = getPrefs().getFloat("buses_map_camera_lng", 24.02f);
        boolean locationWithinCity = true;
        // If either stored coordinate fails its isWithin check, both are replaced by the defaults
        // and the stored zoom is ignored in favour of 12; the stored bearing is kept in either
        // case.
        if (!Utils.isWithin(lat, 49.84000015258789, 1) || !Utils.isWithin(lng, 24.020000457763672, 1)) {
            lat = 49.84f;
            lng = 24.02f;
            locationWithinCity = false;
        }
        LatLng cameraLocation = new LatLng(lat, lng);

        float zoom = locationWithinCity ? getPrefs().getFloat("buses_map_camera_zoom", 12f) : 12f;
        float bearing = getPrefs().getFloat("buses_map_camera_bearing", 0);
        return CameraPosition.builder().target(cameraLocation).zoom(zoom).bearing(bearing).build();
    }

    public static void saveCameraPosition(CameraPosition camera) {
        // A position failing the same checks used on reading is dropped, leaving the earlier saved
        // values; coordinates are narrowed from double to float.
        if (!Utils.isWithin(camera.target.latitude, 49.84000015258789, 1)
                || !Utils.isWithin(camera.target.longitude, 24.020000457763672, 1)) {
            return;
        }
        getPrefs().edit()
                .putFloat("buses_map_camera_lat", (float) camera.target.latitude)
                .putFloat("buses_map_camera_lng", (float) camera.target.longitude)
                .putFloat("buses_map_camera_zoom", camera.zoom)
                .putFloat("buses_map_camera_bearing", camera.bearing)
                .apply();
    }

    public static void setMapType(int type) {
        // Stored as a string so that getMapType's parseInt reads it back.
        getPrefs().edit().putString("map_type", String.valueOf(type)).apply();
    }
}
