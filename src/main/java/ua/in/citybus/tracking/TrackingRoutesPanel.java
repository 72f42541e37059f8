/*
 * Manages the route list and map controls beside the tracking map: a list of route ids feeds a
 * RecyclerView adapter, and selecting an entry draws that route's polyline and stop markers.
 * Overlays are cached per route id in three sparse arrays (polylines, stop marker lists, last
 * applied color), so showing a route again only toggles visibility and recolors when its color
 * differs. setMap must be called before anything is drawn; until then showRoute and onClick do
 * nothing, and setMap replays every route already marked selected. It also handles the location
 * and zoom buttons, and a long press on location opens a stops screen at the device position.
 */
package ua.in.citybus.tracking;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LongSparseArray;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.favorites.FavoritesDialog;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.routeinfo.RouteTabsDialog;
import ua.in.citybus.routeselect.RoutesSelectDialog;
import ua.in.citybus.stops.StopsMapFragment;
import ua.in.citybus.utils.RouteCache;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.TransitRepository;
import ua.in.citybus.utils.Utils;

public class TrackingRoutesPanel implements View.OnClickListener, View.OnLongClickListener {

    private final TrackingFragment fragment;
    private final TrackingViewModel viewModel;
    private final RecyclerView routesRecycler;

    private GoogleMap map;
    private RouteListAdapter routesAdapter;
    /**
     * Despite its name, holds one Polyline per route id; entries are hidden, never removed, when a
     * route is deselected.
     */
    private LongSparseArray<Polyline> markers = new LongSparseArray<>();
    private LongSparseArray<List<Marker>> stopMarkers = new LongSparseArray<>();
    /**
     * Last color applied to each route's overlays, used by showRoute to skip recoloring when
     * nothing changed.
     */
    private LongSparseArray<Integer> routeColors = new LongSparseArray<>();
    /**
     * The same list object the adapter is built with; setRouteIds replaces it and passes the new
     * list to the adapter.
     */
    private ArrayList<Long> routeIds = new ArrayList<>(0);

    TrackingRoutesPanel(TrackingFragment fragment, View mapControls) {
        this.fragment = fragment;
        // Fetched with the fragment as owner, the same way TrackingFragment fetches it, so both
        // read and write the same values.
        viewModel = ViewModelProviders.a(fragment).a(TrackingViewModel.class);

        routesRecycler = mapControls.findViewById(R.id.map_routes_recycler);
        routesAdapter = new RouteListAdapter(routeIds, new RouteListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View item, int position) {
                if (item.getId() == R.id.tracking_routes_item) {
                    RouteCache cache = CityBusApplication.getInstance().getRouteStore();
                    Route route = cache.getRoute(routeIds.get(position));
                    if (route != null) {
                        // A selected route is hidden here and unselected by the toggle below.
                        if (route.isSelected()) {
                            deselectRoute(route.getId());
                        } else {
                            // only one route path is shown at a time unless multiple paths are enabled
                            if (!Settings.isMultiplePathsEnabled()) {
                                // Every other selected route is unselected, its row and vehicles
                                // refreshed and its overlays hidden before the tapped route is
                                // shown.
                                for (int i = 0; i < routeIds.size(); i++) {
                                    Route r = cache.getRoute(routeIds.get(i));
                                    if (r != null && r.isSelected()) {
                                        r.toggleSelected();
                                        routesAdapter.refreshItem(i);
                                        fragment.getBusesModel().refreshRoute(r);
                                        deselectRoute(r.getId());
                                    }
                                }
                            }
                            showRoute(route, Settings.isZoomToFit());
                        }
                        // Runs in both branches, so afterwards the route's selected flag matches
                        // whether its overlays are visible.
                        route.toggleSelected();
                        routesAdapter.refreshItem(position);
                        fragment.getBusesModel().refreshRoute(route);
                    }
                } else {
                    // Any item other than a route opens the route selection dialog.
                    FragmentManager manager = fragment.u();
                    if (manager != null && !manager.g()) {
                        RoutesSelectDialog select = new RoutesSelectDialog();
                        select.g(RoutesSelectDialog.b(item));
                        select.a(manager, "routes_select_dialog");
                    }
                }
            }

            @Override
            public void onItemLongClick(View item, int position) {
                FragmentManager manager = fragment.u();
                if (manager != null && !manager.g()) {
                    // A route item opens the route info dialog for that route id with a neutral
                    // button; any other item opens the favourites dialog.
                    if (item.getId() == R.id.tracking_routes_item) {
                        Bundle args = RouteTabsDialog.b(item);
                        args.putLong("route_id", routeIds.get(position));
                        args.putBoolean("show_neutral_button", true);

                        RouteTabsDialog dialog = new RouteTabsDialog();
                        dialog.g(args);
                        dialog.a(manager, "routes_info_dialog");
                    } else {
                        FavoritesDialog favorites = new FavoritesDialog();
                        favorites.g(FavoritesDialog.b(item));
                        favorites.a(manager, "favourites_dialog");
                    }
                }
            }
        });
        routesRecycler.setAdapter(routesAdapter);

        viewModel.routeIds.a(fragment.l(), this::setRouteIds);
        // The count observer is registered only if the setting is on when the panel is built;
        // turning it on later has no effect on this panel.
        if (Settings.isShowBusesCount()) {
            viewModel.routeSelection.a(fragment.l(), this::updateRouteColors);
        }

        viewModel.visible.a(fragment.l(), visible -> animateVisibility(mapControls, visible));

        View locationContainer = mapControls.findViewById(R.id.btn_location_container);
        // The location button area is shown only while loading is true.
        viewModel.loading.a(fragment.l(), loading -> setVisibilityFrom(locationContainer, loading));

        ImageView btnLocation = mapControls.findViewById(R.id.btn_location);
        btnLocation.setOnClickListener(this);
        btnLocation.setOnLongClickListener(this);
        LinearLayout zoom = mapControls.findViewById(R.id.btn_zoom);
        View zoomIn = zoom.findViewById(R.id.btn_zoom_in);
        View zoomOut = zoom.findViewById(R.id.btn_zoom_out);
        zoomIn.setOnClickListener(this);
        zoomOut.setOnClickListener(this);
    }

    /**
     * Builds bounds around every point and pads by a tenth of the screen width; on a
     * 1080-pixel-wide screen that is 108 pixels on each side.
     */
    private CameraUpdate cameraUpdateFor(List<LatLng> points) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < points.size(); i++) {
            builder.a(points.get(i));
        }
        LatLngBounds bounds = builder.a();
        int w = Utils.getScreenWidth();
        return CameraUpdateFactory.a(bounds, w, Utils.getScreenHeight(), w / 10);
    }

    /**
     * Recolors the circle layer of the stop drawable and turns it into a 6×6 marker icon.
     */
    private BitmapDescriptor createStopIcon(int color) {
        LayerDrawable icon = (LayerDrawable) AppCompatResources.b(fragment.q(), R.drawable.bg_marker_stops_simple);
        GradientDrawable circle = (GradientDrawable) icon.findDrawableByLayerId(R.id.circle);
        circle.setColor(color);
        return Utils.toMarkerIcon(icon, 6, 6);
    }

    /**
     * Hides every cached polyline and stop marker while keeping them cached for reuse by
     * showRoute.
     */
    private void deselectAll() {
        for (int i = 0; i < markers.b(); i++) {
            Polyline polyline = markers.c(i);
            polyline.a(false);
        }
        for (int i = 0; i < stopMarkers.b(); i++) {
            for (Marker stop : stopMarkers.c(i)) {
                stop.a(false);
            }
        }
    }

    /**
     * Hides one route's overlays; ids with no cached overlay are ignored.
     */
    private void deselectRoute(long id) {
        Polyline marker = markers.a(id);
        if (marker != null) {
            marker.a(false);
        }
        List<Marker> routeStops = stopMarkers.a(id);
        if (routeStops != null) {
            for (Marker s : routeStops) {
                s.a(false);
            }
        }
    }

    private void onLocationResult(FragmentActivity activity, Task task) {
        // When the task's check fails or it gives no result, a toast is shown; otherwise its
        // coordinates are passed as position to a new StopsMapFragment placed in
        // fragment_container.
        if (!task.b() || task.d() == null) {
            Utils.showToast(activity, fragment.a(R.string.search_no_location_message), 0);

        } else if (fragment == null) {
            return;

        } else {
            Location location = (Location) task.d();
            Bundle args = new Bundle();
            args.putParcelable("position", new LatLng(location.getLatitude(), location.getLongitude()));

            StopsMapFragment stops = new StopsMapFragment();
            stops.g(args);

            activity.f().a().b(R.id.fragment_container, stops, "stops_fragment").a("stops_fragment").c();
        }
    }

    /**
     * Despite its name, stores per-route vehicle counts: routes missing from the counts get 0 as
     * the fallback, and only rows whose count changed are refreshed.
     */
    private void updateRouteColors(LongSparseArray<Integer> busesCount) {
        ArrayList<Long> ids = viewModel.routeIds.a();
        RouteCache cache = CityBusApplication.getInstance().getRouteStore();
        for (int i = 0; i < ids.size(); i++) {
            Long id = ids.get(i);
            Route route = cache.getRoute(id);
            Integer count = busesCount.a(id, 0);
            if (route != null && route.getCount() != count) {
                route.setCount(count);
                routesAdapter.refreshItem(i);
            }
        }
    }

    private static void setVisibilityFrom(View target, Boolean visible) {
        target.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the list, hides all overlays, then shows each selected route without fitting the
     * camera; with both multiple paths and auto-show on, every route is marked selected first.
     */
    private void setRouteIds(ArrayList<Long> value) {
        routeIds = value;
        routesAdapter.setRouteIds(routeIds);
        routesAdapter.refreshAll();
        deselectAll();
        RouteCache cache = CityBusApplication.getInstance().getRouteStore();
        for (Long id : routeIds) {
            Route r = cache.getRoute(id);
            if (r == null) {
                continue;
            }
            if (Settings.isMultiplePathsEnabled() && Settings.isPathsAutoShow()) {
                r.setSelected(true);
            }
            if (r.isSelected()) {
                showRoute(r, false);
            }
        }
    }

    private void showRoute(Route route, boolean fit) {
        // Nothing is drawn before setMap; setMap later replays the selected routes.
        if (map == null) {
            return;
        }
        long id = route.getId();

        // a route seen for the first time counts as a color change
        Integer previousColor = routeColors.a(id);
        boolean colorChanged = previousColor == null || previousColor != route.getColor();
        routeColors.b(id, route.getColor());
        Polyline marker = markers.a(id);
        if (marker != null) {
            if (colorChanged) {
                marker.a(route.getColor());
            }
            marker.a(true);

        } else {
            // A new polyline is created and cached; its color has already been recorded above, so
            // the next call sees no change.
            marker = map.a(route.getPolylineOptions());
            markers.b(id, marker);
        }
        if (fit) {
            // Fitting uses the polyline's own points, so the whole path ends up in view.
            List<LatLng> path = marker.a();
            CameraUpdate update = cameraUpdateFor(path);
            map.b(update);
        }

        // Stop markers are handled only when the view model reports that routes are present.
        if (viewModel.hasRoutes) {
            List<Marker> stops = stopMarkers.a(id);
            if (stops != null) {
                BitmapDescriptor icon = null;
                // When the color changed, one icon is built and shared by all of this route's stop
                // markers.
                if (colorChanged) {
                    icon = createStopIcon(route.getColor());
                }
                for (Marker stopMarker : stops) {
                    stopMarker.a(true);
                    if (colorChanged) {
                        stopMarker.a(icon);
                    }
                }
            } else {
                // Gathers the stop ids of direction 1 then direction 2, looks the stops up, and
                // creates one marker per stop with the stop attached, caching the list under the
                // route id.
                ArrayList<Long> stopIds = new ArrayList<>();
                stopIds.addAll(route.getStopIdsForDirection((byte) 1));
                stopIds.addAll(route.getStopIdsForDirection((byte) 2));
                TransitRepository helper = CityBusApplication.getInstance().getDbHelper();
                List<Stop> list = helper.findStopsSorted(stopIds);

                BitmapDescriptor icon = createStopIcon(route.getColor());
                List<Marker> values = new ArrayList<>(list.size());
                for (Stop stop : list) {
                    Marker station = map.a(new MarkerOptions()
                            .a(stop.getPosition())
                            .a(-3.0f)
                            .a(0.5f, 0.5f)
                            .a(icon)
                    );
                    station.a(stop);
                    values.add(station);
                }
                stopMarkers.b(id, values);
            }
        }
    }

    /**
     * Slides the controls off to the right by their own width when hidden; the animation is
     * instant while tracking is true, otherwise it takes 200 ms.
     */
    private void animateVisibility(View view, Boolean visible) {
        view.animate()
                .setDuration(viewModel.tracking ? 0 : 200)
                .translationX(visible ? 0 : view.getWidth());
    }

    /**
     * Stores the map and draws every route already selected, covering selections made before the
     * map was ready.
     */
    void setMap(GoogleMap googleMap) {
        map = googleMap;
        RouteCache cache = CityBusApplication.getInstance().getRouteStore();
        for (int i = 0; i < routeIds.size(); i++) {
            Route route = cache.getRoute(routeIds.get(i));
            if (route != null && route.isSelected()) {
                showRoute(route, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // All three buttons are ignored until a map has been set.
        if (map == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_location:
                FragmentActivity activity = fragment.s();
                if (activity == null) {
                    return;
                }
                // Centering on the user happens only when fine or coarse location is granted;
                // otherwise the tap does nothing.
                if (ActivityCompat.a(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.a(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Utils.locateUser(activity, map);
                }
                break;
            case R.id.btn_zoom_in:
                map.b(CameraUpdateFactory.a());
                break;
            case R.id.btn_zoom_out:
                map.b(CameraUpdateFactory.b());
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false on every path; with a location permission granted, a location task is
        // started and its result handled in onLocationResult.
        switch (v.getId()) {
            case R.id.btn_location:
                FragmentActivity activity = fragment.s();
                if (activity == null) {
                    return false;
                }
                if (ActivityCompat.a(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.a(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                Task task = LocationServices.a(activity).g();
                if (task == null) {
                    return false;
                }
                task.a(activity, (Task result) -> onLocationResult(activity, result));
                return false;
        }
        return false;
    }
}
