package app.settings;

import java.util.ArrayList;
import java.util.List;

import androidx.collection.LongSparseArray;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

/**
 * Caches routes loaded from the repository and applies the stored color override once, at load
 * time. A color changed later in Settings does not reach a cached Route until it is removed or
 * the cache is cleared.
 */
public class RouteCache {
    private final LongSparseArray<Route> routes = new LongSparseArray<>();
    private final CityRepository repository;
    
    public RouteCache(CityRepository repository) {
        this.repository = repository;
    }
    
    public Route getRoute(Long routeId) {
        if (routes.indexOfKey(routeId) < 0) {
            Route route = repository.getRoute(routeId);
            // A null route is not cached, so the repository is asked again on the next call.
            if (route != null) {
                int routeColor = Settings.getRouteColor(routeId);
                if (routeColor >= 0) {
                    route.setColor(routeColor);
                }
                route.initColors(
                    androidx.core.content.ContextCompat.getColor(CityBusApplication.getInstance(), R.color.markerColor),
                    routeColor
                );
                routes.put(routeId, route);
            }
            return route;
        } else {
            return routes.get(routeId);
        }
    }
    
    public void clear() {
        routes.clear();
    }
    
    /**
     * routeIds is modified in place and must be mutable. Afterwards it holds only the evicted ids
     * that are still selected, and if any remain, the current selection is passed to
     * setSelectedRoutes.
     */
    public void invalidate(List<Long> routeIds) {
        for (Long routeId : routeIds) {
            routes.remove(routeId);
        }
        ArrayList<Long> routesIdsSelected = CityBusApplication.getInstance().getSelectedRouteIds();
        routeIds.retainAll(routesIdsSelected); // keep only the currently selected ones
        if (!routeIds.isEmpty()) { // was any selected route evicted?
            // reapply the current selection
            CityBusApplication.getInstance().setSelectedRoutes(routesIdsSelected);
        }
    }
}
