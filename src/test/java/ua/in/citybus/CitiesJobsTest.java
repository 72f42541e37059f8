/*
 * Tests the city choice flow between MainActivity and CitiesActivity: first start, switching city
 * from the drawer, the redirect when no city is set, and a failed download with retry. Each step
 * takes the intent that next(...) returns for the finishing activity and starts the following
 * activity with it. The state checked is the stored city id in Settings, plus the city and
 * selected route ids held by CityBusApplication.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import app.map.TrackingMapFragment;
import app.settings.Settings;
import ua.in.citybus.lviv.R;

public class CitiesJobsTest extends ShellTestBase {

    private static RecyclerView shownList(CitiesActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.cities_list);
        // Waits until the adapter has 3 cities and all 3 rows are laid out, because rows are then
        // read with getChildAt by position.
        await(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        return list;
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.city_name)).getText().toString();
    }

    @Test
    public void firstStartOpensTheDefaultCityAndDownloadsItsData() throws Exception {
        MainActivity activity = start(MainActivity.class, null).get();
        // Route 101 in the selection shows that the default city's data is loaded and its
        // selection restored.
        await(() -> CityBusApplication.getInstance().getSelectedRouteIds().contains(101L));
        idle(500);
        assertTrue(Settings.getCurrentDbVersion() > 0);
        assertFalse(activity.isFinishing());
        assertEquals(4, CityBusApplication.getCity().getId());
        assertTrue(CityBusApplication.getInstance().getSelectedRouteIds().contains(101L));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tracking_fragment") instanceof TrackingMapFragment);
    }

    @Test
    public void drawerCitiesItemListsServerCitiesAndSwitchesToTheChosenOneAfterDownload() throws Exception {
        ActivityController<MainActivity> controller = launchMain(null);
        MainActivity main = controller.get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_cities).isVisible());
        // The cities item finishes MainActivity, which is then taken through pause, stop and
        // destroy before CitiesActivity starts.
        drawer.getMenu().performIdentifierAction(R.id.nav_cities, 0);
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();

        CitiesActivity cities = start(CitiesActivity.class, next(main, CitiesActivity.class)).get();
        RecyclerView list = shownList(cities);
        assertEquals("Lviv", name(list, 0));
        // Row 0 is the current city (Lviv, with city_current shown) and row 1 is another city
        // (Rivne, with it gone).
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.city_current).getVisibility());
        assertEquals("Rivne", name(list, 1));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.city_current).getVisibility());

        // Tapping a city shows the progress panel; the activity finishes only after the download
        // reaches 100, with city id 7 stored.
        list.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, cities.findViewById(R.id.progress_container).getVisibility());
        await(cities::isFinishing);
        assertEquals(100, ((ProgressBar) cities.findViewById(R.id.progress)).getProgress());
        assertEquals(7, Settings.getCityId());

        Intent open = next(cities, MainActivity.class);
        // The intent back to MainActivity carries FLAG_ACTIVITY_CLEAR_TOP, and the new activity
        // shows city 7 with only route 701 selected.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity switched = start(MainActivity.class, open).get();
        idle(500);
        assertFalse(switched.isFinishing());
        assertEquals(7, CityBusApplication.getCity().getId());
        assertEquals("[701]", CityBusApplication.getInstance().getSelectedRouteIds().toString());
    }

    @Test
    public void withoutChosenCityMainSendsToCities() {
        Settings.setCityId(0);
        MainActivity main = start(MainActivity.class, null).get();
        next(main, CitiesActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void cityWithDataIsChosenAtOnceFailedDownloadOffersRetryAndBackReturnsToTheCity() throws Exception {
        // With city 4's data already loaded, tapping row 0 finishes the activity at once with no
        // progress step.
        loadCity();
        CitiesActivity cities = start(CitiesActivity.class, null).get();
        shownList(cities).getChildAt(0).performClick();
        assertTrue(cities.isFinishing());
        next(cities, MainActivity.class);

        CitiesActivity again = start(CitiesActivity.class, null).get();
        RecyclerView list = shownList(again);
        // With the server stopped, the third city's download fails. The computation scheduler is
        // swapped for a TestScheduler so that each await round moves its clock 5 s, past any delay
        // before the retry view appears.
        server.stop();
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        list.getChildAt(2).performClick();
        View retry = again.findViewById(R.id.retry);
        await(() -> {
            clock.advanceTimeBy(5, TimeUnit.SECONDS);
            return retry.getVisibility() == View.VISIBLE;
        });
        assertEquals(again.getString(R.string.cities_download_error),
                ((TextView) again.findViewById(R.id.progress_text)).getText().toString());
        // The failure leaves the stored city at 4.
        assertEquals(4, Settings.getCityId());

        // Back from the error screen returns to MainActivity and finishes CitiesActivity.
        again.onBackPressed();
        next(again, MainActivity.class);
        assertTrue(again.isFinishing());
    }
}
