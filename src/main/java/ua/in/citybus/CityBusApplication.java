package ua.in.citybus;

import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.d.f;

import java.util.ArrayList;

import org.greenrobot.eventbus.c_2;

import ua.in.citybus.data.RoutesSelectedEvent;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.utils.RouteCache;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.TransitRepository;
import ua.in.citybus.networking.DatabaseSyncer;
import ua.in.citybus.lviv.R;

// holds global application state, reachable through getInstance()
public class CityBusApplication extends Application implements DatabaseSyncer.SyncCallback {
    private TransitRepository dbHelper;
    private ArrayList<Long> selectedRouteIds = new ArrayList<>();
    private RouteCache routeStore;
    private com.google.firebase.d.a_2 remoteConfig;
    private DatabaseSyncer downloader = new DatabaseSyncer();
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static CityBusApplication instance;


    public static CityBusApplication getInstance() {
        return instance;
    }

    private void initRemoteConfig() {
        remoteConfig = com.google.firebase.d.a_2.a();
        f configSettings = new f.a_2()
                .a(false)
                .a();
        remoteConfig.a(configSettings);
        remoteConfig.a(R.xml.remote_config_defaults);
    }

    /**
     * Ids with no route in routeStore are removed from the caller's list as well, not only from
     * the stored selection.
     */
    public void updateSelectedRoutes(ArrayList<Long> routeIds) {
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

        c_2.a().d(new RoutesSelectedEvent(selectedRouteIds));

        Bundle bundle = new Bundle();
        // Ids are joined with commas, e.g. [3, 17] gives "3,17"; an empty selection gives an empty
        // string.
        bundle.putString("item_id", TextUtils.join(",", selectedRouteIds));
        FirebaseAnalytics.getInstance(getBaseContext()).a("routes_select_changed", bundle);
    }

    @Override
    public void onUpdated(boolean success) {
        if (success) {
            Toast.makeText(getApplicationContext(), R.string.db_updated, Toast.LENGTH_LONG).show();
        }
    }

    public com.google.firebase.d.a_2 getRemoteConfig() {
        return remoteConfig;
    }

    public void checkDataUpdates() {
        long currentVersion = Settings.getDbVersion();
        // A stored value below 1548000000 is raised and saved, so the remote version is always
        // compared against at least that floor.
        if (Settings.getDbVersion() < 1548000000L) {
            Settings.setDbVersion(1548000000L);
            currentVersion = 1548000000L;
        }
        long newVersion = RemoteConfig.getDbVersion();
        // The mapping correction below runs without the canUpdateDatabase check that this download
        // needs.
        if (currentVersion < newVersion && Settings.canUpdateDatabase(this)) {
            downloader.updateFromServer(currentVersion, newVersion, this);
        }

        long currentMapping = Settings.getDbMapping();
        if (currentMapping < 1548000000L) {
            Settings.setDbMapping(1548000000L);
            currentMapping = 1548000000L;
        }
        long newMapping = RemoteConfig.getMappingVersion();
        if (currentMapping < newMapping) {
            downloader.correctRouteTrackers(newMapping);
        }
    }

    public TransitRepository getDbHelper() {
        return dbHelper;
    }

    public RouteCache getRouteStore() {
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
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.a("app_open", (Bundle) null);
        Settings.setPrefs(PreferenceManager.getDefaultSharedPreferences(this));
        initRemoteConfig();

        com.google.firebase.messaging.a_2 messaging = com.google.firebase.messaging.a_2.a();
        messaging.a("broadcast");

        dbHelper = new TransitRepository(this);
        // Order matters: routeStore needs dbHelper, and updateSelectedRoutes reads routeStore.
        routeStore = new RouteCache(dbHelper);
        updateSelectedRoutes(Settings.getSelectedRouteIds());
    }
}
