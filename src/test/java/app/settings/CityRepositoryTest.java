/*
 * Exercises CityRepository against a city database built from a zip holding routes.json and
 * stops.json. The tests check the import, reads grouped by type, id or bounds, upgrade edits,
 * favourites, and the migration of a legacy favourites database. importLviv is the shared setup
 * that most tests call first, and every test works on the single repository returned by
 * CityBusApplication.getDatabase().
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

@RunWith(RobolectricTestRunner.class)
public class CityRepositoryTest {
    /**
     * Route 3 is flagged disabled, and only types 1 and 2 occur, so getRoutes can be checked
     * grouping by type while type 3 is queried but holds nothing.
     */
    private static final String ROUTES = "[{\"id\":1,\"type\":2,\"name\":\"1\",\"name_numeric\":1},{\"id\":3,\"type\":1,"
            + "\"name\":\"3a\",\"name_numeric\":3,\"disabled\":true},{\"id\":2,\"type\":1,\"name\":\"2\",\"name_numeric\":2}]";
    /**
     * Stop 12 lies well outside the bounds used in importsCityDatabaseAndReadsItBack, so a bounds
     * query returns only 10 and 11; stop 11 alone carries a direction.
     */
    private static final String STOPS = "[{\"id\":10,\"name\":\"Rynok\",\"lat\":49.84,\"lng\":24.03,\"routes\":\"1,2\"},"
            + "{\"id\":11,\"name\":\"Opera\",\"lat\":49.85,\"lng\":24.02,\"routes\":\"3\",\"dir\":1},"
            + "{\"id\":12,\"name\":\"Kyiv\",\"lat\":50.45,\"lng\":30.52,\"routes\":\"3\"}]";

    private final CityRepository repository = CityBusApplication.getDatabase();

    /**
     * Imports routes 1-3 and stops 10-12 as the database of city 4, version 7.
     */
    public static void importLviv() throws IOException {
        File file = new File(CityBusApplication.getInstance().getCacheDir(), "lviv.db");
        // try-with-resources closes the zip, which finishes the archive, before importCity reads
        // the file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("routes.json"));
            zip.write(ROUTES.getBytes());
            zip.putNextEntry(new ZipEntry("stops.json"));
            zip.write(STOPS.getBytes());
        }
        City city = new Gson().fromJson("{\"id\":4,\"code\":\"lviv\",\"version\":7}", City.class);
        assertTrue(CityBusApplication.getDatabase().importCity(city, file));
    }

    /**
     * Any element that is not a Route is cast to Stop, so a list of any other type throws
     * ClassCastException.
     */
    private static List<Long> ids(List<?> items) {
        List<Long> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(item instanceof Route ? ((Route) item).getId() : ((Stop) item).getId());
        }
        return ids;
    }

    @Test
    public void importsCityDatabaseAndReadsItBack() throws IOException {
        importLviv();
        // Type 1 comes back as 2 then 3 although the JSON lists 3 first, and the disabled route 3
        // is still included.
        SparseArray<List<Route>> byType = repository.getRoutes(null, Arrays.asList(1, 2, 3));
        assertEquals(Arrays.asList(2L, 3L), ids(byType.get(1)));
        assertEquals(Arrays.asList(1L), ids(byType.get(2)));
        assertTrue(byType.get(3).isEmpty());
        // getStops keeps the order of the requested ids, 12 before 10, rather than id order.
        assertEquals(Arrays.asList(12L, 10L), ids(repository.getStops(Arrays.asList(12L, 10L))));
        LatLngBounds lviv = new LatLngBounds(new LatLng(49.8, 24.0), new LatLng(49.9, 24.1));
        assertEquals(Arrays.asList(10L, 11L), ids(repository.getStopsInBounds(lviv)));
        assertEquals(1, repository.getStop(11).getDirection());
        assertEquals(7, repository.getCity(4).getVersion());
    }

    @Test
    public void upgradeDeletesAndDisablesRoutes() throws IOException {
        importLviv();
        assertTrue(repository.getRoute(3).isDisabled());
        // Saving route 3 again from a bare record parsed with the Expose-only Gson clears its
        // disabled flag, as asserted below.
        repository.saveRoutes(Arrays.asList(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson("{\"id\":3,\"type\":1}", Route.class)));
        repository.disableRoutes(Arrays.asList(2L));
        repository.deleteRoutes(Arrays.asList(1L));
        repository.deleteStops(Arrays.asList(12L));
        assertNull(repository.getRoute(1));
        assertTrue(repository.getRoute(2).isDisabled());
        assertFalse(repository.getRoute(3).isDisabled());
        assertEquals(Arrays.asList(2L, 3L), repository.getAllRouteIds());
        // Deleting stop 12 leaves 10 and 11.
        assertEquals(2, repository.getStops().size());
    }

    @Test
    public void keepsFavouritesInTheirOrder() throws IOException {
        importLviv();
        // "home" gets position 1 and "work" position 2, yet getFavRoutes returns "work" first, so
        // a higher position sorts earlier; the routes string "2, 1" keeps its order in
        // getRoutesList.
        FavRoute home = new FavRoute("home", "2, 1", "{}");
        home.setPosition(1);
        FavRoute work = new FavRoute("work", "3", "{}");
        work.setPosition(2);
        repository.addFavRoute(home);
        repository.addFavRoute(work);
        List<FavRoute> favRoutes = repository.getFavRoutes();
        assertEquals("work", favRoutes.get(0).getName());
        assertEquals(Arrays.asList(2L, 1L), ids(favRoutes.get(1).getRoutesList()));
        repository.removeFavRoute(work);
        assertEquals(1, repository.getFavRoutes().size());

        repository.saveFavStop(new FavStop("Rynok", 10));
        FavStop favStop = repository.getFavStop(10);
        assertEquals("Rynok", favStop.getName());
        repository.removeFavStop(favStop.getId());
        assertNull(repository.getFavStop(10));
    }

    @Test
    public void importsLegacyFavouriteRoutesWithoutFavouriteStops() {
        Context context = CityBusApplication.getInstance();
        // Builds a legacy common.sqlite holding only a fav_routes table; the shared repository is
        // closed and a new one constructed so that its constructor imports the file.
        SQLiteDatabase legacy = context.openOrCreateDatabase("common.sqlite", Context.MODE_PRIVATE, null);
        legacy.execSQL("CREATE TABLE fav_routes (id INTEGER PRIMARY KEY, name TEXT, routes TEXT, route_names TEXT)");
        legacy.execSQL("INSERT INTO fav_routes VALUES (?, ?, ?, ?)", new Object[]{1, "home", "2, 1", "{}"});
        legacy.close();

        repository.close();
        CityRepository restarted = new CityRepository(context);
        List<FavRoute> favRoutes = restarted.getFavRoutes();
        assertEquals(1, favRoutes.size());
        assertEquals("home", favRoutes.get(0).getName());
        // Once imported, the legacy database file is deleted.
        assertFalse(context.getDatabasePath("common.sqlite").exists());
        restarted.close();
    }
}
