/*
 * Shows one tab page of the routes dialog. It reads a routes type from its arguments, gets that
 * type's routes from the RoutesViewModel shared with the parent fragment, and lists them through
 * RouteAdapter. A tap toggles a route in the shared selectedIds LiveData, and the observer then
 * compares the old and new selection to redraw the changed rows. A long press on a checkbox picks
 * that single route, stores it through the application and closes the parent dialog. With no
 * routes, an empty view opens the app's system settings.
 */
package routes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.settings.ItemClickListener;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

public class RouteSelectFragment extends Fragment {

    private static final String ROUTES_TYPE = "routes_type";

    private RoutesViewModel viewModel;
    private List<Route> routes = new ArrayList<>(0);

    public static RouteSelectFragment newInstance(int routesType) {
        RouteSelectFragment fragment = new RouteSelectFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(ROUTES_TYPE, routesType);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoping the view model to the parent fragment gives every page and the dialog one shared
        // instance, so this fragment must be hosted as a child fragment.
        viewModel = new ViewModelProvider(getParentFragment()).get(RoutesViewModel.class);

        Bundle args = getArguments();
        if (args != null) {
            int routesType = args.getInt(ROUTES_TYPE);
            // Without arguments, routes stays the empty list and the empty view is shown.
            this.routes = viewModel.getRoutes(routesType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_routes_select, container, false);
        final RecyclerView list = view.findViewById(R.id.list);

        if (routes == null || routes.size() == 0) {
            list.setVisibility(View.GONE);
            View emptyView = view.findViewById(R.id.routes_empty);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(this::openAppSettings);
        } else {
            // The adapter gets its own copy of the current selection, which updateSelection later
            // compares against.
            final RouteAdapter adapter =
                    new RouteAdapter(routes,
                            viewModel.selectedIds.getValue(),
                            new ItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // A checkbox toggles itself before its click listener runs, but a tap
                            // on the row does not, so the row case flips it by hand before its
                            // state is read.
                            boolean isCheck = view.getId() == R.id.check;
                            CheckBox checkBox = (CheckBox) (isCheck ? view : view.findViewById(R.id.check));
                            if (!isCheck) {
                                checkBox.setChecked(!checkBox.isChecked());
                            }
                           toggleRoute(routes.get(position).getId(),
                                   checkBox.isChecked(), false);
                        }

                        @Override
                        public void onItemLongClick(View view, int position) {
                            // A long press counts only on the checkbox, and forces it checked
                            // before the single-route pick.
                            if (view.getId() == R.id.check) {
                                ((CheckBox) view).setChecked(true);
                                toggleRoute(routes.get(position).getId(),
                                       true, true);
                            }
                        }
                    });
            list.setAdapter(adapter);

            viewModel.selectedIds.observe(getViewLifecycleOwner(),
                    selectedIds -> updateSelection(adapter,
                                                   selectedIds));
            viewModel.statusUpdates.observe(getViewLifecycleOwner(),
                    statusUpdates ->
                            refreshItemStates(adapter, statusUpdates));
        }

        return view;
    }

    public void toggleRoute(long routeId, boolean selected, boolean single) {
        // The LiveData's own list is changed in place. setValue with the same instance is what
        // notifies observers, and it happens only in the multi-select branch.
        ArrayList<Long> selectedIds = viewModel.selectedIds.getValue();
        if (single) {
            // Single mode replaces the whole selection with this one id and closes the dialog,
            // without publishing through setValue.
            selectedIds.clear();
            selectedIds.add(routeId);
            CityBusApplication.getInstance().setSelectedRoutes(selectedIds);
            RoutesDialogFragment parent = (RoutesDialogFragment) getParentFragment();
            if (parent != null) {
                parent.dismiss();
            }
        } else {
            if (selected) {
                selectedIds.add(routeId);
            } else {
                // The long argument cannot narrow to an int index, so it boxes to Long and
                // remove(Object) removes the id by value.
                selectedIds.remove(routeId);
            }
            viewModel.selectedIds.setValue(selectedIds);
        }
    }

    private void openAppSettings(View view) {
        try {
            String packageName = CityBusApplication.getInstance().getPackageName();
            // Opens this app's details screen; if no activity handles it, the general list of apps
            // is opened.
            startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + packageName)));
        } catch (ActivityNotFoundException exc) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    /**
     * Compares the adapter's old copy with the new list. For old [1, 2] and new [1, 2, 3],
     * idsToSelect is [3] and idsToUnselect is empty, so only the row for id 3 is redrawn. For old
     * [1, 2] and new [], the count is 2 and the whole list redraws. A count of zero does nothing.
     */
    private void updateSelection(RouteAdapter adapter,
                                 ArrayList<Long> selectedIds) {
        List<Long> oldSelectedIds = adapter.getSelectedIds();
        List<Long> idsToUnselect = new ArrayList<>(oldSelectedIds);
        idsToUnselect.removeAll(selectedIds);
        List<Long> idsToSelect = new ArrayList<>(selectedIds);
        idsToSelect.removeAll(oldSelectedIds);
        // The new selection must be in the adapter before any notify call, since rebinding reads
        // the checkbox state from it.
        adapter.setSelectedIds(selectedIds);
        int updateCount = idsToSelect.size() + idsToUnselect.size();
        if (updateCount == 1) { // Fine-grained update
            for (int i = 0; i < routes.size(); i++) {
                Route route = routes.get(i);
                if (route != null
                        && (idsToSelect.contains(route.getId())
                        || idsToUnselect.contains(route.getId()))) {
                    adapter.notifyItemChanged(i);
                }
            }
        } else if (updateCount > 0) { // Coarse-grained update
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshItemStates(RouteAdapter adapter,
                                   HashMap<?, ?> statusUpdates) {
        // Only the map's keys are read: every row whose route got a count, zero included, is redrawn.
        if (statusUpdates == null) return;
        // Row i matches routes index i, because the adapter was built on this same list.
        for (int i = 0; i < routes.size(); i++) {
            if (statusUpdates.containsKey(routes.get(i).getId())) {
                adapter.notifyItemChanged(i);
            }
        }
    }
}
