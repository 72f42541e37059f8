package ua.in.citybus;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;


import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import events.RoutesSelectedEvent;
import app.settings.CityRepository;
import app.settings.RouteCache;
import app.settings.Settings;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.City;

// holds global application state, reachable through getInstance()
public class CityBusApplication extends Application {
    private static final Gson gson = new Gson();
    private CityRepository dbHelper;
    private ArrayList<Long> selectedRouteIds = new ArrayList<>();
    private RouteCache routeStore;
    private FirebaseRemoteConfig remoteConfig;
    private City city;
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static CityBusApplication instance;


    public static CityBusApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Gson getGson() {
        return gson;
    }

    public static CityRepository getDatabase() {
        return instance.dbHelper;
    }

    /**
     * The selected city; until the city list holds it, a City with only its id.
     */
    public static City getCity() {
        return instance.city;
    }

    /**
     * Opens the city's data, selects the city in Settings and restores its route selection.
     */
    public static void setCityId(long cityId) {
        instance.dbHelper.openCity(cityId);
        instance.routeStore.clear();
        City city = instance.dbHelper.getCity(cityId);
        if (city != null) {
            Settings.setCity(city);
        } else {
            Settings.setCityId(cityId);
        }
        reloadData();
        instance.restoreSelectedRoutes();
    }

    /**
     * Reads the selected city again from the city list.
     */
    public static void reloadData() {
        City city = instance.dbHelper.getCity(Settings.getCityId());
        instance.city = city != null ? city : new City(Settings.getCityId());
    }

    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    /**
     * Ids with no route in routeStore are removed from the caller's list as well, not only from
     * the stored selection.
     */
    public void setSelectedRoutes(ArrayList<Long> routeIds) {
        //remove routes that are not in the cache
        ArrayList<Long> toRemove = new ArrayList<>();
        // Removal is deferred to toRemove so the index loop never skips an element after a shift.
        for (int i = 0; i < routeIds.size(); i++) {
            Long id = routeIds.get(i);
            if (routeStore.getRoute(id) == null)
                toRemove.add(id);
        }
        routeIds.removeAll(toRemove);
        //recreate list to assure there are no nulls
        selectedRouteIds = new ArrayList<>(routeIds);
        // The same list instance is saved, posted with the event and returned by
        // getSelectedRouteIds.
        Settings.setSelectedRouteIds(selectedRouteIds);

        EventBus.getDefault().postSticky(new RoutesSelectedEvent(selectedRouteIds));

        Bundle bundle = new Bundle();
        // Ids are joined with commas, e.g. [3, 17] gives "3,17"; an empty selection gives an empty
        // string.
        bundle.putString("item_id", TextUtils.join(",", selectedRouteIds));
        FirebaseAnalytics.getInstance(getBaseContext()).logEvent("routes_select_changed", bundle);
    }

    /**
     * Without the city's data every stored id would be dropped from the selection, so the stored
     * selection is applied only once the city's database is there.
     */
    private void restoreSelectedRoutes() {
        if (Settings.getCurrentDbVersion() > 0) {
            setSelectedRoutes(Settings.getSelectedRouteIds());
        }
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * Brings the selected city's data and route selection up to date at start-up. With
     * checkUpdates, the city list is checked first when due, then the city's database is brought
     * to the city list's version.
     */
    public void initialize(boolean checkUpdates) {
        setCityId(Settings.getCityId());
        if (!checkUpdates) {
            return;
        }
        if (Settings.shouldCheckCities()) {
            CitiesActivity.getDataSync().checkCities((success, version) -> syncCityData());
        } else {
            syncCityData();
        }
    }

    /**
     * Downloads the whole database when the city has none yet (then selects the city again, so
     * its stored route selection comes back), or upgrades it when the city list has a newer
     * version and Settings allow an update on this network.
     */
    private void syncCityData() {
        City current = getCity();
        long cityId = current.getId();
        long dbVersion = Settings.getDbCurrentVersion(cityId);
        if (current.getCode() == null) {
            return;
        }
        if (dbVersion == 0) {
            CitiesActivity.getDataSync().downloadDatabase(current, 0, null, (success, version) -> {
                if (success && cityId == Settings.getCityId()) {
                    setCityId(cityId);
                }
            });
        } else if (dbVersion < current.getVersion() && Settings.canUpdateDatabase(this)) {
            CitiesActivity.getDataSync().syncCity(current, dbVersion, current.getVersion(), 0, (success, version) -> {
                if (success) {
                    Toast.makeText(this, R.string.db_updated, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public RouteCache getRouteCache() {
        return routeStore;
    }

    public ArrayList<Long> getSelectedRouteIds() {
        return selectedRouteIds;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so code reached from the rest of onCreate can use getInstance.
        instance = this;
        FirebaseAnalytics.getInstance(this).logEvent("app_open", null);
        Settings.initPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        initRemoteConfig();

        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.subscribeToTopic("broadcast");

        dbHelper = new CityRepository(this);
        // Order matters: routeStore needs dbHelper, and setSelectedRoutes reads routeStore.
        routeStore = new RouteCache(dbHelper);
        reloadData();
        restoreSelectedRoutes();
    }

    @Override
    public void onTerminate() {
        dbHelper.close();
        super.onTerminate();
    }
}
