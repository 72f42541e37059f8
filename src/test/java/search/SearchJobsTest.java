/*
 * Robolectric tests of the search page, which picks points A and B by map taps, stop markers,
 * dragging, the device location or address fields, and then finds direct and one-transfer trips
 * between them. openSearch starts the app with location permission and captures the page's
 * GoogleMap, so tests can drive it with performMapClick and marker calls and then check the view
 * model, markers and circles. The address tests cover the daily limit on address lookups, kept as
 * timestamps in Settings. The last tests run RoutesViewModel on its own to check which trips the
 * search returns for a given radius and set of vehicle types.
 */
package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.map.TrackingMapFragment;
import app.settings.Analytics;
import app.settings.Settings;
import ua.in.citybus.AppTestBase;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.model.Itinerary;

public class SearchJobsTest extends AppTestBase {
    /**
     * STOP_1 shares its latitude with westOfStop1 in the radius test, so the distance between them
     * comes from longitude alone.
     */
    private static final LatLng STOP_1 = new LatLng(49.8397, 23.995);
    private static final LatLng STOP_5 = new LatLng(49.842, 24.0365);

    private MainActivity activity;
    private SearchFragment fragment;
    private AddressSearchViewModel model;
    /**
     * Replaced whenever a test captures another map, such as the trip map dialog's or the search
     * page's recreated one, so helpers like markers read the latest capture.
     */
    private GoogleMap map;

    /** Starts the app on a loaded city (tutorial skipped, location allowed) and opens page 3. */
    private void openSearch() throws Exception {
        loadCity();
        MaterialShowcaseTutorial.resetTutorial(false);
        // Granted before the activity starts, so the page is created with location permission
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        activity.showPage(3);
        idle(500);
        fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("search_fragment");
        model = new ViewModelProvider(fragment).get(AddressSearchViewModel.class);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag("search_map_fragment")).getMapAsync(m -> map = m);
        // The idle lets the getMapAsync callback assign map before tests use it.
        idle(100);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    private long markers(float zIndex) {
        // Counts visible markers at one z-index; in these tests stop markers use 0 and the A/B
        // point markers use 1.
        return map.getMarkers().stream().filter(m -> m.getZIndex() == zIndex && m.isVisible()).count();
    }

    @After
    public void noLocation() {
        // Clears the device location that placeDeviceAt may set, so the next test starts with none
        // available.
        FusedLocationProviderClient.setLastLocation(null);
    }

    @Test
    public void pointsSetByTapStopMarkerDragLocationSwapAndClear() throws Exception {
        openSearch();
        // Two zoom steps bring the camera close enough for stop markers to load.
        click(R.id.btn_zoom_in);
        click(R.id.btn_zoom_in);
        await(() -> markers(0f) > 0);
        Marker stop = map.getMarkers().stream().filter(m -> m.getZIndex() == 0f).findFirst().get();
        // Clicking a stop marker sets A to that stop, and the map tap that follows fills the still
        // empty B.
        assertTrue(map.performMarkerClick(stop));
        assertEquals(stop.getPosition(), model.positionA.getValue());
        map.performMapClick(STOP_1);
        assertEquals(STOP_1, model.positionB.getValue());
        assertEquals(2, markers(1f));
        // Each point gets a circle of the search radius, 250 here.
        assertEquals(2, map.getCircles().size());
        assertEquals(250, map.getCircles().get(0).getRadius(), 0);

        LatLng moved = new LatLng(49.84, 24.0);
        // Dragging B's marker moves B and its circle together.
        map.performMarkerDrag(map.getMarkers().stream().filter(m -> m.getPosition().equals(STOP_1)).findFirst().get(), moved);
        assertEquals(moved, model.positionB.getValue());
        assertEquals(moved, map.getCircles().get(1).getCenter());
        click(R.id.search_swap);
        assertEquals(moved, model.positionA.getValue());
        assertEquals(stop.getPosition(), model.positionB.getValue());

        click(R.id.search_clear_a);
        assertNull(model.positionA.getValue());
        // No last location is set yet, so the current-location button only toasts; after
        // placeDeviceAt it fills the cleared A.
        click(R.id.search_current);
        assertEquals("Your location is not available", ShadowToast.getTextOfLatestToast());
        placeDeviceAt(49.8413, 24.015);
        click(R.id.search_current);
        assertEquals(new LatLng(49.8413, 24.015), model.positionA.getValue());

        // Clearing both points also removes their markers and circles.
        click(R.id.search_clear);
        assertNull(model.positionA.getValue());
        assertNull(model.positionB.getValue());
        assertEquals(0, markers(1f));
        assertEquals(0, map.getCircles().size());
    }

    /** Waits for the offers an address field shows after the action (the field waits 1 s after typing). */
    private ListAdapter offers(int field, Runnable action) throws InterruptedException {
        // Taking the adapter reference before the action makes the wait end only when the field
        // installs a new adapter, that is, a fresh list of offers.
        AutoCompleteTextView view = activity.findViewById(field);
        ListAdapter before = view.getAdapter();
        action.run();
        await(() -> view.getAdapter() != before);
        return view.getAdapter();
    }

    private void pick(int field, int position) {
        AutoCompleteTextView view = activity.findViewById(field);
        // setListSelection marks the offer at that position and performCompletion commits it.
        view.setListSelection(position);
        idle(100);
        view.performCompletion();
        idle(100);
    }

    private void type(int field, String text) {
        ((AutoCompleteTextView) activity.findViewById(field)).setText(text);
    }

    @Test
    public void addressFieldsOfferStopsAndPlacesWithinDailyLimit() throws Exception {
        openSearch();
        ListAdapter offers = offers(R.id.search_address_a, () -> type(R.id.search_address_a, "Oper"));
        // Typing offers the matching stops plus a final "Search by address" entry; picking the
        // stop sets A with its name and position.
        assertEquals("[Opera, Search by address]", names(offers));
        pick(R.id.search_address_a, 0);
        await(() -> model.positionA.getValue() != null);
        assertEquals("Opera", model.addressA.getValue());
        assertEquals(49.8425, model.positionA.getValue().latitude, 1e-5);

        assertEquals("[Rynok, Search by address]", names(offers(R.id.search_address_b, () -> type(R.id.search_address_b, "Rynok"))));
        // Picking the "Search by address" entry (position 1) does not set B; it replaces the
        // offers with places found for the typed text, and the place picked next sets B and counts
        // one address search in Settings.
        ListAdapter places = offers(R.id.search_address_b, () -> pick(R.id.search_address_b, 1));
        assertEquals("[Rynok, Rynok Square]", names(places));
        pick(R.id.search_address_b, 1);
        await(() -> model.positionB.getValue() != null);
        assertEquals(new LatLng(49.8419, 24.0316), model.positionB.getValue());
        assertEquals("Rynok Square", model.addressB.getValue());
        assertEquals(1, Settings.getSearchTimestamps().size());
    }

    private static String names(ListAdapter offers) {
        // Renders each offer's view to read its name, which gives a string such as "[Opera, Search
        // by address]" to compare directly.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < offers.getCount(); i++) {
            names.add(((TextView) offers.getView(i, null, null).findViewById(R.id.name)).getText().toString());
        }
        return names.toString();
    }

    @Test
    public void addressSearchIsNotOfferedPastTheDailyLimitTillADayPasses() throws Exception {
        // The oldest search turns a day old 15 s from now (the timestamps follow the wall clock).
        long oldestExpires = System.currentTimeMillis() + 15000;
        // Worked example: the first timestamp is oldestExpires minus 24 h, so it is 23 h 59 min 45
        // s old now. The loop adds one stamp per earlier minute until the list holds exactly
        // getSearchLimit() entries, which uses up today's quota.
        List<Long> today = new ArrayList<>(Arrays.asList(oldestExpires - 24 * 60 * 60 * 1000L));
        for (int i = 1; i < Analytics.getSearchLimit(); i++) {
            today.add(System.currentTimeMillis() - i * 60000L);
        }
        Settings.setSearchTimestamps(today);
        openSearch();
        // At the limit the address entry is not offered, only the stop match.
        assertEquals("[Opera]", names(offers(R.id.search_address_a, () -> type(R.id.search_address_a, "Oper"))));
        // Sleeping past oldestExpires makes the first stamp more than a day old, which frees one
        // search, so the entry comes back for field B.
        Thread.sleep(Math.max(0, oldestExpires - System.currentTimeMillis()));
        assertEquals("[Rynok, Search by address]", names(offers(R.id.search_address_b, () -> type(R.id.search_address_b, "Rynok"))));
    }

    @Test
    public void searchSettingsOfferCityTypesAndSaveOnOkOnly() throws Exception {
        openSearch();
        // A map tap sets a point first, so a circle exists for the radius check at the end.
        map.performMapClick(STOP_1);
        ListView types = openConfig();
        // Three vehicle types are listed although four are saved; toggling one and cancelling with
        // button2 leaves all four stored.
        assertEquals(3, types.getAdapter().getCount());
        toggle(types, 2);
        types.getRootView().findViewById(android.R.id.button2).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("search_config_dialog") == null);
        assertEquals(4, Settings.getSearchVehicleTypes().size());

        types = openConfig();
        // OK (button1) saves both the toggle and the radius: progress 350 becomes a radius of 450,
        // which the existing circle takes on.
        toggle(types, 2);
        ((SeekBar) types.getRootView().findViewById(R.id.seekbar)).setProgress(350);
        types.getRootView().findViewById(android.R.id.button1).performClick();
        idle(100);
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "4")), Settings.getSearchVehicleTypes());
        assertEquals(450, Settings.getSearchRadius());
        assertEquals(450, map.getCircles().get(0).getRadius(), 0);
    }

    private ListView openConfig() throws InterruptedException {
        click(R.id.search_config);
        // The dialog is attached asynchronously, and the idle lets its list lay out before its
        // views are used.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("search_config_dialog") != null);
        idle(100);
        return ((SearchConfigDialog) activity.getSupportFragmentManager().findFragmentByTag("search_config_dialog"))
                .getView().findViewById(R.id.search_vehicle_types);
    }

    private static void toggle(ListView list, int position) {
        // Passes a freshly built item view rather than a laid-out child, so the position alone
        // decides which type is toggled.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** Sets points by map taps and presses Find; returns once the results page's search is done. */
    private void find(LatLng... taps) throws InterruptedException {
        for (LatLng tap : taps) {
            map.performMapClick(tap);
        }
        click(R.id.search_find);
        // Find opens the results page, whose own RoutesViewModel reports searchFinished once the
        // trips are computed; the idle then lets the list lay out.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("routes_search_list_fragment") != null);
        SearchResultsFragment results = (SearchResultsFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_search_list_fragment");
        RoutesViewModel trips = new ViewModelProvider(results).get(RoutesViewModel.class);
        await(() -> trips.searchFinished.getValue());
        idle(500);
    }

    @Test
    public void findShowsDirectAndTransferTripsWhoseRowsOpenRouteInfoAndMapAndApplyCheckedRoutes() throws Exception {
        openSearch();
        // A is set by address so the results page can be checked to keep the name Opera; B comes
        // from the tap in find.
        offers(R.id.search_address_a, () -> type(R.id.search_address_a, "Oper"));
        pick(R.id.search_address_a, 0);
        await(() -> model.positionA.getValue() != null);
        find(new LatLng(49.828, 24.029));
        assertEquals("Opera", ((TextView) activity.findViewById(R.id.search_address_a)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.search_progressbar).getVisibility());
        RecyclerView list = activity.findViewById(R.id.search_recycler);
        assertEquals(2, list.getChildCount());
        // Only transfer rows have a second badge, which tells the two result rows apart whatever
        // their order.
        View direct = list.getChildAt(0).findViewById(R.id.badge_b) == null ? list.getChildAt(0) : list.getChildAt(1);
        View transfer = list.getChildAt(0) == direct ? list.getChildAt(1) : list.getChildAt(0);
        assertEquals("22 Opera Stryiska", text(direct, R.id.route_name) + " " + text(direct, R.id.stop_a_start_name) + " " + text(direct, R.id.stop_b_finish_name));
        assertEquals("1 25 Lychakivska", text(transfer, R.id.route_name_a) + " " + text(transfer, R.id.route_name_b) + " " + text(transfer, R.id.stop_a_finish_name));

        // The second badge opens route info for the transfer's second route, 202. A tap on the row
        // opens a map dialog whose map is captured into map and must draw at least four polylines
        // for the trip.
        transfer.findViewById(R.id.badge_b).performClick();
        idle(500);
        DialogFragment info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_info_dialog");
        assertEquals(202L, info.getArguments().getLong("route_id"));
        info.dismiss();
        transfer.performClick();
        idle(500);
        RoutesMapDialog tripMap = (RoutesMapDialog) activity.getSupportFragmentManager().findFragmentByTag("routes_map_dialog");
        ((SupportMapFragment) tripMap.getChildFragmentManager().findFragmentByTag("routes_map_dialog_map")).getMapAsync(m -> map = m);
        idle(100);
        assertTrue(map.getPolylines().size() >= 4);
        tripMap.dismiss();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("routes_map_dialog") == null);

        // Result rows start checked. Unchecking both leaves nothing to apply, and rechecking the
        // transfer applies both of its routes, 101 and 202, and opens the tracking map.
        direct.findViewById(R.id.check).performClick();
        transfer.findViewById(R.id.check).performClick();
        activity.findViewById(R.id.search_fab).performClick();
        assertEquals("No routes selected", ShadowToast.getTextOfLatestToast());
        transfer.findViewById(R.id.check).performClick();
        activity.findViewById(R.id.search_fab).performClick();
        idle(500);
        assertEquals(new HashSet<>(Arrays.asList(101L, 202L)), new HashSet<>(CityBusApplication.getInstance().getSelectedRouteIds()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TrackingMapFragment);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchWithoutBothPointsOrTripsTellsTheUserAndBackShowsStopsOnTheNewMap() throws Exception {
        openSearch();
        // A single tap gives only one point, so Find only toasts.
        map.performMapClick(new LatLng(49.859, 23.968));
        click(R.id.search_find);
        assertEquals("Choose both points A and B", ShadowToast.getTextOfLatestToast());
        showStopsAround(STOP_1);
        // The second tap completes the pair, but no trip joins these points, so the empty state
        // shows instead of the list.
        find(new LatLng(49.82, 24.032));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_not_found).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.search_recycler).getVisibility());

        await(() -> fragment.getView() == null); // the map page's view goes once its exit transition ends
        click(R.id.search_back);
        await(() -> fragment.getView() != null);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag("search_map_fragment")).getMapAsync(m -> map = m);
        // The recreated view holds a new SupportMapFragment, so map is captured again just above,
        // and this idle lets that callback run before stop markers are checked on it.
        idle(100);
        showStopsAround(STOP_1);
    }

    /** Moves the camera close to the place and waits for the stop markers the map loads there. */
    private void showStopsAround(LatLng place) throws InterruptedException {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 16f));
        await(() -> markers(0f) > 0);
        assertTrue(markers(0f) > 0);
    }

    /** The trips the search finds from a to b with the radius and vehicle types of the settings. */
    private static List<Itinerary> trips(LatLng a, LatLng b) throws InterruptedException {
        // Built without a fragment, so it runs only the search on the current Settings and loaded
        // city; results is read once searchFinished is true.
        RoutesViewModel search = new RoutesViewModel();
        search.positionA.setValue(a);
        search.positionB.setValue(b);
        search.search();
        await(() -> search.searchFinished.getValue());
        return search.results.getValue();
    }

    @Test
    public void tripsStartAndEndAtStopsWithinTheRadius() throws Exception {
        loadCity();
        LatLng westOfStop1 = new LatLng(49.8397, 23.991);
        // westOfStop1 lies 0.004° of longitude west of STOP_1 on the same latitude, about 287 m at
        // 49.84° (0.004 × 111 320 m × cos 49.84°). At the default radius the search finds nothing,
        // but at 300 m the first trip starts at stop 1 on route 101.
        assertTrue(trips(westOfStop1, STOP_5).isEmpty());
        Settings.setSearchRadius(300);
        Itinerary trip = trips(westOfStop1, STOP_5).get(0);
        assertEquals(101L, trip.getRouteA().getId());
        assertEquals(1L, trip.getStartStopA().getId());
    }

    @Test
    public void tripWithoutDirectRouteTransfersWithinTheChosenVehicleTypes() throws Exception {
        loadCity();
        LatLng stop2 = new LatLng(49.8405, 24.005);
        LatLng stop13 = new LatLng(49.828, 24.029);
        List<String> transfers = new ArrayList<>();
        for (Itinerary trip : trips(stop2, stop13)) {
            // Every trip must change vehicles. Each is keyed as routeA>routeB@finish stop of
            // A/start stop of B, and both expected transfers change at a single stop (4 or 6).
            assertTrue(trip.isTransfer());
            transfers.add(trip.getRouteA().getId() + ">" + trip.getRouteB().getId() + "@" + trip.getFinishStopA().getId() + "/" + trip.getStartStopB().getId());
        }
        assertEquals(new HashSet<>(Arrays.asList("101>201@4/4", "101>202@6/6")), new HashSet<>(transfers));

        // Limiting the types to "1" and "2" removes at least one leg of every transfer, so nothing
        // is found.
        Settings.setSearchVehicleTypes(new HashSet<>(Arrays.asList("1", "2")));
        assertTrue(trips(stop2, stop13).isEmpty());
    }
}
