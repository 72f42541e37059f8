/*
 * Holds an index together with an optional list of vehicles. getRoutes returns null when the
 * object was built with the index-only constructor.
 */
package ua.in.citybus.data;

import java.util.List;

import ua.in.citybus.model.Vehicle;

public class RouteSelection {
    private final int index;
    private List<Vehicle> routes;

    public RouteSelection(int index) {
        this.index = index;
    }

    public RouteSelection(int index, List<Vehicle> routes) {
        this.index = index;
        this.routes = routes;
    }

    public List<Vehicle> getRoutes() {
        return routes;
    }

    public int getIndex() {
        return index;
    }
}
