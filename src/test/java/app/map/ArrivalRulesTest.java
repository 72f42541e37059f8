/*
 * Checks the arrival rules against the test city from loadCity: vehicles are built from JSON in
 * the server's keys, wrapped in an ArrivalEstimator bound to a cached route, and paired with a
 * stop's offsets in an ArrivalEstimate. Each test calls loadCity first, because vehicle and
 * stopOn101 read the route cache. The last test runs StopFilterViewModel over a fixed fleet and
 * toggles one filter at a time.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import app.settings.UiUtils;
import stops.StopFilterViewModel;
import ua.in.citybus.AppTestBase;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.ArrivalEstimate;
import ua.in.citybus.model.ArrivalEstimator;
import ua.in.citybus.model.RouteArrivals;
import ua.in.citybus.model.TrackingRequest;

/**
 * The rules the stop sheet rests on: where a vehicle is against a stop, in which direction it
 * runs, and which arrivals the filters keep.
 */
public class ArrivalRulesTest extends AppTestBase {

    /** UiUtils keeps the server clock offset statically: one left by another test is dropped. */
    /** A vehicle report as the server sends it, matched to its route. */
    private static ArrivalEstimator vehicle(long id, long routeId, int dir, double lat, double lng, int heading, long ageMs) {
        // Speed is fixed at 20 and the plate reads "BC" plus the id; "d" is set to now minus ageMs
        // in seconds, so ageMs backdates the report.
        String json = String.format(Locale.US, "{\"id\":%d,\"sn\":\"BC %d\",\"lt\":%f,\"ln\":%f,\"s\":20,\"c\":%d,"
                + "\"dir\":%d,\"d\":%d,\"rid\":%d}", id, id, lat, lng, heading, dir, (UiUtils.now() - ageMs) / 1000, routeId);
        ArrivalEstimator estimator = new ArrivalEstimator(CityBusApplication.getGson().fromJson(json, TrackingRequest.class));
        estimator.setRoute(CityBusApplication.getInstance().getRouteCache().getRoute(routeId));
        estimator.advance();
        return estimator;
    }

    private static RouteArrivals stopOn101(long stopId, int direction) {
        // Stop offsets are looked up by stop id among the route's offsets for the given direction.
        return CityBusApplication.getInstance().getRouteCache().getRoute(101L).getStopOffsets((byte) direction).get(stopId);
    }

    @Test
    public void estimateShrinksTowardsTheStopCountsFromTheReportAndGoesLatePastIt() throws Exception {
        loadCity();
        // Stop 4 on route 101, direction 1, is the target of every estimate in this test.
        RouteArrivals opera = stopOn101(4, 1);
        ArrivalEstimate far = new ArrivalEstimate(vehicle(1, 101, 1, 49.8409, 24.010, 80, 0), opera);
        // far and near differ only in position, so the drop in delay comes from distance alone.
        ArrivalEstimate near = new ArrivalEstimate(vehicle(2, 101, 1, 49.8419, 24.0205, 80, 0), opera);
        assertTrue(near.getDelay() > 0 && near.getDelay() < far.getDelay());
        assertFalse(far.isExactMatch() || near.isExactMatch());
        // A report two minutes old: the vehicle was there two minutes ago.
        ArrivalEstimate old = new ArrivalEstimate(vehicle(3, 101, 1, 49.8419, 24.0205, 80, 120000), opera);
        // 120000 ms is 120 s, so the delay shrinks by 120 with a tolerance of one second.
        assertEquals(near.getDelay() - 120, old.getDelay(), 1);
        // Past the stop the estimate is late, which the stop sheet drops (below -30 s).
        ArrivalEstimate passed = new ArrivalEstimate(vehicle(4, 101, 1, 49.84225, 24.031, 100, 0), opera);
        assertTrue(passed.getDelay() < -30);
    }

    @Test
    public void vehicleRunningTheOtherWayArrivesAfterTheTurnWithAPlus() throws Exception {
        loadCity();
        // Direction 2 with heading 280, at the point where vehicle 4 above had passed the stop.
        ArrivalEstimator returning = vehicle(1, 101, 2, 49.84225, 24.031, 280, 0);
        ArrivalEstimate sameSide = new ArrivalEstimate(returning, stopOn101(4, 2));
        ArrivalEstimate otherSide = new ArrivalEstimate(returning, stopOn101(4, 1));
        assertEquals(2, sameSide.getSide());
        assertFalse(sameSide.isExactMatch());
        assertTrue(sameSide.getDelay() > 0 && sameSide.getDelay() < 300);
        assertTrue(otherSide.isExactMatch());
        // More than 600 s, ten minutes, beyond the same-side estimate, and its text ends with "+".
        assertTrue(otherSide.getDelay() > sameSide.getDelay() + 600);
        assertTrue(otherSide.getText().endsWith("+"));
    }

    @Test
    public void standingVehicleTakesAnEastHeadingAndKeepsItWhenTheReportHasNone() throws Exception {
        loadCity();
        ArrivalEstimator standing = vehicle(1, 101, 1, 49.8419, 24.0205, 80, 0);
        // A standing report (speed 0) with "c" 90 sets the heading.
        standing.update(CityBusApplication.getGson().fromJson(
                "{\"id\":1,\"lt\":49.8419,\"ln\":24.0205,\"s\":0,\"c\":90,\"dir\":1,\"rid\":101}", TrackingRequest.class));
        assertEquals(90, standing.getHeading());
        // Without "c" the report's heading is 0, which counts as none, and the estimator keeps 90.
        standing.update(CityBusApplication.getGson().fromJson(
                "{\"id\":1,\"lt\":49.8419,\"ln\":24.0205,\"s\":0,\"dir\":1,\"rid\":101}", TrackingRequest.class));
        assertEquals(90, standing.getHeading());
    }

    private static List<Long> arrivals(StopFilterViewModel model, List<ArrivalEstimator> buses) throws InterruptedException {
        List<Long> ids = new ArrayList<>();
        // An array so the subscriber lambda can flag completion; await polls it.
        boolean[] done = {false};
        // Route 101 is passed as a one-item list; ids are gathered in the order the model emits.
        model.loadBuses(buses, null, new ArrayList<>(Arrays.asList(101L))).subscribe(list -> {
            for (ArrivalEstimate estimate : list) {
                ids.add(estimate.getVehicle().getId());
            }
            done[0] = true;
        });
        await(() -> done[0]);
        return ids;
    }

    @Test
    public void stopFiltersKeepTheTickedTypesMyRoutesAndRoundTrips() throws Exception {
        loadCity();
        StopFilterViewModel model = new StopFilterViewModel();
        model.loadRouteStops(CityBusApplication.getDatabase().getStop(4));
        List<ArrivalEstimator> buses = Arrays.asList(
                vehicle(1, 101, 2, 49.84225, 24.031, 280, 0),        // tram, after the turn
                vehicle(2, 101, 1, 49.8419, 24.0205, 80, 0),         // tram, 400 m ahead
                vehicle(3, 101, 1, 49.84225, 24.031, 100, 0),        // tram, gone by
                vehicle(4, 101, 1, 49.8409, 24.010, 80, 6 * 60000),  // tram, silent for 6 minutes
                vehicle(5, 201, 1, 49.846, 24.0258, 180, 0));        // trolleybus, 400 m ahead
        // Vehicle 3 has gone by and vehicle 4 has been silent six minutes, so neither is listed.
        assertEquals(Arrays.asList(5L, 2L, 1L), arrivals(model, buses));

        // Per the variable name, the filter bit for type 2, the trolleybuses.
        int trolleybuses = model.toFilterBit(2);
        int[] flags = {trolleybuses, StopFilterViewModel.FILTER_BY_ROUTE_TYPE, StopFilterViewModel.FILTER_BY_MY_ROUTES,
                StopFilterViewModel.FILTER_BY_EXACT_MATCH};
        // Each list is the expected result after flipping the flag at the same index: the first
        // drops vehicle 5, the last leaves nothing.
        List<List<Long>> expected = Arrays.asList(Arrays.asList(2L, 1L), Arrays.asList(5L, 2L), Arrays.asList(2L, 1L),
                new ArrayList<>());
        for (int i = 0; i < flags.length; i++) {
            boolean set = model.isFilterSet(flags[i]);
            // Each flag is flipped from its current state, and the call must report a change.
            assertTrue(model.updateFilterFlag(flags[i], !set));
            try {
                assertEquals(expected.get(i), arrivals(model, buses));
            } finally {
                // Restored in finally so the next flag is tried alone, even after a failed
                // assertion.
                model.updateFilterFlag(flags[i], set);
            }
        }
    }
}
