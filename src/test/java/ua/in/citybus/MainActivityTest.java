/*
 * Launches the main activity with a loaded city and checks the screen a user sees first. That
 * screen is the tracking map, whose route list shows exactly the selected routes. The test then
 * drives the navigation drawer and checks that each item swaps the matching page into the fragment
 * container.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.map.TrackingMapFragment;
import routes.RoutesFragment;
import search.SearchFragment;
import stops.StopsMapFragment;
import ua.in.citybus.lviv.R;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsOnTrackingMapWithSelectedRoutesThenOpensDrawerPages() throws Exception {
        // The city must be loaded before the activity is built, or the selection would be empty
        // and the item count check below would not prove anything.
        loadCity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tracking_fragment") instanceof TrackingMapFragment);
        RecyclerView routes = activity.findViewById(R.id.map_routes_recycler);
        // The list is expected to hold one row per selected route id, so its adapter count must
        // equal the size of the selection.
        assertEquals(CityBusApplication.getInstance().getSelectedRouteIds().size(), routes.getAdapter().getItemCount());
        assertTrue(routes.getAdapter().getItemCount() > 0);

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // items and pages are paired by index, so both arrays must keep the same length and order.
        int[] items = {R.id.nav_routes, R.id.nav_search, R.id.nav_stops};
        Class<?>[] pages = {RoutesFragment.class, SearchFragment.class, StopsMapFragment.class};
        for (int i = 0; i < items.length; i++) {
            // Calls the activity's drawer callback directly instead of clicking, then idles so the
            // fragment transaction is committed before the container is inspected.
            activity.onNavigationItemSelected(drawer.getMenu().findItem(items[i]));
            idle(500);
            assertTrue(pages[i].isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
        }
    }
}
