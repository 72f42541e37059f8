/*
 * Shows the routes of one vehicle type as a page of the routes pager; the type comes from the
 * arguments. It uses the RoutesViewModel scoped to its parent, so each page shares one selection.
 * Checkbox changes go into that selection, which each page's adapter observes to redraw. Tapping a
 * row opens a route info dialog through the parent's fragment manager, and a type with no routes
 * shows a view that opens the app's system settings.
 */
package ua.in.citybus.routes;

import android.arch.lifecycle.ViewModelProviders;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.routeinfo.RouteTabsDialog;
import ua.in.citybus.utils.Utils;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

public class RoutesListFragment extends Fragment {
    private RoutesViewModel viewModel;
    /**
     * Starts as an empty list, so without arguments onCreateView shows the empty view.
     */
    private List<Route> routes = new ArrayList<>(0);

    /**
     * The type is stored in the arguments so a recreated fragment looks up the same routes.
     */
    public static RoutesListFragment newInstance(int type) {
        RoutesListFragment fragment = new RoutesListFragment();
        Bundle args = new Bundle();
        args.putInt("routes_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    private void onRouteClicked(View view, int position) {
        // A checkbox click applies the box's new checked state; any other click comes from the row
        // and opens the route's details.
        if (view.getId() == R.id.routes_check) {
            boolean checked = ((CheckBox) view).isChecked();
            setRouteSelected(routes.get(position).getId(), checked);
        } else {
            openRouteInfo(view, position);
        }
    }

    private void openRouteInfo(View view, int position) {
        // The dialog is shown through the parent's fragment manager; with no parent, nothing
        // opens.
        Fragment fragment = getParentFragment();
        if (fragment == null) {
            return;
        }

        // Starts from arguments built from the clicked view, then adds the route id and the
        // neutral-button flag.
        Bundle args = RouteTabsDialog.createArguments(view);
        args.putLong("route_id", routes.get(position).getId());
        args.putBoolean("show_neutral_button", true);

        RouteTabsDialog dialog = new RouteTabsDialog();
        dialog.setArguments(args);

        FragmentManager manager = fragment.getFragmentManager();
        // Showing the dialog after state is saved would throw, so it is skipped then.
        if (manager != null && !manager.isStateSaved()) {
            dialog.show(manager, "routes_info_dialog");
        }
    }

    public void setRouteSelected(long routeId, boolean checked) {
        // Changes the shared list in place and sets it again, so every observer refreshes,
        // including other pages and the parent's warning. The long argument is boxed to Long, so
        // remove deletes by value, not by index.
        ArrayList<Long> selectedIds = viewModel.selectedIds.getValue();
        if (checked) {
            selectedIds.add(routeId);
        } else {
            selectedIds.remove(routeId);
        }
        viewModel.selectedIds.setValue(selectedIds);
    }

    private static void updateRoutes(RoutesAdapter adapter, ArrayList<Long> selectedIds) {
        adapter.setSelectedIds(selectedIds);
        // Redraws every row because a change can touch many ids at once, as select-all does.
        adapter.notifyDataSetChanged();
    }

    /**
     * Tries the app's own details screen first, and falls back to the list of all apps if no
     * activity handles that.
     */
    private void openAppSettings(View view) {
        try {
            String packageName = CityBusApplication.getInstance().getPackageName();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_routes_select, container, false);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        // routes is null when the view model has no entry for this type, because SparseArray.get
        // returns null for a missing key.
        if (routes == null || routes.size() == 0) {
            list.setVisibility(View.GONE);
            View empty = view.findViewById(R.id.routes_empty);
            empty.setVisibility(View.VISIBLE);
            empty.setOnClickListener(this::openAppSettings);
        } else {
            RoutesAdapter adapter = new RoutesAdapter(routes, viewModel.selectedIds.getValue(), this::onRouteClicked);
            list.setAdapter(adapter);
            // Each change to the selection, made by this page or another, redraws this list.
            viewModel.selectedIds.observe(getViewLifecycleOwner(), selectedIds -> updateRoutes(adapter, selectedIds));

            Context context = inflater.getContext();
            float screenWidthDp = Utils.getScreenWidthDp();
            // At 590 dp or wider the list uses two columns with dividers for both orientations;
            // narrower screens get one column and only the vertical-orientation divider added
            // below.
            if (screenWidthDp >= 590.0f) {
                GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                list.setLayoutManager(layoutManager);
                list.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL));
            } else {
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                list.setLayoutManager(layoutManager);
            }
            list.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the parent fragment, so every page and the parent share one
        // instance.
        viewModel = ViewModelProviders.of(getParentFragment()).get(RoutesViewModel.class);
        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 if the key is missing.
            int type = args.getInt("routes_type");
            routes = viewModel.getRoutesForType(type);
        }
    }
}
