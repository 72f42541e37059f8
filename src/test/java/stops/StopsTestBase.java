/*
 * Shared setup for the stops tests. launch loads the city data, resets the tutorial and builds
 * MainActivity; page() and v() then reach the fragment in fragment_container and its views.
 * showStopsMap switches to the stops page through the drawer handler and returns its GoogleMap
 * once stop markers exist. stopMarker and selectStop find and tap a stop's marker. Static state a
 * test can change (the arrivals filter mask, the last location) is reset around each test.
 */
package stops;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import app.settings.CityRepository;
import app.settings.Settings;
import ua.in.citybus.AppTestBase;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;

/** Starts the app on the tracking map with city 4 loaded and the tutorial done; helpers for the stops pages. */
abstract class StopsTestBase extends AppTestBase {
    MainActivity activity;

    @Before
    public void resetFilter() {
        // The arrivals filter mask is static: each test starts from the stored default.
        ReflectionHelpers.setStaticField(StopFilterViewModel.class, "filterFlags", Settings.getStopsSmartFilterValue());
    }

    @After
    public void forgetLocation() {
        // Clears any position a test set with placeDeviceAt, so the next test starts with none.
        FusedLocationProviderClient.setLastLocation(null);
    }

    MainActivity launch() throws Exception {
        loadCity();
        MaterialShowcaseTutorial.resetTutorial(false);
        // setup() takes the activity to the resumed, visible state; half a second of looper time
        // lets its first posted work run.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        return activity;
    }

    static CityRepository db() {
        return CityBusApplication.getDatabase();
    }

    Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A view of the page on screen. */
    <T extends View> T v(int id) {
        // Throws NullPointerException if the container holds no fragment or the fragment has no
        // view yet.
        return page().getView().findViewById(id);
    }

    /** Opens the stops map from the drawer and returns its map once the stops are drawn. */
    GoogleMap openStopsMap() throws Exception {
        launch();
        return showStopsMap();
    }

    GoogleMap showStopsMap() throws Exception {
        // Calls the activity's drawer handler directly with the nav_stops item instead of opening
        // the drawer; the cast below fails if a different page ends up in the container.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_stops));
        idle(500);
        return mapOf((StopsMapFragment) page());
    }

    static GoogleMap mapOf(StopsMapFragment page) throws Exception {
        // getMapAsync answers through a callback, so a one-element array carries the map out. The
        // looper runs so that the callback fires, and stop 1's marker is then the sign that the
        // stops are drawn.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentByTag("stops_map_fragment")).getMapAsync(m -> map[0] = m);
        idle(100);
        await(() -> stopMarker(map[0], 1) != null);
        return map[0];
    }

    /** The marker drawn for one stop (not the selection marker), or null. */
    static Marker stopMarker(GoogleMap map, long stopId) {
        for (Marker marker : map.getMarkers()) {
            // A z below 1 leaves out the selection marker that sits on the same position. The
            // first match in map order wins, and the stop is looked up in the database on each
            // pass.
            if (marker.getZIndex() < 1 && marker.getPosition().equals(db().getStop(stopId).getPosition())) {
                return marker;
            }
        }
        return null;
    }

    void selectStop(GoogleMap map, long stopId) {
        // If no marker matches, null is passed straight to performMarkerClick.
        map.performMarkerClick(stopMarker(map, stopId));
        idle(500);
    }
}
