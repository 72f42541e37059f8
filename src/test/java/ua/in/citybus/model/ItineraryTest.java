/*
 * Builds Itinerary objects from a Route and Stops parsed with the same Gson setup as the city
 * import, then checks how itineraries order and how they survive a parcel round trip. The route
 * links stop 1 and stop 2, 400 m apart each way, and trip changes only the walk to the start stop,
 * so the trips differ in arrival time alone.
 */
package ua.in.citybus.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItineraryTest {
    /** As the city import reads routes.json and stops.json. */
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    /**
     * stops_forward and stops_backward are nested JSON arrays carried inside strings; Gson keeps
     * them as text and Route reads them itself.
     */
    private static final Route ROUTE = GSON.fromJson("{\"id\":101,\"price\":10,\"interval_min\":6,\"interval_max\":12,"
            + "\"stops_forward\":\"[[1,0,0],[2,60,400]]\",\"stops_backward\":\"[[2,0,0],[1,60,400]]\","
            + "\"length_forward\":400,\"length_backward\":400}", Route.class);

    /** A ride from stop 1 to stop 2 (400 m, so 50) plus the walk to stop 1: arrives at 50 + walk. */
    private static Itinerary trip(double walk) {
        // routes is a comma-separated string; the parcel test expects it back as the list 101,
        // 301.
        Stop from = GSON.fromJson("{\"id\":1,\"routes\":\"101,301\"}", Stop.class);
        from.setDistance(walk);
        return new Itinerary(ROUTE, from, GSON.fromJson("{\"id\":2,\"routes\":\"101\"}", Stop.class), (byte) 1);
    }

    /** Trips of one price order by their arrival times rounded each, the same whichever is asked. */
    @Test
    public void equalCostTripsOrderByRoundedArrivalBothWays() {
        Itinerary early = trip(0);
        Itinerary late = trip(0.5);
        // Walks of 0 and 0.5 give arrivals of 50 and 50.5; the asserted -1 and 1 require these to
        // stay apart after rounding, in whichever order they are compared.
        assertEquals(-1, early.compareTo(late));
        assertEquals(1, late.compareTo(early));

        List<Itinerary> trips = new ArrayList<>(Arrays.asList(trip(0.8), trip(0.4), trip(0)));
        Collections.sort(trips);
        // Arrivals of 50.8, 50.4 and 50 sort ascending, so the trip with the 0.8 walk comes last.
        assertEquals(50.8, trips.get(2).getArrivalTime(), 1e-9);
    }

    /** The trip map gets the trip in a parcel: its stops still list their routes there. */
    @Test
    public void parcelledTripsStopsStillListTheirRoutes() {
        Parcel parcel = Parcel.obtain();
        trip(0).writeToParcel(parcel, 0);
        // Rewinds to the start, or createFromParcel would read from the end of the written data.
        parcel.setDataPosition(0);
        assertEquals(Arrays.asList(101L, 301L), Itinerary.CREATOR.createFromParcel(parcel).getStartStopA().getRouteIds());
    }
}
