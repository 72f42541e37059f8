/*
 * Connects the map screen's buttons and route list to the shared view model, and draws the
 * selected routes on a GoogleMap. The constructor attaches the list adapter and pads the list and
 * both button columns from styled sizes. It also subscribes to live data for the route ids,
 * vehicle counts, list visibility, location availability and the selected vehicle. Each route's
 * polyline and stop markers are cached by route id and are hidden or shown instead of removed, so
 * selecting a route again reuses them. Route ids can arrive before the map does: showRouteOnMap
 * returns while the map is null, and setMap stores the map and then draws every selected route.
 */
package app.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dialogs.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

import androidx.collection.LongSparseArray;

import com.google.android.gms.location.LocationServices;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import com.google.android.gms.tasks.Task;

import app.settings.EventBus;
import app.settings.ItemClickListener;
import app.settings.RouteCache;
import app.settings.Settings;
import app.settings.UiUtils;

import stops.StopsMapFragment;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.ArrivalEstimator;
import ua.in.citybus.model.MapBounds;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

/**
 * A helper class that handles buttons actions interacting with its viewmodel and initiates changes on the {@link GoogleMap}.
 */
public class MapControlsController implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Starts out sharing the routeIds list and is handed each new list in onRouteIdsChanged.
     */
    private final RouteListAdapter adapter;
    /**
     * Polylines by route id; entries are added here but never removed, only hidden with
     * setVisible(false).
     */
    private final LongSparseArray<Polyline> routeMarkers = new LongSparseArray<>();
    /**
     * Stop markers by route id, filled only while the view model's smartFilterEnabled is set.
     */
    private final LongSparseArray<List<Marker>> stopMarkers = new LongSparseArray<>();
    /**
     * Last color each route was drawn with; showRouteOnMap compares it with the route's current
     * color to decide whether the polyline and stop icons need recoloring.
     */
    private final LongSparseArray<Integer> routeColors = new LongSparseArray<>();
    private final TrackingMapFragment fragment;
    private final StopMapViewModel viewModel;

    /**
     * Null until setMap; showRouteOnMap and onClick return early while it is null.
     */
    private GoogleMap map;
    /**
     * Replaced as a whole by onRouteIdsChanged; the list click listener reads this field, so it
     * always indexes the newest list.
     */
    private ArrayList<Long> routeIds = new ArrayList<>();
    /**
     * Route whose polyline and stops are raised to z-index 0.6 by updateSelectedRoute; 0 means no
     * route is highlighted.
     */
    private long selectedRouteId = 0;

    /**
     * Container that keeps buttons that are displayed only when routes are selected.
     */
    private View moreButtonsView;

    /**
     * Root view that holds all buttons this class manages.
     */
    private final View rootView;

    @SuppressLint("ResourceType")
    MapControlsController(TrackingMapFragment fragment, StopMapViewModel viewModel, View rootView, RecyclerView routesList) {
        this.rootView = rootView;
        View mainButtonsContainer = rootView.findViewById(R.id.btn_container);
        ViewGroup moreButtonsContainer = rootView.findViewById(R.id.btn_menu_container);

        this.fragment = fragment;
        this.viewModel = viewModel;
        // route list
        adapter = new RouteListAdapter(routeIds, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions at or past the end of routeIds are not routes and are ignored.
                if (position >= routeIds.size()) {
                    return;
                }

                RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();
                final Route route = routeCache.getRoute(routeIds.get(position));
                // A route id that is not in the cache is ignored.
                if (route != null) {
                    MapBounds busModel = MapControlsController.this.fragment.getBusModel();
                    // A selected route only has its markers hidden. Otherwise, when multi-select
                    // is off, every other selected route is first flipped, its row refreshed, the
                    // bus model told and its markers hidden, and then this route is drawn, zooming
                    // in when that setting is on.
                    if (route.isSelected()) {
                        deselectRoute(route.getId());
                    } else {
                        if (!Settings.isMultiSelectEnabled()) {
                            int routesCount = routeIds.size();
                            for (int i = 0; i < routesCount; i++) {
                                final Route other = routeCache.getRoute(routeIds.get(i));
                                if (other != null && other.isSelected()) {
                                    other.toggleSelected();
                                    adapter.notifyItemChanged(i);
                                    busModel.onRouteToggled(other);
                                    deselectRoute(other.getId());
                                }
                            }
                        }
                        showRouteOnMap(route, Settings.isZoomToRouteEnabled());
                    }
                    // The flag is flipped only after the map was updated; onRouteIdsChanged and
                    // setMap later draw only routes whose flag is set.
                    route.toggleSelected();
                    adapter.notifyItemChanged(position);

                    // notify buses about the change
                    busModel.onRouteToggled(route);
                    // With the quick filter on, the bus model reloads so the vehicles shown follow
                    // the new selection.
                    if (Settings.isQuickFilterEnabled()) {
                        busModel.refresh();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // only handle clicks on routes
                if (position >= routeIds.size()) {
                    return;
                }
                // The dialog arguments built from the clicked view carry the route id, and the
                // bundle is posted on the event bus.
                Bundle bundle = BaseDialogFragment.createArgs(view);
                bundle.putLong("route_id", routeIds.get(position));
                bundle.putBoolean("show_neutral_button", true);
                EventBus.getInstance().post(70, bundle);
            }
        });
        routesList.setAdapter(adapter);

        // adjust size of the content of the list to the size of the buttons displayed on the right side
        TypedValue typedValue = new TypedValue();
        // Reads the buttonsRoundedSize attribute as a dimension resource id and falls back to
        // map_controls_size; the TypedArray is recycled right after.
        TypedArray a = fragment.getContext().obtainStyledAttributes(typedValue.data, new int[]{R.attr.buttonsRoundedSize});
        int sizeResourceId = a.getResourceId(0, R.dimen.map_controls_size);
        a.recycle();
        // Top and bottom padding is the left padding plus the button size. For example, 8 px plus
        // 48 px gives 56 px, which keeps the first and last items clear of the button columns.
        // Padding is only set when the bottom value differs.
        int paddingSize = (int) (routesList.getPaddingLeft() + fragment.getResources().getDimension(sizeResourceId));
        if (routesList.getPaddingBottom() != paddingSize) {
            routesList.setPadding(routesList.getPaddingLeft(), paddingSize, routesList.getPaddingRight(), paddingSize);
        }

        // set main and secondary buttons sizes accordingly
        View quickFilterButton = mainButtonsContainer.findViewById(R.id.btn_quick_filter);
        quickFilterButton.setSelected(Settings.isQuickFilterEnabled());
        quickFilterButton.setOnClickListener(v -> onQuickFilterClick(quickFilterButton, v));
        quickFilterButton.setOnLongClickListener(v -> onQuickFilterLongClick(v));
        LinearLayout parent = (LinearLayout) quickFilterButton.getParent();
        // The quick-filter column gets the list's left padding on its left, top and right sides.
        // The more-button column below gets it on its left, right and bottom sides.
        if (parent.getPaddingBottom() != routesList.getPaddingLeft()) {
            parent.setPadding(routesList.getPaddingLeft(), routesList.getPaddingLeft(), routesList.getPaddingLeft(), 0);
        }

        View moreButton = mainButtonsContainer.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(v -> onMoreClick(v));
        moreButton.setOnLongClickListener(v -> onMoreLongClick(v));
        parent = (LinearLayout) moreButton.getParent();
        if (parent.getPaddingBottom() != routesList.getPaddingLeft()) {
            parent.setPadding(routesList.getPaddingLeft(), 0, routesList.getPaddingLeft(), routesList.getPaddingLeft());
        }

        // listen for route list updates
        viewModel.selectedRouteIds.observe(fragment.getViewLifecycleOwner(), this::onRouteIdsChanged);

        // update route filter images to match last updated status
        if (Settings.isRouteStatusEnabled()) {
            // Subscribed only when route status is enabled at construction time; turning the
            // setting on later has no effect until the controller is built again.
            viewModel.vehicleTypeFilters.observe(fragment.getViewLifecycleOwner(), filterStatuses -> updateRouteStatuses(filterStatuses));
        }

        // if route list is supposed to be hidden, offset the controls before the list is built (to avoid animation on first load)
        Resources res = fragment.getResources();
        // The distance the button columns slide: the button size plus two borderless margins, for
        // example 48 + 2 × 4 = 56 px.
        float controlSize = res.getDimension(R.dimen.map_controls_size) + 2 * res.getDimension(R.dimen.map_controls_borderless_margin);
        viewModel.isRouteListVisible.observe(fragment.getViewLifecycleOwner(), visible -> animateControls(controlSize, mainButtonsContainer, moreButtonsContainer, visible));
        // The offsets are set directly when the list starts hidden, so no slide runs on first
        // load. The main column moves right and the more-button column moves left by controlSize.
        if (!viewModel.isRouteListVisible.getValue()) {
            mainButtonsContainer.setTranslationX(controlSize);
            moreButtonsContainer.setTranslationX(-controlSize);
            if (moreButtonsView != null) {
                moreButtonsView.setTranslationX(-controlSize);
            }
        }

        // set visibility for location button
        View locationButton = mainButtonsContainer.findViewById(R.id.btn_location_container);
        // The location container is removed from layout (GONE) whenever locationEnabled is false.
        viewModel.locationEnabled.observe(fragment.getViewLifecycleOwner(), visible -> applyVisibility(locationButton, visible));

        // setup listeners for buttons
        ImageView btnLocation = mainButtonsContainer.findViewById(R.id.btn_location);
        // Location clicks and long clicks are handled by onClick and onLongClick below; the zoom
        // buttons only handle clicks.
        btnLocation.setOnClickListener(this);
        btnLocation.setOnLongClickListener(this);
        LinearLayout zoomButtons = mainButtonsContainer.findViewById(R.id.btn_zoom);
        View btnZoomIn = zoomButtons.findViewById(R.id.btn_zoom_in);
        View btnZoomOut = zoomButtons.findViewById(R.id.btn_zoom_out);
        btnZoomIn.setOnClickListener(this);
        btnZoomOut.setOnClickListener(this);

        viewModel.selectedMapItem.observe(fragment.getViewLifecycleOwner(), this::updateSelectedRoute);
    }

    private static void applyVisibility(View button, Boolean visible) {
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the style to selected route marker that highlights it, resets its changes from any previously selected route.
     *
     * @param vehicle a {@link ArrivalEstimator} that is currently selected.
     */
    private void updateSelectedRoute(ArrivalEstimator vehicle) {
        // A null vehicle maps to 0, meaning no selection. For example, moving from route 5 to
        // route 7 puts route 5's polyline and stops back at 0.5 and raises route 7's to 0.6.
        // Picking the same route again changes nothing.
        long newSelection = vehicle == null ? 0 : vehicle.getRoute().getId();

        if (selectedRouteId > 0 && newSelection != selectedRouteId) {
            // reset previous selection
            Polyline marker = routeMarkers.get(selectedRouteId);
            if (marker != null) {
                marker.setZIndex(0.5f);
            }
            List<Marker> stops = stopMarkers.get(selectedRouteId);
            if (stops != null) {
                for (Marker stopMarker : stops) {
                    stopMarker.setZIndex(0.5f);
                }
            }
        }
        if (newSelection > 0 && newSelection != selectedRouteId) {
            // apply selection
            Polyline marker = routeMarkers.get(newSelection);
            if (marker != null) {
                marker.setZIndex(0.6f);
            }
            List<Marker> stops = stopMarkers.get(newSelection);
            if (stops != null) {
                for (Marker stopMarker : stops) {
                    stopMarker.setZIndex(0.6f);
                }
            }
        }
        selectedRouteId = newSelection;
    }

    /**
     * A successful task with a location opens the stops map centered on that position, replacing
     * the fragment container and adding a back-stack entry. A failure or a null location shows a
     * toast and opens the location settings.
     */
    private void onLocationResult(FragmentActivity activity, Task<Location> task) {
        if (fragment == null) {
            return;
        }
        if (task.isSuccessful() && task.getResult() != null) {
            Location location = task.getResult();
            Bundle arguments = new Bundle();
            arguments.putParcelable("position", new LatLng(location.getLatitude(), location.getLongitude()));
            // This local shadows the controller's fragment field; the else branch below uses the
            // field.
            Fragment fragment = new StopsMapFragment();
            fragment.setArguments(arguments);
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment, "stops_fragment")
                    .addToBackStack("stops_fragment")
                    .commit();
        } else {
            UiUtils.showToast(activity, fragment.getString(R.string.message_location_not_available), Toast.LENGTH_SHORT);
            UiUtils.openLocationSettings(fragment.getActivity());
        }
    }

    /**
     * Draws a route on the map.
     * @param route a route to be displayed on the map.
     */
    private void showRouteOnMap(Route route, boolean zoomIn) {
        // Nothing is drawn before the map exists; setMap later draws the selected routes.
        if (map == null)
            return;

        // draw new route on the map or update the style
        long routeId = route.getId();
        boolean updatedMarker = false;
        // A missing entry means the route was never drawn; otherwise the stored color is unboxed
        // and compared with the route's current color.
        Integer color = routeColors.get(routeId);
        if (color == null || color != route.getColor()) {
            // color changed; if active update the icon
            updatedMarker = true;
        }
        routeColors.put(routeId, route.getColor());
        Polyline polyline = routeMarkers.get(routeId);
        if (polyline != null) {
            if (updatedMarker) {
                polyline.setColor(route.getColor());
            }
            polyline.setVisible(true);
        } else {
            // First display: the polyline is created from the route's own options and cached.
            polyline = map.addPolyline(route.getPolylineOptions());
            routeMarkers.put(routeId, polyline);
        }

        if (zoomIn) {
            // move the camera to fit the whole route
            CameraUpdate update = computeCameraUpdate(polyline.getPoints());
            map.animateCamera(update);
        }

        // smart stops filter
        if (viewModel.smartFilterEnabled) {
            List<Marker> markers = stopMarkers.get(routeId);
            if (markers != null) {
                BitmapDescriptor icon = null;
                if (updatedMarker) {
                    // route color changed, update icons
                    icon = createStopMarkerIcon(route.getColor());
                }
                for (Marker marker : markers) {
                    marker.setVisible(true);
                    if (updatedMarker) {
                        marker.setIcon(icon);
                    }
                }
            } else {
                ArrayList<Long> stopIds = new ArrayList<>();
                stopIds.addAll(route.getStopIds((byte) 1));
                stopIds.addAll(route.getStopIds((byte) 2));

                final List<Stop> stops = CityBusApplication.getDatabase().getStops(stopIds);

                BitmapDescriptor icon = createStopMarkerIcon(route.getColor());
                markers = new ArrayList<>(stops.size());
                for (Stop stop : stops) {
                    // New markers start at z-index 0.5, the unhighlighted level used by
                    // updateSelectedRoute. Each marker's tag holds its Stop.
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(stop.getPosition())
                            .zIndex(0.5f)
                            .anchor(0.5f, 0.5f)
                            .icon(icon));
                    marker.setTag(stop);
                    markers.add(marker);
                }
                stopMarkers.put(routeId, markers);
            }
        }
    }

    private CameraUpdate computeCameraUpdate(List<LatLng> points) {
        // An empty point list makes LatLngBounds.Builder.build throw IllegalStateException.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (int i = 0; i < points.size(); i++) {
            boundsBuilder.include(points.get(i));
        }
        LatLngBounds bounds = boundsBuilder.build();
        DisplayMetrics displayMetrics = fragment.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // Uses the screen size as the map size, with padding of one tenth of the width, for
        // example 108 px on a 1080 px wide screen.
        return CameraUpdateFactory.newLatLngBounds(bounds, width, displayMetrics.heightPixels, width / 10);
    }

    /**
     * Creates a new icon for a stop marker based on the route marker color.
     *
     * @param color a route color.
     * @return new stop marker icon based on the provided route color.
     */
    private BitmapDescriptor createStopMarkerIcon(int color) {
        // The stop background drawable's circle layer is tinted with the route color, then
        // rendered at the stop size from settings into a bitmap icon.
        LayerDrawable markerShape = (LayerDrawable) AppCompatResources.getDrawable(fragment.getContext(), R.drawable.bg_marker_stops);
        GradientDrawable shape = (GradientDrawable) markerShape.findDrawableByLayerId(R.id.circle);
        shape.setColor(color);
        int size = Settings.getStopSize();
        return UiUtils.toBitmapDescriptor(markerShape, size, size);
    }

    /**
     * Hides all route and stop markers on the {@link GoogleMap}.
     */
    private void clearSelection() {
        // Only visibility changes; the cached polylines and markers stay in place for reuse.
        for (int i = 0; i < routeMarkers.size(); i++) {
            routeMarkers.valueAt(i).setVisible(false);
        }
        for (int i = 0; i < stopMarkers.size(); i++) {
            List<Marker> markers = stopMarkers.valueAt(i);
            for (Marker marker : markers) {
                marker.setVisible(false);
            }
        }
    }

    /**
     * Hides one route's polyline and stops; a route that was never drawn has no entries and
     * nothing happens.
     */
    private void deselectRoute(long routeId) {
        Polyline marker = routeMarkers.get(routeId);
        if (marker != null) {
            marker.setVisible(false);
        }
        // hide stop markers of the route
        List<Marker> stops = stopMarkers.get(routeId);
        if (stops != null) {
            // only need to hide them when they were created
            for (Marker stopMarker : stops) {
                stopMarker.setVisible(false);
            }
        }
    }

    /* buttons click listeners */

    private void onQuickFilterClick(View button, View view) {
        // The state returned by the toggle becomes the button's selected state.
        button.setSelected(Settings.toggleQuickFilter());
        // update vehicles on the map
        fragment.getBusModel().refresh();
    }

    /**
     * Clears the selection flag of every cached route in the list, refreshing only the rows that
     * changed. It then hides all markers and reloads vehicles. Returning true consumes the long
     * press.
     */
    private boolean onQuickFilterLongClick(View view) {
        // deselect all routes
        RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();
        for (int i = 0; i < routeIds.size(); i++) {
            final Route route = routeCache.getRoute(routeIds.get(i));
            if (route == null) {
                continue;
            }
            if (route.isSelected()) {
                route.setSelected(false);
                adapter.notifyItemChanged(i);
            }
        }
        // update selection state on the map
        clearSelection();

        // update vehicles on the map
        fragment.getBusModel().refresh();
        return true;
    }

    private static void onMoreClick(View view) {
        // Posts the more-button event with dialog arguments built from the button view.
        EventBus.getInstance().post(80, BaseDialogFragment.createArgs(view));
    }

    private static boolean onMoreLongClick(View view) {
        // Same as onMoreClick with a different event code; returns true to consume the long press.
        EventBus.getInstance().post(20, BaseDialogFragment.createArgs(view));
        return true;
    }

    /**
     * Updates the routes list and shows the markers of the selected routes on the map.
     *
     * @param routes a list of route ids to be selected for a map.
     */
    private void onRouteIdsChanged(ArrayList<Long> routes) {
        // The field is replaced so that list clicks and setMap see the new ids. Everything drawn
        // is hidden, and then each selected route is drawn again without zooming. When
        // multi-select and select-all are both on, every cached route in the list is marked
        // selected first.
        routeIds = routes;
        // update the list
        adapter.setRouteIds(routes);
        adapter.notifyDataSetChanged();

        // clear previous data
        clearSelection();
        RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();
        // query new routes
        for (Long routeId : routeIds) {
            Route route = routeCache.getRoute(routeId);
            if (route == null) {
                continue;
            }
            // select all routes if enabled
            if (Settings.isMultiSelectEnabled() && Settings.isSelectAllEnabled()) {
                route.setSelected(true);
            }

            // draw markers on the map or update their style
            if (route.isSelected()) {
                showRouteOnMap(route, false);
            }
        }
    }

    private void updateRouteStatuses(LongSparseArray<Integer> newStatuses) {
        // Skips the update once the activity is gone or finishing.
        Activity activity = fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // This local shadows the field and reads the view model's current list directly.
        ArrayList<Long> routeIds = viewModel.selectedRouteIds.getValue();
        RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();
        for (int i = 0; i < routeIds.size(); i++) {
            Long routeId = routeIds.get(i);
            Route route = routeCache.getRoute(routeId);
            // Routes missing from the status array count as 0 vehicles; only rows whose count
            // changed are refreshed.
            Integer status = newStatuses.get(routeId, 0);
            if (route != null && route.getVehiclesCount() != status) {
                route.setVehiclesCount(status);
                adapter.notifyItemChanged(i);
            }
        }
    }

    private void animateControls(final float controlSize, View mainButtonsContainer, ViewGroup moreButtonsContainer, Boolean visible) {
        // Duration 0 while the tutorial runs, so the controls jump instead of animating.
        int duration = viewModel.tutorialRunning ? 0 : 300;
        // Visible means offset 0. Hidden moves the main column right and both more-button views
        // left by controlSize.
        float offset = visible ? 0 : controlSize;
        mainButtonsContainer.animate()
                .setDuration(duration)
                .translationX(offset);
        moreButtonsContainer.animate()
                .setDuration(duration)
                .translationX(-offset);
        if (moreButtonsView != null) {
            moreButtonsView.animate()
                    .setDuration(duration)
                    .translationX(-offset);
        }

        Activity activity = fragment.getActivity();
        // The system bars are left alone while the activity is missing, finishing or being
        // recreated for a configuration change.
        if (activity == null || activity.isChangingConfigurations() || activity.isFinishing()) {
            return;
        }

        UiUtils.updateSystemBars(activity.getWindow(), !visible);
    }

    @SuppressLint("ResourceType")
    void setMap(GoogleMap m) {
        // Assigned first so that the showRouteOnMap calls below are not skipped.
        map = m;

        // find additional buttons and show them on the map now
        if (rootView != null) {
            // Looks up the extra buttons view by its numeric id; from now on animateControls
            // slides it along with the more-button container.
            moreButtonsView = rootView.findViewById(5);
        }

        // update routes if they have been set while the map was loading
        RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();
        // Draws the routes that were selected while the map was loading.
        for (int i = 0; i < routeIds.size(); i++) {
            Route route = routeCache.getRoute(routeIds.get(i));
            if (route == null) {
                continue;
            }

            // draw markers on the map or update their style
            if (route.isSelected()) {
                showRouteOnMap(route, false);
            }
        }
    }

    /* click listeners */
    @Override
    public void onClick(View view) {
        // Every button is ignored until the map is set.
        if (map == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.btn_location) {
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            // move map to a user position and make sure is visible
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                UiUtils.moveToMyLocation(activity, map);
            }
        } else if (viewId == R.id.btn_zoom_in) {
            // Each click animates the camera in or out by one zoom level.
            map.animateCamera(CameraUpdateFactory.zoomIn());
        } else if (viewId == R.id.btn_zoom_out) {
            map.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.btn_location) {
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                return false;
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Asks for the last known location. The completion listener is bound to the
                // activity and passes the result to onLocationResult.
                Task<Location> lastLocationTask = LocationServices.getFusedLocationProviderClient(activity).getLastLocation();
                if (lastLocationTask == null) {
                    return false;
                }
                lastLocationTask.addOnCompleteListener(activity, task -> onLocationResult(activity, task));
            }
        }
        // Every path returns false, so the long press is never consumed.
        return false;
    }
}
