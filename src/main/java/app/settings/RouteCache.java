package app.settings;

import java.util.ArrayList;
import java.util.List;

import l.d_2;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

/**
 * Caches routes loaded from the repository and applies the stored color override once, at load
 * time. A color changed later in AppSettings does not reach a cached Route until it is removed or
 * the cache is cleared.
 */
public class RouteCache {
    private final d_2<Route> routes = new d_2<>();
    private final CityRepository repository;
    
    public RouteCache(CityRepository repository) {
        this.repository = repository;
    }
    
    public Route getRoute(Long routeId) {
        if (routes.i(routeId) < 0) {
            Route route = repository.getRoute(routeId);
            // A null route is not cached, so the repository is asked again on the next call.
            if (route != null) {
                int routeColor = AppSettings.getRouteColor(routeId);
                if (routeColor >= 0) {
                    route.setColor(routeColor);
                }
                route.initColors(
                    androidx.core.content.ContextCompat.getColor(CityBusApplication.getInstance(), R.color.markerColor),
                    routeColor
                );
                routes.m(routeId, route);
            }
            return route;
        } else {
            return routes.g(routeId);
        }
    }
    
    public void clear() {
        routes.c();
    }
    
    /**
     * routeIds is modified in place and must be mutable. Afterwards it holds only the evicted ids
     * that are still selected, and if any remain, the current selection is passed to
     * updateSelectedRoutes.
     */
    public void removeStaleRoutes(List<Long> routeIds) {
        for (Long routeId : routeIds) {
            routes.n(routeId);
        }
        ArrayList<Long> routesIdsSelected = CityBusApplication.getInstance().getSelectedRouteIds();
        routeIds.retainAll(routesIdsSelected); // keep only the currently selected ones
        if (!routeIds.isEmpty()) { // was any selected route evicted?
            // reapply the current selection
            CityBusApplication.getInstance().updateSelectedRoutes(routesIdsSelected);
        }
    }
}
