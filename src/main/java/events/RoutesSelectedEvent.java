/*
 * Wraps the selected route ids. The list is stored and returned by reference, so every receiver of
 * one event shares the same list object.
 */
package events;

import java.util.ArrayList;

/**
 * Posted (sticky) when the selected routes change; carries the new selection.
 */
public class RoutesSelectedEvent {
    private final ArrayList<Long> routeIds;

    public RoutesSelectedEvent(ArrayList<Long> routeIds) {
        this.routeIds = routeIds;
    }

    public ArrayList<Long> getRouteIds() {
        return routeIds;
    }
}
