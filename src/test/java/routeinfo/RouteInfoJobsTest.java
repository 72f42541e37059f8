/*
 * Drives RouteInfoDialog from MainActivity. openFromMapRoutes seeds the city, a favourite stop and
 * a route selection, then long-presses the first row of the map's route list. Tests switch the
 * dialog's ViewPager to each page, finding the page fragment by the position at the end of its
 * tag. They then check the data texts, the stop list, the polylines and markers on the Google map,
 * and what the buttons change in Settings, the selection or the shown fragment.
 */
package routeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.settings.EventBus;
import app.settings.Settings;
import stops.StopSmartFragment;
import ua.in.citybus.AppTestBase;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.model.FavStop;

public class RouteInfoJobsTest extends AppTestBase {

    /** Starts on the tracking map with the given routes selected (tutorial done), then long-presses the first route of its list. */
    private MainActivity openFromMapRoutes(Long... selected) throws Exception {
        loadCity();
        MaterialShowcaseTutorial.resetTutorial(false);
        // Opera, stop 4, is made a favourite so that its row in the stop list shows the fav mark.
        CityBusApplication.getDatabase().saveFavStop(new FavStop("Opera", 4));
        CityBusApplication.getInstance().setSelectedRoutes(new ArrayList<>(Arrays.asList(selected)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        ((RecyclerView) activity.findViewById(R.id.map_routes_recycler)).getChildAt(0).performLongClick();
        settle();
        return activity;
    }

    /**
     * Resets route 101 to -1, the no-colour value, after each test so that a colour chosen in one
     * test cannot reach the next.
     */
    @After
    public void forgetColour() {
        Settings.setRouteColor(101, -1); // the colours are kept in a static map
    }

    private static void settle() {
        idle(500);
        idle(500);
    }

    private static RouteInfoDialog dialog(MainActivity activity) {
        return (RouteInfoDialog) activity.getSupportFragmentManager().findFragmentByTag("routes_info_dialog");
    }

    /**
     * Selecting the position first lets the pager create that page; fragments are matched by a tag
     * ending in ":" plus the position, and null is returned if none matches.
     */
    private static Fragment page(RouteInfoDialog dialog, int position) {
        ((ViewPager) dialog.getView().findViewById(R.id.dialog_pager)).setCurrentItem(position);
        idle(500);
        for (Fragment f : dialog.getChildFragmentManager().getFragments())
            if (f.getTag().endsWith(":" + position)) return f;
        return null;
    }

    /**
     * Joins the texts of the given views, each followed by '|', so that one assertion covers a
     * whole page.
     */
    private static String texts(View view, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) texts.append(((TextView) view.findViewById(id)).getText()).append('|');
        return texts.toString();
    }

    private static GoogleMap map(Fragment mapPage) {
        // getMapAsync delivers the map through a callback, so it is caught in a one-element array
        // and read after idling; the result stays null if the callback has not run.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapPage.getChildFragmentManager().findFragmentByTag("routes_info_map")).getMapAsync(m -> map[0] = m);
        idle(100);
        return map[0];
    }

    @Test
    public void routeListLongPressShowsDataStopsMapAndStoresColour() throws Exception {
        MainActivity activity = openFromMapRoutes(101L, 201L);
        RouteInfoDialog dialog = dialog(activity);
        // The tab icons are tinted on their own copies: the tram icon keeps its colour elsewhere.
        Object icon = AppCompatResources.getDrawable(activity, R.drawable.ic_vehicle_type_3).getConstantState();
        // Reads the private mTint field by reflection on the drawable's constant state; null means
        // the shared icon was never tinted.
        Field tint = icon.getClass().getDeclaredField("mTint");
        tint.setAccessible(true);
        assertNull(tint.get(icon));
        assertEquals("1|Tram|Vokzal|Lychakivska|05:30 - 23:30|every 6-12 min|10.00|3.9 km|3.9 km|", texts(page(dialog, 0).getView(),
                R.id.name, R.id.type, R.id.start_name, R.id.finish_name, R.id.work_hours, R.id.info_interval, R.id.price, R.id.length_forward, R.id.length_backward));

        RecyclerView stops = (RecyclerView) page(dialog, 1).getView();
        // Two directions, each a header row followed by six stops.
        assertEquals(1 + 6 + 1 + 6, stops.getAdapter().getItemCount());
        // Row 1, the first stop, is not a favourite, so its fav mark is invisible while Opera's at
        // row 4 is visible.
        assertEquals(View.INVISIBLE, stops.getChildAt(1).findViewById(R.id.fav).getVisibility());
        assertEquals(View.VISIBLE, stops.getChildAt(4).findViewById(R.id.fav).getVisibility()); // Opera

        Fragment mapPage = page(dialog, 2);
        GoogleMap map = map(mapPage);
        // One polyline per direction, and 12 markers, one for each stop row.
        assertEquals(2, map.getPolylines().size());
        assertEquals(12, map.getMarkers().size());
        mapPage.getView().findViewById(R.id.route_info_btn_backward).performClick();
        // The backward button raises the second line above the first.
        assertTrue(map.getPolylines().get(1).getZIndex() > map.getPolylines().get(0).getZIndex());

        ((RecyclerView) page(dialog, 3).getView().findViewById(R.id.list)).getChildAt(5).performClick();
        // button1 is the positive button; it stores the chosen colour and closes the dialog.
        dialog.getView().findViewById(android.R.id.button1).performClick();
        await(() -> dialog(activity) == null);
        assertNull(dialog(activity));
        assertEquals(4, Settings.getRouteColor(101));
        assertEquals(activity.getColor(R.color.markerColor4), CityBusApplication.getInstance().getRouteCache().getRoute(101L).getColor());
    }

    @Test
    public void neutralButtonRemovesFromSelectionAndIsHiddenWhereNotAsked() throws Exception {
        MainActivity activity = openFromMapRoutes(101L, 201L);
        TextView neutral = dialog(activity).getView().findViewById(android.R.id.button3);
        // Opened from the selection, the neutral button reads as remove from selected, and
        // clicking it leaves only 201.
        assertEquals(activity.getString(R.string.dialog_button_remove_from_selected), neutral.getText().toString());
        neutral.performClick();
        settle();
        assertEquals(Arrays.asList(201L), CityBusApplication.getInstance().getSelectedRouteIds());

        // Search results open route info without the neutral button; route 103 is disabled.
        Bundle args = new Bundle();
        args.putLong("route_id", 103);
        // Posting event 70 with a route_id bundle opens the dialog for route 103.
        EventBus.getInstance().post(70, args);
        settle();
        RouteInfoDialog dialog = dialog(activity);
        assertEquals(View.GONE, dialog.getView().findViewById(android.R.id.button3).getVisibility());
        // For a disabled route, the note shows only the disabled text.
        assertEquals(activity.getString(R.string.routes_disabled) + "|", texts(page(dialog, 0).getView(), R.id.note));

        // A tapped stop opens its arrivals for this route.
        ((RecyclerView) page(dialog, 1).getView()).getChildAt(1).performClick();
        settle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof StopSmartFragment);
        // Row 1 is route 103's first stop, id 2; both that stop id and the route id reach the
        // arrivals fragment as arguments.
        assertEquals(2, shown.getArguments().getLong("stop_id"));
        assertEquals(103, shown.getArguments().getLong("route_id"));
        assertNull(dialog(activity));
    }

    @Test
    public void circularRouteShowsOneLengthOneClosedLineAndItsStopsOnce() throws Exception {
        MainActivity activity = openFromMapRoutes(301L);
        RouteInfoDialog dialog = dialog(activity);
        View data = page(dialog, 0).getView();
        // A circular route hides the whole backward length row, which is the parent of
        // length_backward.
        assertEquals(View.GONE, ((View) data.findViewById(R.id.length_backward).getParent()).getVisibility());

        // Header, then the loop Vokzal - Levandivka - Riasne - Bilohorshcha - Vokzal; lines end at its ends only.
        RecyclerView stops = (RecyclerView) page(dialog, 1).getView();
        assertEquals(6, stops.getAdapter().getItemCount());
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i < 6; i++) {
            View row = stops.getChildAt(i);
            // Encodes each row as its name, then '^' or '-' for the top line and 'v' or '-' for
            // the bottom line, so only the two ends of the loop lack a segment.
            lines.append(((TextView) row.findViewById(R.id.text)).getText()).append(row.findViewById(R.id.line_top).getVisibility() == View.VISIBLE ? " ^" : " -")
                    .append(row.findViewById(R.id.line_bottom).getVisibility() == View.VISIBLE ? "v," : "-,");
        }
        assertEquals("Vokzal -v,Levandivka ^v,Riasne ^v,Bilohorshcha ^v,Vokzal ^-,", lines.toString());

        Fragment mapPage = page(dialog, 2);
        GoogleMap map = map(mapPage);
        List<LatLng> ring = map.getPolylines().get(0).getPoints();
        assertEquals(1, map.getPolylines().size());
        // The ring's first and last points match, so the line is closed.
        assertEquals(ring.get(0), ring.get(ring.size() - 1));
        // With a single line there is no direction to switch, so the button container is gone.
        assertEquals(View.GONE, mapPage.getView().findViewById(R.id.route_info_btn_container).getVisibility());
    }
}
