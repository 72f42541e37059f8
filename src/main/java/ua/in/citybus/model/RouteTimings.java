/*
 * Parses per-stop arrival rows for the forward and backward directions of a route from JSON and
 * keeps them in tables keyed by stop id, plus lists of stop ids in row order. It answers which
 * direction leads from one stop to another and how far apart two stops are, comparing each row's
 * distance value. On a single-direction route the first row also sits under key 0, so it stays
 * reachable after a later row with the same stop id replaces it. locateStops then ties each row to
 * a point of a RouteShape.
 */
package ua.in.citybus.model;

import androidx.collection.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class RouteTimings
{
    private LongSparseArray<RouteArrivals> forwardTimes = new LongSparseArray<>();
    private LongSparseArray<RouteArrivals> backwardTimes = new LongSparseArray<>();
    private ArrayList<Long> forwardKeys = new ArrayList<>();
    private ArrayList<Long> backwardKeys = new ArrayList<>();
    private Gson gson = new Gson();
    private boolean singleDirection;

    /**
     * Both directions are parsed even on a single-direction route; singleDirection is set first
     * because loadDirection reads it.
     */
    RouteTimings(String forwardString, String backwardString, boolean singleDirection)
    {
        this.singleDirection = singleDirection;
        loadDirection(forwardString, forwardTimes, forwardKeys, Route.DIRECTION_FORWARD);
        loadDirection(backwardString, backwardTimes, backwardKeys, Route.DIRECTION_BACKWARD);
    }

    private void loadDirection(String jsonString, LongSparseArray<RouteArrivals> times,
                               ArrayList<Long> keys, byte direction)
    {
        // Each element is read as [stopId, arrivalTime, distance]; values past the third are
        // ignored.
        java.util.List<Number[]> arrivalsList =
                gson.fromJson(jsonString,
                        new TypeToken<List<Number[]>>() {}.getType()
                );

        long stopId;
        int arrivalTime;
        double distance;
        RouteArrivals timings;
        RouteArrivals previous = null;

        for(int i = 0; i < arrivalsList.size(); i++)
        {
            Number[] values = arrivalsList.get(i);
            stopId = values[0].longValue();
            arrivalTime = values[1].intValue();
            distance = values[2].doubleValue();

            timings = new RouteArrivals(stopId, arrivalTime, distance, direction);
            timings.link(i, previous);
            previous = timings;

            // on a single-direction route the first stop is also stored under key 0
            if(singleDirection && i == 0)
                times.put(0L, timings);
            // put replaces an existing key, so a stop id listed twice keeps only its later row
            // here, while keys records both occurrences.
            times.put(stopId, timings);
            keys.add(stopId);
        }
    }

    public byte getDirectionBetween(long stop1, long stop2)
    {
        if(stop1 == stop2)
            return Route.DIRECTION_UNKNOWN;

        RouteArrivals arrivalsInForward1 = forwardTimes.get(stop1);
        RouteArrivals arrivalsInForward2 = forwardTimes.get(stop2);

        if(arrivalsInForward1 != null && arrivalsInForward2 != null)
        {
            if(arrivalsInForward2.getDistance() > arrivalsInForward1.getDistance())
            {
                return Route.DIRECTION_FORWARD;
            }
            else if(singleDirection && stop1 == forwardKeys.get(0))
            {
                // stop1 is the first stop, whose own key may now hold a later row; key 0 still
                // holds the first row, so stop2 is compared against the start.
                arrivalsInForward1 = forwardTimes.get(0);

                if(arrivalsInForward1 != null && arrivalsInForward2.getDistance() > arrivalsInForward1.getDistance())
                    return Route.DIRECTION_FORWARD;
            }
        }

        // Backward rows are consulted only on two-direction routes; otherwise a pair not ordered
        // forward gives DIRECTION_UNKNOWN.
        if(!singleDirection)
        {
            RouteArrivals arrivalsInBackward1 = backwardTimes.get(stop1);
            RouteArrivals arrivalsInBackward2 = backwardTimes.get(stop2);

            if(arrivalsInBackward1 != null && arrivalsInBackward2 != null)
            {
                // direction 2 if stop2 is 'later' than stop1
                if(arrivalsInBackward2.getDistance() > arrivalsInBackward1.getDistance())
                {
                    return Route.DIRECTION_BACKWARD;
                }
            }
        }

        return Route.DIRECTION_UNKNOWN;
    }

    public double getDistanceBetween(long stop1, long stop2, int direction)
    {
        // Any direction other than DIRECTION_FORWARD selects the backward table.
        LongSparseArray<RouteArrivals> times = (direction == Route.DIRECTION_FORWARD) ? forwardTimes : backwardTimes;

        // When stop1 is the first stop of a single-direction route, key 0 measures from the route
        // start rather than from a later row with the same id. Both stops must be in the table,
        // since a missing key gives null.
        if(singleDirection && stop1 == times.get(0).getStopId())
        {
            stop1 = 0;
        }

        // Negative when stop2 comes first: stop1 at 800 and stop2 at 300 give -500.
        return times.get(stop2).getDistance() - times.get(stop1).getDistance();
    }

    public LongSparseArray<RouteArrivals> getBackwardTimes()
    {
        return backwardTimes;
    }

    public ArrayList<Long> getKeys(int direction)
    {
        return direction == Route.DIRECTION_FORWARD ? forwardKeys : backwardKeys;
    }

    public boolean hasStop(long id)
    {
        // True when the id is a key in either table, including key 0 on single-direction routes.
        return forwardTimes.indexOfKey(id) >= 0 || backwardTimes.indexOfKey(id) >= 0;
    }

    public LongSparseArray<RouteArrivals> getForwardTimes()
    {
        return forwardTimes;
    }

    public ArrayList<Long> getForwardKeys()
    {
        return forwardKeys;
    }

    public ArrayList<Long> getBackwardKeys()
    {
        return backwardKeys;
    }

    /**
     * Sets each row's graph index (RouteArrivals.getSegmentIndex): the last point of shape whose
     * offset from the start of the row's direction is at most the row's distance. Forward starts
     * at point 0, backward at point split; e.g. offsets 0, 100, 150 and a row at 120 m give 1.
     */
    public void locateStops(RouteShape shape, int split)
    {
        // An empty shape is skipped because getPoint takes the index modulo the point count, which
        // would divide by zero.
        if(shape.size() > 0)
        {
            locateStops(forwardTimes, shape, 0);
            locateStops(backwardTimes, shape, split);
        }
    }

    private static void locateStops(LongSparseArray<RouteArrivals> times, RouteShape shape, int start)
    {
        double base = shape.getPoint(start).getRouteDistance();
        for(int i = 0; i < times.size(); i++)
        {
            // On single-direction routes key 0 may hold the same row object as a stop's own key,
            // so that row can be located twice; the scan restarts at start for every row.
            RouteArrivals row = times.valueAt(i);
            int index = start;
            // Distances are rounded to 0.1 m, so a point up to 0.5 m further still counts.
            while(index < shape.size() - 1
                    && shape.getPoint(index + 1).getRouteDistance() - base <= row.getDistance() + 0.5)
                index++;
            // The result never passes size() - 1 and never falls below start.
            row.setSegmentIndex(index);
        }
    }
}
