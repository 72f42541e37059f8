/*
 * Fetches live vehicles through Retrofit, filtered by the current route ids and, when a map area
 * is restricted, by a north/east/south/west box. start subscribes to fetchVehicles, calls
 * listener.onStarted on subscribe, and on the main thread hands a successful body to onItemsLoaded
 * or an error response to onError. loadForBounds rewrites the four box strings and stops and
 * restarts the stream only when the box is dropped or a forced reload is asked for. onIdsChanged
 * must have set routeIds before start runs, because start reads its size.
 */
package ua.in.citybus.networking;

import retrofit2.Response;
import retrofit2.http.POST;
import retrofit2.http.Query;

import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.utils.Utils;
import ua.in.citybus.model.Vehicle;

public class VehicleTracker extends BaseUpdater {
    private ArrayList<Long> routeIds;
    private VehicleApi api2;
    /**
     * Four box strings used as north, east, south, west in that order; all four are null together
     * when no box applies.
     */
    private TextTuple boundsParams = new TextTuple(null, null, null, null);

    /*
    /* Constructors
    /*-------------------------------------------------------------------------------------------*/
    public VehicleTracker(UpdateListener listener) {
        super(listener);

        api = new ApiClientFactory(RemoteConfig.getPlaceholder());
        api2 = api.createService(VehicleApi.class);
    }


    /*
    /* Implementation
    /*-------------------------------------------------------------------------------------------*/
    private static ObservableSource applyShortTimeout(Observable observable) {
        // Passes a 2500-millisecond duration to the d operator, then moves downstream delivery to
        // the Android main thread; the long variant differs only in using 10000 milliseconds.
        return observable.d(2500L,
                TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread());
    }

    private static ObservableSource applyLongTimeout(Observable observable) {
        return observable.d(10000L,
                TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread());
    }

    private void showLoading(Disposable disposable) {
        listener.onStarted();
    }

    /**
     * A successful response first syncs server time from it and then passes the body on; any other
     * status sends the value from response.b() to listener.onError.
     */
    private void handleResponse(final Response<List<Vehicle>> response) {
        if (response.isSuccessful()) {
            Utils.syncServerTime(response);
            listener.onItemsLoaded(response.body());
        } else {
            listener.onError(response.b());
        }
    }

    /**
     * Used as the subscribe error consumer so that a stream error is consumed there instead of
     * being raised by RxJava as unhandled; listener notification already happened in doOnError.
     */
    private static void ignoreError(final Throwable throwable) {

    }

    /**
     * On a stream failure the listener only hears onFinished; the throwable itself is not passed
     * on.
     */
    private void onError(Throwable throwable) {
        listener.onFinished();
    }


    /*
    /* API
    /*-------------------------------------------------------------------------------------------*/
    private interface VehicleApi {
        /**
         * Retrofit turns the route id list into one r[] query per element, sent without further
         * encoding, and leaves out any of n, e, s, w that is null, so an unrestricted request
         * carries only route ids.
         */
        @POST("update?v=115")
        Observable<Response<List<Vehicle>>> fetchVehicles(
                @Query(value = "r[]", encoded = true) ArrayList<Long> routeIds,
                @Query("n") String north, @Query("e") String east, @Query("s") String south,
                @Query("w") String west);
    }


    /*
    /* Default methods
    /*-------------------------------------------------------------------------------------------*/
    @Override
    public void start() {
        if (isActive()) return;
        super.start();

        // A request is made only when there is at least one route id or a box; label being
        // non-null stands for the whole box, since loadForBounds sets all four together.
        if (routeIds.size() > 0 || boundsParams.label != null) {
            disposables.a(api2.fetchVehicles(routeIds, boundsParams.label, boundsParams.code,
                    boundsParams.title, boundsParams.subtitle).subscribeOn(Schedulers.b())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::showLoading)
                    .doOnError(this::onError)
                    .d(f -> applyLongTimeout(f))
                    .e(f -> applyShortTimeout(f))
                    .subscribe(this::handleResponse, VehicleTracker::ignoreError));
        }
    }

    @Override
    public void loadForBounds(LatLngBounds bounds, boolean restricted, boolean force) {
        // Restart when a box was set and is now being cleared, or when a restricted load is
        // forced. Example: no box before, restricted true, force false gives no restart, so the
        // new box is only used by the next start.
        boolean needRestart = (boundsParams.label != null && !restricted) ||
                (restricted && force);

        if (needRestart) stop();
        // Five decimals with Locale.US always gives a dot separator, e.g. latitude 49.8397 becomes
        // "49.83970"; an unrestricted call clears all four to null.
        boundsParams.label = restricted ? String.format(Locale.US, "%.5f", bounds.northeast.latitude) :
                null;
        boundsParams.code = restricted ? String.format(Locale.US, "%.5f", bounds.northeast.longitude) :
                null;
        boundsParams.title = restricted ? String.format(Locale.US, "%.5f", bounds.southwest.latitude) :
                null;
        boundsParams.subtitle = restricted ? String.format(Locale.US, "%.5f", bounds.southwest.longitude) :
                null;
        if (needRestart) start();
    }

    /**
     * Stores the caller's list itself and does not restart, so new ids take effect at the next
     * start.
     */
    @Override
    public void onIdsChanged(ArrayList<Long> ids) {
        routeIds = ids;
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
