/*
 * Persists the app's user options and bookkeeping values and turns stored strings, floats and
 * longs into the types callers use. On first run, initPreferences selects city 4, moves the old
 * unscoped keys into that city's keys and writes any missing defaults. After that, getters read
 * the in-memory preference values and setters write through apply(), so a value is visible at once
 * and reaches disk later. cityScopedKey rereads the current city id on every call, so setCityId
 * and setCity redirect every per-city key and drop the cached route colours.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.City;

/**
 * Static facade over one SharedPreferences instance. Most accessors read the prefs field directly,
 * so initPreferences must run before them. Only getPreferences and getAppLanguage handle a null
 * prefs. Per-city values use keys built by buildCityKey.
 */
public abstract class Settings {
    
    /**
     * The one store every accessor reads and writes; it changes only when initPreferences runs
     * again.
     */
    private static SharedPreferences prefs;
    
    /**
     * Route colour overrides of the current city, keyed by route id; null means not loaded yet.
     * setCityId and setCity reset it to null, so the next loadRouteColors parses the new city's
     * JSON.
     */
    private static HashMap<Long, Integer> routeColors;
    
    /**
     * prefs must be assigned first because isCitySelected and everything after it read the field.
     */
    public static void initPreferences(SharedPreferences preferences) {
        prefs = preferences;
        
        // Runs while no positive city id is stored; after this block that happens only if
        // something later writes 0 or a negative id.
        if (!isCitySelected()) {
            // Select the default city and migrate the legacy keys
            setCityId(4);
            // This must follow setCityId, because the migrated keys are scoped with cityScopedKey.
            // apply() updates the in-memory values at once, so getCityId already returns 4 here.
            migrateLegacyKeys();
        }
        
        // Tracks whether any default was put, so the editor is applied only when something
        // changed.
        boolean result = false;
        SharedPreferences.Editor editor = preferences.edit();
        
        // Defaults are written only for missing keys, so repeat calls keep the user's choices.
        if (!preferences.contains("app_style")) {
            // Stored as a string because getAppStyle parses a string: "1" on Lollipop and up, "0"
            // below.
            editor.putString(
                "app_style", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "1" : "0"
            );
            result = true;
        }
        
        // Smooth animation is on by default when UiUtils.getDensity(null) returns 2 or more. Once
        // this key exists, the true default in isSmoothAnimationEnabled no longer applies.
        if (!preferences.contains("smooth_animation_enabled")) {
            editor.putBoolean(
                "smooth_animation_enabled", UiUtils.getDensity(null) >= 2
            );
            result = true;
        }
        
        if (!preferences.contains("whats_new_version")) {
            // With a "tutorial" key present, 0 is stored, so shouldShowWhatsNew returns true
            // for any positive version. Otherwise the resource value is stored, so calling it with
            // that same value returns false.
            editor.putInt("whats_new_version",
                preferences.contains("tutorial") ? 0 :
                    CityBusApplication.getInstance().getResources().getInteger(R.integer.whats_new_version)
            );
            result = true;
        }
        
        if (result) {
            editor.apply();
        }
    }
    
    /**
     * Runs only while the old "buses_map_camera_lat" key exists. It copies the old unscoped values
     * into keys for the current city id and removes the old keys. All of this goes through one
     * editor, so the copy and the removal are applied together. A fallback value is used only for
     * an old key that is itself absent.
     */
    private static void migrateLegacyKeys() {
        if (prefs.contains("buses_map_camera_lat")) {
            // The new keys take the city prefix from cityScopedKey, while show_vehicles_count
            // stays global under a new name. The data_box, db and broadcast keys are removed
            // without being copied. The old like_dialog_show_at value goes into the renamed
            // _like_dialog_shown_at key.
            prefs.edit()
                .putFloat(cityScopedKey("_map_camera_lat"), prefs.getFloat("buses_map_camera_lat", 50.45f))
                .putFloat(cityScopedKey("_map_camera_lng"), prefs.getFloat("buses_map_camera_lng", 30.523f))
                .putFloat(cityScopedKey("_map_camera_zoom"), prefs.getFloat("buses_map_camera_zoom", 11f))
                .putFloat(cityScopedKey("_map_camera_bearing"), prefs.getFloat("buses_map_camera_bearing", 0f))
                .putString(cityScopedKey("_routes_ids_selected"), prefs.getString("routes_ids_selected", ""))
                .putLong(cityScopedKey("_like_dialog_shown_at"), prefs.getLong("like_dialog_show_at", 0))
                .putBoolean("show_vehicles_count", prefs.getBoolean("show_buses_count", false))
                .remove("show_buses_count")
                .remove("buses_map_camera_lat")
                .remove("buses_map_camera_lng")
                .remove("buses_map_camera_zoom")
                .remove("buses_map_camera_bearing")
                .remove("routes_ids_selected")
                .remove("like_dialog_show_at")
                .remove("data_box_version")
                .remove("db_version")
                .remove("db_mapping")
                .remove("broadcast_last_id")
                .remove("broadcast_show_at")
                .apply();
        }
    }
    
    /**
     * Lazily falls back to the default preferences. Other accessors use the field directly and do
     * not take this fallback.
     */
    public static SharedPreferences getPreferences() {
        if (prefs == null) {
            // Uses the application instance as the context, so this fallback can run before any
            // activity exists.
            prefs = PreferenceManager.getDefaultSharedPreferences(CityBusApplication.getInstance());
        }
        return prefs;
    }
    
    public static String cityScopedKey(String suffix) {
        // The city id is read on every call, so a key built before a city change still names the
        // old city.
        return buildCityKey(suffix, getCityId());
    }
    
    /**
     * The suffix carries its own leading underscore. For example, ("_map_camera_zoom", 7) gives
     * "city_7_map_camera_zoom".
     */
    public static String buildCityKey(String suffix, long cityId) {
        return "city_" + cityId + suffix;
    }
    
    public static int getAppTheme() {
        // "0", or any value not listed, falls to the default: follow the system on Android 10 and
        // up, and the battery-saver mode below that.
        switch (prefs.getString("app_theme", "0")) {
            case "1":
                return AppCompatDelegate.MODE_NIGHT_NO;
            case "2":
                return AppCompatDelegate.MODE_NIGHT_YES;
            default:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    : AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
        }
    }
    
    public static boolean isQuickFilterEnabled() {
        return prefs.getBoolean("quick_filters_enabled", false);
    }
    
    public static boolean isSmoothAnimationEnabled() {
        // The true default matters only before initPreferences has written this key.
        return prefs.getBoolean("smooth_animation_enabled", true);
    }
    
    /**
     * List values are stored as strings. A non-numeric value throws NumberFormatException, and the
     * same holds for the other string-parsed getters below.
     */
    public static int getAppStyle() {
        String style = prefs.getString("app_style", null);
        return style == null ? 0 : Integer.parseInt(style);
    }
    
    public static String getToken() {
        // An empty string stands for no token; getUserName uses the same convention.
        return prefs.getString("token", "");
    }
    
    public static void setToken(String token) {
        prefs.edit().putString("token", token).apply();
    }
    
    public static void setUserName(String user) {
        prefs.edit().putString("user_name", user).apply();
    }
    
    public static boolean isKeepScreenOn() {
        return prefs.getBoolean("keep_screen_on", false);
    }
    
    public static boolean isShowAllStops() {
        return prefs.getBoolean("show_all_stops", true);
    }
    
    public static String getUserName() {
        return prefs.getString("user_name", "");
    }
    
    public static boolean isZoomToRouteEnabled() {
        return prefs.getBoolean("zoom_to_fit", false);
    }
    
    /**
     * Ids are stored as comma-separated text under the current city's key. Ids 1 to 20 are used
     * only when the key is absent. A stored "" splits into an empty array, which gives an empty
     * list. A non-numeric token throws.
     */
    public static ArrayList<Long> getSelectedRouteIds() {
        // Used only when the current city has no stored selection; setCity normally seeds one from
        // the city's own default list.
        String defaultRoutes = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20";
        String[] routesIdsStr = TextUtils.split(
            prefs.getString(cityScopedKey("_routes_ids_selected"), defaultRoutes), ",");
        ArrayList<Long> routesIds = new ArrayList<>(routesIdsStr.length);
        // Tokens are not trimmed. setSelectedRouteIds joins without spaces, so what it writes
        // parses back.
        for (String idStr : routesIdsStr)
            routesIds.add(Long.valueOf(idStr));
        return routesIds;
    }
    
    public static void setSelectedRouteIds(List<Long> newRoutes) {
        // An empty list stores "", which reads back as an empty selection rather than the default.
        String newRoutesIds = TextUtils.join(",", newRoutes);
        // Written under the current city's key, so each city keeps its own selection.
        prefs.edit().putString(cityScopedKey("_routes_ids_selected"), newRoutesIds).apply();
    }
    
    public static int getMarkerColoringScheme() {
        String scheme = prefs.getString("marker_coloring_scheme", null);
        return scheme == null ? 0 : Integer.parseInt(scheme);
    }
    
    public static int getMarkerZeroSpeedAngle() {
        // Stored as an int, unlike the list values parsed from strings, so a string under this key
        // would throw ClassCastException.
        return prefs.getInt("marker_zero_speed_angle", 5);
    }
    
    public static boolean isMarkerPointerEnabled() {
        return prefs.getBoolean("marker_pointer_enabled", false);
    }
    
    public static float getMarkerRingWidth() {
        return prefs.getFloat("marker_ring_width", 2.5f);
    }
    
    public static int getSearchRadius() {
        // Defaults to 250 while unset; setSearchRadius stores the int as given, with no range
        // check, and the key is not scoped by city.
        return prefs.getInt("search_radius_value", 250);
    }
    
    public static void setSearchRadius(int radius) {
        prefs.edit().putInt("search_radius_value", radius).apply();
    }
    
    /**
     * Entries older than 24 hours (86,400,000 ms) are dropped on read only. Storage keeps them
     * until setSearchTimestamps rewrites it.
     */
    public static ArrayList<Long> getSearchTimestamps() {
        // An absent key reads as "", which TextUtils.split turns into an empty array and so an
        // empty list.
        String[] timestamps = TextUtils.split(prefs.getString("search_timestamps", ""), ",");
        ArrayList<Long> result = new ArrayList<>(timestamps.length);
        for (String time : timestamps) {
            long value = Long.parseLong(time);
            // The strict > drops an entry that is exactly 24 hours old. The product 86,400,000
            // fits in an int. The clock is read once per entry, so the cutoff can move slightly
            // within one call.
            if (value > System.currentTimeMillis() - 1000 * 60 * 60 * 24)
                result.add(value);
        }
        return result;
    }
    
    public static void setSearchTimestamps(List<Long> newTimestamps) {
        // Stores the list as given. Entries that getSearchTimestamps skipped disappear only if the
        // caller writes back the filtered list.
        prefs.edit().putString("search_timestamps", TextUtils.join(",", newTimestamps)).apply();
    }
    
    /**
     * The default is every value in the resource array. The set returned by getStringSet must not
     * be modified in place.
     */
    public static Set<String> getSearchVehicleTypes() {
        // The resource array is read on every call, even when a stored set exists.
        String[] types = CityBusApplication.getInstance().getResources().getStringArray(R.array.search_vehicle_type_values);
        return prefs.getStringSet("search_vehicle_types", new HashSet<>(Arrays.asList(types)));
    }
    
    public static void setSearchVehicleTypes(Set<String> newTypes) {
        // Like the radius, the vehicle types are shared by all cities.
        prefs.edit().putStringSet("search_vehicle_types", newTypes).apply();
    }
    
    public static float getMarkerSpeedMultiplier() {
        return prefs.getFloat("marker_speed_multiplier", 2f);
    }
    
    public static int getMarkerSize() {
        return prefs.getInt("marker_size", 28);
    }
    
    /**
     * A negative color removes the override. getRouteColor reports a missing override as -1. The
     * in-memory map is updated and then persisted under the current city's key.
     */
    public static void setRouteColor(long routeId, int color) {
        // The cached map is changed in place, so getRouteColor sees the new value before the JSON
        // write reaches disk.
        HashMap<Long, Integer> colors = loadRouteColors();
        if (color >= 0) {
            colors.put(routeId, color);
        } else {
            // Removing an id that has no override leaves the map unchanged, but the JSON is still
            // rewritten.
            colors.remove(routeId);
        }
        // Gson writes the Long keys as JSON property names, and loadRouteColors turns them back
        // into Long through its TypeToken.
        String newColors = CityBusApplication.getGson().toJson(colors);
        prefs.edit().putString(cityScopedKey("_permanent_route_colors"), newColors).apply();
    }
    
    /**
     * Parsed once per city and kept in routeColors until the city changes. A parse failure or a
     * null result leaves an empty map, so callers never get null.
     */
    private static HashMap<Long, Integer> loadRouteColors() {
        if (routeColors == null) {
            try {
                // The "{}" default parses to an empty map. The TypeToken keeps the Long and
                // Integer element types, which a plain HashMap.class would lose.
                routeColors = CityBusApplication.getGson().fromJson(
                    prefs.getString(cityScopedKey("_permanent_route_colors"), "{}"),
                    new com.google.gson.reflect.TypeToken<HashMap<Long, Integer>>() {
                    }.getType()
                );
            } catch (Exception e) {
                // ignore
            } finally {
                // A later setRouteColor overwrites unparsable stored JSON with the contents of
                // this map.
                if (routeColors == null) {
                    routeColors = new HashMap<>();
                }
            }
        }
        return routeColors;
    }
    
    public static int getRouteColor(long routeId) {
        Integer color = loadRouteColors().get(routeId);
        // -1 means no override. RouteCache applies a color only when it is >= 0.
        return color == null ? -1 : color;
    }
    
    public static String getAppLanguage() {
        // Returns "default" both when the key is absent and before prefs is set.
        return prefs == null ? "default" : prefs.getString("app_language", "default");
    }
    
    /**
     * Locale.US keeps the decimal point a dot, so commas only separate fields. Example:
     * "12.34567,23.45678,11.0;90;1;0" is lat,lng,zoom;bearing;map type;traffic flag.
     */
    public static String getMapCameraString() {
        // With no stored camera, every float reads 0. With an absent map type
        // (GoogleMap.MAP_TYPE_NORMAL is 1) and traffic off, this gives
        // "0.00000,0.00000,0.0;0;1;0".
        return String.format(Locale.US, "%.5f,%.5f,%.1f;%.0f;%d;%d",
            prefs.getFloat(cityScopedKey("_map_camera_lat"), 0f),
            prefs.getFloat(cityScopedKey("_map_camera_lng"), 0f),
            prefs.getFloat(cityScopedKey("_map_camera_zoom"), 0f),
            prefs.getFloat(cityScopedKey("_map_camera_bearing"), 0f),
            getMapType(),
            isMapTrafficEnabled() ? 1 : 0
        );
    }
    
    public static boolean isRouteCountEnabled() {
        // This key is filled during migration from the old show_buses_count key.
        return prefs.getBoolean("show_vehicles_count", false);
    }
    
    public static boolean isCitySelected() {
        // City ids must be positive. The default 0 means no city is selected.
        return getCityId() > 0;
    }
    
    public static long getCityId() {
        // A global key that reads 0 while no city has been stored.
        return prefs.getLong("city_id", 0);
    }
    
    public static void setCityId(long id) {
        // apply() updates the in-memory value first, so clearing the cache after it makes the next
        // loadRouteColors read the new city's key.
        prefs.edit().putLong("city_id", id).apply();
        routeColors = null;
    }
    
    /**
     * Global version of the city list; 0 until setCitiesVersion runs.
     */
    public static long getCitiesVersion() {
        return prefs.getLong("cities_version", 0);
    }
    
    public static void setCitiesVersion(long versionMajor) {
        prefs.edit().putLong("cities_version", versionMajor).apply();
    }
    
    public static long getDbCurrentVersion(long cityId) {
        // Per-city key; 0 when this city has no stored database version.
        return prefs.getLong(buildCityKey("_db_current_version", cityId), 0);
    }
    
    public static void setDbCurrentVersion(long version, long cityId) {
        // Updates only the current version and leaves the major version from setDbVersions as it
        // was.
        prefs.edit().putLong(buildCityKey("_db_current_version", cityId), version).apply();
    }
    
    public static long getDbMajorVersion(long cityId) {
        return prefs.getLong(buildCityKey("_db_major_version", cityId), 0);
    }
    
    public static void setDbVersions(long version, long cityId) {
        // Both versions go through one editor, so they are applied together and start out equal.
        prefs.edit()
            .putLong(buildCityKey("_db_major_version", cityId), version)
            .putLong(buildCityKey("_db_current_version", cityId), version)
            .apply();
    }
    
    public static long getCurrentDbVersion() {
        // Reads the current city id each time, so the result follows setCityId.
        return getDbCurrentVersion(getCityId());
    }
    
    /**
     * Uses cityId explicitly because cityScopedKey would still read the previous city id while
     * this editor is unapplied. The camera and route selection are seeded only when this city has
     * no stored route selection, so existing per-city values are kept.
     */
    public static void setCity(City city) {
        long cityId = city.getId();
        // The city id shares an editor with the seeded values, so all of them are applied in one
        // step.
        SharedPreferences.Editor editor = prefs.edit()
            .putLong("city_id", cityId);
        // The route selection key serves as the sign that this city was set up before. Bearing is
        // never seeded, so getMapCameraPosition reads 0 for it.
        if (!getPreferences().contains(buildCityKey("_routes_ids_selected", cityId))) {
            editor.putFloat(buildCityKey("_map_camera_lat", cityId), city.getLatitude())
                .putFloat(buildCityKey("_map_camera_lng", cityId), city.getLongitude())
                .putFloat(buildCityKey("_map_camera_zoom", cityId), city.getZoom())
                .putString(buildCityKey("_routes_ids_selected", cityId), city.getDefaultRouteIds());
        }
        editor.apply();
        // Cleared after apply for the same reason as in setCityId.
        routeColors = null;
    }
    
    /**
     * An id of 0 never shows. A new id shows at once, and the same id shows again only after
     * timeLimit seconds. The 1000L keeps the product in long arithmetic; for example, 3600 gives
     * 3,600,000 ms.
     */
    public static boolean shouldShowBroadcast(int broadcastId, int timeLimit, long cityId) {
        if (broadcastId == 0)
            return false;
        // A different id shows at once, even if the previous one was shown seconds ago. The stored
        // default 0 can never match, because id 0 has already returned above.
        if (broadcastId != prefs.getInt(buildCityKey("_broadcast_last_id", cityId), 0))
            return true;
        long lastShown = prefs.getLong(buildCityKey("_broadcast_shown_at", cityId), 0);
        // With timeLimit 60 and lastShown T, this is true only after T + 60,000 ms. A timeLimit of
        // 0 makes it true one millisecond after T.
        return lastShown + timeLimit * 1000L < System.currentTimeMillis();
    }
    
    public static void setBroadcastShown(int broadcastId, long cityId) {
        // The id and the time are written together, under the given cityId rather than the current
        // city.
        prefs.edit()
            .putInt(buildCityKey("_broadcast_last_id", cityId), broadcastId)
            .putLong(buildCityKey("_broadcast_shown_at", cityId), System.currentTimeMillis())
            .apply();
    }
    
    /**
     * Here timeLimit is in milliseconds, and 0 disables the dialog. The first call only records
     * the current time and returns false, so the dialog is first due timeLimit after that call.
     */
    public static boolean shouldShowLikeDialog(long timeLimit) {
        if (timeLimit == 0)
            return false;
        // Read from the current city's key, so each city starts its own timer on its own first
        // call.
        long lastShown = prefs.getLong(cityScopedKey("_like_dialog_shown_at"), 0);
        if (lastShown == 0) {
            setLikeDialogShownAt(System.currentTimeMillis());
            return false;
        }
        // With timeLimit 1,000 and a start T recorded by the first call, later calls return true
        // once the clock passes T + 1,000. Returning true records nothing, so it keeps returning
        // true until the caller stores a new time with setLikeDialogShownAt.
        return lastShown + timeLimit < System.currentTimeMillis();
    }
    
    /**
     * The check time is global, so changing the city does not reset it.
     */
    public static boolean shouldCheckCities() {
        long lastChecked = prefs.getLong("cities_last_checked", 0);
        // The default 0 makes the first call return true. After that, it returns true once 24
        // hours have passed since setCitiesLastChecked.
        return lastChecked + 1000 * 60 * 60 * 24 < System.currentTimeMillis();
    }
    
    public static void setLikeDialogShownAt(long shownAt) {
        // Scoped by the current city, so each city has its own like-dialog timer.
        prefs.edit().putLong(cityScopedKey("_like_dialog_shown_at"), shownAt).apply();
    }
    
    public static void setStopsSmartFilter(int value) {
        prefs.edit().putInt("stops_smart_filter", value).apply();
    }
    
    public static int getStopsSmartFilterValue() {
        return prefs.getInt("stops_smart_filter", 20479);
    }
    
    public static int getLatestRouteTypeIndex() {
        return prefs.getInt("latest_route_type_index", 0);
    }
    
    public static void setLatestRouteTypeIndex(int index) {
        // The route-type and favourite-type indices are global, not per city.
        prefs.edit().putInt("latest_route_type_index", index).apply();
    }
    
    public static int getLatestFavTypeIndex() {
        return prefs.getInt("latest_fav_type_index", 0);
    }
    
    public static void setLatestFavTypeIndex(int index) {
        prefs.edit().putInt("latest_fav_type_index", index).apply();
    }
    
    public static void setStopsSmartStandardPaletteEnabled(boolean isEnabled) {
        prefs.edit().putBoolean("stops_smart_standard_palette_enabled", isEnabled).apply();
    }
    
    public static boolean toggleQuickFilter() {
        // Flips the stored value and returns the new state, which isQuickFilterEnabled reads back
        // at once.
        boolean isEnabled = !prefs.getBoolean("quick_filters_enabled", false);
        prefs.edit().putBoolean("quick_filters_enabled", isEnabled).apply();
        return isEnabled;
    }
    
    public static boolean isTutorialShown() {
        // initPreferences also checks whether this key exists when it first stores
        // whats_new_version.
        return prefs.getBoolean("tutorial", false);
    }
    
    public static void setTutorialShown(boolean isShown) {
        prefs.edit().putBoolean("tutorial", isShown).apply();
    }
    
    public static void setFastInitEnabled(boolean isEnabled) {
        prefs.edit().putBoolean("fast_init_enabled", isEnabled).apply();
    }
    
    public static int getAnimationDuration() {
        // An absent key means 1; a stored value is parsed from a string like the other list
        // values.
        String framerate = prefs.getString("animation_framerate", null);
        return framerate == null ? 1 : Integer.parseInt(framerate);
    }
    
    public static boolean isFastInitEnabled() {
        return prefs.getBoolean("fast_init_enabled", true);
    }
    
    public static boolean isAutoLocateEnabled() {
        return prefs.getBoolean("map_auto_focus_enabled", false);
    }
    
    public static boolean isFollowBearingEnabled() {
        return prefs.getBoolean("map_auto_rotate_enabled", false);
    }
    
    /**
     * The stored value only grows. An equal or lower versionCode returns false and writes nothing.
     */
    public static boolean shouldShowWhatsNew(int versionCode) {
        // Example: with 5 stored, a call with 7 stores 7 and returns true, and a second call with
        // 7 returns false.
        int prevVersionCode = prefs.getInt("whats_new_version", 0);
        if (versionCode > prevVersionCode) {
            prefs.edit().putInt("whats_new_version", versionCode).apply();
            return true;
        }
        return false;
    }
    
    public static boolean isMultiSelectEnabled() {
        return prefs.getBoolean("multiple_paths_enabled", true);
    }
    
    public static boolean isSelectAllEnabled() {
        return prefs.getBoolean("paths_auto_show", false);
    }
    
    /**
     * The map option getters default to on, except traffic, which defaults to off.
     */
    public static boolean isMapPoiEnabled() {
        return prefs.getBoolean("map_poi_enabled", true);
    }
    
    public static boolean isMapRotationEnabled() {
        return prefs.getBoolean("map_rotation_enabled", true);
    }
    
    public static boolean isMapScaleEnabled() {
        return prefs.getBoolean("map_scale_enabled", true);
    }
    
    public static boolean isMapTrafficEnabled() {
        return prefs.getBoolean("map_traffic_enabled", false);
    }
    
    public static boolean isZoomTrackingAllowed(float zoom) {
		// With the default threshold of 16 and smart_view_enabled on, zoom 15.5 gives false and
		// zoom 16 gives true.
		return isBusModelEnabled() && zoom >= getTrackingZoomThreshold();
    }
	
	public static boolean isBusModelEnabled() {
		return prefs.getBoolean("smart_view_enabled", true);
	}
    
    /**
     * Clamped to [14, 21]; for example, 12 becomes 14 and 25 becomes 21. A stored NaN passes both
     * checks, and then zoom >= NaN is always false.
     */
    private static float getTrackingZoomThreshold() {
        float value = prefs.getFloat("tracking_zoom_threshold", 16f);
        if (value < 14f)
            value = 14f;
        else if (value > 21f)
            value = 21f;
        return value;
    }
    
    public static void setMapPoiEnabled(boolean isEnabled) {
        prefs.edit().putBoolean("map_poi_enabled", isEnabled).apply();
    }
    
    public static void setMapRotationEnabled(boolean isEnabled) {
        prefs.edit().putBoolean("map_rotation_enabled", isEnabled).apply();
    }
    
    public static void setMapScaleEnabled(boolean isEnabled) {
        prefs.edit().putBoolean("map_scale_enabled", isEnabled).apply();
    }
    
    public static void setMapTrafficEnabled(boolean isEnabled) {
        prefs.edit().putBoolean("map_traffic_enabled", isEnabled).apply();
    }
    
    public static void setStopsSmartFilterEnabled(boolean isEnabled) {
        prefs.edit().putBoolean("stops_smart_filter_enabled", isEnabled).apply();
    }
    
    /**
     * Reads as on until setStopsSmartFilterEnabled has run.
     */
    public static boolean isSmartFilterEnabled() {
        return prefs.getBoolean("stops_smart_filter_enabled", true);
    }
    
    public static boolean isRouteStatusEnabled() {
        return prefs.getBoolean("route_status_enabled", true);
    }
    
    public static boolean isBuildingsEnabled() {
        return prefs.getBoolean("map_buildings_enabled", true);
    }
    
    public static boolean drawStopMarkers() {
        return prefs.getBoolean("show_stops", true);
    }
    
    public static boolean isStopsSmartHintEnabled() {
        return prefs.getBoolean("stops_smart_hint_enabled", true);
    }
    
    public static void setStopsSmartHintEnabled(boolean isEnabled) {
        prefs.edit().putBoolean("stops_smart_hint_enabled", isEnabled).apply();
    }
    
    public static int getStopSize() {
        // The stored value is reduced by one, so the default 14 gives 13.
        return prefs.getInt("stop_size", 14) - 1;
    }
    
    public static void setCitiesLastChecked(long checkedAt) {
        // shouldCheckCities compares against this time, so storing the current time suppresses the
        // check for 24 hours.
        prefs.edit().putLong("cities_last_checked", checkedAt).apply();
    }
    
    public static int getTimeFilterThresholdMs() {
        // The default is 300,000 ms (5 minutes).
        int defaultTs = 1000 * 60 * 5;
        String thresholdStr = prefs.getString("time_filter_threshold_ms", null);
        // The stored string is taken as milliseconds, with no range check.
        return thresholdStr == null ? defaultTs : Integer.parseInt(thresholdStr);
    }
    
    public static int getMapType() {
        String typeStr = prefs.getString("map_type", null);
        // Stored as a string, which is why setMapType writes String.valueOf. When absent,
        // GoogleMap.MAP_TYPE_NORMAL is used.
        return typeStr == null ? GoogleMap.MAP_TYPE_NORMAL : Integer.parseInt(typeStr);
    }
    
    public static void setMapType(int mapType) {
        prefs.edit().putString("map_type", String.valueOf(mapType)).apply();
    }
    
    public static int getAnimationMode() {
        String mode = prefs.getString("draw_mode", null);
        return mode == null ? 2 : Integer.parseInt(mode);
    }
    
    public static int getDbUpdateMethod() {
        String method = prefs.getString("db_update_method", null);
        // An absent key means 2, which canUpdateDatabase treats as always allowed.
        return method == null ? 2 : Integer.parseInt(method);
    }
    
    /**
     * Method 1 allows an update only on an active network that is not metered, and returns false
     * without a ConnectivityManager. Method 2, the default, always allows it. Any other value
     * never does.
     */
    public static boolean canUpdateDatabase(Context context) {
        switch (Settings.getDbUpdateMethod()) {
            case 1:
                ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                return connMgr != null && !androidx.core.net.ConnectivityManagerCompat.isActiveNetworkMetered(connMgr);
            case 2:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * The stored target is used only when UiUtils.isNear accepts both coordinates against the city
     * default with tolerance 2. Otherwise the default target and zoom are used, while the stored
     * bearing is kept. With no current city, fixed fallback coordinates apply. NaN zoom or bearing
     * is replaced.
     */
    public static CameraPosition getMapCameraPosition() {
        // CityBusApplication.getCity is read on every call, so the defaults follow the city the
        // application currently holds.
        City city = CityBusApplication.getCity();
        // A city without a code counts as no city, so the fixed fallback coordinates apply.
        boolean hasCity = city != null && city.getCode() != null;
        float defLat = hasCity ? city.getLatitude() : 50.45f;
        float defLng = hasCity ? city.getLongitude() : 30.523f;
        float defZoom = hasCity ? city.getZoom() : 11f;
        float latitude = prefs.getFloat(cityScopedKey("_map_camera_lat"), defLat);
        float longitude = prefs.getFloat(cityScopedKey("_map_camera_lng"), defLng);
        boolean isValid = UiUtils.isNear(latitude, defLat, 2)
            && UiUtils.isNear(longitude, defLng, 2);
        if (!isValid) {
            latitude = defLat;
            longitude = defLng;
        }
        LatLng target = new LatLng(latitude, longitude);
        // Example: if the stored lat and lng fail the check, zoom is defZoom, 11 without a city,
        // even when a zoom is stored.
        float zoom = isValid ? prefs.getFloat(cityScopedKey("_map_camera_zoom"), defZoom) : defZoom;
        float bearing = prefs.getFloat(cityScopedKey("_map_camera_bearing"), 0);
        return CameraPosition.builder()
            .target(target)
            .zoom(Float.isNaN(zoom) ? defZoom : zoom)
            .bearing(Float.isNaN(bearing) ? 0 : bearing)
            .build();
    }
    
    /**
     * A position far from the city is dropped without notice, so the last accepted position stays
     * stored.
     */
    public static void saveCameraPosition(CameraPosition position) {
        City city = CityBusApplication.getCity();
        boolean hasCity = city != null && city.getCode() != null;
        float defLat = hasCity ? city.getLatitude() : 50.45f;
        // No default zoom is computed here, because only the target is checked before saving.
        float defLng = hasCity ? city.getLongitude() : 30.523f;
        // This is the same nearness check as getMapCameraPosition, so a position that would be
        // rejected on read is never stored. The coordinates are narrowed from double to float.
        if (UiUtils.isNear(position.target.latitude, defLat, 2)
            && UiUtils.isNear(position.target.longitude, defLng, 2)) {
            // Zoom and bearing are saved without checks; a NaN written here is replaced on read by
            // getMapCameraPosition.
            prefs.edit()
                .putFloat(cityScopedKey("_map_camera_lat"), (float) position.target.latitude)
                .putFloat(cityScopedKey("_map_camera_lng"), (float) position.target.longitude)
                .putFloat(cityScopedKey("_map_camera_zoom"), position.zoom)
                .putFloat(cityScopedKey("_map_camera_bearing"), position.bearing)
                .apply();
        }
    }
}
