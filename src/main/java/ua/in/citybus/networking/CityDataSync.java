/*
 * Keeps local city data in step with the server through three flows. checkCities fetches the city
 * list when the server reports a newer version, downloadDatabase streams and imports a whole city
 * database with progress, and syncCity applies a diff between two versions. Requests use the
 * lazily built ApiClient and subscribe on the IO scheduler. Transport failures are retried three
 * times, five seconds apart, and results reach a ResultCallback on the main thread. The loading
 * and upgrading flags allow one download and one upgrade at a time, and the cancel methods dispose
 * them and reset the flags. The instance registers with EventBus on construction so that a
 * CitiesUpdatedEvent can refresh the base URL.
 */
package ua.in.citybus.networking;

import android.annotation.SuppressLint;
import android.os.Bundle;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import com.google.firebase.analytics.FirebaseAnalytics;

import events.CitiesUpdatedEvent;
import events.RoutesUpdatedEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import okhttp3.ResponseBody;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.annotations.Expose;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.functions.Function;

import okio.BufferedSink;
import okio.Okio;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

import app.settings.Analytics;
import app.settings.CityRepository;
import app.settings.Settings;
import app.settings.UiUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

public class CityDataSync {
  private ApiClient apiClient;
  /**
   * Separate sets let downloads and upgrades be cancelled independently.
   */
  private CompositeDisposable cityDisposables = new CompositeDisposable();
  private CompositeDisposable upgradeDisposables = new CompositeDisposable();

  private boolean loading;
  private boolean upgrading;

  public CityDataSync() {
    EventBus.getDefault().register(this);
  }

  /**
   * Handles the city-list reply. A 304 counts as success with the stored version, and any other
   * failed status reports version 0. A success whose Current-Version header is newer than the
   * stored one writes the body to a file, then parses and saves the cities.
   */
  private static void onCitiesResponse(ResultCallback callback, Response<ResponseBody> response) throws IOException {
    long version = 0;
    boolean success = true;
    if (response.isSuccessful()) {
      UiUtils.handleResponse(response);
      // A missing header leaves version at 0.
      String versionStr = response.headers().get("Current-Version");
      if (versionStr != null) {
        version = Long.parseLong(versionStr);
      }
      if (version > Settings.getCitiesVersion()) {
        Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();
        String cityCode = "lviv";
        File folder = new File(CityBusApplication.getInstance().getFilesDir(), cityCode);
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();
        // The file is named after the raw header value, inside a folder named after the city code.
        File file = new File(CityBusApplication.getInstance().getFilesDir(), cityCode + "/" + versionStr);
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
          sink.writeAll(response.body().source());
        }
        List<City> cities = CityRepository.parseCities(file, cityCode + "/" + versionStr, gson);
        // The version is recorded only when parsing produced at least one city, so after an empty
        // parse the next check still sends the older version.
        if (cities != null && !cities.isEmpty()) {
          CityBusApplication.getDatabase().saveCities(cities);
          Settings.setCitiesVersion(version);
        }
        //noinspection ResultOfMethodCallIgnored
        folder.delete();
        // Data is reloaded and the event posted even when parsing yields no cities.
        CityBusApplication.reloadData();
        EventBus.getDefault().post(new CitiesUpdatedEvent());
      }
      response.body().close();
      // The last-checked time is stored both for a fresh list and for an unchanged one.
      Settings.setCitiesLastChecked(System.currentTimeMillis());
    } else if (response.code() != HttpURLConnection.HTTP_NOT_MODIFIED) {
      success = false;
    } else {
      Settings.setCitiesLastChecked(System.currentTimeMillis());
      version = Settings.getCitiesVersion();
    }
    // On success without a newer list, version holds the server's header value.
    callback.onResult(success, version);
  }

  /**
   * Transport errors that outlast the retries report failure with version 0.
   */
  private static void onCitiesError(ResultCallback callback, Throwable error) {
    error.printStackTrace();
    callback.onResult(false, 0);
  }

  /**
   * Created on first use, so the base URL from Analytics is read only then.
   */
  private ApiClient getApiClient() {
    if (apiClient == null) {
      apiClient = new ApiClient(Analytics.getBaseUrl());
    }
    return apiClient;
  }

  public interface ResultCallback {
    void onResult(boolean success, long version);
  }

  /**
   * downloadCity emits 0 on failure, so any positive version means success. Clearing loading lets
   * the next download start.
   */
  private void onDownloadResult(ResultCallback callback, Long newVersion) {
    callback.onResult(newVersion > 0, newVersion);
    loading = false;
  }

  private void onDownloadError(ResultCallback callback, Throwable error) {
    error.printStackTrace();
    callback.onResult(false, 0);
    loading = false;
  }

  interface CityApi {
    /**
     * The stored version travels in the Current-Version header, and a 304 reply is handled as
     * unchanged in onCitiesResponse.
     */
    @GET("{appUrl}/cities?v=3320")
    Observable<Response<ResponseBody>> getCities(
        @Path("appUrl") String appUrl,
        @Header("Current-Version") long currentVersion
    );

    @GET("{cityUrl}/upgrade?v=3320")
    Observable<Response<UpgradeResponse>> upgradeCity(
        @Path("cityUrl") String cityUrl,
        @Query("current") long currentVersion,
        @Query("upgrade") long nextVersion
    );

    @GET("{cityUrl}/db?v=3320")
    @Streaming
    Observable<Response<ResponseBody>> downloadCityDb(
        @Path("cityUrl") String cityUrl
    );
  }

  private static Observable<Response<ResponseBody>> fetchCityDatabase(CityApi api, City city, Long delay) {
    return api.downloadCityDb(city.getCode());
  }

  /**
   * retryWhen calls this once per subscription, so the counter covers the errors of one pipeline.
   * The first three errors each cause a resubscription after 5 seconds, and the fourth ends the
   * stream.
   */
  private ObservableSource retryWithTimeout(Observable<Throwable> attempts) {
    return attempts
        .flatMap(new Function<Throwable, ObservableSource<? extends Throwable>>() {
          int retryCount = 0;

          @Override
          public ObservableSource<? extends Throwable> apply(Throwable throwable) {
            return retryCount++ < 3 ? Observable.just(throwable) : Observable.error(throwable);
          }
        })
        .delay(5, TimeUnit.SECONDS);
  }

  /**
   * Saves the streamed database as <version>.db under the city's folder and imports it. A missing
   * Current-Version header or a failed import yields 0.
   */
  private static ObservableSource<Long> downloadCity(City city, Response<ResponseBody> response) throws IOException {
    long version = 0;
    boolean success = false;
    String versionStr = response.headers().get("Current-Version");
    if (versionStr != null) {
      version = Long.parseLong(versionStr);
      File folder = CityBusApplication.getInstance().getFilesDir();
      File cityFolder = new File(folder, city.getCode());
      //noinspection ResultOfMethodCallIgnored
      cityFolder.mkdirs();
      File file = new File(folder, city.getCode() + "/" + version + ".db");
      // The city object carries the new version into importCity.
      city.setVersion(version);
      try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
        sink.writeAll(response.body().source());
      }
      success = CityBusApplication.getDatabase().importCity(city, file);
      //noinspection ResultOfMethodCallIgnored
      cityFolder.delete();
      if (success) {
        // After a successful import every route is invalidated in the cache. The routes event is
        // sticky, so subscribers that register later still receive it.
        Settings.setDbVersions(version, city.getId());
        ArrayList<Long> allRoutes = CityBusApplication.getDatabase().getAllRouteIds();
        CityBusApplication.getInstance().getRouteCache().invalidate(allRoutes);
        EventBus.getDefault().post(new CitiesUpdatedEvent());
        EventBus.getDefault().postSticky(new RoutesUpdatedEvent(allRoutes));
      }
    }
    // An error response has no body here: Retrofit has already read and closed it.
    if (response.body() != null) {
      response.body().close();
    }
    return Observable.just(success ? version : 0);
  }

  @SuppressLint("CheckResult")
  public void downloadDatabase(City city, long delay, final ProgressResponseBody.ProgressListener listener, ResultCallback callback) {
    if (loading) {
      return;
    }
    loading = true;
    // Wrapping the response body reports progress while downloadCity copies it to disk. Because
    // createService replaces the shared client's interceptors, only this service gets the progress
    // wrapper.
    CityApi api = getApiClient().createService(CityApi.class, new AddHeadersInterceptor() {
      @Override
      public okhttp3.Response intercept(Chain chain) throws IOException {
        okhttp3.Response response = super.intercept(chain);
        return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
      }
    });

    // The timer delays the first request. retryWhen sits before downloadCity, so a retry re-runs
    // the timer and the request, but a failure while writing or importing goes straight to
    // onDownloadError. HTTP error replies arrive as Response values rather than errors, so they
    // are not retried.
    cityDisposables.add(Observable.timer(delay, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .flatMap(event -> fetchCityDatabase(api, city, event))
        .retryWhen(this::retryWithTimeout)
        .flatMap(response -> downloadCity(city, response))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(result -> onDownloadResult(callback, result), error -> onDownloadError(callback, error)));
  }

  /**
   * Returns without calling back when an upgrade is already running or both versions are equal.
   */
  @SuppressLint("CheckResult")
  public void syncCity(City city, long currentVersion, long newVersion, long delay, ResultCallback callback) {
    if (upgrading || currentVersion == newVersion) {
      return;
    }
    CityApi api = getApiClient().createService(CityApi.class);
    upgrading = true;
    // The upgrade response is handled on the main thread once transport errors have been retried.
    upgradeDisposables.add(Observable.timer(delay, TimeUnit.MILLISECONDS)
        .flatMap(event -> fetchUpgrade(api, city, currentVersion, newVersion, event))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .retryWhen(this::retryWithTimeoutMain)
        .subscribe(response -> onUpgradeResponse(city, newVersion, callback, response),
            error -> onUpgradeError(callback, error)));
  }

  private static class UpgradeResponse {
    @Expose
    City city;
    @Expose
    List<Long> stopsDelete;
    @Expose
    List<Long> routesDelete;
    @Expose
    List<Route> routes;
    @Expose
    List<Long> routesDisabled;
    @Expose
    List<Stop> stops;
  }

  private static Observable<Response<UpgradeResponse>> fetchUpgrade(CityApi api, City city, long currentVersion, long nextVersion, Long delay) {
    return api.upgradeCity(city.getCode(), currentVersion, nextVersion);
  }

  private ObservableSource retryWithTimeoutMain(Observable<Throwable> attempts) {
    return attempts
        .flatMap(new Function<Throwable, ObservableSource<? extends Throwable>>() {
          int retryCount = 0;

          @Override
          public ObservableSource<? extends Throwable> apply(Throwable throwable) {
            return retryCount++ < 3
                ? Observable.just(throwable)
                : Observable.error(throwable);
          }
        })
        .delay(5, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Applies the diff in a fixed order: clear the city, delete routes and stops, save new routes
   * and stops, and disable routes. It then saves the city and reloads data when the reply includes
   * one.
   */
  private void onUpgradeResponse(City city, long newVersion, ResultCallback callback, Response<UpgradeResponse> response) {
    UpgradeResponse data = response.body();
    if (response.isSuccessful() && data != null) {
      CityRepository repository = CityBusApplication.getDatabase();
      repository.clearCity(city.getId());
      repository.deleteRoutes(data.routesDelete);
      repository.deleteStops(data.stopsDelete);
      repository.saveRoutes(data.routes);
      repository.saveStops(data.stops);
      repository.disableRoutes(data.routesDisabled);
      if (data.city != null) {
        repository.saveCity(data.city);
        CityBusApplication.reloadData();
      }
      // Deleted and changed routes are invalidated and announced; routes that were only disabled
      // are not in this list.
      List<Long> invalidRoutes = data.routesDelete == null ? new ArrayList<>() : new ArrayList<>(data.routesDelete);
      if (data.routes != null) {
        for (Route diffRoute : data.routes) {
          invalidRoutes.add(diffRoute.getId());
        }
      }
      CityBusApplication.getInstance().getRouteCache().invalidate(invalidRoutes);
      Settings.setDbCurrentVersion(newVersion, city.getId());
      Bundle bundle = new Bundle();
      bundle.putLong("value", newVersion);
      FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("db_update", bundle);
      EventBus.getDefault().post(new CitiesUpdatedEvent());
      EventBus.getDefault().postSticky(new RoutesUpdatedEvent(invalidRoutes));
      callback.onResult(true, newVersion);
    } else {
      callback.onResult(false, 0);
    }
    // Reset on both outcomes so that a later syncCity can start.
    upgrading = false;
  }

  private void onUpgradeError(ResultCallback callback, Throwable error) {
    error.printStackTrace();
    callback.onResult(false, 0);
    upgrading = false;
  }

  /**
   * Same policy as retryWithTimeoutMain: three retries five seconds apart, with the retry signal
   * delivered on the main thread.
   */
  private ObservableSource retryWithTimeoutObserved(Observable<Throwable> attempts) {
    return attempts
        .flatMap(new Function<Throwable, ObservableSource<? extends Throwable>>() {
          int retryCount = 0;

          @Override
          public ObservableSource<? extends Throwable> apply(Throwable throwable) {
            return retryCount++ < 3 ? Observable.just(throwable) : Observable.error(throwable);
          }
        })
        .delay(5, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread());
  }

  @SuppressLint("CheckResult")
  public void checkCities(ResultCallback callback) {
    // This subscription is kept in neither disposable set, so the cancel methods cannot stop a
    // city check, and no flag prevents overlapping checks.
    getApiClient().createService(CityApi.class)
        .getCities("lviv", Settings.getCitiesVersion())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .retryWhen(this::retryWithTimeoutObserved)
        .subscribe(response -> onCitiesResponse(callback, response), error -> onCitiesError(callback, error));
  }

  /**
   * Disposed pipelines never reach their callbacks, so loading must be reset here or later
   * downloads would be refused.
   */
  public void cancelDownloads() {
    loading = false;
    cityDisposables.clear();
    cityDisposables = new CompositeDisposable();
  }

  /**
   * Likewise, if upgrading were not reset here, syncCity would keep returning early after a
   * cancel.
   */
  public void cancelUpgrades() {
    upgradeDisposables.clear();
    upgradeDisposables = new CompositeDisposable();
    upgrading = false;
  }

  /**
   * This event is posted after new cities or a city database are saved. A changed base URL applies
   * to services created afterwards.
   */
  @Subscribe
  public void onConfigChangedEvent(CitiesUpdatedEvent event) {
    ApiClient client = getApiClient();
    if (!Analytics.getBaseUrl().equals(client.getBaseUrl())) {
      client.setBaseUrl(Analytics.getBaseUrl());
    }
  }
}
