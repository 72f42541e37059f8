/*
 * Filters and orders live vehicle arrival estimates for one stop. loadRouteStops fills
 * routeStopMap with each serving route's arrival data for the stop. loadBuses later turns a
 * vehicle collection into a sorted list of ArrivalEstimate, built on the computation scheduler and
 * delivered on the Android main thread. Which vehicles pass is set by the static filterFlags bit
 * mask: the low bits stand for vehicle types and the FILTER_BY_* constants for the other filters,
 * so all instances share one mask. loadRouteStops must run for the current stop before loadBuses,
 * because vehicles whose route has no entry in routeStopMap are dropped.
 */
package stops;

import androidx.lifecycle.ViewModel;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import androidx.collection.LongSparseArray;

import app.settings.Settings;
import app.settings.UiUtils;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.ArrivalEstimate;
import ua.in.citybus.model.ArrivalEstimator;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.RouteArrivals;

public class StopFilterViewModel extends ViewModel {
    private static final int EXACT_MATCH_PENALTY = 30;
    /**
     * Static, so every instance reads and changes the same mask; the static block seeds it from
     * Settings.
     */
    private static int filterFlags; // bit mask

    public static final int FILTER_BY_ROUTE = 0x8000; // 1 << 15
    public static final int FILTER_BY_ROUTE_TYPE = 0x4000; // 1 << 14
    public static final int FILTER_BY_MY_ROUTES = 0x2000; // 1 << 13
    public static final int FILTER_BY_EXACT_MATCH = 0x1000; // 1 << 12

    static final int timeFilterThresholdMs;

    static {
        // Both values are read once, when the class is first used. timeFilterThresholdMs holds the
        // staleness threshold in ms.
        timeFilterThresholdMs = Settings.getTimeFilterThresholdMs();
        filterFlags = Settings.getStopsSmartFilterValue();
    }

    /**
     * Maps a route id to that route's arrival data at the current stop; each loadRouteStops call
     * replaces it and buildBusList reads it.
     */
    private final LongSparseArray<RouteArrivals> routeStopMap = new LongSparseArray<>();

    /**
     * Vehicle type 1 maps to bit 0x1 and type 3 to 0x4. vehicleType must be 1 to 12 to stay clear of the
     * FILTER_BY_* bits.
     */
    public int toFilterBit(final int vehicleType) {
        return 1 << vehicleType - 1;
    }

    /**
     * True when any bit of flag is also set in the mask, so a flag of 0 gives false.
     */
    public boolean isFilterSet(final int flag) {
        return (flag & filterFlags) > 0;
    }

    /**
     * Changes the mask and writes it to Settings only when the value really changed, and returns
     * whether it did so callers can skip a list refresh; e.g. enabling FILTER_BY_ROUTE while it is
     * already on returns false and saves nothing.
     */
    public boolean updateFilterFlag(final int flag, final boolean enabled) {
        final int oldFlags = filterFlags;
        filterFlags = enabled ? oldFlags | flag : oldFlags & ~flag;
        if (oldFlags != filterFlags) {
            Settings.setStopsSmartFilter(filterFlags);
            return true;
        }
        return false;
    }

    /**
     * Runs on the computation thread through loadBuses. When buses is null it emits an empty list.
     */
    private ObservableSource<ArrayList<ArrivalEstimate>> buildBusList(final Collection<ArrivalEstimator> buses, final Route selectedRoute, final ArrayList<Long> selectedRouteIds, final Integer aLong) {
        final ArrayList<ArrivalEstimate> busList = new ArrayList<>();

        // Build arrival estimates for this stop, skipping stale and filtered vehicles
        if (buses != null) {
            for (final ArrivalEstimator bus : buses) {
                final long now = UiUtils.now();
                // Vehicles last seen timeFilterThresholdMs ms ago or longer are skipped; now is read again
                // for each vehicle.
                if (now - bus.getLastTime() >= timeFilterThresholdMs) {
                    continue;
                }
                final Route route = bus.getRoute();
                if (route == null) continue;

                final long rId = route.getId();
                final RouteArrivals stopOffset = routeStopMap.get(rId);

                // Filter by vehicle type, tracking, current route and selected routes
                if (stopOffset == null || !isFilterSet(toFilterBit(route.getType()))
                        || isFilterSet(FILTER_BY_EXACT_MATCH) && !bus.isTracked()
                        || isFilterSet(FILTER_BY_ROUTE) && selectedRoute != null && rId != selectedRoute.getId()
                        || isFilterSet(FILTER_BY_MY_ROUTES) && !selectedRouteIds.contains(rId))
                    continue;

                final ArrivalEstimate arrivalEstimate = new ArrivalEstimate(bus, stopOffset);
                // Filter late
                if (arrivalEstimate.getDelay() < -30 || !isFilterSet(FILTER_BY_ROUTE_TYPE) && arrivalEstimate.isExactMatch())
                    continue;
                busList.add(arrivalEstimate);
            }
            Collections.sort(busList, StopFilterViewModel::compareByArrival);
        }

        return Observable.just(busList);
    }

    /**
     * The sort key is the delay plus EXACT_MATCH_PENALTY for exact matches. An exact match with
     * delay 5 (key 35) therefore sorts after a non-exact one with delay 20 (key 20), and equal
     * keys put the smaller offset first.
     */
    private static int compareByArrival(final ArrivalEstimate a, final ArrivalEstimate b) {
        final int aValue = a.getDelay() + (a.isExactMatch() ? EXACT_MATCH_PENALTY : 0);
        final int bValue = b.getDelay() + (b.isExactMatch() ? EXACT_MATCH_PENALTY : 0);

        if (aValue < bValue) {
            return -1;
        } else if (aValue > bValue) {
            return 1;
        }
        // Equal values: order by offset
        return Double.compare(a.getOffset(), b.getOffset());
    }

    public Observable<ArrayList<ArrivalEstimate>> loadBuses(final Collection<ArrivalEstimator> buses, final Route selectedRoute, final ArrayList<Long> selectedRouteIds) {
        // The single item 1 only starts the chain so that buildBusList runs on the computation
        // scheduler; the result is observed on the main thread, so subscribers may touch views.
        return Observable.just(1).subscribeOn(Schedulers.computation())
                .flatMap(aLong -> buildBusList(buses, selectedRoute, selectedRouteIds, aLong))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The map is cleared first, so routes of a previous stop never carry over; routes missing from
     * the route cache, or with no arrival data for this stop, get no entry.
     */
    public void loadRouteStops(final Stop stop) {
        final long stopId = stop.getId();
        final List<Long> routeIds = stop.getRouteIds();
        routeStopMap.clear();
        for (int i = 0; i < routeIds.size(); i++) {
            final Route route = CityBusApplication.getInstance().getRouteCache().getRoute(routeIds.get(i));
            if (route != null) {
                // First half of route ?
                RouteArrivals stopOffset = route.getStopOffsets((byte) 1).get(stopId);
                if (stopOffset != null) {
                    final ArrayList<Long> firstStops = route.getStopIds((byte) 1);
                    // A stop that is first in direction 1 and also last in direction 2 takes its
                    // direction 2 data; in every other case where direction 1 has data, that data
                    // is kept.
                    if (firstStops.size() > 0 && firstStops.get(0) == stopId) {
                        // But is it last stop ? Try backward
                        final ArrayList<Long> lastStops = route.getStopIds((byte) 2);
                        final int lastIndex = lastStops.size() - 1;
                        // Yes, both forward and backward
                        if (lastIndex >= 0 && lastStops.get(lastIndex) == stopId) {
                            stopOffset = route.getStopOffsets((byte) 2).get(stopId);
                        }
                    }
                } else {
                    // The stop is not in direction 1, so direction 2 is tried; this can also give
                    // null, in which case the route gets no entry.
                    stopOffset = route.getStopOffsets((byte) 2).get(stopId);
                }
                if (stopOffset != null) {
                    routeStopMap.put(route.getId(), stopOffset);
                }
            }
        }
    }

    /**
     * Unlike updateFilterFlag, this neither writes to Settings nor reports a change, so a new
     * process starts again from the saved mask.
     */
    public void setFilterFlag(final int flag, final boolean enabled) {
        filterFlags = enabled ? filterFlags | flag : filterFlags & ~flag;
    }

}
