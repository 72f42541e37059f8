/*
 * Runs the networking code against the test server from AppTestBase: first the city list sync and
 * its answer when nothing has changed, then live vehicle updates for two selected routes. The
 * server's clock is replaced by an AtomicLong, so a test can move time forward without waiting and
 * then check that vehicle positions change.
 */
package ua.in.citybus.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import app.map.BusesViewModel;
import app.settings.Settings;
import ua.in.citybus.AppTestBase;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.ArrivalEstimator;

public class BackendTest extends AppTestBase {

    @Test
    public void citiesAreStoredThenNotModified() throws Exception {
        CityDataSync sync = new CityDataSync();
        // Slots start at -1 so await can tell "no answer yet" (-1) from failure (0) and success
        // (the version, above 0).
        long[] result = {-1, -1};
        sync.checkCities((success, version) -> result[0] = success ? version : 0);
        await(() -> result[0] >= 0);
        assertTrue(result[0] > 0);
        assertEquals(result[0], Settings.getCitiesVersion());
        assertEquals("lviv", CityBusApplication.getDatabase().getCity(4).getCode());
        assertEquals(3, CityBusApplication.getDatabase().getCities().size());

        // A second check on the same sync finds nothing newer, yet it still reports success with
        // the stored version, equal to the first.
        sync.checkCities((success, version) -> result[1] = success ? version : 0);
        await(() -> result[1] >= 0);
        assertEquals(result[0], result[1]);
    }

    @Test
    public void vehiclesOfTwoRoutesMoveWithTime() throws Exception {
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        // The server reads the time from now, so adding to now moves its vehicles.
        server.setClock(now::get);
        loadCity();
        // Two routes are selected, so vehicles of both 101 and 201 have to appear.
        CityBusApplication.getInstance().setSelectedRoutes(new ArrayList<>(Arrays.asList(101L, 201L)));
        BusesViewModel buses = new BusesViewModel();
        buses.startUpdates(false);
        await(() -> !buses.buses.isEmpty());
        Set<Long> routes = new HashSet<>();
        for (ArrivalEstimator bus : buses.buses.values()) {
            routes.add(bus.getRoute().getId());
        }
        assertEquals(new HashSet<>(Arrays.asList(101L, 201L)), routes);

        // Index 0 is read before and after the refresh; the comparison relies on the same vehicle
        // staying at that index.
        LatLng before = buses.buses.valueAt(0).getPosition();
        now.addAndGet(60_000);
        // Asks for positions at once after the clock moves a minute, instead of waiting for the
        // next periodic update.
        buses.refresh();
        await(() -> !buses.buses.valueAt(0).getPosition().equals(before));
        assertNotEquals(before, buses.buses.valueAt(0).getPosition());
        // Ends the updates started above so they do not outlive the test.
        buses.stopUpdates();
    }
}
