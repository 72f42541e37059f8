/*
 * Keeps a named favourite made of several routes. The route ids are stored as one string joined
 * with ", ", and the route names as Gson JSON of a type-to-names map, which summarize builds from
 * Route objects. The ids list and the Route list live only in memory. The ids list is parsed back
 * from the string on first request, and the list position is set through setPosition.
 */
package ua.in.citybus.model;

import android.text.TextUtils;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.List;

@Entity
public class FavRoute {
    private long id;
    private String name;
    private String routes;
    private String routeNamesJSON;
    private int order = 0;

    private List<Route> routesList;
    /**
     * Null when the entity came from stored strings; getRouteIDs fills it on first call.
     */
    private ArrayList<Long> routeIDs;

    public FavRoute() {
    }

    public FavRoute(String name, ArrayList<Long> routeIDs, androidx.collection.ArrayMap<Integer, List<String>> routeNamesMap) {
        this.name = name;
        this.routeIDs = routeIDs;
        // E.g. ids [3, 7] become "3, 7", the form getRouteIDs splits again.
        this.routes = TextUtils.join(", ", routeIDs);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        this.routeNamesJSON = gson.toJson(routeNamesMap);
    }

    public FavRoute(String name, String routes, String json) {
        this.name = name;
        this.routes = routes;
        this.routeNamesJSON = json;
    }

    /**
     * Groups route names by vehicle type and keeps list order within a type; e.g. A (type 1), B
     * (type 2), C (type 1) give {1: [A, C], 2: [B]}. Duplicate names are kept.
     */
    public static androidx.collection.ArrayMap<Integer, List<String>> summarize(List<Route> routes) {
        androidx.collection.ArrayMap<Integer, List<String>> groupedFavRoutes = new androidx.collection.ArrayMap<>();
        for (Route route : routes) {
            int type = route.getType();
            if (!groupedFavRoutes.containsKey(type)) {
                groupedFavRoutes.put(type, new ArrayList<String>());
            }
            groupedFavRoutes.get(type).add(route.getName());
        }

        return groupedFavRoutes;
    }

    public long getId() {
        return id;
    }

    public void setPosition(int order) {
        this.order = order;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setRoutesList(List<Route> routesList) {
        this.routesList = routesList;
    }

    public String getRoutes() {
        return routes;
    }

    public ArrayList<Long> getRouteIDs() {
        if (null == routeIDs) {
            // Splits on the same ", " separator the constructor joins with, then parses each piece
            // as a Long.
            String[] idsArray = TextUtils.split(this.routes, ", ");
            routeIDs = new ArrayList<>(idsArray.length);
            for (String rID : idsArray) {
                routeIDs.add(Long.valueOf(rID));
            }
        }
        return routeIDs;
    }

    String getRouteNamesJSON() {
        return routeNamesJSON;
    }

    public int getOrder() {
        return order;
    }

    public List<Route> getRoutesList() {
        return routesList;
    }
}
