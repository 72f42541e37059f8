/*
 * Keeps one ObjectBox store open at a time, for the current city id, and serves route, stop and
 * favourite queries from it through box getters cached until the store changes. The constructor
 * opens the store of the city from Settings and then migrates favourites from an older SQLite
 * database into it, so that migration always lands in the startup city. importCity fills a city's
 * store from a zip, opening a store of its own when that city is not the current one, and then
 * records the city in the city list. The city list is read lazily from cities.json, cached in
 * memory and rewritten whole on every save.
 */
package app.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ua.in.citybus.model.City;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.FavRouteInfo;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.FavStopInfo;
import ua.in.citybus.model.ModelBuilder;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteEntityInfo;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopInfo;

/**
 * Repository over the ObjectBox store of one city (routes, stops and favourite routes and stops)
 * and over the city list, kept as JSON in the files dir. Each city has a store of its own.
 */
public class CityRepository {

    private static final String logTag = "d";
    private final Context context;
    /**
     * Id of the city whose store is open; openCity and importCity compare against it to reuse the
     * open store.
     */
    private long cityId;
    /**
     * Null until getCities first reads the file; afterwards the in-memory list that saveCities
     * replaces.
     */
    private List<City> cities;
    /**
     * Null after close until openCity runs again.
     */
    private BoxStore boxStore;
    /**
     * The box fields are views into boxStore; close nulls them so the getters fetch fresh ones
     * from the next store.
     */
    private Box<Route> routeBox;
    private Box<Stop> stopBox;
    private Box<FavRoute> favRouteBox;
    private Box<FavStop> favStopBox;

    public CityRepository(Context context) {
        this.context = context;
        // openCity must run before importLegacyFavourites, because the box getters used there need
        // boxStore.
        openCity(Settings.getCityId());
        importLegacyFavourites(context);
    }

    private BoxStore openStore(long id) {
        // Each city gets its own store name, so id 7 opens city_7 and two cities never share data.
        return ModelBuilder.buildModel().androidContext(context).name("city_" + id).build();
    }

    /**
     * Switches to the store of the given city.
     */
    public void openCity(long id) {
        // Asking for the open city again does nothing; after close the same id opens again because
        // boxStore is null.
        if (boxStore != null && id == cityId) {
            return;
        }
        // The old store and its cached boxes are released before the id changes, so no getter can
        // hand out a box of the previous city.
        close();
        cityId = id;
        boxStore = openStore(id);
    }

    public void close() {
        if (boxStore != null) {
            boxStore.close();
        }
        boxStore = null;
        routeBox = null;
        stopBox = null;
        favRouteBox = null;
        favStopBox = null;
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
     * Imports a city's database, a zip with routes.json and stops.json, into that city's store,
     * replacing its routes and stops, then saves the city. False if the file can't be read.
     */
    public boolean importCity(City city, File file) {
        // When the city is current the open store is reused and left open; otherwise a store is
        // opened for this call only and closed in finally.
        BoxStore store = city.getId() == cityId ? boxStore : openStore(city.getId());
        ZipInputStream zipInput = null;
        try {

            // create gson instance for converting json string
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
            // Gson maps snake_case JSON keys to camelCase fields, so the key name_numeric fills
            // nameNumeric.
            Box box;

            // read the database archive
            InputStream archiveInput = new FileInputStream(file);
            // Each InputStreamReader below reads only the current entry's bytes, because the
            // ZipInputStream stops at the entry boundary.
            zipInput = new ZipInputStream(archiveInput);
            ZipEntry unzippedEntry;

            // read each file from zip archive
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
                        }.getType();
                        // Only fields marked @Expose are filled; any other JSON key in the entry
                        // is ignored.
                        List<Route> routes = gson.fromJson(new InputStreamReader(zipInput), listType);

                        box = store.boxFor(Route.class);
                        // removeAll then put replaces the whole table. An archive without
                        // stops.json keeps the old stops, and a failure after routes.json was
                        // stored leaves the new routes with the old stops and returns false.
                        box.removeAll();
                        box.put(routes);
                        break;
                    case "stops.json":
                        listType = new TypeToken<List<Stop>>() {
                        }.getType();
                        List<Stop> stops = gson.fromJson(new InputStreamReader(zipInput), listType);

                        box = store.boxFor(Stop.class);
                        box.removeAll();
                        box.put(stops);
                        break;
                }
            }

            Log.i(logTag, "database copy complete");
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a JSON syntax error from Gson also ends in
            // false rather than escaping.
            Log.e(logTag, "database import failed", e);
            return false;
        } finally {
            // The reused current store must stay open; only a store opened for this call is closed
            // here.
            if (store != boxStore) {
                store.close();
            }
            // Closing the zip stream closes the file stream under it, on failure too.
            if (zipInput != null) {
                try {
                    zipInput.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only after the whole archive was read, so a failed import leaves the city list
        // unchanged.
        saveCity(city);
        return true;
    }

    /**
     * Copies favourite routes and stops from the previous version's SQLite file into the current
     * city's store, then deletes that file so later starts skip the migration.
     */
    private void importLegacyFavourites(Context context) {
        // import DB from previous version
        if (context.getDatabasePath("common.sqlite").exists()) {
            // This runs while the previous version's common.sqlite is there; it is deleted once
            // imported. SQLiteException from an unreadable file leaves db null, and the migration
            // is skipped.
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(
                        context.getDatabasePath("common.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteException ignored) {
            }

            if (db != null) {
                // Set once fav_routes is imported, so a layout without fav_stops keeps those routes.
                boolean routesImported = false;
                try {
                    Log.i(logTag, "importing table 'fav_routes'...");
                    Cursor cursor = null;
                    // Existing favourites are cleared before the query, so a missing fav_routes
                    // table still leaves the box empty for the fallback below.
                    getFavRouteBox().removeAll();
                    // Column 0 (id) is requested only for ordering. Values are read from index 1
                    // on, and rows are inserted in ascending id order.
                    cursor = db.query("fav_routes",
                            new String[]{"id", "name", "routes", "route_names"},
                            null, null, null, null, "id");
                    List<FavRoute> favRoutes = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        favRoutes.add(new FavRoute(cursor.getString(1), cursor.getString(2), cursor.getString(3)));
                    }
                    // Routes are stored before fav_stops is touched, so an error reading stops
                    // cannot undo them.
                    saveFavRoutes(favRoutes);
                    cursor.close();
                    routesImported = true;
                    Log.i(logTag, "importing table 'fav_stops'...");
                    getFavStopBox().removeAll();
                    Cursor stopsCursor = db.query("fav_stops", new String[]{"id", "name", "stop_id"},
                            null, null, null, null, "id");
                    List<FavStop> favStops = new ArrayList<>(stopsCursor.getCount());
                    while (stopsCursor.moveToNext()) {
                        // Column 2 is read as a long stop id, the second FavStop constructor
                        // argument.
                        favStops.add(new FavStop(stopsCursor.getString(1), stopsCursor.getLong(2)));
                    }
                    saveFavStops(favStops);
                    stopsCursor.close();
                } catch (Exception e) {
                    // A failure before fav_routes was imported falls back to the single
                    // "favourites" table, which supplies favourite routes only.
                    if (!routesImported) {
                        Log.i(logTag, "importing table 'favourites'...");
                        getFavRouteBox().removeAll();
                        Cursor cursor = db.query("favourites", new String[]{"id", "name", "routes", "route_names"},
                                null, null, null, null, "id");
                        List<FavRoute> favRoutes = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            favRoutes.add(new FavRoute(cursor.getString(1), cursor.getString(2), cursor.getString(3)));
                        }
                        saveFavRoutes(favRoutes);
                        cursor.close();
                    }
                } finally {
                    // db closes whatever happened above. An exception from the fallback query
                    // escapes after this, so common.sqlite is not deleted and the import runs
                    // again on the next construction.
                    db.close();
                }
                // Reached whenever the file opened and no exception escaped, including when only
                // the fallback table was imported.
                context.deleteDatabase("common.sqlite");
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
     * Boxes are fetched once and cached. Calling a getter before boxStore is set throws
     * NullPointerException.
     */
    private Box<Route> getRouteBox() {
        if (routeBox == null) {
            routeBox = boxStore.boxFor(Route.class);
        }
        return routeBox;
    }

    private Box<Stop> getStopBox() {
        if (stopBox == null) {
            stopBox = boxStore.boxFor(Stop.class);
        }
        return stopBox;
    }

    private Box<FavRoute> getFavRouteBox() {
        if (favRouteBox == null) {
            favRouteBox = boxStore.boxFor(FavRoute.class);
        }
        return favRouteBox;
    }

    private Box<FavStop> getFavStopBox() {
        if (favStopBox == null) {
            favStopBox = boxStore.boxFor(FavStop.class);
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
    public SparseArray<List<Route>> getRoutes(final List<Long> ids, List<Integer> types) {
        // Keys are vehicle types. For example types [1, 3] with routes of type 1 only gives 1 with
        // those routes and 3 with an empty list; unrequested types never appear, because
        // findRoutes filters them out.
        SparseArray<List<Route>> dataTree = new SparseArray<>();
        Set<String> typesSet = null;
        // add all categories
        if (types != null) {
            // An empty types list yields an empty set, which findRoutes treats as no filter, so
            // every type comes back.
            typesSet = new HashSet<>(types.size());
            for (int type : types) {
                dataTree.put(type, new ArrayList<>());
                typesSet.add(String.valueOf(type));
            }
        }
        // add routes to their categories, creating missing ones
        for (Route route : findRoutes(ids, typesSet)) {
            int type = route.getType();
            // Only true for a type not created above, which happens when types was null or empty.
            if (dataTree.indexOfKey(type) < 0) {
                dataTree.put(type, new ArrayList<>());
            }
            dataTree.get(type).add(route);
        }
        return dataTree;
    }

    public List<Stop> getStops() {
        return getStopBox().getAll();
    }

    /**
     * Results have their distance set and are filtered to the circle. The units match radius.
     */
    public List<Stop> getStopsNear(LatLng center, int radius) {
        // calculate square around circle
        double ro_sqrt2 = 1.4142 * radius;
        LatLng north = SphericalUtil.computeOffset(center, ro_sqrt2, 45);
        LatLng south = SphericalUtil.computeOffset(center, ro_sqrt2, 225);
        List<Stop> stops = getStopsInBounds(new LatLngBounds(south, north));
        if (stops != null) {
            int i = 0;
            for (; i < stops.size(); i++) {
                // calculate distance to the center point
                Stop stop = stops.get(i);
                // The distance is kept on the stop object, so callers read it from the returned
                // list.
                stop.setDistance(SphericalUtil.computeDistanceBetween(stop.getPosition(), center));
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
        // The bounds become plain latitude and longitude ranges from the south-west to the
        // north-east corner, with results ordered by id.
        return getStopBox()
                .query()
                .between(StopInfo.latProperty, latLngBounds.southwest.latitude, latLngBounds.northeast.latitude)
                .between(StopInfo.lngProperty, latLngBounds.southwest.longitude, latLngBounds.northeast.longitude)
                .order(StopInfo.idProperty)
                .build()
                .find();
    }

    public List<Stop> searchStops(String searchQuery) {
        // The query is lowercased once, outside the per-stop filter. An empty query matches every
        // stop.
        final String searchQ = searchQuery.toLowerCase();
        // The filter runs the Java predicate on each stop ObjectBox loads, and matches come back
        // sorted by name.
        return getStopBox()
                .query()
                .filter((stop) -> stopNameContains(searchQ, stop))
                .order(StopInfo.nameProperty)
                .build()
                .find();
    }

    /**
     * A null ids skips the id filter. A null or empty types skips the type filter.
     */
    public List<Route> findRoutes(List<Long> ids, Set<String> types) {
        // Results are sorted by type first, then by nameNumeric within each type.
        QueryBuilder<Route> builder = getRouteBox()
                .query()
                .order(RouteEntityInfo.type)
                .order(RouteEntityInfo.nameNumeric);
        if (ids != null) {
            // toLongArray unboxes the ids for ObjectBox's in-condition.
            builder.in(RouteEntityInfo.id, toLongArray(ids));
        }
        if (types != null && types.size() > 0) {
            builder.in(RouteEntityInfo.type, parseIds(types));
        }
        return builder.build().find();
    }

    /**
     * ids must be non-null, because the sort looks up each route's position in it. Every returned
     * route is marked selected.
     */
    public List<Route> findSortedRoutes(final List<Long> ids, Set<String> types, boolean selected) {
        List<Route> routes = findRoutes(ids, types);
        // Replaces the type and name order from findRoutes with the order of ids, e.g. ids [12, 5]
        // puts route 12 first.
        Collections.sort(routes, (route1, route2) -> compareRoutes(ids, route1, route2));
        for (Route route : routes) {
            route.setSelected(true);
        }
        return routes;
    }

    public Route getRoute(long id) {
        return getRouteBox().get(id);
    }

    public void saveRoutes(List<Route> routes) {
        getRouteBox().put(routes);
    }

    public void addFavRoute(FavRoute favRoute) {
        getFavRouteBox().put(favRoute);
    }

    public void saveFavStop(FavStop favStop) {
        getFavStopBox().put(favStop);
    }

    public List<FavRoute> getFavRoutes() {
        // Higher order values come first; equal ones fall back to alphabetical name.
        List<FavRoute> favRoutes = getFavRouteBox()
                .query()
                .orderDesc(FavRouteInfo.order)
                .order(FavRouteInfo.name)
                .build()
                .find();
        // Runs one route query per favourite.
        for (FavRoute favRoute : favRoutes) {
            // getRouteIDs feeds both the query and the sort, so each favourite's routes follow its
            // own stored order.
            favRoute.setRoutesList(findSortedRoutes(favRoute.getRouteIDs(), null, true));
        }
        return favRoutes;
    }

    public Stop getStop(long id) {
        return getStopBox().get(id);
    }

    public void deleteRoutes(List<Long> ids) {
        getRouteBox().removeByIds(ids);
    }

    public void removeFavRoute(FavRoute favRoute) {
        getFavRouteBox().remove(favRoute);
    }

    public void removeFavStop(FavStop favStop) {
        getFavStopBox().remove(favStop);
    }

    public List<FavStop> getFavStops() {
        return getFavStopBox()
                .query()
                .orderDesc(FavStopInfo.order)
                .order(FavStopInfo.name)
                .build()
                .find();
    }

    /**
     * ids must be non-null. Results are reordered to follow the order of ids.
     */
    public List<Stop> getStops(final List<Long> ids) {
        List<Stop> stopList = getStopBox()
                .query()
                .in(StopInfo.idProperty, toLongArray(ids))
                .order(StopInfo.idProperty)
                .build()
                .find();
        // The id order from the query is replaced by the order in ids: ids [9, 4] returns stop 9
        // before stop 4.
        Collections.sort(stopList, (stop1, stop2) -> compareStops(ids, stop1, stop2));
        return stopList;
    }

    public FavStop getFavStop(long stopId) {
        // findFirst gives null when no favourite points at stopId; with several, one of them is
        // returned.
        return getFavStopBox()
                .query()
                .equal(FavStopInfo.stopId, stopId)
                .build()
                .findFirst();
    }

    /**
     * Takes the favourite's own id, not a stop id.
     */
    public void removeFavStop(long favStopId) {
        getFavStopBox().remove(favStopId);
    }

    public void saveStops(List<Stop> stops) {
        getStopBox().put(stops);
    }

    public void deleteStops(List<Long> stopIds) {
        getStopBox().removeByIds(stopIds);
    }

    public void saveFavRoutes(List<FavRoute> favRoutes) {
        getFavRouteBox().put(favRoutes);
    }

    public List<FavStop> getFavStops(List<Long> stopIds) {
        // Returns only favourites whose stopId is in the list; no order is set.
        return getFavStopBox()
                .query()
                .in(FavStopInfo.stopId, toLongArray(stopIds))
                .build()
                .find();
    }

    public void saveFavStops(List<FavStop> favStops) {
        getFavStopBox().put(favStops);
    }

    /**
     * Distinct vehicle types of the given routes (all routes for null), in ascending order.
     */
    public List<Integer> getVehicleTypes(List<Long> routeIds) {
        Set<Integer> types = new java.util.TreeSet<>();
        for (Route route : findRoutes(routeIds, null)) {
            types.add(route.getType());
        }
        return new ArrayList<>(types);
    }

    public List<Integer> getVehicleTypes() {
        return getVehicleTypes(null);
    }

    public ArrayList<Long> getAllRouteIds() {
        ArrayList<Long> ids = new ArrayList<>();
        // findIds yields primitive ids, each boxed into the returned list.
        for (long id : getRouteBox().query().build().findIds()) {
            ids.add(id);
        }
        return ids;
    }

    public void disableRoutes(List<Long> ids) {
        // A null list leaves every route unchanged.
        if (ids == null) {
            return;
        }
        List<Route> routes = new ArrayList<>();
        // Null entries are skipped, so ids without a stored route change nothing; only found
        // routes are written back.
        for (Route route : getRouteBox().get(toLongArray(ids))) {
            if (route != null) {
                route.setDisabled(true);
                routes.add(route);
            }
        }
        // All disabled routes are stored in one put call.
        getRouteBox().put(routes);
    }

    /**
     * Removes the files left in the city's download folder (files/<code>).
     */
    public void clearCity(long id) {
        // An unknown id or a city without a code leaves files null, so nothing is deleted.
        City city = getCity(id);
        // listFiles also returns null when the folder does not exist.
        File[] files = city == null || city.getCode() == null ? null
                : new File(context.getFilesDir(), city.getCode()).listFiles();
        if (files != null) {
            // Only direct children are deleted; File.delete fails on a non-empty subfolder, and
            // each result is ignored.
            for (File file : files) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /**
     * Reads a JSON array of cities from the file; null if it can't be read.
     */
    public static List<City> parseCities(File file, String name, Gson gson) {
        // try-with-resources closes the reader on every path; name only labels the log message.
        try (Reader reader = new FileReader(file)) {
            return gson.fromJson(reader, new TypeToken<List<City>>() {
            }.getType());
        } catch (IOException | RuntimeException e) {
            // JSON errors are caught too, so callers only handle null. Gson also yields null for
            // an empty file.
            Log.e(logTag, "can't read the cities of " + name, e);
            return null;
        }
    }

    private File getCitiesFile() {
        return new File(context.getFilesDir(), "cities.json");
    }

    public List<City> getCities() {
        if (cities == null) {
            File file = getCitiesFile();
            // A missing, unreadable or empty file all end in an empty list, so getCities never
            // returns null.
            cities = file.exists() ? parseCities(file, file.getName(), new Gson()) : null;
            if (cities == null) {
                cities = new ArrayList<>();
            }
        }
        // The cached list itself is returned, so a caller that changes it changes the cache
        // without writing the file.
        return cities;
    }

    public City getCity(long id) {
        for (City city : getCities()) {
            if (city.getId() == id) {
                return city;
            }
        }
        return null;
    }

    public void saveCities(List<City> newCities) {
        // The cache is replaced before writing, so a failed write leaves memory ahead of
        // cities.json until the next successful save.
        cities = new ArrayList<>(newCities);
        try (Writer writer = new FileWriter(getCitiesFile())) {
            new Gson().toJson(cities, writer);
        } catch (IOException e) {
            Log.e(logTag, "can't save the cities", e);
        }
    }

    /**
     * Adds the city or replaces the one with its id.
     */
    public void saveCity(City city) {
        // Works on a copy, so the cache changes only through saveCities.
        List<City> list = new ArrayList<>(getCities());
        City old = getCity(city.getId());
        if (old != null) {
            // old is the instance held in the list, so indexOf finds its slot and the replacement
            // keeps the city's position.
            list.set(list.indexOf(old), city);
        } else {
            list.add(city);
        }
        saveCities(list);
    }
}
