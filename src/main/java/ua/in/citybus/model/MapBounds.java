/*
 * Keeps the vehicle markers on the tracking map in step with the server's vehicle list and the
 * user's choices. updateBuses adds, moves and drops VehicleAnimators, while setSelectedRoutes and
 * setBounds change what should be visible. Each of these paths ends in applyFilters, which enables
 * or disables every animator by the same isShown test that getVisibleBuses counts with. Icons come
 * from one shared BitmapIconBuilder and a per-route cache, and the selected vehicle gets its own
 * uncached icon. setMap can swap the map and release can drop it, while the animators are kept.
 */
package ua.in.citybus.model;

import android.graphics.Bitmap;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import app.settings.BitmapIconBuilder;
import app.settings.Settings;

import ua.in.citybus.CityBusApplication;

/**
 * The vehicle markers of the tracking map: one VehicleAnimator per vehicle id, with icons per
 * route. A vehicle is shown when its route is selected, or when it lies in the visible area while
 * the map is zoomed in enough to track by view; with the quick filter on, only routes marked in
 * the route list are shown (all of them while none is marked).
 */
public class MapBounds {

    /** Label colour of the selected vehicle, the same light yellow for every route. */
    private static final int SELECTED_LABEL_COLOR = 0xFFFFF59D;

    /**
     * Keyed by vehicle id. Entries are removed in updateBuses when a vehicle disappears or goes
     * stale, and in setSelectedRoutes when its route is no longer wanted.
     */
    private final LongSparseArray<VehicleAnimator> animators = new LongSparseArray<>();
    /**
     * Holds only plain, unselected icons per route id; setSelectedRoutes empties it so that
     * colours are read afresh.
     */
    private final LongSparseArray<Bitmap> routeIcons = new LongSparseArray<>();
    /**
     * Ids of the selected routes in list order. zIndexFor ranks by position, and isShown accepts
     * any vehicle whose route is listed.
     */
    private final ArrayList<Long> routeOrder = new ArrayList<>();
    private BitmapIconBuilder iconBuilder;
    /**
     * Null before the first updateBuses or setMap and after release; setBoundsChanged and
     * setSelectedRoutes skip their map work while it is null.
     */
    private GoogleMap map;
    private LatLngBounds viewBounds;
    private float zoom;
    private boolean filterByView;
    private boolean boundsChanged;
    /**
     * Compared with tracker ids when markers and icons are made; 0 until setSelectedVehicle is
     * called.
     */
    private long selectedVehicleId;

    /**
     * The bounds grown by a fifth of their size on every side, e.g. 49.80–49.85 becomes
     * 49.79–49.86.
     */
    public static LatLngBounds expand(LatLngBounds bounds) {
        double dLat = (bounds.northeast.latitude - bounds.southwest.latitude) * .2d;
        double dLng = (bounds.northeast.longitude - bounds.southwest.longitude) * .2d;
        return new LatLngBounds(
                new LatLng(bounds.southwest.latitude - dLat, bounds.southwest.longitude - dLng),
                new LatLng(bounds.northeast.latitude + dLat, bounds.northeast.longitude + dLng));
    }

    private BitmapIconBuilder getIconBuilder() {
        if (iconBuilder == null) {
            iconBuilder = new BitmapIconBuilder(CityBusApplication.getInstance());
        }
        return iconBuilder;
    }

    private Bitmap loadIcon(Route route, boolean selected) {
        // Selected icons bypass the cache in both directions, so each highlight is rendered fresh
        // and the cached plain icon stays intact.
        if (!selected) {
            Bitmap icon = routeIcons.get(route.getId());
            if (icon != null) {
                return icon;
            }
        }
        BitmapIconBuilder builder = getIconBuilder();
        // Style and fill are set on every call because the one builder is shared across routes.
        builder.setStyle(0);
        builder.setFillColor(route.getColor());
        if (selected) {
            return builder.renderWithColor(route.getName(), SELECTED_LABEL_COLOR);
        }
        Bitmap icon = builder.makeIcon(route.getName());
        routeIcons.put(route.getId(), icon);
        return icon;
    }

    /** Selected routes first in list order, then the rest; a marked route goes above all. */
    private float zIndexFor(Route route) {
        int index = routeOrder.indexOf(route.getId());
        int marked = route.isSelected() ? 1000 : 0;
        // Example: with routeOrder [5, 7, 9], route 7 gets 3 - 1 = 2, or 1002 when marked. A route
        // not in the list gets 0, or 1000 when marked.
        return index >= 0 ? routeOrder.size() - index + marked : marked;
    }

    private boolean hasMarkedRoutes() {
        // Only the routes of vehicles currently held count, so a marked route with no vehicles
        // still leaves the quick filter showing everything.
        for (int i = 0; i < animators.size(); i++) {
            Route route = animators.valueAt(i).getTracker().getRoute();
            if (route != null && route.isSelected()) {
                return true;
            }
        }
        return false;
    }

    private boolean isShown(VehicleAnimator animator, boolean quickFilter, boolean anyMarked) {
        Route route = animator.getTracker().getRoute();
        if (route == null) {
            return false;
        }
        // Example: with the quick filter on and route 7 marked, a vehicle of unmarked route 9 is
        // hidden even if route 9 is selected.
        if (quickFilter && anyMarked && !route.isSelected()) {
            return false;
        }
        // && binds tighter than ||. A listed route is therefore shown anywhere, and an unlisted
        // one only while view tracking is on and the vehicle lies in the expanded view bounds.
        return routeOrder.contains(route.getId())
                || filterByView && viewBounds != null && animator.isInBounds(viewBounds);
    }

    private void addMarker(VehicleAnimator animator) {
        ArrivalEstimator tracker = animator.getTracker();
        // A vehicle that is already the selected one gets the highlighted icon and flipped state
        // from its first marker.
        boolean selected = tracker.getId() == selectedVehicleId;
        Bitmap icon = loadIcon(tracker.getRoute(), selected);
        Marker marker = map.addMarker(new MarkerOptions()
                .position(tracker.getPosition())
                .icon(BitmapDescriptorFactory.fromBitmap(icon))
                .anchor(.5f, .5f)
                .zIndex(zIndexFor(tracker.getRoute())));
        marker.setTag(tracker);
        animator.flipped = selected;
        animator.attachMarker(marker);
        animator.setIcon(icon);
    }

    /** Shows or hides every marker by the current filters and sets its frame rate. */
    private void applyFilters() {
        // The quick-filter setting is read on every pass, so switching it takes effect at the next
        // refresh, update or bounds change.
        boolean quickFilter = Settings.isQuickFilterEnabled();
        boolean anyMarked = hasMarkedRoutes();
        for (int i = 0; i < animators.size(); i++) {
            VehicleAnimator animator = animators.valueAt(i);
            animator.setEnabled(isShown(animator, quickFilter, anyMarked));
            Route route = animator.getTracker().getRoute();
            // The frame rate depends on whether the route is marked and on the zoom from the last
            // setBounds.
            animator.updateFrameRate(route != null && route.isSelected(), zoom);
        }
        boundsChanged = false;
    }

    public void setBearing(float bearing) {
        // The icons are drawn turned against the map, so they are redrawn when it turns.
        if (VehicleAnimator.updateMapBearing(bearing)) {
            for (int i = 0; i < animators.size(); i++) {
                animators.valueAt(i).redrawBitmap();
            }
        }
    }

    public void setBounds(LatLngBounds bounds, float zoom) {
        // Because the grown box is stored, vehicles up to a fifth of the view's size beyond its
        // edges still count as in view.
        viewBounds = expand(bounds);
        this.zoom = zoom;
        // Nothing is filtered again here; the markers change at setBoundsChanged(true) or at the
        // next updateBuses.
        filterByView = Settings.isZoomTrackingAllowed(zoom);
    }

    /** With true, the view filter is applied again to the markers on the map. */
    public void setBoundsChanged(boolean changed) {
        boundsChanged = changed;
        if (boundsChanged && map != null) {
            applyFilters();
        }
    }

    /** Whether vehicles are filtered by the visible area, which MapBoundsEvent asks the server for. */
    public boolean getState() {
        return filterByView;
    }

    /**
     * Adds markers for new vehicles, moves the known ones and removes those no longer listed.
     * Vehicles without a route are left off the map. updateTime is the server time of the list;
     * vehicles whose last report is more than 5 minutes older are removed.
     */
    public synchronized void updateBuses(ArrayMap<Long, ArrivalEstimator> buses, GoogleMap googleMap, long updateTime) {
        map = googleMap;
        // Walks backwards so that removeAt does not shift entries still to be visited.
        for (int i = animators.size() - 1; i >= 0; i--) {
            VehicleAnimator animator = animators.valueAt(i);
            long id = animators.keyAt(i);
            ArrivalEstimator tracker = buses.get(id);
            // A missing id gives null, which differs from the animator's tracker, so || stops
            // before getWindowStart is called. A new tracker object under the same id also removes
            // the animator, and the loop below then makes a fresh one.
            if (tracker != animator.getTracker() || updateTime - tracker.getWindowStart() > 5 * 60 * 1000) {
                animator.detach();
                animators.removeAt(i);
            }
        }
        for (int i = 0; i < buses.size(); i++) {
            ArrivalEstimator tracker = buses.valueAt(i);
            // Vehicles without a route or older than the limit get no animator, and one removed
            // above is not created again.
            if (tracker.getRoute() == null || updateTime - tracker.getWindowStart() > 5 * 60 * 1000) {
                continue;
            }
            long id = buses.keyAt(i);
            VehicleAnimator animator = animators.get(id);
            if (animator == null) {
                animator = new VehicleAnimator(tracker);
                animators.put(id, animator);
                addMarker(animator);
                animator.refresh(true);
            } else {
                animator.refresh(false);
            }
        }
        // Filtering comes last so that new markers get their visibility and frame rate in the same
        // call.
        applyFilters();
    }

    /** The number of shown vehicles per route id. */
    public LongSparseArray<Integer> getVisibleBuses() {
        LongSparseArray<Integer> counts = new LongSparseArray<>();
        boolean quickFilter = Settings.isQuickFilterEnabled();
        boolean anyMarked = hasMarkedRoutes();
        for (int i = 0; i < animators.size(); i++) {
            VehicleAnimator animator = animators.valueAt(i);
            if (isShown(animator, quickFilter, anyMarked)) {
                // isShown returns false for a null route, so getRoute is non-null here.
                long routeId = animator.getTracker().getRoute().getId();
                counts.put(routeId, counts.get(routeId, 0) + 1);
            }
        }
        return counts;
    }

    /** Puts every known vehicle on the given map, e.g. after the view was created again. */
    public synchronized void setMap(GoogleMap googleMap) {
        map = googleMap;
        for (int i = 0; i < animators.size(); i++) {
            VehicleAnimator animator = animators.valueAt(i);
            // Each animator drops its old marker before addMarker gives it one on googleMap.
            animator.detach();
            addMarker(animator);
            animator.refresh(true);
        }
        applyFilters();
    }

    /** Takes the markers off the map; the vehicles stay for the next setMap. */
    public synchronized void release() {
        for (int i = 0; i < animators.size(); i++) {
            animators.valueAt(i).detach();
        }
        // The animators and their trackers stay; only the map reference is dropped.
        map = null;
    }

    /**
     * Vehicles of routes that left the list go, the others get the new order's z-indexes. Route
     * icons are made anew, since route colours may have changed.
     */
    public void setSelectedRoutes(ArrayList<Long> routeIds) {
        routeOrder.clear();
        routeOrder.addAll(routeIds);
        routeIcons.clear();
        for (int i = animators.size() - 1; i >= 0; i--) {
            VehicleAnimator animator = animators.valueAt(i);
            Route route = animator.getTracker().getRoute();
            // Reads as route == null || (!listed && !filterByView), so with view tracking on,
            // vehicles of unlisted routes are kept for the view filter.
            if (route == null || !routeIds.contains(route.getId()) && !filterByView) {
                animator.detach();
                animators.removeAt(i);
            } else if (map != null) {
                // The icon cache was just cleared, so unselected icons are rebuilt with the
                // current route colours.
                animator.setIcon(loadIcon(route, animator.getTracker().getId() == selectedVehicleId));
                Marker marker = animator.getMarker();
                if (marker != null) {
                    marker.setZIndex(zIndexFor(route));
                }
            }
        }
        applyFilters();
    }

    /** A route was marked or unmarked in the list: its vehicles move up or down. */
    public void onRouteToggled(Route route) {
        for (int i = 0; i < animators.size(); i++) {
            VehicleAnimator animator = animators.valueAt(i);
            Marker marker = animator.getMarker();
            // Only markers whose tracker route equals the toggled route are touched, and their
            // icons stay as they are.
            if (marker != null && route.equals(animator.getTracker().getRoute())) {
                marker.setZIndex(zIndexFor(route));
            }
        }
    }

    /** Applies the filters again, e.g. after the quick filter was switched. */
    public void refresh() {
        applyFilters();
    }

    /**
     * Highlights the vehicle with this id (its label turns light yellow) and returns the one
     * highlighted before to its route icon; 0 highlights none.
     */
    public void setSelectedVehicle(long vehicleId) {
        long previous = selectedVehicleId;
        selectedVehicleId = vehicleId;
        // The id is stored first; an unchanged id redraws nothing.
        if (previous == vehicleId) {
            return;
        }
        VehicleAnimator old = animators.get(previous);
        if (old != null && old.getTracker().getRoute() != null) {
            // flipped mirrors the highlight, just as addMarker sets it.
            old.flipped = false;
            old.setIcon(loadIcon(old.getTracker().getRoute(), false));
        }
        VehicleAnimator current = animators.get(vehicleId);
        if (current != null && current.getTracker().getRoute() != null) {
            current.flipped = true;
            current.setIcon(loadIcon(current.getTracker().getRoute(), true));
        }
    }
}
