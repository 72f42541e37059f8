/*
 * Carries a camera target from the poster to its subscribers; the getters return the constructor
 * arguments unchanged, including the bounds object itself.
 */
package events;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Bounds for the map together with the animated and clearOthers flags. All three are set once in
 * the constructor, and there are no setters.
 */
public class MapBoundsEvent {
    private LatLngBounds bounds;
    private boolean animated;
    private boolean clearOthers;

    public MapBoundsEvent(LatLngBounds bounds, boolean animated, boolean clearOthers) {
        this.animated = animated;
        this.bounds = bounds;
        this.clearOthers = clearOthers;
    }

    /**
     * Null if null was passed in; nothing here checks it.
     */
    public LatLngBounds getBounds() {
        return bounds;
    }

    public boolean isAnimated() {
        return animated;
    }

    public boolean isClearOthers() {
        return clearOthers;
    }
}
