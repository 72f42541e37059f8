/*
 * Lists the routes of one vehicle type, given by the routes_type argument, as a checkable list.
 * The selection is shared with sibling pages through the parent's RoutesViewModel. A tap toggles a
 * route in the shared selectedIds list and republishes it. A long press on a checkbox selects only
 * that route, gives it to the application and closes the parent screen. Observers on selectedIds
 * and statusUpdates turn changes into the fewest adapter notifications they can. With no routes,
 * an empty view is shown that opens the system settings for this app.
 */
package routes;

import android.content.ActivityNotFoundException;
import android.content.Context;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialogs.BaseDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.settings.EventBus;
import app.settings.ItemClickListener;
import app.settings.UiUtils;

import ui.DividerItemDecoration;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

public class RoutesSelectFragment extends Fragment {
    private RoutesViewModel viewModel;
    /**
     * Starts empty and is replaced in onCreate by the view model's list for this type. That is the
     * same Route list the view model later updates with vehicle counts.
     */
    private List<Route> routes = new ArrayList<>(0);

    /**
     * Opens this package's app details screen. If no activity handles that, it opens the list of
     * installed apps instead.
     */
    private void openAppSettings(View view) {
        try {
            String packageName = CityBusApplication.getInstance().getPackageName();
            Intent detailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + packageName));
            startActivity(detailsIntent);
        } catch (ActivityNotFoundException e) {
            Intent listIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(listIntent);
        }
    }

    /**
     * Diffs the adapter's previous copy against the new selection. With old {1, 2} and new {1, 2,
     * 3}, added is {3} and removed is empty, so only route 3's row is rebound. Select-all adding
     * 20 routes gives 20 changes and a full refresh. Equal lists notify nothing.
     */
    private void onSelectionChanged(RoutesListAdapter adapter, ArrayList<Long> selectedRoutes) {
        List<Long> oldSelection = adapter.getSelectedIds();
        List<Long> removed = new ArrayList<>(oldSelection);
        removed.removeAll(selectedRoutes);
        List<Long> added = new ArrayList<>(selectedRoutes);
        added.removeAll(oldSelection);
        // This must happen before any notify call, because rebinding reads the adapter's copy.
        adapter.setSelectedIds(selectedRoutes);
        int changedCount = added.size() + removed.size();
        if (changedCount == 1) {
            for (int i = 0; i < routes.size(); i++) {
                Route route = routes.get(i);
                if (route == null) {
                    continue;
                }
                if (added.contains(route.getId()) || removed.contains(route.getId())) {
                    // The non-null payload marks a partial change, which lets the default item
                    // animator reuse the holder instead of cross-fading it.
                    adapter.notifyItemChanged(i, new Object());
                }
            }

        } else if (changedCount > 0) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onStatusChanged(RoutesListAdapter adapter, HashMap<Long, Integer> statuses) {
        if (statuses == null) {
            return;
        }
        // Counts were already written into these Route objects by the view model. Every row whose
        // route got a count, zero included, is rebound.
        for (int i = 0; i < routes.size(); i++) {
            // Scans every row, since the map is keyed by route id rather than by position.
            if (statuses.containsKey(routes.get(i).getId())) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * The type is stored in the arguments so it survives fragment recreation. onCreate reads it
     * back.
     */
    public static RoutesSelectFragment newInstance(int vehicleType) {
        RoutesSelectFragment fragment = new RoutesSelectFragment();
        Bundle args = new Bundle();
        args.putInt("routes_type", vehicleType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posts the route id and dialog arguments built from the tapped view to the app's event bus.
     * The dialog is not shown from here.
     */
    private void showRouteInfo(View view, int position) {
        Bundle bundle = BaseDialogFragment.createArgs(view);
        bundle.putLong("route_id", routes.get(position).getId());
        bundle.putBoolean("show_neutral_button", true);
        EventBus.getInstance().post(70, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent is this page's host RoutesFragment, because the pager adapter uses that
        // fragment's child FragmentManager.
        viewModel = new ViewModelProvider(getParentFragment()).get(RoutesViewModel.class);

        Bundle bundle = getArguments();
        if (bundle != null) {
            int vehicleType = bundle.getInt("routes_type");
            // getRoutes returns a new empty list for an unknown type. Pages are created only after
            // loading, though, so they normally receive the loaded list.
            routes = viewModel.getRoutes(vehicleType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_routes_select, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);

        if (routes == null || routes.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            View emptyView = view.findViewById(R.id.routes_empty);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(this::openAppSettings);

        } else {
            RoutesListAdapter adapter = new RoutesListAdapter(routes,
                    viewModel.selectedIds.getValue(), new ItemClickListener() {
                @Override
                public void onItemClick(View clickedView, int position) {
                    // A badge tap opens route info. A tap on the row body flips the checkbox by
                    // hand, while a checkbox tap has already been toggled by the widget, so its
                    // state is read as it is.
                    if (clickedView.getId() == R.id.badge) {
                        showRouteInfo(clickedView, position);

                    } else {
                        boolean checkClicked = clickedView.getId() == R.id.check;
                        CheckBox checkBox = (CheckBox) (checkClicked ? clickedView : clickedView.findViewById(R.id.check));
                        if (!checkClicked) {
                            checkBox.setChecked(!checkBox.isChecked());
                        }
                        updateSelection(routes.get(position).getId(), checkBox.isChecked(), false);
                    }
                }

                @Override
                public void onItemLongClick(View clickedView, int position) {
                    // Long presses are attached only to the checkbox, so this cast holds. The
                    // checked state is ignored when popBackStack is true.
                    CheckBox checkBox = (CheckBox) clickedView;
                    updateSelection(routes.get(position).getId(), checkBox.isChecked(), true);
                }
            });
            recyclerView.setAdapter(adapter);
            // The observers are registered only when the list is shown, so an empty page ignores
            // selection and status changes.
            viewModel.selectedIds.observe(getViewLifecycleOwner(), (ArrayList<Long> selectedRoutes) ->
                    onSelectionChanged(adapter, selectedRoutes));
            viewModel.statusUpdates.observe(getViewLifecycleOwner(), (HashMap<Long, Integer> statuses) ->
                    onStatusChanged(adapter, statuses));

            Context context = inflater.getContext();
            LinearLayoutManager layoutManager;
            // Two columns on wide screens
            if (UiUtils.getScreenWidthDp() >= 590.0F) {
                layoutManager = new GridLayoutManager(context, 2);
            } else {
                layoutManager = new LinearLayoutManager(getContext());
            }
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            // The divider indent is read from a dimension resource and cast to whole pixels.
            int margin = (int) context.getResources().getDimension(R.dimen.list_items_divider_indent);
            recyclerView.addItemDecoration(new DividerItemDecoration(context, 0, margin));
        }

        return view;
    }

    /**
     * Edits the view model's list in place. With popBackStack, the selection becomes just this
     * route, goes straight to the application and closes the parent, without a setValue. Otherwise
     * the id is added or removed and setValue notifies all pages and the parent's badges.
     */
    public void updateSelection(long routeId, boolean checked, boolean popBackStack) {
        ArrayList<Long> selectedRoutes = viewModel.selectedIds.getValue();
        if (popBackStack) {
            selectedRoutes.clear();
            selectedRoutes.add(routeId);
            CityBusApplication.getInstance().setSelectedRoutes(selectedRoutes);

            RoutesFragment parentFragment = (RoutesFragment) getParentFragment();
            if (parentFragment != null) {
                parentFragment.popBackStack();
            }

        } else {
            if (checked) {
                selectedRoutes.add(routeId);
            } else {
                // routeId is a long, so this resolves to remove(Object) after boxing, not to the
                // index overload.
                selectedRoutes.remove(routeId);
            }
            viewModel.selectedIds.setValue(selectedRoutes);
        }
    }
}
