package routes;

import android.util.SparseArray;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cb.o_2;
import cb.t_2;

import events.RoutesSelectedChangedEvent;

import g8.i_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import k8.a_2;

import l.d_2;

import m8.e_2;

import app.settings.Settings;
import app.settings.Analytics;
import app.settings.NonNullLiveData;
import app.settings.UiUtils;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.networking.ApiClient;

import za.m_2;

/**
 * View model shared by the routes screen and its per-type pages. It holds routes grouped by
 * vehicle type, the pending selection and live vehicle counts.
 */
public class RoutesViewModel extends ViewModel {
    public final d_2<Integer> vehicleTypeByRoute = new d_2<>();
    public final List<Integer> vehicleTypes;
    private final a_2 disposables = new a_2();
    public final NonNullLiveData<ArrayList<Long>> selectedIds;
    public MutableLiveData<Boolean> loaded = new MutableLiveData<>();
    public MutableLiveData<HashMap<Long, Integer>> statusUpdates = new MutableLiveData<>();
    private SparseArray<List<Route>> routesByType = new SparseArray<>();
    public int pageIndex = Settings.getLatestRouteTypeIndex();

    public RoutesViewModel() {
        ArrayList<Long> storedRoutes = Settings.getSelectedRouteIds();
        // A stored selection equal to the one already applied app-wide is not offered again, so
        // the screen then opens with nothing selected.
        if (storedRoutes.equals(CityBusApplication.getSelection().getRouteIds())) {
            storedRoutes = new ArrayList<>();
        }
        selectedIds = new NonNullLiveData<>(storedRoutes);

        va.c_2.c().p(this);

        vehicleTypes = UiUtils.toList(CityBusApplication.getInstance().getResources().getIntArray(R.array.routes_vehicle_types));
        // Vehicle types keep the order of the resource array, minus types the database has no
        // routes for. Tab order follows this list.
        vehicleTypes.retainAll(CityBusApplication.getDatabase().getVehicleTypes());
        // Falls back to type 1 so the pager always has at least one page.
        if (vehicleTypes.size() == 0) {
            vehicleTypes.add(1);
        }
        disposables.b(g8.h_2.h(this::fetchRoutes).R(z8.a_2.b()).F(j8.a_2.a())
            .O(this::onRoutesLoaded, RoutesViewModel::onLoadError));

        RoutesApi api = new ApiClient(Analytics.getEndpoint()).create(RoutesApi.class);
        // The threshold is stored in milliseconds but sent in seconds, e.g. 1800000 ms becomes
        // 1800.
        disposables.b(api.fetchStatus(Settings.getTimeFilterThresholdMs() / 1000)
            .R(z8.a_2.b()).F(j8.a_2.a())
            .K(this::retryWithDelay)
            .O(this::onStatusLoaded, RoutesViewModel::onStatusError));
    }

    private void fetchRoutes(i_2<SparseArray<List<Route>>> emitter) {
        SparseArray<List<Route>> routes = CityBusApplication.getDatabase().getRoutes(null, vehicleTypes);
        emitter.f(routes);
    }

    private void onRoutesLoaded(SparseArray<List<Route>> routes) {
        routesByType = routes;
        for (Integer vehicleType : vehicleTypes) {
            List<Route> list = routes.get(vehicleType);
            for (Route route : list) {
                // This lookup lets the fragment count selected routes per tab.
                vehicleTypeByRoute.m(route.getId(), vehicleType);
            }
        }

        // Statuses can arrive before routes. Counts published while no routes were loaded are
        // written into the routes here.
        HashMap<Long, Integer> statuses = statusUpdates.getValue();
        if (statuses != null && !statuses.isEmpty()) {
            applyDiscounts(statuses);
        }

        this.loaded.n(true);
    }

    private static void onLoadError(Throwable error) {
    }

    // Gives up after three retries, each delayed by three seconds
    private g8.k_2<? extends Throwable> retryWithDelay(g8.h_2<Throwable> attempts) {
        return attempts.v(new e_2<Throwable, g8.k_2<? extends Throwable>>() {
            // Created once per subscription, so the count persists across attempts. Counts 0, 1
            // and 2 retry, and the fourth failure passes the error on.
            int retryCount = 0;

            @Override
            public g8.k_2<? extends Throwable> apply(Throwable throwable) {
                return (retryCount++ >= 3) ? g8.h_2.s(throwable) : g8.h_2.D(throwable);
            }
        }).k(3L, TimeUnit.SECONDS).F(j8.a_2.a());
    }

    private void onStatusLoaded(m_2<HashMap<Long, Integer>> response) {
        if (!response.e()) {
            return;
        }
        UiUtils.handleResponse(response);
        HashMap<Long, Integer> statuses = response.a();
        if (statuses == null || statuses.isEmpty()) {
            return;
        }
        // Counts are written into the Route objects before publishing, so observers that rebind
        // rows read the new values.
        applyDiscounts(statuses);
        statusUpdates.n(statuses);
    }

    private static void onStatusError(Throwable throwable) {
    }

    /**
     * Mutates the shared Route objects in place. Routes missing from the map keep their previous
     * count.
     */
    private void applyDiscounts(HashMap<Long, Integer> statuses) {
        for (int i = 0; i < routesByType.size(); i++) {
            List<Route> routes = routesByType.valueAt(i);
            for (Route route : routes) {
                if (statuses.containsKey(route.getId())) {
                    route.setVehiclesCount(statuses.get(route.getId()));
                }
            }
        }
    }

    Integer currentVehicleType() {
        return vehicleTypes.get(u.a_2.c(pageIndex, 0, vehicleTypes.size() - 1));
    }

    /**
     * Never returns null. For an unknown type it returns a fresh empty list that is not stored.
     */
    public List<Route> getRoutes(int vehicleType) {
        List<Route> result = routesByType.get(vehicleType);
        if (result == null) {
            result = new ArrayList<>();
        }
        return result;
    }

    @Override
    protected void onCleared() {
        va.c_2.c().r(this);

        // Saved so the screen reopens on the same tab.
        Settings.setLatestRouteTypeIndex(pageIndex);
        disposables.e();
        super.onCleared();
    }

    @va.m_2
    public void onRoutesSelectedChangedEvent(RoutesSelectedChangedEvent event) {
        // Replaces the whole selection with the event's list.
        selectedIds.n(event.getRouteIds());
    }

    private interface RoutesApi {
        @o_2("update/status/?v=3320")
        g8.h_2<m_2<HashMap<Long, Integer>>> fetchStatus(@t_2("t") int timeLimit);
    }
}
