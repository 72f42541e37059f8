package ua.in.citybus.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.FavRouteInfo;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.FavStopInfo;
import ua.in.citybus.model.ModelBuilder;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteEntityInfo;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopEntityInfo;

/**
 * Repository over the ObjectBox store for routes, stops and favourite routes and stops. The
 * constructor always loads the "lviv" asset set. An IOException is only printed, so the instance
 * is still built and its boxes may hold no imported data.
 */
public class TransitRepository {

    private static final String logTag = "d";
    private BoxStore boxStore;
    private Box<Route> routeBox;
    private Box<Stop> stopBox;
    private Box<FavRoute> favRouteBox;
    private Box<FavStop> favStopBox;

    public TransitRepository(Context context) {
        try {
            loadData(context, "lviv");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders routes by their position in ids. An id missing from ids has index -1 and sorts ahead
     * of all others. Each comparison scans ids linearly.
     */
    private static int compareRoutes(List<Long> ids, Route first, Route second) {
        int posFirst = ids.indexOf(first.getId());
        int posSecond = ids.indexOf(second.getId());
        return posFirst < posSecond ? -1 : 1;
    }

    private static int compareStops(List<Long> ids, Stop first, Stop second) {
        int posFirst = ids.indexOf(first.getId());
        int posSecond = ids.indexOf(second.getId());
        return posFirst < posSecond ? -1 : 1;
    }

    /**
     * boxStore must be assigned before any box getter runs, which is why it comes first.
     */
    private void loadData(Context context, String cityName) throws IOException {
        boxStore = ModelBuilder.buildModel().a(context).a();
        // 0 is the default when the key has never been written, so it marks a first launch.
        int dataSVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt("data_box_version", 0);

        // check last version of database
        if (1548000000 != dataSVersion) {
            // For "lviv" this gives "databases/lviv", and openArchive appends ".zip".
            String assetsDir = "databases" + "/" + cityName;

            // create gson instance for converting json string
            Gson gson = new GsonBuilder().a()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
            // Gson maps snake_case JSON keys to camelCase fields, so the key name_numeric fills
            // nameNumeric.
            Box box;

            // copy database from assets
            InputStream archiveInput = openArchive(context, assetsDir);
            // Each InputStreamReader below reads only the current entry's bytes, because the
            // ZipInputStream stops at the entry boundary.
            ZipInputStream zipInput = new ZipInputStream(archiveInput);
            ZipEntry unzippedEntry;

            // read each file from zip archive (we use assets)
            while ((unzippedEntry = zipInput.getNextEntry()) != null) {
                // get file name
                String fileName = unzippedEntry.getName();
                Log.i(logTag, String.format("extracting file: '%s'...", fileName));

                Type listType;
                // Only the exact entry names "routes.json" and "stops.json" are imported. Any
                // other entry, including one in a subfolder, is skipped.
                switch (fileName) {
                    case "routes.json":
                        listType = new TypeToken<List<Route>>() {
                        }.b();
                        List<Route> routes = gson.fromJson(new InputStreamReader(zipInput), listType);

                        box = getRouteBox();
                        box.f();
                        box.a(routes);
                        break;
                    case "stops.json":
                        listType = new TypeToken<List<Stop>>() {
                        }.b();
                        List<Stop> stops = gson.fromJson(new InputStreamReader(zipInput), listType);

                        box = getStopBox();
                        box.f();
                        box.a(stops);
                        break;
                }
            }

            // The version is written only after every entry has been read, so an exception during
            // extraction leaves it unchanged and the import runs again on the next start.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putInt("data_box_version", 1548000000)
                    .apply();

            Log.i(logTag, "database copy complete");
        }

        // import DB from previous version
        if (dataSVersion == 0) {
            // This runs only on a first launch, after the asset import above. SQLiteException from
            // a missing or unreadable common.sqlite leaves db null, and the migration is skipped.
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(
                        context.getDatabasePath("common.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteException ignored) {
            }

            if (db != null) {
                try {
                    Log.i(logTag, "importing table 'fav_routes'...");
                    Cursor cursor = null;
                    getFavRouteBox().f();
                    // Column 0 (id) is requested only for ordering. Values are read from index 1
                    // on, and rows are inserted in ascending id order.
                    cursor = db.query("fav_routes",
                            new String[]{"id", "name", "routes", "route_names"},
                            null, null, null, null, "id");
                    List<FavRoute> favRoutes = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        favRoutes.add(new FavRoute(cursor.getString(1), cursor.getString(2), cursor.getString(3)));
                    }
                    saveFavRoutes(favRoutes);
                    Log.i(logTag, "importing table 'fav_stops'...");
                    getFavStopBox().f();
                    Cursor stopsCursor = db.query("fav_stops", new String[]{"id", "name", "stop_id"},
                            null, null, null, null, "id");
                    List<FavStop> favStops = new ArrayList<>(stopsCursor.getCount());
                    while (stopsCursor.moveToNext()) {
                        favStops.add(new FavStop(stopsCursor.getString(1), stopsCursor.getLong(2)));
                    }
                    saveFavStops(favStops);
                    cursor.close();
                    stopsCursor.close();
                } catch (Exception e) {
                    // Any failure in the newer two-table layout falls back to the single
                    // "favourites" table, which supplies favourite routes only.
                    Log.i(logTag, "importing table 'favourites'...");
                    getFavRouteBox().f();
                    Cursor cursor = db.query("favourites", new String[]{"id", "name", "routes", "route_names"},
                            null, null, null, null, "id");
                    List<FavRoute> favRoutes = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        favRoutes.add(new FavRoute(cursor.getString(1), cursor.getString(2), cursor.getString(3)));
                    }
                    saveFavRoutes(favRoutes);
                    cursor.close();
                }
                db.close();
                Log.i(logTag, "database import complete");
            }
        }
    }

    /**
     * The pattern must already be lower case, because only the stop name is lowercased here.
     */
    private static boolean stopNameContains(String pattern, Stop stop) {
        return stop.getName().toLowerCase().contains(pattern);
    }

    /**
     * Order follows the set's iteration order. A non-numeric string throws NumberFormatException.
     */
    private int[] parseIds(Set<String> stringSet) {
        int[] ids = new int[stringSet.size()];
        int i = 0;
        for (String id : stringSet) {
            ids[i++] = Integer.parseInt(id);
        }
        return ids;
    }

    /**
     * Rethrows with a message naming the archive, such as "databases/lviv.zip", and keeps the
     * original stack trace.
     */
    private InputStream openArchive(Context context, String assetsDir) throws IOException {
        InputStream archiveInput;
        Log.i(logTag, "copying archive from assets...");
        try {
            archiveInput = context.getAssets().open(assetsDir + ".zip");
        } catch (IOException e) {
            IOException ei = new IOException("Missing " + assetsDir + ".zip archive in assets");
            ei.setStackTrace(e.getStackTrace());
            throw ei;
        }
        return archiveInput;
    }

    /**
     * Boxes are fetched once and cached. Calling a getter before boxStore is set throws
     * NullPointerException.
     */
    private Box<Route> getRouteBox() {
        if (routeBox == null) {
            routeBox = boxStore.c(Route.class);
        }
        return routeBox;
    }

    private Box<Stop> getStopBox() {
        if (stopBox == null) {
            stopBox = boxStore.c(Stop.class);
        }
        return stopBox;
    }

    private Box<FavRoute> getFavRouteBox() {
        if (favRouteBox == null) {
            favRouteBox = boxStore.c(FavRoute.class);
        }
        return favRouteBox;
    }

    private Box<FavStop> getFavStopBox() {
        if (favStopBox == null) {
            favStopBox = boxStore.c(FavStop.class);
        }
        return favStopBox;
    }

    /**
     * A null element throws NullPointerException when unboxed.
     */
    private long[] toLongArray(List<Long> ids) {
        long[] longIds = new long[ids.size()];
        for (int i = 0; i < longIds.length; i++) {
            longIds[i] = ids.get(i);
        }
        return longIds;
    }

    /**
     * Requested types get an empty list up front, so they appear even with no matching routes.
     * Types become strings because findRoutes takes Set<String>, and parseIds turns them back into
     * ints.
     */
    public SparseArray<List<Route>> groupRoutesByType(final List<Long> ids, List<Integer> types) {
        SparseArray<List<Route>> dataTree = new SparseArray<>();
        Set<String> typesSet = null;
        // add all categories
        if (types != null) {
            typesSet = new HashSet<>(types.size());
            for (int type : types) {
                dataTree.put(type, new ArrayList<>());
                typesSet.add(String.valueOf(type));
            }
        }
        // add routes to their categories, creating missing ones
        for (Route route : findRoutes(ids, typesSet)) {
            int type = route.getType();
            if (dataTree.indexOfKey(type) < 0) {
                dataTree.put(type, new ArrayList<>());
            }
            dataTree.get(type).add(route);
        }
        return dataTree;
    }

    public List<Stop> getAllStops() {
        return getStopBox().e();
    }

    /**
     * Results have their distance set and are filtered to the circle. The units match radius.
     */
    public List<Stop> getStopsNear(LatLng center, int radius) {
        // calculate square around circle
        double ro_sqrt2 = 1.4142 * radius;
        LatLng north = SphericalUtil.a(center, ro_sqrt2, 45);
        LatLng south = SphericalUtil.a(center, ro_sqrt2, 225);
        List<Stop> stops = getStopsInBounds(new LatLngBounds(south, north));
        if (stops != null) {
            int i = 0;
            for (; i < stops.size(); i++) {
                // calculate distance to the center point
                Stop stop = stops.get(i);
                stop.setDistance(SphericalUtil.c(stop.getPosition(), center));
                // remove if it not in the circle
                if (stop.getDistance() > radius) {
                    // The i-- keeps the index on the element that shifted into slot i, so it is
                    // not skipped.
                    stops.remove(i--);
                }
            }
        }
        return stops;
    }

    public List<Stop> getStopsInBounds(LatLngBounds latLngBounds) {
        return getStopBox()
                .g()
                .a(StopEntityInfo.lat, latLngBounds.southwest.latitude, latLngBounds.northeast.latitude)
                .a(StopEntityInfo.lng, latLngBounds.southwest.longitude, latLngBounds.northeast.longitude)
                .a(StopEntityInfo.id)
                .b()
                .d();
    }

    public List<Stop> searchStops(String searchQuery) {
        // The query is lowercased once, outside the per-stop filter. An empty query matches every
        // stop.
        final String searchQ = searchQuery.toLowerCase();
        return getStopBox()
                .g()
                .a((stop) -> stopNameContains(searchQ, stop))
                .a(StopEntityInfo.name)
                .b()
                .d();
    }

    /**
     * A null ids skips the id filter. A null or empty types skips the type filter.
     */
    public List<Route> findRoutes(List<Long> ids, Set<String> types) {
        QueryBuilder<Route> builder = getRouteBox()
                .g()
                .a(RouteEntityInfo.type)
                .a(RouteEntityInfo.nameNumeric);
        if (ids != null) {
            builder.a(RouteEntityInfo.id, toLongArray(ids));
        }
        if (types != null && types.size() > 0) {
            builder.a(RouteEntityInfo.type, parseIds(types));
        }
        return builder.b().d();
    }

    /**
     * ids must be non-null, because the sort looks up each route's position in it. Every returned
     * route is marked selected.
     */
    public List<Route> findSortedRoutes(final List<Long> ids, Set<String> types, boolean selected) {
        List<Route> routes = findRoutes(ids, types);
        Collections.sort(routes, (route1, route2) -> compareRoutes(ids, route1, route2));
        for (Route route : routes) {
            route.setSelected(true);
        }
        return routes;
    }

    public Route getRoute(long id) {
        return getRouteBox().a(id);
    }

    public void saveRoutes(List<Route> routes) {
        getRouteBox().a(routes);
    }

    public void saveFavRoute(FavRoute favRoute) {
        getFavRouteBox().a(favRoute);
    }

    public void saveFavStop(FavStop favStop) {
        getFavStopBox().a(favStop);
    }

    public List<FavRoute> getFavRoutes() {
        List<FavRoute> favRoutes = getFavRouteBox()
                .g()
                .b(FavRouteInfo.orderProperty)
                .a(FavRouteInfo.nameProperty)
                .b()
                .d();
        // Runs one route query per favourite.
        for (FavRoute favRoute : favRoutes) {
            favRoute.setRoutesList(findSortedRoutes(favRoute.getRouteIDs(), null, true));
        }
        return favRoutes;
    }

    public Stop getStop(long id) {
        return getStopBox().a(id);
    }

    public void deleteRoutes(List<Long> ids) {
        getRouteBox().b(ids);
    }

    public void deleteFavRoute(FavRoute favRoute) {
        getFavRouteBox().b(favRoute);
    }

    public void deleteFavStop(FavStop favStop) {
        getFavStopBox().b(favStop);
    }

    public List<FavStop> getFavStops() {
        List<FavStop> favStops = getFavStopBox()
                .g()
                .b(FavStopInfo.orderProperty)
                .a(FavStopInfo.nameProperty)
                .b()
                .d();
        return favStops;
    }

    /**
     * ids must be non-null. Results are reordered to follow the order of ids.
     */
    public List<Stop> findStopsSorted(final List<Long> ids) {
        List<Stop> stopList = getStopBox()
                .g()
                .a(StopEntityInfo.id, toLongArray(ids))
                .a(StopEntityInfo.id)
                .b()
                .d();
        Collections.sort(stopList, (stop1, stop2) -> compareStops(ids, stop1, stop2));
        return stopList;
    }

    public FavStop getFavStopByStopId(long stopId) {
        return getFavStopBox()
                .g()
                .a(FavStopInfo.stopIdProperty, stopId)
                .b()
                .c();
    }

    /**
     * Takes the favourite's own id, not a stop id.
     */
    public void deleteFavStopById(long favStopId) {
        getFavStopBox().b(favStopId);
    }

    public void saveStops(List<Stop> stops) {
        getStopBox().a(stops);
    }

    public void deleteStops(List<Long> stopIds) {
        getStopBox().b(stopIds);
    }

    public void saveFavRoutes(List<FavRoute> favRoutes) {
        getFavRouteBox().a(favRoutes);
    }

    public List<FavStop> findFavStopsByStopIds(List<Long> stopIds) {
        return getFavStopBox()
                .g()
                .a(FavStopInfo.stopIdProperty, toLongArray(stopIds))
                .b()
                .d();
    }

    public void saveFavStops(List<FavStop> favStops) {
        getFavStopBox().a(favStops);
    }
}
