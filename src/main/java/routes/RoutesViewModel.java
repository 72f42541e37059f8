/*
 * Holds the route picker's state across configuration changes: vehicle types present in the
 * database, routes grouped by type, a route-to-type lookup, the shared selection and the current
 * page. The constructor starts two RxJava jobs whose results arrive on the main thread: routes are
 * read from the database on an io thread, and vehicle counts are fetched from the server with
 * retries. Whichever finishes second applies the counts to the Route objects, so their order does
 * not matter. It listens on the greenrobot EventBus for selections made elsewhere. onCleared
 * unregisters, saves the page index and disposes both jobs.
 */
package routes;

import android.util.SparseArray;

import androidx.core.math.MathUtils;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import retrofit2.http.POST;
import retrofit2.http.Query;

import events.RoutesSelectedEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.CompositeDisposable;

import androidx.collection.LongSparseArray;

import io.reactivex.functions.Function;

import app.settings.Settings;
import app.settings.Analytics;
import app.settings.NonNullLiveData;
import app.settings.UiUtils;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.networking.ApiClient;

import retrofit2.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RoutesViewModel extends ViewModel {
    /**
     * Filled in onRoutesLoaded and empty before that.
     */
    public final LongSparseArray<Integer> vehicleTypeByRoute = new LongSparseArray<>();
    public final List<Integer> vehicleTypes;
    private final CompositeDisposable disposables = new CompositeDisposable();
    public final NonNullLiveData<ArrayList<Long>> selectedIds;
    public MutableLiveData<Boolean> loaded = new MutableLiveData<>();
    public MutableLiveData<HashMap<Long, Integer>> statusUpdates = new MutableLiveData<>();
    private SparseArray<List<Route>> routesByType = new SparseArray<>();
    /**
     * Restored from Settings and written back in onCleared.
     */
    public int pageIndex = Settings.getLatestRouteTypeIndex();

    public RoutesViewModel() {
        ArrayList<Long> storedRoutes = Settings.getSelectedRouteIds();
        // When the stored selection equals the application's current one, for example both being
        // [5, 7], the picker starts with nothing selected. Otherwise it starts from the stored
        // list.
        if (storedRoutes.equals(CityBusApplication.getInstance().getSelectedRouteIds())) {
            storedRoutes = new ArrayList<>();
        }
        selectedIds = new NonNullLiveData<>(storedRoutes);

        EventBus.getDefault().register(this);

        vehicleTypes = UiUtils.toList(CityBusApplication.getInstance().getResources().getIntArray(R.array.routes_vehicle_types));
        // Keeps only the resource types that the database has, in resource order. If none remain,
        // the single type 1 is used, so the list is never empty for the clamps below.
        vehicleTypes.retainAll(CityBusApplication.getDatabase().getVehicleTypes());
        if (vehicleTypes.size() == 0) {
            vehicleTypes.add(1);
        }
        // fetchRoutes emits once. Results are delivered on the main thread, and errors go to
        // onLoadError.
        disposables.add(Observable.create(this::fetchRoutes).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onRoutesLoaded, RoutesViewModel::onLoadError));

        RoutesApi api = new ApiClient(Analytics.getBaseUrl()).createService(RoutesApi.class);
        // The threshold is sent in seconds, so 600000 ms becomes t=600.
        disposables.add(api.fetchStatus(Settings.getTimeFilterThresholdMs() / 1000)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .retryWhen(this::retryWithDelay)
            .subscribe(this::onStatusLoaded, RoutesViewModel::onStatusError));
    }

    private void fetchRoutes(ObservableEmitter<SparseArray<List<Route>>> emitter) {
        SparseArray<List<Route>> routes = CityBusApplication.getDatabase().getRoutes(null, vehicleTypes);
        emitter.onNext(routes);
    }

    /**
     * Stores the routes and builds the reverse lookup from route id to vehicle type for each type
     * in vehicleTypes.
     */
    private void onRoutesLoaded(SparseArray<List<Route>> routes) {
        routesByType = routes;
        for (Integer vehicleType : vehicleTypes) {
            List<Route> list = routes.get(vehicleType);
            for (Route route : list) {
                vehicleTypeByRoute.put(route.getId(), vehicleType);
            }
        }

        HashMap<Long, Integer> statuses = statusUpdates.getValue();
        // Counts that arrived before the routes are applied here.
        if (statuses != null && !statuses.isEmpty()) {
            applyVehicleCounts(statuses);
        }

        // Set last, so the pager is built only after the lookup and the counts are in place.
        this.loaded.setValue(true);
    }

    private static void onLoadError(Throwable error) {
    }

    // Gives up after three retries, each delayed by three seconds
    private ObservableSource<? extends Throwable> retryWithDelay(Observable<Throwable> attempts) {
        // The counter belongs to this one Function. Failures 1 to 3 see 0, 1 and 2 and resubscribe
        // after the delay. The fourth sees 3 and its error reaches onStatusError.
        return attempts.flatMap(new Function<Throwable, ObservableSource<? extends Throwable>>() {
            int retryCount = 0;

            @Override
            public ObservableSource<? extends Throwable> apply(Throwable throwable) {
                return (retryCount++ >= 3) ? Observable.error(throwable) : Observable.just(throwable);
            }
        }).delay(3L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Unsuccessful responses and empty bodies are dropped, so statusUpdates only ever receives
     * non-empty maps.
     */
    private void onStatusLoaded(Response<HashMap<Long, Integer>> response) {
        if (!response.isSuccessful()) {
            return;
        }
        UiUtils.handleResponse(response);
        HashMap<Long, Integer> statuses = response.body();
        if (statuses == null || statuses.isEmpty()) {
            return;
        }
        applyVehicleCounts(statuses);
        // Counts are written into the Route objects before publishing, so rows rebound by
        // observers show the new numbers.
        statusUpdates.setValue(statuses);
    }

    private static void onStatusError(Throwable throwable) {
    }

    /**
     * Only routes present in the map are updated, and the rest keep their earlier count.
     */
    private void applyVehicleCounts(HashMap<Long, Integer> statuses) {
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
        // The clamp guards a stored index beyond the current types: pageIndex 4 with two types
        // gives the last type.
        return vehicleTypes.get(MathUtils.clamp(pageIndex, 0, vehicleTypes.size() - 1));
    }

    /**
     * A missing type gets a fresh empty list that is not stored in routesByType.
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
        // Matches the register call in the constructor.
        EventBus.getDefault().unregister(this);

        Settings.setLatestRouteTypeIndex(pageIndex);
        disposables.clear();
        super.onCleared();
    }

    @Subscribe
    public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
        // Replaces the whole selection with a copy of the event's list, so later edits here stay local.
        selectedIds.setValue(new ArrayList<>(event.getRouteIds()));
    }

    /**
     * A Retrofit service that posts with the time limit as the t query parameter and returns
     * counts keyed by route id.
     */
    private interface RoutesApi {
        @POST("update/status/?v=3320")
        Observable<Response<HashMap<Long, Integer>>> fetchStatus(@Query("t") int timeLimit);
    }
}
