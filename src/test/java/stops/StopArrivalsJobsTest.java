/*
 * Robolectric tests of the stop arrivals page, reached from a stop's sheet on the stops map, from
 * a route's stop list in route info, or from favourites. They check the arrival order, refreshing
 * against a server clock the test can move, the vehicle-type and route filter chips, favourites,
 * the hint, and how the stop name leads back to the stops map. The helpers read the adapter's
 * ArrivalEstimate items rather than the views.
 */
package stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.chip.Chip;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.map.TrackingMapFragment;
import app.settings.EventBus;
import app.settings.Settings;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.ArrivalEstimate;
import ua.in.citybus.model.FavStop;

public class StopArrivalsJobsTest extends StopsTestBase {

    private List<ArrivalEstimate> rows() {
        return ((StopSmartAdapter) ((RecyclerView) v(R.id.list)).getAdapter()).getItems();
    }

    private List<Long> routesOfRows() {
        List<Long> ids = new ArrayList<>();
        for (ArrivalEstimate row : rows()) {
            ids.add(row.getVehicle().getRoute().getId());
        }
        return ids;
    }

    private List<Double> offsets() {
        List<Double> offsets = new ArrayList<>();
        for (ArrivalEstimate row : rows()) {
            offsets.add(row.getOffset());
        }
        return offsets;
    }

    /**
     * Counts the rows flagged as exact matches, which the route filter is expected to remove.
     */
    private int exactRows() {
        int n = 0;
        for (ArrivalEstimate row : rows()) {
            n += row.isExactMatch() ? 1 : 0;
        }
        return n;
    }

    private void openArrivalsFromSheet(long stopId) throws Exception {
        GoogleMap map = openStopsMap();
        selectStop(map, stopId);
        // The sheet's stops_smart button opens the arrivals page for the selected stop.
        v(R.id.stops_smart).performClick();
        idle(500);
    }

    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout layout = v(R.id.refresh_list);
        // setRefreshing(true) shows the spinner but does not call the listener, so the private
        // mListener is read and called directly, as a swipe would call it; the method returns once
        // the page stops refreshing.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        await(() -> !layout.isRefreshing());
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void arrivalsOfAStopAreSortedRefreshedFilteredAndLeadToRouteInfoAndBackToTheMap() throws Exception {
        // Vehicles stand where they were at noon of a fixed day, until the clock is moved on.
        long[] clock = {1_765_195_200_000L};
        // The lambda reads clock[0], so the test can move time forward later without installing a
        // new clock.
        server.setClock(() -> clock[0]);
        openArrivalsFromSheet(4);
        assertTrue(page() instanceof StopSmartFragment);
        await(() -> rows().size() > 1);
        int last = Integer.MIN_VALUE;
        for (ArrivalEstimate row : rows()) {
            // Order check: rank is the delay plus 30 for exact matches, and ranks must not
            // decrease. For example, an exact row with delay 10 (rank 40) must come after an
            // inexact one with delay 35.
            int rank = row.getDelay() + (row.isExactMatch() ? 30 : 0);
            assertTrue(rank >= last);
            last = rank;
        }
        assertTrue(routesOfRows().contains(101L) && routesOfRows().contains(201L));
        RecyclerView list = v(R.id.list);
        idle(100);
        TextView routeName = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name);
        assertEquals(rows().get(0).getVehicle().getRoute().getName(), routeName.getText().toString());
        // A row that showed route 1 and is reused for a route described without " - " shows that description.
        ReflectionHelpers.setField(CityBusApplication.getInstance().getRouteCache().getRoute(201L), "description", "Opera");
        RecyclerView.ViewHolder reused = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(reused, routesOfRows().indexOf(101L));
        list.getAdapter().bindViewHolder(reused, routesOfRows().indexOf(201L));
        assertEquals("Opera", ((TextView) reused.itemView.findViewById(R.id.start_name)).getText().toString());
        assertEquals("Opera", ((TextView) reused.itemView.findViewById(R.id.finish_name)).getText().toString());

        List<Double> before = offsets();
        // Moving the server clock on by a minute moves the vehicles, so a refresh must change the
        // rows' offsets.
        clock[0] += 60_000;
        pullToRefresh();
        await(() -> !offsets().equals(before));
        assertNotEquals(before, offsets());

        // Only the vehicle types serving this stop get chips. Turning type 2 off drops route 201's
        // rows while 101 stays, and the route filter removes every exact-match row.
        assertEquals(View.GONE, v(R.id.filter_vehicle_type_1).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.filter_vehicle_type_3).getVisibility());
        v(R.id.filter_vehicle_type_2).performClick();
        await(() -> !routesOfRows().contains(201L));
        assertTrue(routesOfRows().contains(101L));
        v(R.id.filter_route_type).performClick();
        await(() -> exactRows() == 0);
        assertEquals(0, exactRows());

        // Adding a favourite stores stop 4 in the database; closing the hint hides it and turns it
        // off in Settings.
        v(R.id.add_favourite).performClick();
        assertNotNull(db().getFavStop(4));
        v(R.id.hint_close).performClick();
        assertEquals(View.GONE, v(R.id.hint).getVisibility());
        assertFalse(Settings.isStopsSmartHintEnabled());

        idle(100);
        // With these filters on, the first row is route 101, and tapping it opens route info for
        // that route.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(500);
        assertEquals(101, dialog("routes_info_dialog").getArguments().getLong("route_id"));
        dialog("routes_info_dialog").dismissAllowingStateLoss();

        // Tapping the stop name returns to the stops map with the same stop, Opera, shown.
        v(R.id.name).performClick();
        idle(500);
        assertTrue(page() instanceof StopsMapFragment);
        assertEquals("Opera", ((TextView) v(R.id.name)).getText().toString());
    }

    /** The page of a dialog's tabs, once shown. */
    private static Fragment tab(DialogFragment dialog, int position) {
        ((ViewPager) dialog.getView().findViewById(R.id.dialog_pager)).setCurrentItem(position);
        idle(500);
        for (Fragment page : dialog.getChildFragmentManager().getFragments()) {
            // The pager's page fragments carry tags ending in ":" and their position, which this
            // suffix match relies on; null means no such page exists.
            if (page.getTag().endsWith(":" + position)) {
                return page;
            }
        }
        return null;
    }

    /** The row of the list whose R.id.text (or its own text) reads name. */
    private static View rowNamed(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.text);
            // Only laid-out children are searched, and a row without a view of id R.id.text is
            // skipped.
            if (text != null && name.contentEquals(text.getText())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void fromRouteInfosStopListOnlyThatRouteArrivesWithItsTypeTurnedOn() throws Exception {
        // A constant clock keeps the vehicles where the server places them at that instant.
        server.setClock(() -> 1_765_195_200_000L);
        launch();
        // Filter flag 2 is turned off before the page exists; the route's arrivals must still
        // show, with the single-route chip checked for "Trolleybus 22".
        new StopFilterViewModel().updateFilterFlag(2, false);
        Bundle args = new Bundle();
        args.putLong("route_id", 201);
        args.putInt("page_id", 1);
        // Posting this event with route 201 and page 1 leaves a routes_info_dialog open; its tab 1
        // lists the route's stops, and tapping Opera opens arrivals for that stop.
        EventBus.getInstance().post(70, args);
        idle(500);
        rowNamed((RecyclerView) tab(dialog("routes_info_dialog"), 1).getView(), "Opera").performClick();
        idle(500);
        idle(500);

        assertTrue(page() instanceof StopSmartFragment);
        Chip routeChip = v(R.id.filter_single_route);
        assertEquals(View.VISIBLE, routeChip.getVisibility());
        assertEquals("Trolleybus 22", routeChip.getText().toString());
        assertTrue(routeChip.isChecked());
        await(() -> !rows().isEmpty());
        for (long route : routesOfRows()) {
            assertEquals(201, route);
        }
    }

    @Test
    public void fromFavouritesTheNameOpensTheStopsMapOnThatStopAndBackReturnsToTracking() throws Exception {
        launch();
        // The favourite must exist before the favourites dialog is opened by the event below; a
        // long press on its row opens arrivals.
        db().saveFavStop(new FavStop("Opera", 4));
        Bundle args = new Bundle();
        args.putInt("page_id", 1);
        EventBus.getInstance().post(20, args);
        idle(500);
        RecyclerView favourites = tab(dialog("favourites_dialog"), 1).getView().findViewById(R.id.fav_list);
        favourites.getChildAt(0).performLongClick();
        idle(500);
        idle(500);
        assertTrue(page() instanceof StopSmartFragment);

        v(R.id.name).performClick();
        idle(500);
        GoogleMap map = mapOf((StopsMapFragment) page());
        assertEquals("Opera", ((TextView) v(R.id.name)).getText().toString());
        assertEquals(db().getStop(4).getPosition(), map.getCameraPosition().target);
        // The first back still shows a stops map, and the second returns to tracking.
        activity.onBackPressed();
        idle(500);
        assertTrue(page() instanceof StopsMapFragment);
        activity.onBackPressed();
        idle(500);
        assertTrue(page() instanceof TrackingMapFragment);
    }

    @Test
    public void aStopServedByOneVehicleTypeShowsNoTypeChipsAndKeepsThatTypeOn() throws Exception {
        StopFilterViewModel filter = new StopFilterViewModel();
        // Type 1 is turned off, yet stop 31, served by one type, turns it back on when opened and
        // hides all four type chips.
        filter.updateFilterFlag(filter.toFilterBit(1), false);
        openArrivalsFromSheet(31);
        assertTrue(filter.isFilterSet(filter.toFilterBit(1)));
        for (int type = 1; type <= 4; type++) {
            // Chip ids are looked up by name, filter_vehicle_type_1 to filter_vehicle_type_4.
            View chip = v(activity.getResources().getIdentifier("filter_vehicle_type_" + type, "id", activity.getPackageName()));
            assertEquals(View.GONE, chip.getVisibility());
        }
    }

    @Test
    public void anUnreachableServerStopsTheSpinnerAndShowsTheEmptyState() throws Exception {
        openArrivalsFromSheet(4);
        await(() -> !rows().isEmpty());
        // With rows loaded, the server is stopped so the refresh fails; the spinner must still
        // stop and the empty view must show.
        server.stop();
        pullToRefresh();
        assertFalse(((SwipeRefreshLayout) v(R.id.refresh_list)).isRefreshing());
        assertEquals(View.VISIBLE, v(R.id.empty).getVisibility());
    }
}
