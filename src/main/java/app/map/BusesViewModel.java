/*
 * Keeps the live vehicle list for the map. One Rx chain in disposables waits, fetches vehicles for
 * the ids from requestedRouteIds and the current edges, merges the answer into buses in
 * onResponse, then arms the next chain through schedule. Route selection and map bounds arrive by
 * EventBus, and the stop arrives through selectStop. Each of these can cut the wait short with
 * schedule(0). The starts counter decides whether schedule arms anything, so startUpdates and
 * stopUpdates must come in pairs.
 */
package app.map;

import androidx.collection.ArrayMap;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.LatLngBounds;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import events.BusesUpdatedEvent;
import events.MapBoundsEvent;
import events.RoutesSelectedEvent;
import app.settings.Analytics;
import app.settings.RouteCache;
import app.settings.UiUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.ArrivalEstimator;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.TrackingRequest;
import ua.in.citybus.networking.ApiClient;

/**
 * Polls the server for the vehicles of the selected routes (and, when the map asks for it, of the
 * visible area), or in stop mode for the vehicles of the routes serving one stop. The next poll
 * follows 10 s after an answer and 2.5 s after a failure. Every step is posted as a
 * BusesUpdatedEvent: 1 loading, 200 vehicles, 204 none, 404 and 503 server errors, 408 no answer,
 * 0 stopped. Shared by the activity's fragments; each start needs its own stop.
 */
public class BusesViewModel extends ViewModel {

    /** Vehicles by id. An entry keeps its estimator from answer to answer. */
    public final ArrayMap<Long, ArrivalEstimator> buses = new ArrayMap<>();

    /**
     * Holds at most one pending chain, because schedule clears it before adding a new one.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Built on the first poll and kept, so a base URL changed later is not used by this model.
     */
    private VehicleApi api;
    /**
     * Replaced with a fresh copy on each RoutesSelectedEvent, never changed in place.
     */
    private ArrayList<Long> routeIds = new ArrayList<>();
    private Stop stop;
    /**
     * Set by the latest startUpdates call, so a later start overrides the mode of an earlier one.
     */
    private boolean stopMode;
    /** Started fragments; polling runs while it is above 0. */
    private int starts;
    /** North, east, south and west edges of the area restriction, or null. */
    private String[] bounds;

    interface VehicleApi {
        /**
         * Route ids are sent as one repeated r[] parameter per id. encoded = true stops Retrofit
         * from escaping the brackets. Null edges are left out.
         */
        @POST("update?v=3320")
        Observable<Response<List<TrackingRequest>>> fetchVehicles(
                @Query(value = "r[]", encoded = true) ArrayList<Long> routeIds,
                @Query("n") String north, @Query("e") String east, @Query("s") String south,
                @Query("w") String west);
    }

    public BusesViewModel() {
        // The route selection is a sticky event, so it arrives here at once.
        EventBus.getDefault().register(this);
    }

    private VehicleApi getApi() {
        if (api == null) {
            api = new ApiClient(Analytics.getBaseUrl()).createService(VehicleApi.class);
        }
        return api;
    }

    private static void post(int code) {
        // Each status carries the time from UiUtils.now().
        EventBus.getDefault().post(new BusesUpdatedEvent(code, UiUtils.now()));
    }

    /** The selected routes (not in stop mode) plus the routes of the stop, each once. */
    private ArrayList<Long> requestedRouteIds() {
        // Selected routes come first, then stop routes not yet present. For example, routes [1, 2]
        // and stop routes [2, 5] give [1, 2, 5].
        ArrayList<Long> ids = new ArrayList<>();
        if (!stopMode) {
            ids.addAll(routeIds);
        }
        if (stop != null) {
            for (Long id : stop.getRouteIds()) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** Replaces any pending poll with one after delayMs. */
    private void schedule(long delayMs) {
        // Disposing the old chain here means a late answer from a replaced poll never reaches
        // onResponse or onFailure.
        disposables.clear();
        if (starts <= 0) {
            return;
        }
        // Ids and edges are captured now, so changes made before the timer fires wait for the next
        // poll.
        ArrayList<Long> ids = requestedRouteIds();
        String[] edges = stopMode ? null : bounds;
        if (ids.isEmpty() && edges == null) {
            // Nothing to ask for: no vehicles.
            buses.clear();
            post(204);
            return;
        }
        // Loading (1) is posted on the main thread when the timer fires. The request runs on the
        // io scheduler. A timeout error goes to onFailure and is reported as 408.
        disposables.add(Observable.timer(delayMs, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(tick -> post(1))
                .observeOn(Schedulers.io())
                .flatMap(tick -> getApi().fetchVehicles(ids, edges == null ? null : edges[0],
                        edges == null ? null : edges[1], edges == null ? null : edges[2], edges == null ? null : edges[3]))
                .timeout(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onResponse, this::onFailure));
    }

    /**
     * Known vehicles are updated in place and matched to their route again; vehicles missing from
     * the answer are dropped.
     */
    private void onResponse(Response<List<TrackingRequest>> response) {
        // On a failed or bodiless answer, buses keeps its last content. Only 404 is passed
        // through, and every other code is reported as 503.
        if (!response.isSuccessful() || response.body() == null) {
            post(response.code() == 404 ? 404 : 503);
            schedule(2500);
            return;
        }
        UiUtils.handleResponse(response);
        RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();
        List<TrackingRequest> items = response.body();
        // Ids in this answer; retainAll uses it to drop vehicles that are gone.
        Set<Long> seen = new HashSet<>();
        for (TrackingRequest request : items) {
            long id = request.getId();
            seen.add(id);
            ArrivalEstimator estimator = buses.get(id);
            if (estimator == null) {
                estimator = new ArrivalEstimator(request);
                buses.put(id, estimator);
            } else {
                estimator.update(request);
            }
            // The route is looked up again only when it is missing or the vehicle reports another
            // route id. If the cache gives no route, the estimator is not advanced.
            if (estimator.getRoute() == null || estimator.getRoute().getId() != request.getRouteId()) {
                estimator.setRoute(routeCache.getRoute(request.getRouteId()));
            }
            if (estimator.getRoute() != null) {
                estimator.advance();
            }
        }
        buses.retainAll(seen);
        // An empty answer has already emptied buses through retainAll.
        post(items.isEmpty() ? 204 : 200);
        schedule(10000);
    }

    private void onFailure(Throwable throwable) {
        // Every error, the timeout included, is reported as 408 and retried after 2.5 s.
        post(408);
        schedule(2500);
    }

    /**
     * Stop mode asks only for the routes of the stop given to selectStop; otherwise for the
     * selected routes, the selected stop's routes and the area restriction.
     */
    public void startUpdates(boolean stopMode) {
        this.stopMode = stopMode;
        starts++;
        schedule(0);
    }

    public void stopUpdates() {
        // The count is clamped at 0, so a surplus stop cannot leave it negative and block the next
        // start.
        starts--;
        if (starts <= 0) {
            starts = 0;
            disposables.clear();
            // The stopped status is posted only when the last user stops; until then the others
            // keep polling.
            post(0);
        }
    }

    /** Polls now, e.g. on pull-to-refresh. */
    public void refresh() {
        // While stopped, this only clears the pending chain, because schedule returns before
        // arming.
        schedule(0);
    }

    /**
     * Sets the stop whose routes are asked for as well (null for none). Returns true when this
     * starts a new poll whose answer will follow; false when the vehicles already loaded serve
     * the stop, or polling is not running.
     */
    public boolean selectStop(Stop stop) {
        Stop previous = this.stop;
        this.stop = stop;
        // The stop is stored even when false is returned, so the next poll includes or drops its
        // routes. Picking the same stop id again never forces a poll.
        if (starts <= 0 || stop == null || previous != null && previous.getId() == stop.getId()) {
            return false;
        }
        // For example, selected routes [1, 2, 3] and stop routes [2, 3] give false. In stop mode
        // this check is skipped, so a new stop always polls.
        if (!stopMode && routeIds.containsAll(stop.getRouteIds())) {
            return false;
        }
        schedule(0);
        return true;
    }

    /**
     * A restriction to the visible area is applied at once when it is lifted, or when the camera
     * moved far; otherwise the next poll uses the new edges.
     */
    @Subscribe
    public void onMapBoundsEvent(MapBoundsEvent event) {
        LatLngBounds area = event.getBounds();
        // A restriction needs both an animated move and an area. Any other event lifts it.
        boolean restricted = event.isAnimated() && area != null;
        // For example, with edges already set, a non-animated event lifts them and restarts; a
        // restricted event restarts only when isClearOthers is set.
        boolean restart = bounds != null && !restricted || restricted && event.isClearOthers();
        // Locale.US keeps a dot as the decimal separator, with five places: 49.8397 → "49.83970".
        bounds = restricted ? new String[]{
                String.format(Locale.US, "%.5f", area.northeast.latitude),
                String.format(Locale.US, "%.5f", area.northeast.longitude),
                String.format(Locale.US, "%.5f", area.southwest.latitude),
                String.format(Locale.US, "%.5f", area.southwest.longitude)} : null;
        // In stop mode the edges are stored but no poll follows, since stop mode sends no edges.
        if (restart && !stopMode) {
            schedule(0);
        }
    }

    @Subscribe(sticky = true)
    public void onRoutesSelectedEvent(RoutesSelectedEvent event) {
        routeIds = new ArrayList<>(event.getRouteIds());
        if (!stopMode) {
            // The sticky delivery in the constructor arrives with starts at 0, so this schedule
            // then arms nothing.
            schedule(0);
        }
    }

    @Override
    protected void onCleared() {
        EventBus.getDefault().unregister(this);
        // dispose, unlike clear, also disposes anything added afterwards.
        disposables.dispose();
        super.onCleared();
    }
}
