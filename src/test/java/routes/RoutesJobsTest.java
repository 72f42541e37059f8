/*
 * Robolectric tests of the routes page and the route selection dialog in MainActivity, run on the
 * city data and test server that the base class prepares. They check the rows and live vehicle
 * counts, the tab badges, the three behaviours of the select-all button, how a selection is
 * applied to CityBusApplication, and the rows shown when status cannot be fetched. Tests that need
 * setup before the page opens call launch first, because openRoutes launches only while activity
 * is still null.
 */
package routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.settings.Settings;
import routeinfo.RouteInfoDialog;
import search.SearchFragment;
import ua.in.citybus.AppTestBase;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.model.FavRoute;

public class RoutesJobsTest extends AppTestBase {
    /**
     * Null at the start of each test; openRoutes launches the app only while it is still null.
     */
    private MainActivity activity;

    /** Starts the app on a loaded city, as a user who skipped the tutorial. */
    private void launch() throws Exception {
        loadCity();
        MaterialShowcaseTutorial.resetTutorial(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
    }

    /**
     * Shows page 2 and returns once the first row of the shown pager page exists, so callers can
     * use row(…, 0) at once; a running activity is reused, which is how the first test reopens the
     * page after going back.
     */
    private RoutesFragment openRoutes() throws Exception {
        if (activity == null) {
            launch();
        }
        activity.showPage(2);
        idle(500);
        RoutesFragment fragment = (RoutesFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_fragment");
        await(() -> row(activity.findViewById(R.id.pager), 0) != null);
        return fragment;
    }

    /**
     * Looks the fragment up again after awaiting; callers assert null, so a fragment still present
     * when await returns fails the test.
     */
    private Object awaitGone(String tag) throws InterruptedException {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Scoped to the fragment, so the test reads the view model the page stores with itself as
     * owner.
     */
    private static RoutesViewModel model(RoutesFragment fragment) {
        return new ViewModelProvider(fragment).get(RoutesViewModel.class);
    }

    /** Row i of the shown page's list, once laid out. */
    private static View row(ViewPager pager, int i) {
        for (int p = 0; pager != null && p < pager.getChildCount(); p++) {
            RecyclerView list = pager.getChildAt(p).findViewById(R.id.list);
            // A ViewPager lays neighbouring pages out beside the shown one, and only the page
            // whose left edge equals the scroll offset is on screen. Null means that list has no
            // row i yet, which openRoutes polls on.
            if (list != null && list.getChildCount() > i && pager.getChildAt(p).getLeft() == pager.getScrollX()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void routesPageShowsTypeTabsWithRowsAndLiveCountsAndRemembersTab() throws Exception {
        RoutesFragment fragment = openRoutes();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Three route-type tabs, of which only the third is checked for an icon.
        assertEquals(3, tabs.getTabCount());
        assertNotNull(tabs.getTabAt(2).getIcon());
        RoutesViewModel model = model(fragment);
        // statusUpdates arrives from the server asynchronously; the short idle lets the rows
        // rebind with the counts.
        await(() -> model.statusUpdates.getValue() != null);
        idle(100);
        View row = row(activity.findViewById(R.id.pager), 1);
        assertEquals("47 | Bus | 15.00 | Sykhiv | Pidzamche | 4.7 km",
                String.join(" | ", text(row, R.id.name), text(row, R.id.type), text(row, R.id.price), text(row, R.id.start_name),
                        text(row, R.id.finish_name), text(row, R.id.length_forward)));
        // statusUpdates is keyed by route id, and row 1 of the first tab is route 302.
        assertEquals(String.valueOf(model.statusUpdates.getValue().get(302L)), text(row, R.id.vehicles_count));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Going back with tab 2 shown stores index 2 in Settings, and reopening on the same
        // activity returns to that tab.
        activity.onBackPressed();
        idle(500);
        assertEquals(2, Settings.getLatestRouteTypeIndex());
        openRoutes();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void routesPageTogglesSelectsLoadsSavedAndApplies() throws Exception {
        RoutesFragment fragment = openRoutes();
        RoutesViewModel model = model(fragment);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        View selectAll = activity.findViewById(R.id.routes_select_all);
        assertTrue(model.selectedIds.getValue().isEmpty());
        activity.findViewById(R.id.routes_set).performClick();
        assertEquals("No routes selected", ShadowToast.getTextOfLatestToast());

        // With an empty selection a long click loads the saved routes 101 and 201 and is consumed;
        // one of them is on tab 1, which gives that tab a badge of 1.
        assertTrue(selectAll.performLongClick());
        assertEquals(Arrays.asList(101L, 201L), model.selectedIds.getValue());
        assertEquals(1, tabs.getTabAt(1).getBadge().getNumber());
        assertEquals("Clear all", ((TextView) activity.findViewById(R.id.routes_select_all_name)).getText().toString());
        // A click on a non-empty selection clears it; a click on an empty one selects every route
        // of the shown tab 0, routes 301 and 302, giving a badge of 2.
        selectAll.performClick();
        assertTrue(model.selectedIds.getValue().isEmpty());
        assertFalse(tabs.getTabAt(1).getBadge().isVisible());
        selectAll.performClick();
        assertEquals(Arrays.asList(301L, 302L), model.selectedIds.getValue());
        assertEquals(2, tabs.getTabAt(0).getBadge().getNumber());
        idle(100);
        // Row 0 is route 301, so the click toggles it off and leaves 302.
        row(activity.findViewById(R.id.pager), 0).performClick();
        assertEquals(Arrays.asList(302L), model.selectedIds.getValue());

        // Applying stores the ids on the application, closes the page and puts one route in the
        // map's route list.
        activity.findViewById(R.id.routes_set).performClick();
        assertEquals(Arrays.asList(302L), CityBusApplication.getInstance().getSelectedRouteIds());
        assertNull(awaitGone("routes_fragment"));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.map_routes_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void checkboxLongPressAppliesOnlyThatRouteAndBadgeOpensRouteInfo() throws Exception {
        openRoutes();
        // The badge opens route info for the row's route (302) instead of toggling it.
        row(activity.findViewById(R.id.pager), 1).findViewById(R.id.badge).performClick();
        idle(500);
        RouteInfoDialog info = (RouteInfoDialog) activity.getSupportFragmentManager().findFragmentByTag("routes_info_dialog");
        assertEquals(302L, info.getArguments().getLong("route_id"));
        info.dismiss();
        awaitGone("routes_info_dialog");

        // A long press on a checkbox applies only that route and closes the page.
        row(activity.findViewById(R.id.pager), 1).findViewById(R.id.check).performLongClick();
        assertEquals(Arrays.asList(302L), CityBusApplication.getInstance().getSelectedRouteIds());
        assertNull(awaitGone("routes_fragment"));
    }

    @Test
    public void selectionDialogAppliesTogglesAndLoadsFavourites() throws Exception {
        launch();
        // Stored before the dialog opens, so the dialog's long click can load this favourite's
        // routes 102 and 202.
        CityBusApplication.getDatabase().addFavRoute(new FavRoute("work", new ArrayList<>(Arrays.asList(102L, 202L)), new androidx.collection.ArrayMap<>()));
        activity.findViewById(R.id.btn_more).performClick();
        idle(500);
        RoutesDialogFragment dialog = (RoutesDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_select_dialog");
        View view = dialog.getView();
        RoutesViewModel model = new ViewModelProvider(dialog).get(RoutesViewModel.class);
        await(() -> ((TabLayout) view.findViewById(R.id.dialog_tabs)).getTabCount() == 3);
        // button1 applies and, with nothing selected, only toasts; button3 below acts like the
        // page's select-all button.
        view.findViewById(android.R.id.button1).performClick();
        assertEquals("No routes selected", ShadowToast.getTextOfLatestToast());

        View all = view.findViewById(android.R.id.button3);
        assertTrue(all.performLongClick());
        assertEquals(Arrays.asList(102L, 202L), model.selectedIds.getValue());
        assertEquals(1, ((TabLayout) view.findViewById(R.id.dialog_tabs)).getTabAt(2).getBadge().getNumber());
        assertEquals("Clear", ((TextView) all).getText().toString());
        all.performClick();
        assertTrue(model.selectedIds.getValue().isEmpty());
        all.performClick();
        assertEquals(Arrays.asList(301L, 302L), model.selectedIds.getValue());
        view.findViewById(android.R.id.button1).performClick();
        assertEquals(Arrays.asList(301L, 302L), CityBusApplication.getInstance().getSelectedRouteIds());
        assertNull(awaitGone("routes_select_dialog"));

        // Reopened, the selection is changed with button3 and then cancelled with button2, so the
        // ids applied above stay.
        activity.findViewById(R.id.btn_more).performClick();
        idle(500);
        dialog = (RoutesDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_select_dialog");
        dialog.getView().findViewById(android.R.id.button3).performClick();
        dialog.getView().findViewById(android.R.id.button2).performClick();
        assertNull(awaitGone("routes_select_dialog"));
        assertEquals(Arrays.asList(301L, 302L), CityBusApplication.getInstance().getSelectedRouteIds());
    }

    @Test
    public void searchButtonOpensSearchPage() throws Exception {
        openRoutes();
        activity.findViewById(R.id.routes_search).performClick();
        idle(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SearchFragment);
    }

    @Test
    public void savedSelectionLoadsOnlyIntoAnEmptySelection() throws Exception {
        RoutesViewModel model = model(openRoutes());
        // Route 301 is selected first, so the long click is not consumed (false) and the saved
        // selection is not loaded over it.
        row(activity.findViewById(R.id.pager), 0).performClick();
        assertFalse(activity.findViewById(R.id.routes_select_all).performLongClick());
        assertEquals(Arrays.asList(301L), model.selectedIds.getValue());
    }

    @Test
    public void rowsShowWithoutVehicleCountsWhenStatusFails() throws Exception {
        launch();
        // Stopped after launch but before the page opens, so statusUpdates stays null while the
        // rows from the loaded city still show, with their counts hidden.
        server.stop();
        RoutesViewModel model = model(openRoutes());
        idle(500);
        assertNull(model.statusUpdates.getValue());
        View row = row(activity.findViewById(R.id.pager), 1);
        assertEquals("47", text(row, R.id.name));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.vehicles_count).getVisibility());
    }
}
