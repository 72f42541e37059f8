/*
 * Holds the tracking screen's observable state, each value seeded with a default in the
 * constructor, plus a RouteOverlayManager for vehicles. When
 * RemoteConfig.isNetworkStrategyEnabled() is true at construction, it also starts a repeating sync
 * call whose responses feed Utils.syncServerTime. That subscription is kept in disposables, which
 * onCleared passes to c() before the superclass cleanup.
 */
package ua.in.citybus.tracking;

import android.arch.lifecycle.m;
import android.arch.lifecycle.r;
import android.support.v4.h.f;

import com.google.android.gms.maps.model.LatLng;

import io.b.f_2;
import io.b.i_2;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.Utils;
import ua.in.citybus.utils.ValueLiveData;
import ua.in.citybus.model.RouteOverlayManager;
import ua.in.citybus.model.VehicleModel;
import ua.in.citybus.networking.ApiClientFactory;
import ua.in.citybus.networking.SyncApi;

public class TrackingViewModel extends r {

  private io.b.b.a_2 disposables = new io.b.b.a_2();

  public boolean tracking = false;
  RouteOverlayManager vehicles;


  m<LatLng> location = new m<>();

  ValueLiveData<Integer> routeCount;
  ValueLiveData<ArrayList<Long>> routeIds;
  ValueLiveData<f<Integer>> routeSelection;
  ValueLiveData<Boolean> loading;

  public ValueLiveData<Boolean> visible;

  Boolean hasRoutes;
  public ValueLiveData<Boolean> followMode;

  ValueLiveData<Boolean> errorShown;
  m<VehicleModel> lastRoute;
  ValueLiveData<Integer> retryCount;
  public ValueLiveData<Boolean> refreshing;

  // Repeats the sync 10 seconds after each completion
  private static i_2 withTimeout(f_2 source) {
    return source.d(10000L, TimeUnit.MILLISECONDS)
                 .a(io.b.a.b.a_2.a());
  }

  private static void onError(Throwable throwable) {
  }

  public TrackingViewModel() {
    vehicles = new RouteOverlayManager();
    routeCount = new ValueLiveData<>(0);
    loading = new ValueLiveData<>(false);
    visible = new ValueLiveData<>(true);
    routeIds = new ValueLiveData<ArrayList<Long>>(new ArrayList<Long>(0));
    routeSelection = new ValueLiveData<>(new f<>());
    // hasRoutes is read from Settings once here and is not updated later by this class.
    hasRoutes = Settings.isShowStops();
    followMode = new ValueLiveData<>(false);
    errorShown = new ValueLiveData<>(false);
    lastRoute = new m<VehicleModel>();
    retryCount = new ValueLiveData<>(0);
    refreshing =  new ValueLiveData<>(false);

    // The flag is checked only at construction, so a later change does not start or stop the sync
    // for an existing instance.
    if (RemoteConfig.isNetworkStrategyEnabled()) {
      loadVehicles();
    }
  }

  private void loadVehicles() {
    // The API client is built from RemoteConfig.getPlaceholder(); only the constructor calls this
    // method, so it runs at most once per instance.
    SyncApi syncApi =
        new ApiClientFactory(RemoteConfig.getPlaceholder()).createService(SyncApi.class);
    // Each successful response is passed to Utils.syncServerTime and each failure to onError. The
    // resulting subscription is added to disposables so onCleared can reach it.
    disposables.a(syncApi.sync()
                 .b(io.b.h.a_2.b())
                 .a(io.b.a.b.a_2.a())
                 .e(source -> withTimeout(source))
                 .a((io.b.d.d<c.m<Void>>)(response -> Utils.syncServerTime(response)), (throwable -> onError(
                     throwable))));
  }

  @Override protected void onCleared() {
    disposables.c();
    super.onCleared();
  }
}
