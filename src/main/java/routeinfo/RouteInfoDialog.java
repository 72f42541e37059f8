/*
 * Dialog that shows a route in a tabbed pager and lets the user confirm a marker colour or toggle
 * the route's membership in the selected routes. colorIndex is package-visible so the child
 * RouteColorsFragment can write the pending pick. It is seeded in onCreate from saved state or
 * Settings, and is stored only when the OK button is pressed. Each creation of the view logs a
 * "route_info" analytics event with the route id.
 */
package routeinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import dialogs.BaseDialogFragment;

import java.util.ArrayList;

import app.settings.Settings;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

public class RouteInfoDialog extends BaseDialogFragment implements View.OnClickListener {

    private long routeId;
    private Route route;
    private ArrayList<Long> selectedRouteIds;
    private boolean selected;
    /**
     * Pending colour pick, -1 for the default header.
     */
    int colorIndex;

    private void logRouteInfoEvent(long id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(id));
        FirebaseAnalytics.getInstance(getContext()).logEvent("route_info", bundle);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case android.R.id.button1:
                // Java's % keeps the sign, so the default pick -1 stays -1 while 0–11 pass through
                // unchanged.
                int newColor = colorIndex % 12;
                int old = Settings.getRouteColor(routeId);
                // The route and Settings are written only when the colour actually changes; the
                // unchanged selection is then passed back to the application.
                if (newColor != old) {
                    route.setColorIndex(newColor);
                    Settings.setRouteColor(routeId, newColor);
                    CityBusApplication.getInstance().setSelectedRoutes(selectedRouteIds);
                }

                break;

            case android.R.id.button3:
                // Copying leaves the list obtained from the application unmodified while the new
                // selection is built.
                ArrayList<Long> selectedIds = new ArrayList<>(selectedRouteIds);
                if (selected) {
                    // A primitive long cannot narrow to an int index, so routeId is boxed and
                    // remove(Object) deletes the matching id.
                    selectedIds.remove(routeId);
                } else {
                    selectedIds.add(routeId);
                }
                CityBusApplication.getInstance().setSelectedRoutes(selectedIds);
                break;

            default:
                break;
        }
        // Any click routed here closes the dialog, including unmatched ids.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        routeId = args.getLong("route_id");
        // Saved state takes priority over Settings, so an uncommitted pick survives recreation.
        colorIndex = savedInstanceState != null ?
                savedInstanceState.getInt("color_selected", -1) :
                Settings.getRouteColor(routeId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        route = CityBusApplication.getInstance().getRouteCache().getRoute(routeId);
        selectedRouteIds = CityBusApplication.getInstance().getSelectedRouteIds();
        // Recomputed on each view creation, so the neutral button's label and action match the
        // current selection.
        selected = selectedRouteIds.contains(routeId);

        View view = inflater.inflate(R.layout.dialog_with_pager, container, false);

        View ok = view.findViewById(android.R.id.button1);
        ok.setOnClickListener(this);
        view.findViewById(android.R.id.button2).setVisibility(View.GONE);

        Button other = view.findViewById(android.R.id.button3);
        other.setVisibility(getArguments().getBoolean("show_neutral_button") ? View.VISIBLE : View.GONE);
        other.setOnClickListener(this);
        other.setText(selected ? R.string.dialog_button_remove_from_selected : R.string.dialog_button_add_to_selected);

        ViewPager view_pager = view.findViewById(R.id.dialog_pager);
        RouteInfoPagerAdapter pagerAdapter = new RouteInfoPagerAdapter(getContext(), getChildFragmentManager(), route);
        view_pager.setAdapter(pagerAdapter);
        view_pager.setOffscreenPageLimit(2);
        int selectedItem = getArguments().getInt("page_id", -1);
        // A missing or out-of-range "page_id" falls back to the first page.
        view_pager.setCurrentItem(selectedItem >= 0 && selectedItem < pagerAdapter.getCount() ? selectedItem : 0);

        TabLayout tabLayout = view.findViewById(R.id.dialog_tabs);
        tabLayout.setupWithViewPager(view_pager);

        logRouteInfoEvent(routeId);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("color_selected", colorIndex);
        super.onSaveInstanceState(outState);
    }
}
