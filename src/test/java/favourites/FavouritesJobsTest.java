/*
 * Drives the favourites dialog of MainActivity end to end under Robolectric. start seeds three
 * route groups and three stops, then each test opens the dialog from the navigation menu, a long
 * press or the stop sheet. It drags or taps rows on the dialog's RecyclerView pages and checks
 * what CityRepository, the app's route selection or the shown fragment hold afterwards. Helpers
 * find the dialog by its fragment tag and each page's list by fragment class, while idle and await
 * from AppTestBase let posted work and animations finish before each assertion.
 */
package favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.map.TrackingMapFragment;
import app.settings.CityRepository;
import stops.StopSmartFragment;
import ua.in.citybus.AppTestBase;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.FavStop;

public class FavouritesJobsTest extends AppTestBase {

    /** Three saved groups (g101, g102, g301 by name) and three stops, then the tracking map (tutorial done). */
    private MainActivity start() throws Exception {
        loadCity();
        CityRepository db = CityBusApplication.getDatabase();
        for (long[] ids : new long[][]{{101, 201}, {301}, {102, 302}}) {
            ArrayList<Long> list = new ArrayList<>();
            for (long id : ids) list.add(id);
            // Each id array becomes one group named "g" plus its first id, stored with a summary
            // that FavRoute.summarize builds from findSortedRoutes over those ids.
            db.addFavRoute(new FavRoute("g" + ids[0], list, FavRoute.summarize(db.findSortedRoutes(list, null, true))));
        }
        for (String name : new String[]{"Opera", "Rynok", "Vokzal"})
            db.saveFavStop(new FavStop(name, name.equals("Opera") ? 4 : name.equals("Rynok") ? 3 : 1));
        // Marks the tutorial as done so that no showcase overlay sits over the views the tests
        // click.
        MaterialShowcaseTutorial.resetTutorial(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        return activity;
    }

    private static MenuItem favouritesItem(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_favourites);
    }

    /**
     * Idles twice so that work posted during the first period gets its own turn before the test
     * goes on.
     */
    private static void settle() {
        idle(500);
        idle(500);
    }

    private static FavoritesDialog dialog(MainActivity activity) {
        return (FavoritesDialog) activity.getSupportFragmentManager().findFragmentByTag("favourites_dialog");
    }

    /**
     * Searches the dialog's child fragments by class and returns that page's fav_list, or null
     * when no such page has been created.
     */
    private static RecyclerView page(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : dialog(activity).getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView().findViewById(R.id.fav_list);
        return null;
    }

    /** Presses the reorder handle of the first row and drags it down by the given number of rows. */
    private static void drag(RecyclerView list, int rows) {
        View row = list.getChildAt(0), handle = row.findViewById(R.id.reorder);
        // The touch point is the centre of the handle in list coordinates: the row's top plus the
        // handle's offset within the row.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each step moves a quarter row, so rows * 4 + 2 steps end half a row past the target; for
        // rows = 2 that is 10 steps, or 2.5 rows down.
        for (int i = 1; i <= rows * 4 + 2; i++) { // past the target's bottom by half a row
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * row.getHeight() / 4f, 0));
            idle(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void routesTabReordersRemovesAndAppliesGroup() throws Exception {
        MainActivity activity = start();
        activity.onNavigationItemSelected(favouritesItem(activity));
        settle();
        RecyclerView list = page(activity, FavRoutesFragment.class);
        // Dragging the first group down two rows yields the order asserted below.
        drag(list, 2);
        await(() -> CityBusApplication.getDatabase().getFavRoutes().get(0).getName().equals("g102")); // saved once the drop settles
        List<FavRoute> saved = CityBusApplication.getDatabase().getFavRoutes();
        assertEquals(Arrays.asList("g102", "g301", "g101"), Arrays.asList(saved.get(0).getName(), saved.get(1).getName(), saved.get(2).getName()));
        // Removing the first group, now g102, leaves two.
        list.getChildAt(0).findViewById(R.id.remove).performClick();
        idle(500);
        assertEquals(2, CityBusApplication.getDatabase().getFavRoutes().size());
        // Tapping a group row applies it and closes the dialog: g301's only route, 301, becomes
        // the selection, and the map's route list shows one row.
        list.getChildAt(0).performClick();
        await(() -> dialog(activity) == null);
        assertNull(dialog(activity));
        assertEquals(Arrays.asList(301L), CityBusApplication.getInstance().getSelectedRouteIds());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.map_routes_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void stopsTabFromStopSheetReordersRemovesAndSelectsStopOnTrackingMap() throws Exception {
        MainActivity activity = start();
        // Long-pressing add_favourite opens the dialog on its stops page, index 1.
        activity.findViewById(R.id.add_favourite).performLongClick();
        settle();
        assertEquals(1, ((ViewPager) dialog(activity).getView().findViewById(R.id.dialog_pager)).getCurrentItem());
        RecyclerView list = page(activity, FavStopsFragment.class);
        // Dragging Opera down one row puts Rynok first; removing the first row then leaves Opera
        // and Vokzal.
        drag(list, 1);
        await(() -> CityBusApplication.getDatabase().getFavStops().get(0).getName().equals("Rynok"));
        list.getChildAt(0).findViewById(R.id.remove).performClick();
        idle(500);
        List<FavStop> saved = CityBusApplication.getDatabase().getFavStops();
        assertEquals(Arrays.asList("Opera", "Vokzal"), Arrays.asList(saved.get(0).getName(), saved.get(1).getName()));
        // On the tracking map, tapping Opera selects stop 4 in the map's view model and closes the
        // dialog.
        list.getChildAt(0).performClick();
        settle();
        TrackingMapFragment map = (TrackingMapFragment) activity.getSupportFragmentManager().findFragmentByTag("tracking_fragment");
        assertEquals(4, map.getViewModel().selectedStop.getValue().getId());
        assertNull(dialog(activity));
    }

    @Test
    public void saveCurrentSelectionFromDialogStoresNamedGroup() throws Exception {
        MainActivity activity = start();
        // Captured before saving; the save dialog is expected to list exactly these routes.
        ArrayList<Long> selected = CityBusApplication.getInstance().getSelectedRouteIds();
        activity.onNavigationItemSelected(favouritesItem(activity));
        settle();
        // button3 is the dialog's neutral button; here it replaces the favourites dialog with the
        // save dialog.
        dialog(activity).getView().findViewById(android.R.id.button3).performClick();
        settle();
        assertNull(dialog(activity));
        View save = activity.getSupportFragmentManager().findFragmentByTag("favourites_save_dialog").getView();
        RecyclerView routes = save.findViewById(R.id.routes_list);
        assertEquals(selected.size(), routes.getAdapter().getItemCount());
        routes.getChildAt(0).performClick(); // the first route is switched off before saving
        ((EditText) save.findViewById(R.id.name)).setText("Work");
        save.findViewById(android.R.id.button1).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("favourites_save_dialog") == null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("favourites_save_dialog"));
        FavRoute stored = null;
        for (FavRoute f : CityBusApplication.getDatabase().getFavRoutes()) if ("Work".equals(f.getName())) stored = f;
        // With the first route switched off, the stored group holds the rest of the selection in
        // its original order.
        assertEquals(selected.subList(1, selected.size()), stored.getRouteIDs());
    }

    @Test
    public void savingWithNoSelectedRoutesOnlyShowsToast() throws Exception {
        MainActivity activity = start();
        CityBusApplication.getInstance().setSelectedRoutes(new ArrayList<>());
        // With an empty selection, the action view on the favourites menu item only shows the
        // fav_no_routes toast.
        favouritesItem(activity).getActionView().performClick();
        idle(500);
        assertEquals(activity.getString(R.string.fav_no_routes), ShadowToast.getTextOfLatestToast());
        activity.onNavigationItemSelected(favouritesItem(activity));
        settle();
        // Clears the earlier toast so the next assertion can only see one raised by the neutral
        // button.
        ShadowToast.reset();
        dialog(activity).getView().findViewById(android.R.id.button3).performClick();
        settle();
        assertEquals(activity.getString(R.string.fav_no_routes), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("favourites_save_dialog"));
    }

    @Test
    public void groupAppliesOnlyRoutesLeftSelectedAndEmptyListShowsWarning() throws Exception {
        MainActivity activity = start();
        // Long-pressing btn_more opens the favourites dialog.
        activity.findViewById(R.id.btn_more).performLongClick();
        settle();
        RecyclerView list = page(activity, FavRoutesFragment.class);
        // g101 holds 101 and 201; 201 is switched off inside the group before it is applied.
        ((RecyclerView) list.getChildAt(0).findViewById(R.id.routes_list)).getChildAt(1).performClick();
        // Applying g101 then selects 101 alone.
        list.getChildAt(0).performClick();
        settle();
        assertEquals(Arrays.asList(101L), CityBusApplication.getInstance().getSelectedRouteIds());

        activity.findViewById(R.id.btn_more).performLongClick();
        settle();
        list = page(activity, FavRoutesFragment.class);
        // Three removals of the first row empty the list, since start saved three groups.
        for (int i = 0; i < 3; i++) {
            list.getChildAt(0).findViewById(R.id.remove).performClick();
            settle();
        }
        assertTrue(CityBusApplication.getDatabase().getFavRoutes().isEmpty());
        // The list's grandparent is the page layout that holds both the warning container and the
        // list container.
        View routesPage = (View) list.getParent().getParent();
        assertEquals(View.VISIBLE, routesPage.findViewById(R.id.fav_warning_container).getVisibility());
        assertEquals(View.GONE, routesPage.findViewById(R.id.fav_list_container).getVisibility());
    }

    @Test
    public void stopTapAwayFromTrackingMapOpensArrivalsAndStopsTabIsRemembered() throws Exception {
        MainActivity activity = start();
        CityBusApplication.getDatabase().saveFavStop(new FavStop("Zoo", 99)); // its stop is gone from the city's data
        // Leaving the tracking map makes a stop tap open arrivals instead of selecting the stop on
        // the map.
        activity.showPage(2);
        idle(500);
        activity.onNavigationItemSelected(favouritesItem(activity));
        settle();
        ((ViewPager) dialog(activity).getView().findViewById(R.id.dialog_pager)).setCurrentItem(1);
        idle(500);
        // The neutral button is hidden on the stops page.
        assertEquals(View.GONE, dialog(activity).getView().findViewById(android.R.id.button3).getVisibility());
        // Row 3 is Zoo, whose stop is missing from the city's data; tapping it leaves the dialog
        // open.
        page(activity, FavStopsFragment.class).getChildAt(3).performClick();
        settle();
        assertTrue(dialog(activity).isAdded());
        page(activity, FavStopsFragment.class).getChildAt(0).performClick();
        settle();
        // Tapping Opera replaces the content with a StopSmartFragment for stop 4.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof StopSmartFragment);
        assertEquals(4, shown.getArguments().getLong("stop_id"));

        // Reopening the dialog returns to the stops page, the last tab used.
        activity.onNavigationItemSelected(favouritesItem(activity));
        settle();
        assertEquals(1, ((ViewPager) dialog(activity).getView().findViewById(R.id.dialog_pager)).getCurrentItem());
    }
}
