/*
 * Keeps the trip search state as LiveData for the screen: the two endpoints, their address texts,
 * the result list and a finished flag. search runs computeRoutes on the computation scheduler.
 * computeRoutes reads both endpoints, loads the stops within radius of each and asks
 * findDirectRoutes first. With fewer than two hits it also asks findTransferRoutes, whose
 * findCandidates and buildTransfer choose the legs and transfer stops. The sorted list returns on
 * the main thread through publishResults. Every subscription goes into one CompositeDisposable,
 * cleared in onCleared.
 */
package search;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ua.in.citybus.CityBusApplication;
import app.settings.Settings;
import app.settings.CityRepository;
import app.settings.UiUtils;
import app.settings.NonNullLiveData;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Itinerary;
import ua.in.citybus.model.RouteTimings;
import ua.in.citybus.model.Stop;

/**
 * Finds direct and one-transfer journeys between origin and destination, using only stops within
 * the search radius of each end.
 */
public class RoutesViewModel extends ViewModel {
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The radius is read once, when the view model is created, so a later settings change does not
     * alter searches made by this instance.
     */
    private int radius = Settings.getSearchRadius();

    private CityRepository transitRepository;

    /**
     * Package-private, so other classes in this package can read and set these directly.
     */
    MutableLiveData<List<Itinerary>> results = new MutableLiveData<>();
    MutableLiveData<LatLng> positionA = new MutableLiveData<>();
    MutableLiveData<LatLng> positionB = new MutableLiveData<>();
    NonNullLiveData<String> addressA = new NonNullLiveData<>("");
    NonNullLiveData<String> addressB = new NonNullLiveData<>("");
    /**
     * Starts false; this class only ever sets it to true, in publishResults.
     */
    NonNullLiveData<Boolean> searchFinished = new NonNullLiveData<>(false);

    public RoutesViewModel() {
        transitRepository = CityBusApplication.getDatabase();
    }

    @Override
    protected void onCleared() {
        // clear disposes running address lookups and searches, so no result is delivered after the
        // view model is gone.
        disposables.clear();
        super.onCleared();
    }

    /**
     * The reverse-geocoded address goes into the start text when sourceId is 0 and into the end
     * text otherwise. Failures are ignored and leave the text as it was.
     */
    void resolveAddress(LatLng location, final int sourceId) {
        // The subscription is kept so that onCleared can dispose of it.
        disposables.add(
                UiUtils
                        .getAddress(location)
                        .subscribe(
                                address -> setInputText(sourceId, address),
                                RoutesViewModel::onLocationError
                        )
        );
    }

    /**
     * computeRoutes runs inside this chain and its result is handed to publishResults on the main
     * thread. A failed search publishes an empty list, so searchFinished still turns true.
     */
    void search() {
        // Each call adds a new subscription and does not cancel a search still running, so every
        // search that finishes publishes its own result.
        disposables.add(
                Observable
                        .fromCallable(this::computeRoutes)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::publishResults,
                                this::onSearchError
                        )
        );
    }

    private void setInputText(int index, String text) {
        // Any sourceId other than 0 writes to addressB.
        NonNullLiveData<String> target = index == 0 ? addressA : addressB;
        target.setValue(text);
    }

    /**
     * The list is set before the readiness flag, so an observer reacting to searchFinished already
     * finds the new results.
     */
    private void publishResults(List res) {
        // The raw List parameter receives an Itinerary list from computeRoutes or an empty list
        // from onSearchError.
        results.setValue(res);
        searchFinished.setValue(true);
    }

    /**
     * Returns an empty list when either endpoint is unset or either end has no stops in range.
     * Direct routes come first; transfers are added only when fewer than two direct routes exist.
     * Everything is then sorted by Itinerary's natural order.
     */
    private List<Itinerary> computeRoutes() {
        List<Itinerary> res = new ArrayList<>(0);

        // The endpoint values are read on the computation thread when the search starts, so later
        // changes affect only the next search.
        if (positionA.getValue() == null || positionB.getValue() == null) {
            return res;
        }

        List<Stop> originStops = transitRepository.getStopsNear(positionA.getValue(), radius);
        List<Stop> destinationStops = transitRepository.getStopsNear(positionB.getValue(), radius);

        // A side with no nearby stops rules out every route, so the search ends early with an
        // empty list.
        boolean nothingNearby = originStops.size() == 0 || destinationStops.size() == 0;

        if (nothingNearby) {
            return res;
        }

        res = findDirectRoutes(originStops, destinationStops);

        // Two or more direct routes skip the transfer search entirely.
        if (res.size() < 2) {
            // With exactly one direct route, its id is excluded from transfer legs so the same
            // route is not offered again as part of a transfer. With none, id 0 is passed instead.
            long excludeRouteId = res.size() > 0 ? res.get(0).getRouteA().getId() : 0L;
            List<Itinerary> transfer = findTransferRoutes(originStops, destinationStops, excludeRouteId);
            res.addAll(transfer);
        }

        Collections.sort(res);

        return res;
    }

    /**
     * For each route that serves both an origin stop and a destination stop, keeps the cheapest
     * origin/destination pair. A pair counts only if getDirection returns a non-zero direction for
     * it. The result is empty when there are no common routes or no vehicle types are selected.
     */
    private List<Itinerary> findDirectRoutes(List<Stop> originStops, List<Stop> destinationStops) {
        ArrayList<Long> commonIds = commonRouteIds(originStops, destinationStops);

        // Cheapest option per route id
        LongSparseArray<Itinerary> res = new LongSparseArray<>();
        Set<String> vehicleTypes = Settings.getSearchVehicleTypes();

        if (commonIds.size() > 0 && vehicleTypes.size() > 0) {
            List<Route> commonRoutes = transitRepository.findRoutes(commonIds, vehicleTypes);
            for (Route commonRoute : commonRoutes) {
                RouteTimings routeTimings = commonRoute.getRouteStops();

                // Every origin stop is tried against every destination stop on each route, so a
                // route near both ends yields one option per valid pair before only the cheapest
                // is kept.
                for (int i = 0, originStopsSize = originStops.size(); i < originStopsSize; i++) {
                    Stop originStop = originStops.get(i);
                    long originId = originStop.getId();

                    if (!routeTimings.hasStop(originId)) {
                        continue;
                    }

                    for (int j = 0, destinationStopsSize = destinationStops.size(); j < destinationStopsSize; j++) {
                        Stop destinationStop = destinationStops.get(j);
                        long destinationId = destinationStop.getId();

                        if (!routeTimings.hasStop(destinationId)) {
                            continue;
                        }

                        byte routeDirection = routeTimings.getDirectionBetween(originId, destinationId);

                        if (routeDirection == 0) {
                            continue;
                        }

                        // Itinerary's getCost on this option decides whether it replaces the
                        // stored one.
                        Itinerary option = new Itinerary(commonRoute, originStop, destinationStop, routeDirection);
                        long routeId = commonRoute.getId();
                        // Replacement happens only on a strictly lower cost, so on a tie the first
                        // pair found stays.
                        if (res.indexOfKey(routeId) < 0 || (option.getCost() < res.get(routeId).getCost())) {
                            res.put(routeId, option);
                        }
                    }
                }
            }
        }

        // One option per route id at most.
        return UiUtils.toList(res);
    }

    /**
     * Builds two-route journeys that board at an origin stop and alight at a destination stop.
     * Routes are gathered from the stops at both ends, minus excludeRouteId, and filtered by
     * vehicle type. A pairing of a route with itself is skipped.
     */
    private List<Itinerary> findTransferRoutes(List<Stop> originStops, List<Stop> destinationStops, long excludeRouteId) {
        List<Itinerary> segments = new ArrayList<>();
        Set<String> vehicleTypes = Settings.getSearchVehicleTypes();

        Set<Long> routeIds = new HashSet<>();
        // The union takes routes from both ends, since the first leg must serve an origin stop and
        // the second a destination stop.
        for (int i = 0, n = originStops.size(); i < n; i++) {
            Stop originStop = originStops.get(i);
            routeIds.addAll(originStop.getRouteIds());
        }
        for (int i = 0, n = destinationStops.size(); i < n; i++) {
            Stop destinationStop = destinationStops.get(i);
            routeIds.addAll(destinationStop.getRouteIds());
        }

        routeIds.remove(excludeRouteId);
        ArrayList<Long> routeIdsList = new ArrayList<>(routeIds);

        List<Route> routes = transitRepository.findRoutes(routeIdsList, vehicleTypes);
        if (routes == null) {
            return segments;
        }
        // Routes removed by the vehicle-type filter are absent from this table, so findCandidates
        // skips them.
        LongSparseArray<Route> routeLookupTable = new LongSparseArray<>(routes.size());
        for (Route route : routes) {
            routeLookupTable.put(route.getId(), route);
        }

        // Origin candidates board near A and ride to the end of a direction. Destination
        // candidates ride from a direction's start and alight near B.
        List<RouteCandidate> originCandidates = findCandidates(originStops, routeLookupTable, true, excludeRouteId);
        List<RouteCandidate> destinationCandidates = findCandidates(destinationStops, routeLookupTable, false, excludeRouteId);

        // Every origin candidate is paired with every destination candidate of another route, and
        // buildTransfer chooses the transfer stops for each pair.
        for (int i = 0, n = originCandidates.size(); i < n; i++) {
            RouteCandidate originCandidate = originCandidates.get(i);
            for (int j = 0, q = destinationCandidates.size(); j < q; j++) {
                RouteCandidate destinationCandidate = destinationCandidates.get(j);
                if (originCandidate.route.equals(destinationCandidate.route)) {
                    continue;
                }
                Itinerary combined = buildTransfer(originCandidate, destinationCandidate);
                // null means no stop pair lies within walking radius.
                if (combined != null) {
                    segments.add(combined);
                }
            }
        }

        return segments;
    }


    /**
     * Returns the ids of routes serving at least one stop in each list. The order is unspecified
     * because the ids come from a HashSet.
     */
    private ArrayList<Long> commonRouteIds(List<Stop> a, List<Stop> b) {
        Set<Long> routesA = new HashSet<>();
        Set<Long> routesB = new HashSet<>();

        for (int i = 0, n = a.size(); i < n; i++) {
            routesA.addAll(a.get(i).getRouteIds());
        }

        for (int i = 0, n = b.size(); i < n; i++) {
            routesB.addAll(b.get(i).getRouteIds());
        }

        // retainAll leaves the intersection in routesA. Example: {1,2,3} and {2,3,4} leave {2,3}.
        routesA.retainAll(routesB);

        return new ArrayList<>(routesA);
    }

    /**
     * Tries both directions (1 and 2) of every route through every stop. An origin candidate
     * covers the stops from boarding to the end of that direction. A destination candidate covers
     * the stops from the start of that direction to alighting. A stop is skipped if it is not on
     * the direction, or if it is the last stop for an origin or the first stop for a destination,
     * since no ride would remain.
     */
    private List<RouteCandidate> findCandidates(List<Stop> stops, LongSparseArray<Route> routeLookupTable, boolean isOrigin, long excludeRouteId) {
        List<RouteCandidate> candidates = new ArrayList<>();

        for (Stop stop : stops) {
            for (long routeId : stop.getRouteIds()) {
                Route route = routeLookupTable.get(routeId);
                if (routeId == excludeRouteId || route == null) {
                    continue;
                }

                // Both directions are tried for every route, circular ones included.
                for (byte direction = 1; direction <= 2; direction++) {
                    RouteTimings timings = route.getRouteStops();
                    ArrayList<Long> stopIds = timings.getKeys(direction);
                    int startAt;
                    // If a stop id occurs more than once, a circular route's destination side
                    // takes the last occurrence, which gives the longest leading part.
                    if (route.isCircular() && !isOrigin) {
                        startAt = stopIds.lastIndexOf(stop.getId());
                    } else {
                        startAt = stopIds.indexOf(stop.getId());
                    }

                    // Example with stopIds [10,20,30]: an origin at 30 or a destination at 10 is
                    // terminal and skipped. An origin at 20 covers [20,30], and a destination at
                    // 20 covers [10,20].
                    boolean isTerminal = isOrigin ? startAt == stopIds.size() - 1 : startAt == 0;

                    if (startAt < 0 || isTerminal) {
                        continue;
                    }

                    List<Long> affectedStops;
                    if (isOrigin) {
                        // subList returns a view backed by stopIds, not a copy.
                        affectedStops = stopIds.subList(startAt, stopIds.size());
                    } else {
                        // The +1 keeps the alighting stop in the list.
                        affectedStops = stopIds.subList(0, startAt + 1);
                    }
                    // stop is kept so that getCost can add its distance and buildTransfer can use
                    // it as the boarding or alighting stop.
                    candidates.add(new RouteCandidate(route, direction, affectedStops, stop));
                }

            }
        }

        // After sorting, candidates sharing a route and direction sit next to each other with the
        // cheapest first, so the loop below only needs to compare neighbours.
        Collections.sort(candidates);

        // Keep only the cheapest candidate per route and direction
        for (int i = 0; i < candidates.size() - 1; i++) {
            RouteCandidate rc = candidates.get(i);
            RouteCandidate next = candidates.get(i + 1);
            // Example: costs 300, 400 and 500 for one route and direction collapse to the 300
            // candidate.
            if (rc.route.equals(next.route) && rc.direction == next.direction) {
                candidates.remove(i + 1);
                // Staying on the same index after a removal lets runs of three or more collapse to
                // one.
                i--;
            }
        }
        return candidates;
    }

    /**
     * Chooses the transfer stop pair with the lowest cost: the first ride divided by 8, plus the
     * walk, plus the second ride divided by 8. Example: rides of 1600 and 800 with a 100 walk cost
     * 200 + 100 + 100 = 400. Walks longer than radius are not considered. Returns null when no
     * pair qualifies.
     */
    private Itinerary buildTransfer(RouteCandidate first, RouteCandidate second) {
        // Index 0 of tail is taken as the boarding stop and the last element of head as the
        // alighting stop, which holds when getStops keeps the order of the ids it is given.
        List<Stop> tail = transitRepository.getStops(first.stopIds);
        List<Stop> head = transitRepository.getStops(second.stopIds);

        RouteTimings routeATimings = first.route.getRouteStops();
        RouteTimings routeBTimings = second.route.getRouteStops();

        long idA = first.stop.getId();
        long idB = second.stop.getId();

        Stop selectedTransferA = null;
        Stop selectedTransferB = null;
        double lowestCost = Double.MAX_VALUE;

        // Starting at index 1 of tail and stopping before the last index of head keeps at least
        // one stop of riding on each leg.
        for (int i = 1, n = tail.size(); i < n; i++) {
            // Example: tail [b, s1, s2] and head [t1, t2, a] try s1 and s2 against t1 and t2, four
            // pairs in all.
            Stop transferA = tail.get(i);
            int m = head.size() - 1;
            for (int j = 0; j < m; j++) {
                Stop transferB = head.get(j);
                double walk = SphericalUtil.computeDistanceBetween(transferA.getPosition(), transferB.getPosition());

                // radius is the same value that bounds the stop search around A and B, so a
                // transfer walk never exceeds it.
                if (walk > radius) {
                    continue;
                }

                double cost = routeATimings.getDistanceBetween(idA, transferA.getId(), first.direction) / 8.0 +
                        walk +
                        routeBTimings.getDistanceBetween(transferB.getId(), idB, second.direction) / 8.0;

                // The strict comparison keeps the first pair found when costs are equal.
                if (cost < lowestCost) {
                    lowestCost = cost;
                    selectedTransferA = transferA;
                    selectedTransferB = transferB;
                }
            }

        }

        if (selectedTransferA != null) {
            return new Itinerary(first.route, second.route, first.stop, selectedTransferA, selectedTransferB, second.stop, first.direction, second.direction);
        }

        return null;
    }

    /**
     * Orders by route id, then direction, then cost ascending.
     */
    private static class RouteCandidate implements Comparable {
        Route route;
        byte direction;
        /**
         * For an origin, the stops from boarding to the direction's end; for a destination, the
         * stops from the direction's start to alighting.
         */
        List<Long> stopIds;
        /**
         * The stop near A or B where this candidate boards or alights.
         */
        Stop stop;

        RouteCandidate(Route route, byte direction, List<Long> stopIds, Stop stop) {
            this.route = route;
            this.direction = direction;
            this.stopIds = stopIds;
            this.stop = stop;
        }

        /**
         * Walking distance to the stop plus one eighth of the ride length. Example: a stop 200
         * away and a 1600 ride give 200 + 200 = 400.
         */
        double getCost() {
            // The ride length runs from the list's first id to its last in this direction.
            return stop.getDistance() + route.getRouteStops().getDistanceBetween(stopIds.get(0), stopIds.get(stopIds.size() - 1), direction) / 8.0;
        }

        @SuppressWarnings("NullableProblems")
        @Override
        public int compareTo(Object o) {
            // Comparing route ids first places candidates of the same route next to each other,
            // which the neighbour-only removal in findCandidates depends on.
            RouteCandidate right = (RouteCandidate) o;
            if (route.getId() == right.route.getId()) {
                if (direction == right.direction) {
                    return Double.compare(getCost(), right.getCost());
                } else {
                    return direction < right.direction ? -1 : 1;
                }
            } else {
                return (route.getId() < right.route.getId() ? -1 : 1);
            }
        }
    }

    /**
     * An error handler, even an empty one, keeps a failed lookup from reaching RxJava's global
     * error handler.
     */
    private static void onLocationError(Throwable error) {
        // Errors are ignored.
    }

    private void onSearchError(Throwable error) {
        // To observers of results and searchFinished, an error looks the same as a search with no
        // matches.
        publishResults(new ArrayList<>(0));
    }
}
