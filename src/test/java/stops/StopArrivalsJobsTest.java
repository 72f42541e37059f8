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
        v(R.id.stops_smart).performClick();
        idle(500);
    }

    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout layout = v(R.id.refresh_list);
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
        server.setClock(() -> clock[0]);
        openArrivalsFromSheet(4);
        assertTrue(page() instanceof StopSmartFragment);
        await(() -> rows().size() > 1);
        int last = Integer.MIN_VALUE;
        List<Double> offsets = new ArrayList<>();
        for (ArrivalEstimate row : rows()) {
            int rank = row.getDelay() + (row.isExactMatch() ? 30 : 0);
            assertTrue(rank >= last);
            last = rank;
            offsets.add(row.getOffset());
        }
        assertTrue(routesOfRows().contains(101L) && routesOfRows().contains(201L));
        RecyclerView list = v(R.id.list);
        idle(100);
        TextView routeName = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name);
        assertEquals(rows().get(0).getVehicle().getRoute().getName(), routeName.getText().toString());

        clock[0] += 60_000;
        pullToRefresh();
        List<Double> refreshed = new ArrayList<>();
        for (ArrivalEstimate row : rows()) {
            refreshed.add(row.getOffset());
        }
        assertNotEquals(offsets, refreshed);

        assertEquals(View.GONE, v(R.id.filter_vehicle_type_1).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.filter_vehicle_type_3).getVisibility());
        v(R.id.filter_vehicle_type_2).performClick();
        await(() -> !routesOfRows().contains(201L));
        assertTrue(routesOfRows().contains(101L));
        v(R.id.filter_route_type).performClick();
        await(() -> exactRows() == 0);
        assertEquals(0, exactRows());

        v(R.id.add_favourite).performClick();
        assertNotNull(db().getFavStop(4));
        v(R.id.hint_close).performClick();
        assertEquals(View.GONE, v(R.id.hint).getVisibility());
        assertFalse(Settings.isStopsSmartHintEnabled());

        idle(100);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(500);
        assertEquals(101, dialog("routes_info_dialog").getArguments().getLong("route_id"));
        dialog("routes_info_dialog").dismissAllowingStateLoss();

        v(R.id.name).performClick();
        idle(500);
        assertTrue(page() instanceof StopsMapFragment);
        assertEquals("Opera", ((TextView) v(R.id.name)).getText().toString());
    }
}
