/*
 * Shows the routes of one vehicle type, passed in its arguments, as a checkable list. Each tick is
 * written into the selectedIds list of a RoutesViewModel. The routes and view model are set in
 * a(Bundle), and the view builder reads both, so it depends on that method having run first. A
 * type with no routes shows a placeholder that opens system settings for the app. Every new id
 * list is handed back to the adapter, so picks made elsewhere show up here as well.
 */
package ua.in.citybus.routeselect;

import android.arch.lifecycle.t;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.g;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.routes.RoutesViewModel;

public class RoutesSelectFragment extends g {

    private RoutesViewModel viewModel;
    /**
     * Starts empty, so without arguments the fragment shows the empty placeholder.
     */
    private List<Route> routes = new ArrayList<>(0);

    private void toggleRoute(View v, int position) {
        CheckBox checkbox = (CheckBox)v.findViewById(R.id.routes_select_checkbox);
        // The new state is the inverse of what the box shows now. The id list is updated first,
        // then the box is set to match.
        boolean selected = !checkbox.isChecked();
        setRouteSelected(routes.get(position).getId(), selected);
        checkbox.setChecked(selected);
    }

    /**
     * The adapter only reads the id list while binding, so the new list is stored and then f() is
     * called on the adapter.
     */
    private static void updateSelection(RoutesAdapter adapter, ArrayList<Long> selectedIds) {
        adapter.setSelectedIds(selectedIds);
        adapter.f();
    }

    private void openAppSettings(View v) {
        try {
            String packageName = CityBusApplication.getInstance().getPackageName();
            // Opens this app's details page in system settings, and falls back to the general
            // applications list if no activity handles that.
            a(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + packageName)));
        } catch (ActivityNotFoundException e) {
            a(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    public static RoutesSelectFragment newInstance(int type) {
        RoutesSelectFragment fragment = new RoutesSelectFragment();

        Bundle args = new Bundle();
        // Stored under "routes_type", the same key a(Bundle) reads back.
        args.putInt("routes_type", type);
        fragment.g(args);

        return fragment;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_routes_select, container, false);

        RecyclerView list = (RecyclerView)root.findViewById(R.id.list);
        // With no routes for this type, the list is hidden and the placeholder takes taps instead.
        if (routes == null || routes.size() == 0) {
            list.setVisibility(View.GONE);
            View empty = root.findViewById(R.id.routes_empty);
            empty.setVisibility(View.VISIBLE);
            empty.setOnClickListener(this::openAppSettings);
        }
        else {
            // The adapter starts from the current id list and gets each later one through
            // updateSelection.
            RoutesAdapter adapter = new RoutesAdapter(routes, viewModel.selectedIds.a(), this::toggleRoute);
            list.setAdapter(adapter);
            viewModel.selectedIds.a(l(), selectedIds -> updateSelection(adapter, selectedIds));
        }

        return root;
    }

    public void setRouteSelected(long routeId, boolean selected) {
        ArrayList<Long> ids = viewModel.selectedIds.a();
        // Deselecting calls remove with a long, which boxes it and removes the id by value rather
        // than by index.
        if (selected)
            ids.add(routeId);
        else
            ids.remove(routeId);

        // Written back after the in-place edit so observers of the list get the change.
        viewModel.selectedIds.a(ids);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        viewModel = t.a(x()).a(RoutesViewModel.class);

        Bundle args = n();
        if (args != null) {
            int type = args.getInt("routes_type");
            routes = viewModel.getRoutesForType(type);
        }
    }
}
