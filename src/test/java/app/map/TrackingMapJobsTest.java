/*
 * Drives MainActivity under Robolectric as a user would on the tracking map. launch builds a fresh
 * activity, finds the tracking fragment and takes its GoogleMap through getMapAsync; helpers then
 * read the map's visible markers by tag type (ArrivalEstimator for vehicles, Stop for stops), its
 * visible polylines, list rows forced through layout, and dialogs found by tag. Tests need
 * loadCity before launch, and settings written before launch so the new activity reads them; idle
 * and await give the app's timers and callbacks time to run.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.settings.Settings;
import app.settings.UiUtils;
import events.RoutesUpdatedEvent;
import stops.StopSmartFragment;
import stops.StopsMapFragment;
import ua.in.citybus.AppTestBase;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.model.ArrivalEstimate;
import ua.in.citybus.model.ArrivalEstimator;
import ua.in.citybus.model.Stop;
import ua.in.citybus.views.MapScaleView;

/**
 * The tracking map (page 1) as a user works it: vehicles, route list, vehicle card, stop sheet,
 * map controls and the messages over the map.
 */
public class TrackingMapJobsTest extends AppTestBase {
    /**
     * Kept so the next launch can take the previous activity down first.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TrackingMapFragment fragment;
    /**
     * Filled by the getMapAsync callback; null between launch clearing it and that callback.
     */
    private GoogleMap map;

    /** UiUtils keeps the server clock offset statically: one left by another test is dropped. */
    /** Opens the app on the map with the city loaded and the tutorial done. */
    private void start() throws Exception {
        loadCity();
        MaterialShowcaseTutorial.resetTutorial(false);
        launch();
    }

    /** Starts the app again; a previous activity goes first, as on a new start. */
    private void launch() {
        if (controller != null) {
            // Pause, stop and destroy in lifecycle order, as when the app is closed, so setup
            // starts from scratch.
            controller.pause().stop().destroy();
        }
        // Cleared so a map from the old activity is never used.
        map = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets the activity add its fragments before the tracking fragment is looked up by tag.
        idle(500);
        fragment = (TrackingMapFragment) activity.getSupportFragmentManager().findFragmentByTag("tracking_fragment");
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag("tracking_map_fragment"))
                .getMapAsync(m -> map = m);
        // Gives the asynchronous map callback time to set map.
        idle(100);
    }

    private List<Marker> vehicles() {
        List<Marker> out = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            // Hidden markers stay on the map, so only visible ones count as shown vehicles.
            if (m.getTag() instanceof ArrivalEstimator && m.isVisible()) {
                out.add(m);
            }
        }
        return out;
    }

    private static long routeOf(Marker vehicle) {
        return ((ArrivalEstimator) vehicle.getTag()).getRoute().getId();
    }

    private Marker stopMarker(long stopId) {
        for (Marker m : map.getMarkers()) {
            if (m.getTag() instanceof Stop && m.isVisible() && ((Stop) m.getTag()).getId() == stopId) {
                return m;
            }
        }
        // Null when the stop's marker is absent or hidden.
        return null;
    }

    private List<Polyline> shownPaths() {
        List<Polyline> out = new ArrayList<>();
        for (Polyline p : map.getPolylines()) {
            if (p.isVisible()) {
                out.add(p);
            }
        }
        return out;
    }

    private View row(int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // Rows are only found once the list is laid out: it is measured 1080 px wide and at most
        // 1920 px tall, then laid out at that size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The dialog the dispatcher shows under this tag, closed again once checked. */
    private DialogFragment takeDialog(String tag) throws InterruptedException {
        // Waits until the dialog is added, then dismisses it so later dialogs in the same test are
        // not stacked; the returned fragment still holds its arguments.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        dialog.dismiss();
        idle(100);
        return dialog;
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void selectedRoutesVehiclesAreDrawnMovingAndCountedOnTheBadges() throws Exception {
        // commit writes at once, before start, so the first launch shows the count badges.
        Settings.getPreferences().edit().putBoolean("show_vehicles_count", true).commit();
        start();
        await(() -> vehicles().size() >= 4);
        List<Long> selected = CityBusApplication.getInstance().getSelectedRouteIds();
        Map<Long, Integer> counts = new HashMap<>();
        for (Marker vehicle : vehicles()) {
            assertTrue(selected.contains(routeOf(vehicle)));
            // Counts shown vehicles per route id.
            counts.merge(routeOf(vehicle), 1, Integer::sum);
        }
        for (int i = 0; i < selected.size(); i++) {
            TextView badge = row(R.id.map_routes_recycler, i).findViewById(R.id.route_count);
            // Each badge, in the list's order, must show the count of that route's vehicles on the
            // map.
            assertEquals(String.valueOf(counts.get(selected.get(i))), badge.getText().toString());
        }

        // The stand-in map tells its first camera idle on a user move: the vehicles then know the zoom.
        activity.findViewById(R.id.btn_zoom_in).performClick();
        // One vehicle of a route may be parked: the others move.
        List<Marker> markers = vehicles();
        List<LatLng> before = new ArrayList<>();
        for (Marker vehicle : markers) {
            before.add(vehicle.getPosition());
        }
        // 120 frames of 16 ms, about two seconds of animation.
        for (int frame = 0; frame < 120; frame++) {
            idle(16);
        }
        List<LatLng> after = new ArrayList<>();
        for (Marker vehicle : markers) {
            after.add(vehicle.getPosition());
        }
        // Passes when at least one marker moved.
        assertNotEquals(before, after);
    }

    @Test
    public void routeListShowsPathsOpensRouteInfoSelectionFavouritesAndFilters() throws Exception {
        start();
        await(() -> vehicles().size() >= 4);
        // Each tap on a row toggles that route's path and stops: row 0 shows one path with stop 5.
        row(R.id.map_routes_recycler, 0).performClick();
        assertEquals(1, shownPaths().size());
        assertNotNull(stopMarker(5));
        row(R.id.map_routes_recycler, 1).performClick();
        assertEquals(2, shownPaths().size());
        // Tapping row 1 again removes its path and stop 12 with it.
        row(R.id.map_routes_recycler, 1).performClick();
        assertEquals(1, shownPaths().size());
        assertNull(stopMarker(12));

        row(R.id.map_routes_recycler, 0).performLongClick();
        // A long press on row 0 opens route info for route 101.
        assertEquals(101L, takeDialog("routes_info_dialog").getArguments().getLong("route_id"));
        // The more button opens route selection on a tap and favourites on a long press.
        activity.findViewById(R.id.btn_more).performClick();
        takeDialog("routes_select_dialog");
        activity.findViewById(R.id.btn_more).performLongClick();
        takeDialog("favourites_dialog");

        // The quick filter keeps only the vehicles of the marked route; its long press unmarks all.
        View quickFilter = activity.findViewById(R.id.btn_quick_filter);
        // Row 0 is still marked here, so the quick filter keeps route 101 only.
        quickFilter.performClick();
        assertTrue(quickFilter.isSelected());
        for (Marker vehicle : vehicles()) {
            assertEquals(101L, routeOf(vehicle));
        }
        quickFilter.performLongClick();
        assertTrue(shownPaths().isEmpty());
        // After the long press no route is marked, and route 201's vehicles show again.
        assertTrue(vehicles().stream().anyMatch(v -> routeOf(v) == 201L));
    }

    @Test
    public void vehicleCardShowsTheTappedVehicleFollowsItAndOpensRouteInfo() throws Exception {
        start();
        await(() -> !vehicles().isEmpty());
        Marker vehicle = vehicles().get(0);
        ArrivalEstimator estimator = (ArrivalEstimator) vehicle.getTag();
        // The click must be consumed by the app.
        assertTrue(map.performMarkerClick(vehicle));
        idle(100);
        assertEquals(estimator.getPlates(), text(R.id.plates));
        assertEquals(estimator.getRoute().getName(), text(R.id.route));
        assertEquals(String.valueOf(estimator.getSpeed()), text(R.id.speed));
        // The last-updated field holds a plain number, expected under 60.
        assertTrue(Integer.parseInt(text(R.id.last_updated)) < 60);

        activity.findViewById(R.id.info).performClick();
        idle(100);
        // Tapping the card centres the camera on the vehicle.
        assertEquals(estimator.getPosition(), map.getCameraPosition().target);
        activity.findViewById(R.id.info).performLongClick();
        assertEquals(estimator.getRoute().getId(), takeDialog("routes_info_dialog").getArguments().getLong("route_id"));

        // A tap on the map lets the vehicle go.
        map.performMapClick(new LatLng(49.84, 24.02));
        idle(100);
        // The tap clears the selection in the fragment's view model.
        assertNull(fragment.getViewModel().selectedMapItem.getValue());
    }

    @Test
    public void stopSheetListsArrivalsFiltersSavesFavouriteFollowsAndMaximizes() throws Exception {
        start();
        await(() -> vehicles().size() >= 4);
        // Showing route 101's path makes stop 4's marker visible to tap.
        row(R.id.map_routes_recycler, 0).performClick();
        map.performMarkerClick(stopMarker(4));
        RecyclerView arrivals = activity.findViewById(R.id.list);
        await(() -> arrivals.getAdapter().getItemCount() > 0);
        assertEquals("Opera", text(R.id.name));
        // A copy, so later adapter updates cannot change the list being checked.
        List<ArrivalEstimate> items = new ArrayList<>(((TrackingStopAdapter) arrivals.getAdapter()).getItems());
        for (int i = 1; i < items.size(); i++) {
            // Arrivals are ordered by delay, allowing 30 s of slack between neighbours.
            assertTrue(items.get(i - 1).getDelay() <= items.get(i).getDelay() + 30);
        }
        // Route 201 must be present, so the type filter below has something to hide.
        assertTrue(items.stream().anyMatch(e -> e.getVehicle().getRoute().getId() == 201L));
        // Stop 4 has trams and trolleybuses: only those type chips show; unticking trolleybuses hides them.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_vehicle_type_2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.filter_vehicle_type_1).getVisibility());
        activity.findViewById(R.id.filter_vehicle_type_2).performClick();
        // The list refreshes asynchronously, so the test waits until only route 101 is left.
        await(() -> ((TrackingStopAdapter) arrivals.getAdapter()).getItems().stream()
                .allMatch(e -> e.getVehicle().getRoute().getId() == 101L));
        // Ticked again so later steps see every arrival.
        activity.findViewById(R.id.filter_vehicle_type_2).performClick();

        activity.findViewById(R.id.add_favourite).performClick();
        // The favourite is saved straight to the database.
        assertNotNull(CityBusApplication.getDatabase().getFavStop(4));

        ArrivalEstimator first = ((TrackingStopAdapter) arrivals.getAdapter()).getItems().get(0).getVehicle();
        // Tapping the first arrival's badge selects that vehicle and moves the camera to it.
        row(R.id.list, 0).findViewById(R.id.badge).performClick();
        idle(100);
        assertEquals(first, fragment.getViewModel().selectedMapItem.getValue());
        assertEquals(first.getPosition(), map.getCameraPosition().target);

        activity.onBackPressed();
        // Back closes the stop: the selected stop is cleared at once and the sheet hides after its
        // animation.
        assertNull(fragment.getViewModel().selectedStop.getValue());
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        await(() -> sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());

        map.performMarkerClick(stopMarker(4));
        idle(100);
        // Maximizing replaces the page with a stop page for stop 4.
        activity.findViewById(R.id.maximize).performClick();
        idle(500);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof StopSmartFragment);
        assertEquals(4L, page.getArguments().getLong("stop_id"));
    }

    @Test
    public void mapControlsZoomLocateChangeLayersAndKeepTheCamera() throws Exception {
        loadCity();
        MaterialShowcaseTutorial.resetTutorial(false);
        // Permission and device position are set before launch, so the map starts with its
        // location layer on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        placeDeviceAt(49.8413, 24.015);
        launch();

        float zoom = map.getCameraPosition().zoom;
        activity.findViewById(R.id.btn_zoom_in).performClick();
        // Each zoom button changes the zoom by exactly one level.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.001);
        activity.findViewById(R.id.btn_zoom_out).performClick();
        assertEquals(zoom, map.getCameraPosition().zoom, 0.001);

        assertTrue(map.isMyLocationEnabled());
        activity.findViewById(R.id.btn_location).performClick();
        idle(100);
        // The location button centres the camera on the device position.
        assertEquals(49.8413, map.getCameraPosition().target.latitude, 1e-6);

        MapScaleView scale = activity.findViewById(R.id.map_scale);
        assertEquals(View.VISIBLE, scale.getVisibility());
        activity.findViewById(R.id.btn_map_config).performClick();
        idle(200);
        DialogFragment layers = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("map_layers_dialog");
        AlertDialog dialog = (AlertDialog) layers.getDialog();
        ((RadioGroup) dialog.findViewById(R.id.map_type)).check(R.id.map_type_hybrid);
        ((CheckBox) dialog.findViewById(R.id.map_traffic)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.map_scale)).setChecked(false);
        // The choices in the layers dialog only take effect on its positive button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(map.isTrafficEnabled());
        // Turning the scale off makes it INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, scale.getVisibility());

        // The camera is saved a second after it settles, and the next start opens there.
        CameraPosition there = new CameraPosition(new LatLng(49.8425, 24.026), 15f, 0, 0);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(there));
        // Polls until the saved camera holds the new zoom.
        await(() -> Settings.getMapCameraPosition().zoom == 15f);
        launch();
        // The relaunched map opens at the saved position and zoom.
        assertEquals(49.8425, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(15f, map.getCameraPosition().zoom, 0.001);

        // A long press on the location button opens the stops near the user.
        activity.findViewById(R.id.btn_location).performLongClick();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StopsMapFragment);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof StopsMapFragment);
        // The stops page receives the device position as its "position" argument.
        assertEquals(new LatLng(49.8413, 24.015), page.getArguments().getParcelable("position"));
    }

    @Test
    public void databaseUpdateShowsSnackbarAndWhatsNewWaitsForTheTutorial() throws Exception {
        loadCity();
        // Written before launch; the first launch shows the tutorial and no what's-new dialog.
        Settings.getPreferences().edit().putInt("whats_new_version", 3300).commit();
        launch();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("info_dialog"));
        // Skipping the tutorial leads to the route selection dialog.
        activity.findViewById(R.id.showcase_skip).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("routes_select_dialog") != null);
        takeDialog("routes_select_dialog");
        launch();
        // On the next launch, with the tutorial done, the what's-new dialog appears.
        DialogFragment whatsNew = takeDialog("info_dialog");
        assertEquals(R.string.whats_new, whatsNew.getArguments().getInt("resource_title"));

        // A routes update for route 101 is posted on the default EventBus, as the database update
        // would.
        org.greenrobot.eventbus.EventBus.getDefault().post(new RoutesUpdatedEvent(new ArrayList<>(Collections.singletonList(101L))));
        await(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.db_updated), message.getText().toString());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(activity.isFinishing());
        // The snackbar action finishes the activity and starts MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noSelectedRouteRaisesTheStatusFlagAndClearsTheMap() throws Exception {
        start();
        await(() -> !vehicles().isEmpty());
        // An empty selection empties the map and the route list and shows the status flag.
        CityBusApplication.getInstance().setSelectedRoutes(new ArrayList<>());
        await(() -> vehicles().isEmpty());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.map_routes_recycler)).getAdapter().getItemCount());
        View status = activity.findViewById(R.id.status);
        assertEquals(View.VISIBLE, status.getVisibility());
        status.performClick();
        // Tapping the flag explains that no route is selected.
        assertEquals(activity.getString(R.string.tracking_status_no_routes_text),
                takeDialog("info_dialog").getArguments().getString("message"));

        // Selecting route 202 alone brings vehicles back and hides the flag.
        CityBusApplication.getInstance().setSelectedRoutes(new ArrayList<>(Collections.singletonList(202L)));
        await(() -> !vehicles().isEmpty() && status.getVisibility() == View.GONE);
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void zoomedInMapAsksOnlyForVehiclesInView() throws Exception {
        start();
        await(() -> vehicles().size() >= 4);
        // Zoomed in on Riasne, where no selected route runs, the answer for the view is empty.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.859, 23.968), 16f));
        await(() -> vehicles().isEmpty());
        assertTrue(vehicles().isEmpty());
        // Zooming out to 13 from the same centre brings the selected routes' vehicles back.
        map.moveCamera(CameraUpdateFactory.zoomTo(13f));
        await(() -> vehicles().size() >= 4);
        assertTrue(vehicles().size() >= 4);
    }

    @Test
    public void singleSelectModeShowsOnePathAtATime() throws Exception {
        start();
        // Written after start; it applies from the next row tap.
        Settings.getPreferences().edit().putBoolean("multiple_paths_enabled", false).commit();
        row(R.id.map_routes_recycler, 0).performClick();
        row(R.id.map_routes_recycler, 1).performClick();
        assertEquals(1, shownPaths().size());
        assertNull(stopMarker(5));
        assertNotNull(stopMarker(12));
        // Tapping row 1 deselected route 101, whose path and stop 5 are gone.
        assertFalse(CityBusApplication.getInstance().getRouteCache().getRoute(101L).isSelected());
    }
}
