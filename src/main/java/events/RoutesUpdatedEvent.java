/*
 * Exposes the changed route ids as a public final field that holds the list passed in, not a copy.
 */
package events;

import java.util.List;

/**
 * Posted after a city database import or upgrade with the ids of the routes that changed.
 */
public class RoutesUpdatedEvent {
    public final List<Long> routeIds;

    public RoutesUpdatedEvent(List<Long> routeIds) {
        this.routeIds = routeIds;
    }
}
