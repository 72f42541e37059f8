/*
 * Drives the stops map page through user jobs, each test starting the app through the base class
 * and then acting on the GoogleMap and the page's views. Marker z-index tells the marker kinds
 * apart (clusters 0, plain stops 0.1, favourites 0.5, the selection 1), so both stopMarker and the
 * cluster search below depend on it. Results are checked on screen (sheet text, camera, marker
 * icon and z) and in the city database from db(). Navigation is checked by which fragment page()
 * holds after each click or back press.
 */
package stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.clustering.ClusterManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.map.TrackingMapFragment;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;

public class StopsMapJobsTest extends StopsTestBase {

    /**
     * Counts only the visible markers, because getMarkers() also returns the stop markers hidden
     * while clustered; an empty map gives 0.
     */
    private int visibleMarkers(GoogleMap map) {
        int n = 0;
        for (Marker marker : map.getMarkers()) {
            n += marker.isVisible() ? 1 : 0;
        }
        return n;
    }

    /** The icon the stops map has for favourite stops (markerColor1). */
    private Object favouriteIcon() {
        // Reads the page's private cluster manager and its renderer's iconFavourite field by
        // reflection, so that a marker's icon can be compared by identity with assertSame.
        ClusterManager<?> clusters = ReflectionHelpers.getField(page(), "clusterManager");
        return ReflectionHelpers.getField(clusters.getRenderer(), "iconFavourite");
    }

    @Test
    public void allStopsAreClusteredWhenZoomedOutAndSearchShowsTheChosenStop() throws Exception {
        GoogleMap map = openStopsMap();
        int stops = db().getStops().size();
        // Before zooming out, every stop must show as its own marker; waiting on the count avoids
        // racing the background rendering.
        await(() -> visibleMarkers(map) == stops);
        for (Stop stop : db().getStops()) {
            assertNotNull(stop.getName(), stopMarker(map, stop.getId()));
        }

        // Three zoom-out clicks take the camera far enough out that some stops merge, which the
        // next wait detects as a falling visible count.
        for (int i = 0; i < 3; i++) {
            v(R.id.btn_zoom_out).performClick();
        }
        await(() -> visibleMarkers(map) < stops);
        // Keeps the last visible z-0 marker found; if there is none, cluster stays null and the
        // click assertion below fails.
        Marker cluster = null;
        for (Marker marker : map.getMarkers()) {
            // Stops lie at z 0.1 (0.5 for favourites), the selection at 1: clusters keep 0.
            if (marker.isVisible() && marker.getZIndex() == 0) {
                cluster = marker;
            }
        }
        float zoom = map.getCameraPosition().zoom;
        // A cluster click must be consumed (true) and must zoom in, after which all stops are
        // single markers again.
        assertTrue(map.performMarkerClick(cluster));
        assertTrue(map.getCameraPosition().zoom > zoom);
        await(() -> visibleMarkers(map) == stops);

        AutoCompleteTextView search = v(R.id.stops_search);
        // The search button is clicked first, because text typed without it gets no suggestions
        // (see the search test below).
        v(R.id.stops_search_button).performClick();
        search.setText("pidz");
        await(search::isPopupShowing);
        assertEquals(1, search.getAdapter().getCount());
        // The suggestion list lives in the private mPopup of AutoCompleteTextView; clicking its
        // first row picks the single match.
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView();
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        idle(500);
        // Stop 10 is the match: the camera must centre on it, and the first marker in map order
        // must be visible at its position.
        Stop pidzamche = db().getStop(10);
        assertEquals("Pidzamche", ((TextView) v(R.id.name)).getText().toString());
        assertEquals(pidzamche.getPosition(), map.getCameraPosition().target);
        assertTrue(map.getMarkers().get(0).isVisible());
        assertEquals(pidzamche.getPosition(), map.getMarkers().get(0).getPosition());
    }

    @Test
    public void stopSheetListsRoutesByTypeTogglesFavouriteOpensArrivalsAndBackLeavesStepByStep() throws Exception {
        GoogleMap map = openStopsMap();
        selectStop(map, 4);
        assertEquals("Opera", ((TextView) v(R.id.name)).getText().toString());
        RecyclerView routes = v(R.id.stops_routes);
        // The sheet list interleaves type headers and route rows: even positions are headers read
        // from stops_routes_type_name, odd positions are routes read from route_name, e.g.
        // position 2 is the "Tram" header and position 3 is route "1".
        String[] rows = {"Trolleybus", "22", "Tram", "1"};
        assertEquals(rows.length, routes.getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            View row = routes.findViewHolderForAdapterPosition(i).itemView;
            TextView text = row.findViewById(i % 2 == 0 ? R.id.stops_routes_type_name : R.id.route_name);
            assertEquals(rows[i], text.getText().toString());
        }

        // Position 1 is route row "22"; clicking it must open routes_info_dialog with route id 201
        // in its arguments.
        routes.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(500);
        DialogFragment info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_info_dialog");
        assertEquals(201, info.getArguments().getLong("route_id"));
        info.dismissAllowingStateLoss();
        idle(500);

        Marker opera = stopMarker(map, 4);
        // The same add_favourite button toggles. The first click stores a FavStop for stop 4 and
        // lifts the same marker instance to z 0.5 with the favourite icon. The second click
        // deletes the FavStop and drops the marker back to 0.1.
        v(R.id.add_favourite).performClick();
        assertNotNull(db().getFavStop(4));
        assertEquals(0.5f, opera.getZIndex(), 0);
        assertSame(favouriteIcon(), ReflectionHelpers.getField(opera, "icon"));
        v(R.id.add_favourite).performClick();
        assertNull(db().getFavStop(4));
        assertEquals(0.1f, opera.getZIndex(), 0);

        // stops_smart opens StopSmartFragment for the selected stop, which still shows the stop's
        // name.
        v(R.id.stops_smart).performClick();
        idle(500);
        assertTrue(page() instanceof StopSmartFragment);
        assertEquals("Opera", ((TextView) v(R.id.name)).getText().toString());
        // Each back press leaves one layer: arrivals return to the map with the sheet collapsed,
        // the next press hides the sheet, and the third goes to the tracking map.
        activity.onBackPressed();
        idle(500);
        assertTrue(page() instanceof StopsMapFragment);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(v(R.id.bottom_sheet));
        await(() -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED);
        assertEquals("Opera", ((TextView) v(R.id.name)).getText().toString());
        activity.onBackPressed();
        await(() -> sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);
        // await returns without failing when its time runs out, so this assertion is the check
        // that fails if the sheet never hides.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        activity.onBackPressed();
        idle(500);
        assertTrue(page() instanceof TrackingMapFragment);
    }

    @Test
    public void longPressOnTheTrackingMapsLocationButtonShowsTheStopsAroundThePosition() throws Exception {
        // The permission and the last known position are set before launch so that the long press
        // can centre the map on that position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        placeDeviceAt(49.8423, 24.027);
        launch();
        // A long press on the tracking map's location button, not a plain click, opens the stops
        // map.
        activity.findViewById(R.id.btn_location).performLongClick();
        await(() -> page() instanceof StopsMapFragment);
        GoogleMap map = mapOf((StopsMapFragment) page());
        await(() -> stopMarker(map, 4) != null);
        // The camera must sit on the device position at zoom 15. Stop 4 must lie inside the
        // visible bounds and stop 31 outside them, which shows that the view is limited to the
        // area around the position.
        assertEquals(new LatLng(49.8423, 24.027), map.getCameraPosition().target);
        assertEquals(15, map.getCameraPosition().zoom, 0);
        LatLngBounds around = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(around.contains(stopMarker(map, 4).getPosition()));
        assertFalse(around.contains(db().getStop(31).getPosition()));
        assertEquals(View.VISIBLE, v(R.id.btn_location_container).getVisibility());
    }

    @Test
    public void searchSkipsQueriesOfThreeLettersAndTextTypedWithoutFocus() throws Exception {
        openStopsMap();
        AutoCompleteTextView search = v(R.id.stops_search);
        search.setText("pidz");
        // Sleeping in real time and then idling the looper gives any background query time to post
        // a result, so the negative check means something.
        Thread.sleep(1000);
        idle(100);
        assertFalse(search.isPopupShowing());
        v(R.id.stops_search_button).performClick();
        // Three letters after focus still give no popup; the fourth letter on the next step does.
        search.setText("pid");
        Thread.sleep(1000);
        idle(100);
        assertFalse(search.isPopupShowing());
        search.setText("pidz");
        await(search::isPopupShowing);
        assertTrue(search.isPopupShowing());
    }

    @Test
    public void aStoredFavouriteIsRemovedByItsStopSoOtherFavouritesStayRemovable() throws Exception {
        launch();
        FavStop opera = new FavStop("Opera", 4);
        db().saveFavStop(opera);
        // The favourite's own id names another stop: removing by that id would drop the wrong entry.
        long otherId = opera.getId();
        db().saveFavStop(new FavStop(db().getStop(otherId).getName(), otherId));
        // The map opens after both favourites are stored, so its markers are first drawn with stop
        // 4 already at z 0.5 with the favourite icon.
        GoogleMap map = showStopsMap();
        assertEquals(0.5f, stopMarker(map, 4).getZIndex(), 0);
        assertSame(favouriteIcon(), ReflectionHelpers.getField(stopMarker(map, 4), "icon"));

        // Each add_favourite click on a favourite stop deletes its entry, so after both clicks
        // both lookups must be null and the other stop's marker must be back at 0.1.
        selectStop(map, 4);
        v(R.id.add_favourite).performClick();
        selectStop(map, otherId);
        v(R.id.add_favourite).performClick();
        assertNull(db().getFavStop(4));
        assertNull(db().getFavStop(otherId));
        assertEquals(0.1f, stopMarker(map, otherId).getZIndex(), 0);
    }

    @Test
    public void aMapTapHidesTheStopSheetFirstThenTogglesThePanels() throws Exception {
        GoogleMap map = openStopsMap();
        // A ViewModelProvider with the page as owner returns the same MapStateViewModel instance
        // the page uses, so its live values can be read directly.
        MapStateViewModel state = new ViewModelProvider(page()).get(MapStateViewModel.class);
        selectStop(map, 4);
        // While a stop is selected, a tap only hides the sheet and clears the selection, leaving
        // mapVisible true; later taps, with nothing selected, flip mapVisible each time.
        map.performMapClick(new LatLng(49.83, 24.0));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, (int) state.sheetState.getValue());
        assertNull(state.selectedStop.getValue());
        assertTrue(state.mapVisible.getValue());
        map.performMapClick(new LatLng(49.83, 24.0));
        assertFalse(state.mapVisible.getValue());
        map.performMapClick(new LatLng(49.83, 24.0));
        assertTrue(state.mapVisible.getValue());
    }
}
