/*
 * Keeps one map marker per vehicle id and creates, updates and removes them as vehicle predictions
 * arrive. Icons and stacking order come from a route-id list the caller supplies. updateVehicles
 * hands each recent vehicle to its existing VehicleMarker or builds one through createMarker, then
 * sweeps with removeStale. setRouteOrder recolours and re-renders route icons, then removeStale
 * and refreshLabels bring the existing markers in line. setBounds stores a widened viewport, which
 * lets removeStale keep markers of unlisted routes while they stay near the view at zooms where
 * Settings enables filtering.
 */
package ua.in.citybus.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.utils.MarkerIcon;
import ua.in.citybus.utils.RouteCache;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.Utils;

/** Render and update the vehicle markers on the map */
public class RouteOverlayManager {

    /**
     * Vehicle markers keyed by vehicle id, as stored by updateVehicles.
     */
    private android.support.v4.h.f<VehicleMarker> markers;
    /**
     * Rendered icons keyed by route id: selectedIcons holds the variant drawn with the fixed
     * highlight colour for models whose isReady is true, and routeIcons holds the plain one.
     */
    private android.support.v4.h.f<Bitmap>
        routeIcons, selectedIcons;
    /**
     * Viewport widened by 20% per side in setBounds. Until setBounds runs all four are 0, so
     * isInView is false for every marker.
     */
    private double minLat, minLng, maxLat, maxLng;
    private boolean filterByView;
    private MarkerIcon bitmapFactory;
    /**
     * Route ids in display order. A route's position sets its colour, theme and z-index, and
     * membership decides whether its markers survive removeStale.
     */
    private ArrayList<Long> routeOrder;

    public RouteOverlayManager() {
        markers = new android.support.v4.h.f<VehicleMarker>();
        routeIcons = new android.support.v4.h.f<>();
        selectedIcons = new android.support.v4.h.f<>();
        routeOrder = new ArrayList<Long>();
        filterByView = false;
    }

    /**
     * Returns the cached icon when present. A miss means updateRouteOrder did not render this
     * route, so the icon is drawn lazily with the default theme -1 and cached.
     */
    private Bitmap loadIcon(Long id, boolean ready) {
        Bitmap bitmap = (ready ? selectedIcons : routeIcons).a(id);
        if (bitmap != null)
            return bitmap;

        // Render route icons lazily
        MarkerIcon bitmapFactory = getBitmapFactory();
        // The shared factory keeps the last theme applied, so it is reset here; otherwise the
        // theme of the last route rendered by updateRouteOrder would leak in.
        bitmapFactory.applyTheme(-1);

        if (ready) {
            bitmap = bitmapFactory.renderWithColor(routeNameOf(id), 0xFFFFF59D);
            selectedIcons.b(id, bitmap);
        } else {
            bitmap = bitmapFactory.render(routeNameOf(id));
            routeIcons.b(id, bitmap);
        }

        return bitmap;
    }

    private String routeNameOf(Long id) {
        CityBusApplication application = CityBusApplication.getInstance();
        Route route = application.getRouteStore().getRoute(id);
        // An unknown route id renders an icon with an empty name instead of failing.
        return route == null ? "" : route.getName();
    }

    /**
     * The route is set on the model before loadIcon runs, because isReady picks the icon variant
     * and zIndexFor needs the route.
     */
    private VehicleMarker createMarker(Vehicle vehicle, Route route, GoogleMap googleMap) {
        VehicleModel model = new VehicleModel(vehicle);
        long id = route.getId();
        model.setRoute(route);
        VehicleMarker marker = new VehicleMarker(model);
        
        // Create marker
        Bitmap icon = loadIcon(id, model.isReady());
        Marker mapMarker = googleMap.addMarker(new MarkerOptions()
            .position(model.getPosition())
            .icon(BitmapDescriptorFactory.fromBitmap(icon))
            .a(.5f, .5f)
            .a(zIndexFor(route)));
        // Tagging ties the map marker back to the vehicle model it shows.
        mapMarker.setTag(model);
        marker.setMarker(mapMarker);
        marker.setIcon(icon);
        // Runs after setMarker so the first update acts on the live marker. The new model's
        // timestamp is -1, so any positive report time passes the staleness check in update.
        marker.update(vehicle);
        
        return marker;
    }

    /** Whether the marker lies inside the extended visible bounds */
    private boolean isInView(VehicleMarker marker) {
        LatLng position = marker.getModel().getPosition();
        // Comparisons are strict, so a marker exactly on the widened edge counts as outside.
        return  position.a < maxLat && position.a > minLat
                && position.b < maxLng && position.b > minLng;
    }

    /**
     * `&&` binds tighter than `||`: a marker older than 5 minutes is always removed. A marker of
     * an unlisted route is removed only when view filtering is off or it lies outside the widened
     * bounds.
     */
    private boolean shouldRemove(VehicleMarker marker, ArrayList<Long> bad) {
        boolean disabled = !bad.contains(marker.getModel().getRoute().getId());
        boolean delayed = Utils.getServerTime() - marker.getModel().getTime() > 5 * 60 * 1000;
        boolean inView = filterByView && isInView(marker);
        return disabled && !inView || delayed;
    }

    /** Z-index of the route's markers by its place in the route order */
    private float zIndexFor(Route route) {
        // With three listed routes, the first gets 3 and the last gets 1, and a selected route
        // adds 1000. An unlisted route gets 0 even when selected.
        int index = routeOrder.indexOf(route.getId());
        int selected = route.isSelected() ? 1000 : 0;
        return index >= 0 ? routeOrder.size() - index + selected : 0;
    }

    /** Compose route identifier to routes names icons */
    private void updateRouteOrder(ArrayList<Long> routeIds) {
        // Listed ids are expected to exist in the store, since getRoute is dereferenced without a
        // null check in the first loop.
        RouteCache routeStore = CityBusApplication.getInstance().getRouteStore();
        MarkerIcon bitmapFactory = getBitmapFactory();

        // Assign colors and icons to the listed routes
        for (int i = 0; i < routeIds.size(); i++) {
            Long id = routeIds.get(i);
            // Colours cycle every 12 routes, so routes 0 and 12 share a colour, while the theme
            // takes the unreduced index.
            routeStore.getRoute(id).setColor(bitmapFactory.getColor(i % 12));

            bitmapFactory.applyTheme(i);

            Bitmap icon = bitmapFactory.render(routeNameOf(id));
            routeIcons.b(id, icon);
            Bitmap sicon = bitmapFactory.renderWithColor(routeNameOf(id), 0xFFFFF59D);
            selectedIcons.b(id, sicon);
        }

        // Remove old routes
        for (int i = 0; i <  routeOrder.size(); i++) {
            Long id = routeOrder.get(i);
            if (!routeIds.contains(id)) {
                routeIcons.c(id);
                selectedIcons.c(id);

                Route route = routeStore.getRoute(id);
                if (route != null)
                    route.setColor(bitmapFactory.getColor(-1));
            }
        }

        // The old order is replaced only after the loop above has compared against it.
        routeOrder.clear();
        routeOrder.addAll(routeIds);
    }

    /** Refresh icons and z-indexes of the displayed markers */
    private void refreshLabels() {
        // Icons are fetched again because updateRouteOrder replaced the cached bitmaps, and
        // z-indexes change with the new order.
        for (int i = 0; i < markers.b(); i++) {
            VehicleMarker vehicle = markers.c(i);
            VehicleModel model = vehicle.getModel();
            Route route = model.getRoute();
            vehicle.setIcon(loadIcon(route.getId(), model.isReady()));
            
            Marker marker = vehicle.getMarker();
            if (marker != null)
                marker.a(zIndexFor(route));
        }
    }

    /**
     * Created on first use and shared by loadIcon and updateRouteOrder, so its theme state carries
     * over between their calls.
     */
    private MarkerIcon getBitmapFactory() {
        if (bitmapFactory == null)
            bitmapFactory = new MarkerIcon(CityBusApplication.getInstance());
        return bitmapFactory;
    }

    /**
     * Counts markers per route id. For example, three vehicles on route 7 yield 7 → 3. Routes
     * without markers are absent.
     */
    public android.support.v4.h.f<Integer> countByRoute() {
        android.support.v4.h.f<Integer> sum = new android.support.v4.h.f<Integer>();
        for (int i = 0; i < markers.b(); i++) {
            long id = markers.c(i).getModel().getRoute().getId();
            Integer value = sum.a(id);
            sum.b(id, Integer.valueOf(value != null ? value.intValue() + 1 : 1));
        }
        return sum;
    }

    public void onZoomChanged(float zoom) {
        // Redraws only when the whole-number zoom changes: 14.2 to 14.8 does nothing, 14.8 to 15.0
        // redraws every marker with the new level used in the arc angle.
        if (VehicleMarker.zoomChanged(zoom)) {
            for (int i = 0; i < markers.b(); i++) {
                VehicleMarker marker = markers.c(i);
                marker.redraw();
            }
        }
    }
   
    /**
     * Gives every tracked vehicle a fresh map marker on the given map with current icon, position
     * and z-index, replacing the one it held. Only this method is synchronized in this class.
     */
    public synchronized void redrawAll(GoogleMap googleMap) {
        for (int i = 0; i < markers.b(); i++) {
            VehicleMarker marker = markers.c(i);
            VehicleModel model = marker.getModel();

            // Create marker
            Bitmap icon = loadIcon(model.getRoute().getId(), model.isReady());
            Marker mapMarker = googleMap.addMarker(new MarkerOptions()
                .position(model.getPosition())
                .icon(BitmapDescriptorFactory.fromBitmap(icon))
                .a(.5f, .5f)
                .a(zIndexFor(model.getRoute())));
            mapMarker.setTag(model);
            
            if (marker.getMarker() != null)
                marker.getMarker().a();
            // setMarker also ensures the vehicle's frame timer exists.
            marker.setMarker(mapMarker);
            marker.setIcon(icon);
        }
    }

    public void setBounds(LatLngBounds bounds, float zoom) {
        // Keep a bit larger area
        double dlat = (bounds.b.a - bounds.a.a) * .2d;
        double dlon = (bounds.b.b - bounds.a.b) * .2d;
        maxLat = bounds.b.a + dlat;
        minLat = bounds.a.a - dlat;
        maxLng = bounds.b.b + dlon;
        minLng = bounds.a.b - dlon;
        // Whether the view filter applies depends only on the zoom, through Settings.
        filterByView = Settings.isSmartViewZoom(zoom);
    }

    public void setRouteOrder(ArrayList<Long> routeIds) {
        // Order matters: the new list must be in place before removeStale checks membership, and
        // refreshLabels then re-icons only the markers that survived.
        updateRouteOrder(routeIds);
        removeStale();
        refreshLabels();
    }

    /** Update predictions for the markers that are ready on the moment,
     * add new ones, filter out the irrelevant and old */
    public void updateVehicles(List<Vehicle> predictions, GoogleMap googleMap) {
        long now = Utils.getServerTime();
        
        for (int i = 0; i < predictions.size(); i++) {
            Vehicle vehicle = predictions.get(i);
            long id = vehicle.getId();
            boolean existing = markers.d(id) >= 0;

            // A report with no time (0) or less than 5 minutes old is applied. An older report
            // drops the vehicle's existing marker.
            if (vehicle.getTimeMillis() == 0 || now - vehicle.getTimeMillis() < 5 * 60 * 1000) {
                if (existing) {
                    VehicleMarker marker = markers.a(id);
                    marker.update(vehicle);
                
                } else {
                    // Create new mover
                    if (vehicle.getTimeMillis() == 0)
                        vehicle.setTimeMillis(now - 5 * 1000);
                    
                    Route route = CityBusApplication.getInstance().getRouteStore().getRoute(vehicle.getRouteId());
                    // Vehicles whose route is not in the store get no marker.
                    if (route != null) {
                        VehicleMarker marker = createMarker(vehicle, route, googleMap);
                        markers.b(id, marker);
                    }
                }

            } else if (existing) {
                // Released before removal so its animation stops and its map marker is let go.
                markers.a(id).release();
                markers.c(id);
            }
        }

        // Also catches markers absent from this batch whose stored time has aged past 5 minutes.
        removeStale();
    }

    public void refreshRoute(Route route) {
        for (int i = 0; i < markers.b(); i++) {
            VehicleMarker marker = markers.c(i);
            // Only the z-index is refreshed, so a change in the route's selected state shows as a
            // 1000 shift without re-rendering icons.
            if (route.equals(marker.getModel().getRoute())) {
                Marker marker1 = marker.getMarker();
                if (marker1 != null)
                    marker1.a(zIndexFor(route));
            }
        }
    }

    public void releaseAll() {
        // Entries stay in markers after release, so redrawAll can later give them new map markers.
        for (int i = 0; i < markers.b(); i++)
            markers.c(i).release();
    }

    /** Remove outdated markers and markers of unlisted routes that are not kept in view */
    public void removeStale() {
        for (int i = 0; i < markers.b(); i++) {
            VehicleMarker marker = markers.c(i);
            if (shouldRemove(marker, routeOrder)) {
                marker.release();
                // Stepping the index back after a removal makes the element now in slot i get
                // checked, instead of being skipped.
                markers.a(i);
                i--;
            }
        }
    }

    public void startAll() {
        // Calls resetAnimation on each marker, which sets its paused flag and stops a running
        // timer.
        for (int i = 0; i < markers.b(); i++)
            markers.c(i).resetAnimation();
    }

    public boolean isFiltered() {
        return filterByView;
    }
}
