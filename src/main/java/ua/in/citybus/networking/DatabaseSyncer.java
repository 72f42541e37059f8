/*
 * Brings local routes and stops in line with the server. correctRouteTrackers rewrites route
 * tracker ids from a server mapping, and updateFromServer applies deleted and changed routes and
 * stops. Each call builds a SyncApi client and shares one syncing flag per instance, so only one
 * sync runs at a time. Both handlers clear the flag. On success the code saves through
 * TransitRepository, passes affected route ids to the route store, records the version in Settings
 * and sends an event name and the version to FirebaseAnalytics.
 */
package ua.in.citybus.networking;

import android.annotation.SuppressLint;
import android.os.Bundle;

import c.c.t;
import c.m;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.b.f_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.TransitRepository;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

public class DatabaseSyncer {
    /**
     * Set before a request starts and cleared in every handler. While it is set, both methods
     * return at once, with no callback and no retry.
     */
    private boolean syncing;

    @SuppressLint("CheckResult")
    public void correctRouteTrackers(long mappingVersion) {
        if (!syncing) {
            ApiClientFactory api = new ApiClientFactory(RemoteConfig.getPlaceholder());
            SyncApi syncApi = api.createService(SyncApi.class);
            syncing = true;
            syncApi.getMapping()
                    .b(io.b.h.a_2.b())
                    .a(io.b.a.b.a_2.a())
                    .a(new io.b.d.d<m<HashMap<Long, Integer>>>() {
                        @Override
                        public void accept(m<HashMap<Long, Integer>> response) {
                            if (response.e()) {
                                HashMap<Long, Integer> mapping = response.f();
                                if (mapping != null) {
                                    // Keys are route ids and values are the tracker ids to apply.
                                    List<Long> ids = new ArrayList<>(mapping.keySet());
                                    TransitRepository db = CityBusApplication.getInstance().getDbHelper();
                                    // Only routes found locally are corrected. Mapping entries
                                    // with no loaded route are ignored.
                                    List<Route> routes = db.findRoutes(ids, (Set) null);
                                    List<Long> changedIds = new ArrayList<>();
                                    for (Route route : routes) {
                                        Integer newTrackerId = mapping.get(route.getId());
                                        // Only routes whose tracker id differs are updated and
                                        // collected into changedIds.
                                        if (route.getTrackerId() != newTrackerId) {
                                            route.setTrackerId(newTrackerId);
                                            changedIds.add(route.getId());
                                        }
                                    }
                                    // Every loaded route is saved, changed or not, before the
                                    // route store hears which ids changed.
                                    db.saveRoutes(routes);
                                    CityBusApplication.getInstance().getRouteStore().a(changedIds);
                                    // The version is recorded only after a non-null mapping has
                                    // been applied, so a failed response leaves it unchanged.
                                    Settings.setDbMapping(mappingVersion);
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("value", mappingVersion);
                                    FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).a("db_correction", bundle);
                                }
                            }
                            // Reached for every response, so the flag never stays set after a
                            // completed request.
                            syncing = false;
                        }
                    }, new io.b.d.d<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            syncing = false;
                        }
                    });
        }
    }

    @SuppressLint("CheckResult")
    public void updateFromServer(long dbVersion, long newVersion, SyncCallback callback) {
        // If a sync is running, the call returns without invoking callback.
        if (!syncing) {
            ApiClientFactory api = new ApiClientFactory(RemoteConfig.getPlaceholder());
            SyncApi syncApi = api.createService(SyncApi.class);
            syncing = true;
            f_2.b(10L, TimeUnit.SECONDS)
                    .a(new io.b.d.e<Long, f_2<m<UpgradeResponse>>>() {
                        @Override
                        public f_2<m<UpgradeResponse>> apply(Long ignored) {
                            return syncApi.getUpgrade(dbVersion, newVersion);
                        }
                    })
                    .b(io.b.h.a_2.b())
                    .a(io.b.a.b.a_2.a())
                    .a(new io.b.d.d<m<UpgradeResponse>>() {
                        @Override
                        public void accept(m<UpgradeResponse> response) {
                            if (response.e()) {
                                UpgradeResponse upgrade = response.f();
                                if (upgrade != null) {
                                    TransitRepository db = CityBusApplication.getInstance().getDbHelper();
                                    // Deletions run before saves, so a route or stop that is both
                                    // deleted and sent again ends up stored.
                                    db.deleteRoutes(upgrade.routesDelete);
                                    db.deleteStops(upgrade.stopsDelete);
                                    db.saveRoutes(upgrade.routes);
                                    db.saveStops(upgrade.stops);
                                    // The callback hears of success before the route store and
                                    // Settings are updated.
                                    callback.onUpdated(true);
                                    // Deleted ids come first, then saved ids. A null list adds
                                    // nothing, and an id in both lists appears twice. Example:
                                    // routesDelete [4] and routes 4 and 9 give [4, 4, 9].
                                    List<Long> changedRouteIds = (upgrade.routesDelete == null) ?
                                            new ArrayList<Long>() : new ArrayList<>(upgrade.routesDelete);
                                    if (upgrade.routes != null) {
                                        for (Route route : upgrade.routes) {
                                            changedRouteIds.add(route.getId());
                                        }
                                    }
                                    CityBusApplication.getInstance().getRouteStore().a(changedRouteIds);
                                    Settings.setDbVersion(newVersion);
                                    Settings.setDbMapping(newVersion);
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("value", newVersion);
                                    FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).a("db_update", bundle);
                                } else {
                                    callback.onUpdated(false);
                                }
                            } else {
                                // An unsuccessful response or an empty body reports false, and the
                                // error handler below does the same.
                                callback.onUpdated(false);
                            }
                            syncing = false;
                        }
                    }, new io.b.d.d<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // Any error reports false and frees the flag, with nothing saved.
                            callback.onUpdated(false);
                            syncing = false;
                        }
                    });
        }
    }

    /**
     * Both paths carry a v query value. getUpgrade binds the two versions to current and upgrade
     * through t.
     */
    interface SyncApi {
        @c.c.f(a = "upgrade?v=115")
        f_2<m<UpgradeResponse>> getUpgrade(@t(a = "current") long currentVersion, @t(a = "upgrade") long targetVersion);

        @c.c.f(a = "mapping?v=115")
        f_2<m<HashMap<Long, Integer>>> getMapping();
    }

    /**
     * Called once for each request that starts. It receives true only after an upgrade body has
     * been applied.
     */
    public interface SyncCallback {
        void onUpdated(boolean updated);
    }

    /**
     * Any list may be absent. Only routesDelete and routes are checked for null before the
     * changed-id list is built.
     */
    private static class UpgradeResponse {
        @com.google.b.a.a_2
        List<Route> routes;
        @com.google.b.a.a_2
        List<Long> routesDelete;
        @com.google.b.a.a_2
        List<Stop> stops;
        @com.google.b.a.a_2
        List<Long> stopsDelete;

    }
}
