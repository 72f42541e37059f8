/*
 * Serves Route objects by id from an in-memory map and loads misses from the TransitRepository.
 * Before a loaded route is stored, its color is set from R.color.markerColor. pruneSelectedRoutes
 * evicts entries and asks the application to store the route selection again.
 */
package ua.in.citybus.utils;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

public class RouteCache {

    private android.support.v4.h.f<Route> routeCache = new android.support.v4.h.f<>();
    private final TransitRepository routeSource;

    public RouteCache(TransitRepository routeSource) {
        this.routeSource = routeSource;
    }

    public Route getRoute(Long routeId) {
        // A negative d result sends the lookup to routeSource; a null route is not cached, so each
        // later call asks the source again.
        if (routeCache.d(routeId) < 0) {
            Route route = routeSource.getRoute(routeId);
            if (route != null) {
                route.setColor(android.support.v4.a.a_2.c(CityBusApplication.getInstance(), R.color.markerColor));
                routeCache.b(routeId, route);
            }
            return route;
        }
        return routeCache.a(routeId);
    }

    public void pruneSelectedRoutes(List<Long> routeIds) {
        // clean up from cache
        for (Long routeId : routeIds) {
            routeCache.b(routeId);
        }

        // store the selection again if it still holds any of the removed routes
        ArrayList<Long> selectedRouteIds = CityBusApplication.getInstance().getSelectedRouteIds();
        // retainAll changes the caller's list: afterwards it holds only the evicted ids that are
        // still selected.
        routeIds.retainAll(selectedRouteIds);
        if (!routeIds.isEmpty()) {
            CityBusApplication.getInstance().updateSelectedRoutes(selectedRouteIds);
        }
    }
}
