/*
 * Drives the bottom sheet that shows arrivals at the stop held in StopMapViewModel.selectedStop.
 * The constructor sizes the sheet from display metrics, wires the arrival grid, filter chips and
 * buttons, and observes selectedStop, selectedMapItem and responseCode. A change of stop hides or
 * collapses the sheet and asks StopFilterViewModel to load that stop's routes. Incoming vehicles
 * are kept through setRoutes, and each filter change re-runs reloadRoutes, whose result showRoutes
 * diffs into the adapter and uses to size the list. The sizes maxRows, expandedHeight and
 * collapseThreshold are first estimated from the screen and later recomputed from the laid-out
 * overlay.
 */
package app.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import dialogs.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stops.StopFilterViewModel;
import stops.StopSmartFragment;

import app.settings.EventBus;
import app.settings.ItemClickListener;
import app.settings.Settings;
import app.settings.UiUtils;

import androidx.core.math.MathUtils;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.ArrivalEstimate;
import ua.in.citybus.model.ArrivalEstimator;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;

class StopSheetController {
    private final Context context;
    private final StopMapViewModel viewModel;
    private final StopFilterViewModel filterModel;
    private final TrackingStopAdapter stopAdapter;
    private final RecyclerView routesList;
    private final View emptyView;
    private final View progressBar;

    /**
     * Last collection passed to setRoutes, kept so a filter change can reload without new data; it
     * stays null until setRoutes is first called.
     */
    private Collection<ArrivalEstimator> pendingRoutes;
    private int expandedHeight;
    private int collapseThreshold;
    /**
     * Rows that fit in the expanded list, kept fractional. expandedHeight and collapseThreshold
     * both derive from it; updateSheetGeometry rebuilds both, and toggleFilterPanel rebuilds
     * expandedHeight.
     */
    private float maxRows;

    @SuppressLint("NotifyDataSetChanged")
    StopSheetController(TrackingMapFragment mapFragment, StopMapViewModel model, View overlay,
                        ViewGroup sheetView, View overlayView) {
        viewModel = model;
        filterModel = new ViewModelProvider(mapFragment.getActivity()).get(StopFilterViewModel.class);
        context = sheetView.getContext();

        boolean smartFilterEnabled = Settings.getPreferences().getBoolean("stops_smart_filter_enabled", true);
        boolean standardPalette = Settings.getPreferences().getBoolean("stops_smart_standard_palette_enabled", false);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Calculate optimal heights for different states
        int peekRows = (int) (metrics.heightPixels * 0.33 / metrics.density / 36);
        // peekRows is a third of the screen height in 36dp rows, kept between 4 and 6. For
        // example, 2000px at density 2.5 gives 660/2.5/36 = 7.33, cut to 7 and clamped to 6.
        peekRows = MathUtils.clamp(peekRows, 4, 6);
        // Peek height is the rows plus 8dp padding above and below; 6 rows at density 2.5 give
        // (8+216+8)*2.5 = 580px.
        int peekHeight = (int) ((8 + 36 * peekRows + 8) * metrics.density);
        // statusHeight leaves out the header rows plus 8dp: two 36dp rows when the filter row is
        // shown, one otherwise. With the filter on, that is 580 − 80*2.5 = 380px.
        int statusHeight = (int) (peekHeight - (8 + 36 * (smartFilterEnabled ? 2 : 1)) * metrics.density);

        // Columns of 116dp fit into at most 640dp less 120dp; for example, 1080px/2.5 = 432dp
        // gives (432−120)/116 = 2.69, so 2 columns.
        int maxColumns = (int) ((Math.min(metrics.widthPixels / metrics.density, 640) - 120f) / 116);

        // First estimate from two thirds of the screen, for example 2000*0.67/2.5/36 = 14.89 rows,
        // never below peekRows. updateSheetGeometry replaces it once the overlay has a size.
        maxRows = Math.max(peekRows, metrics.heightPixels * 0.67f / metrics.density / 36);
        // With the filter row hidden the list gets one more 36dp row. With the filter on, 14.89
        // rows give (8+536)*2.5 = 1360px.
        expandedHeight = (int) ((8 + 36 * (smartFilterEnabled ? maxRows : maxRows + 1)) * metrics.density);
        // The list switches to the fixed expanded height once the items fill maxRows rows of the
        // grid, for example (int)(14.89*2) = 29 items.
        collapseThreshold = (int) (maxRows * maxColumns);
        // peekRows is reassigned above, so the lambda needs an effectively final copy.
        int rowsForLayout = peekRows;

        // Posted so it runs after layout, when overlay.getHeight() and the status container's
        // position are known; until then the estimates above apply.
        sheetView.post(() -> updateSheetGeometry(overlay, rowsForLayout, metrics, smartFilterEnabled, maxColumns));

        // Setup filter container
        ViewGroup filtersLayout = sheetView.findViewById(R.id.filter_container);
        filtersLayout.setVisibility(smartFilterEnabled ? View.VISIBLE : View.GONE);

        emptyView = sheetView.findViewById(R.id.empty);
        progressBar = sheetView.findViewById(R.id.progressbar);
        RelativeLayout.LayoutParams pbParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        // Offsets the progress bar to half the status area less 24dp, for example 380/2 − 24*2.5 =
        // 130px.
        pbParams.topMargin = (int) (statusHeight / 2.0f - 24 * metrics.density);
        progressBar.setLayoutParams(pbParams);

        // Setup routes list
        routesList = sheetView.findViewById(R.id.list);
        ViewGroup routesContainer = (ViewGroup) routesList.getParent();
        // Keeps the list's container at least statusHeight tall, also while the list itself is
        // hidden for loading or an empty result.
        routesContainer.setMinimumHeight(statusHeight);

        stopAdapter = new TrackingStopAdapter(mapFragment.getContext(), Collections.emptyList(),
            standardPalette, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    ArrivalEstimate item = stopAdapter.getItems().get(position);
                    if (item == null) return;

                    // Select associated map item
                    ArrivalEstimator vehicle = item.getVehicle();
                    // Tapping a vehicle other than the matched one selects it and turns
                    // routeSelected on. Tapping the matched vehicle again inverts
                    // routeSelected.getValue().
                    boolean deselect = vehicle.equals(viewModel.selectedMapItem.getValue());
                    if (!deselect) {
                        viewModel.selectedMapItem.setValue(vehicle);
                    } else {
                        deselect = viewModel.routeSelected.getValue();
                    }

                    viewModel.routeSelected.setValue(!deselect);

                    // Center on vehicle if still active
                    if (!deselect) {
                        viewModel.mapCenter.setValue(vehicle.getPosition());
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {
                    ArrivalEstimate item = stopAdapter.getItems().get(position);
                    if (item == null) return;

                    // The request carries the tapped route's id and is posted on the event bus
                    // under key 70 rather than acted on here.
                    Bundle args = BaseDialogFragment.createArgs(view);
                    args.putLong("route_id", item.getVehicle().getRoute().getId());
                    args.putBoolean("show_neutral_button", true);
                    EventBus.getInstance().post(70, args);
                }
            });
        // Set before the adapter is attached, because RecyclerView only allows changing stable ids
        // while the adapter has no observers.
        stopAdapter.setHasStableIds(true);

        GridLayoutManager layoutManager = new GridLayoutManager(context, maxColumns);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        routesList.setLayoutManager(layoutManager);
        routesList.setAdapter(stopAdapter);

        // Setup bottom sheet behavior
        BottomSheetBehavior<ViewGroup> sheetBehavior = BottomSheetBehavior.from(sheetView);
        sheetBehavior.setPeekHeight(peekHeight);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Between hidden (−1) and collapsed (0) the offset is negative, so the overlay
                // fades from opaque to clear as the sheet rises; above collapsed the overlay is
                // left alone.
                if (slideOffset <= 0) {
                    overlayView.setAlpha(-slideOffset);
                }
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    overlayView.setAlpha(0);
                } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    overlayView.setAlpha(1);
                    // Only clears a stop that is set, since setValue notifies observers even with
                    // null and would re-run onStopChanged.
                    if (viewModel.selectedStop.getValue() != null) {
                        viewModel.selectedStop.setValue(null);
                    }
                }
            }
        });

        View stopName = sheetView.findViewById(R.id.name);
        stopName.setOnClickListener(this::onNameClick);

        ImageView favButton = sheetView.findViewById(R.id.add_favourite);
        favButton.setOnClickListener(v -> onFavouriteClick(mapFragment, v));
        favButton.setOnLongClickListener(v -> onFavouriteLongClick(v));

        // Filter button
        View filterButton = sheetView.findViewById(R.id.filter);
        filterButton.setOnClickListener(new ControlClickListener(this, filtersLayout,
                peekHeight, metrics, routesContainer));
        filterButton.setSelected(smartFilterEnabled);

        // Palette button
        View paletteButton = sheetView.findViewById(R.id.palette);
        paletteButton.setOnClickListener(v -> togglePalette(v));
        paletteButton.setSelected(standardPalette);

        View openSmartStopsBtn = sheetView.findViewById(R.id.maximize);
        openSmartStopsBtn.setOnClickListener(v -> openSmartStops(mapFragment, routesContainer, v));

        AutoTransition sheetTransition = new AutoTransition();
        sheetTransition.setDuration(150);

        // These observers are bound to the fragment's view lifecycle, so they are removed with its
        // view. The constructor's last step sets selectedStop to its own value, re-dispatching it
        // so onStopChanged runs for the stop already selected, or hides the sheet for null.
        viewModel.selectedStop.observe(mapFragment.getViewLifecycleOwner(),
            stop -> onStopChanged(sheetBehavior, stopName, favButton, filtersLayout, sheetTransition, stop));
        viewModel.selectedMapItem.observe(mapFragment.getViewLifecycleOwner(), stopAdapter::setSelectedTrip);
        model.responseCode.observe(mapFragment.getViewLifecycleOwner(), this::showNoData);

        View reloadRoutesButton = sheetView.findViewById(R.id.filter_selected_routes);
        reloadRoutesButton.setOnLongClickListener(v -> onSelectedRoutesLongClick(v));

        // Setup vehicle type filters
        int[] vehicleTypes = {
            16384,
            8192,
            4096
        };
        int[] vehicleTypeColors = {
            R.drawable.bg_rounded_all_orange,
            R.drawable.bg_rounded_all_main,
            R.drawable.bg_rounded_all_accent
        };

        // Each chip is preset to the opposite of its stored filter state and then clicked, so the
        // click handler flips it to match the store and applies its background and icon tint in
        // one place.
        for (int i = 0; i < vehicleTypes.length; i++) {
            final int color = vehicleTypeColors[i];
            final int type = vehicleTypes[i];
            ViewGroup filterButtonView = (ViewGroup) filtersLayout.getChildAt(i);
            filterButtonView.setOnClickListener(v -> toggleFilterChip(filterButtonView, color, type, v));
            boolean selected = !filterModel.isFilterSet(type);
            filterButtonView.setSelected(selected);
            // updateFilterFlag is then called with the state already stored, and reloadRoutes runs
            // only if it reports a change.
            filterButtonView.callOnClick();
        }

        // Setup line type filters
        for (int lineType = 1; lineType <= 10; lineType++) {
            // Line-type chips are found by name and use the same preset-then-click sync, with the
            // bit from toFilterBit. For example, lineType 3 uses the id filter_vehicle_type_3 and
            // the drawable bg_rounded_all_3.
            final int type = filterModel.toFilterBit(lineType);
            final int color = UiUtils.getResourceId(context, String
                .format(Locale.US, "bg_rounded_all_%d", lineType), "drawable");
            ViewGroup filterButtonView = filtersLayout
                .findViewById(UiUtils.getResourceId(context, String
                    .format(Locale.US, "filter_vehicle_type_%d", lineType), "id"));
            filterButtonView.setOnClickListener(v -> toggleVehicleTypeChip(filterButtonView, color, type, v));
            boolean selected = !filterModel.isFilterSet(type);
            filterButtonView.setSelected(selected);
            filterButtonView.callOnClick();
        }

        // Load initial data
        viewModel.selectedStop.setValue(viewModel.selectedStop.getValue());
    }

    /**
     * Posts event 80 with the view's dialog arguments and returns true to consume the long click.
     */
    private static boolean onSelectedRoutesLongClick(View view) {
        EventBus.getInstance().post(80, BaseDialogFragment.createArgs(view));
        return true;
    }

    private void showRoutes(ArrayList<ArrivalEstimate> items) {
        boolean isEmpty = items.isEmpty();

        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        routesList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        // Sized from the new item count before the diff is applied.
        updateListHeight(items.size());

        // The diff is computed against the adapter's old items before setItems replaces them.
        // setItems must come before dispatchUpdatesTo so that the notified adapter already reports
        // the new list.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
            new TrackingStopAdapter.StopDiffCallback(stopAdapter.getItems(), items));
        stopAdapter.setItems(items);
        diffResult.dispatchUpdatesTo(stopAdapter);
    }

    private void updateListHeight(int itemCount) {
        ViewGroup.LayoutParams params = routesList.getLayoutParams();
        // Below collapseThreshold the list wraps its content; from the threshold up it takes the
        // fixed expandedHeight. With a threshold of 29, 28 items wrap and 29 items get 1360px.
        params.height = itemCount < collapseThreshold ? RecyclerView.LayoutParams.WRAP_CONTENT : expandedHeight;
        routesList.setLayoutParams(params);
    }

    /**
     * Toggles the filter panel for the given controller.
     */
    public static void onFilterToggleClick(StopSheetController controller, ViewGroup filterContainer, int peekHeight,
                                            DisplayMetrics metrics, ViewGroup routesContainer, View view) {
        controller.toggleFilterPanel(filterContainer, peekHeight, metrics, routesContainer, view);
    }

    private void updateSheetGeometry(View overlay, int peekRows, DisplayMetrics metrics,
                                    boolean smartFilterEnabled, int maxColumns) {
        // Measures, in dp, the room between the status container's top and the overlay bottom,
        // less the map controls and their margin.
        float maxVisibleRows = (overlay.getHeight() - overlay
                .findViewById(R.id.status_container).getTop()
            - context.getResources().getDimension(R.dimen.map_controls_size)
            - context.getResources().getDimension(R.dimen.map_controls_borderless_margin))
            / metrics.density;
        // Removes the 8dp padding, converts to 36dp rows and holds two rows back, with peekRows as
        // the floor; for example, 576dp gives (576−8)/36 − 2 = 13.78 rows.
        maxVisibleRows -= 8;
        maxVisibleRows /= 36;
        maxVisibleRows -= 2;
        maxRows = Math.max(peekRows, maxVisibleRows);

        // Same formulas as the constructor, now using the measured row count.
        expandedHeight = (int) ((8 + 36 * (smartFilterEnabled ? maxRows : maxRows + 1)) * metrics.density);
        collapseThreshold = (int) (maxRows * maxColumns);
    }

    private void onNameClick(View view) {
        Stop stop = viewModel.selectedStop.getValue();
        if (stop != null) {
            viewModel.mapCenter.setValue(stop.getPosition());
        }
    }

    private void toggleFilterChip(ViewGroup filterButtonView, int selectedBg, int filterFlag,
                                  View v) {
        // The chip's new state is the inverse of its current one; the light-gray background and
        // dark tint mark it unselected.
        boolean selected = !filterButtonView.isSelected();
        filterButtonView.setSelected(selected);
        filterButtonView.setBackgroundResource(!selected
            ? R.drawable.bg_rounded_all_light_gray
            : selectedBg);
        Drawable icon = ((ImageView) filterButtonView.getChildAt(0)).getDrawable();
        DrawableCompat.setTint(icon,
            ContextCompat.getColor(context, selected
                ? R.color.text_color_light
                : R.color.text_color_dark));
        // reloadRoutes runs only when updateFilterFlag reports that the stored filters changed.
        boolean changed = filterModel.updateFilterFlag(filterFlag, selected);
        if (changed) {
            reloadRoutes();
        }
    }

    /**
     * Same steps as toggleFilterChip, used for the per-line-type chips with bits from toFilterBit.
     */
    private void toggleVehicleTypeChip(ViewGroup filterButtonView, int selectedBg, int filterFlag,
                                       View v) {
        boolean selected = !filterButtonView.isSelected();
        filterButtonView.setSelected(selected);
        filterButtonView.setBackgroundResource(!selected
            ? R.drawable.bg_rounded_all_light_gray
            : selectedBg);
        Drawable icon = ((ImageView) filterButtonView.getChildAt(0)).getDrawable();
        DrawableCompat.setTint(icon,
            ContextCompat.getColor(context, selected
                ? R.color.text_color_light
                : R.color.text_color_dark));
        boolean changed = filterModel.updateFilterFlag(filterFlag, selected);
        if (changed) {
            reloadRoutes();
        }
    }

    private void onFavouriteClick(TrackingMapFragment mapFragment, View v) {
        Stop stop = viewModel.selectedStop.getValue();
        if (stop != null) {
            // toggleStopMarker returns the stop's new favourite state, which is then mirrored on
            // the Stop, the button icon and the database.
            boolean favourite = mapFragment.toggleStopMarker(stop);
            stop.setFavourite(favourite);
            ((ImageView) v).setImageResource(favourite
                ? R.drawable.ic_fav
                : R.drawable.ic_fav_add);
            if (favourite) {
                FavStop fav = new FavStop(stop.getName(), stop.getId());
                CityBusApplication.getDatabase().saveFavStop(fav);
            } else {
                // Removal looks the record up by stop id first and does nothing if none is stored.
                FavStop fav = CityBusApplication.getDatabase().getFavStop(stop.getId());
                if (fav != null) {
                    CityBusApplication.getDatabase().removeFavStop(fav.getId());
                }
            }
        }
    }

    /**
     * Posts event 20 with page_id 1 and consumes the long click.
     */
    private static boolean onFavouriteLongClick(View v) {
        Bundle args = BaseDialogFragment.createArgs(v);
        args.putInt("page_id", 1);
        EventBus.getInstance().post(20, args);
        return true;
    }

    private void toggleFilterPanel(ViewGroup filterContainer, int peekHeight, DisplayMetrics metrics,
                                   ViewGroup routesContainer, View v) {
        boolean selected = !v.isSelected();
        v.setSelected(selected);
        filterContainer.setVisibility(selected ? View.VISIBLE : View.GONE);
        // Same status-area height as in the constructor, with two header rows when the panel is
        // open and one when it is closed.
        routesContainer.setMinimumHeight((int) (peekHeight - metrics.density * (36 * (selected ? 2 : 1) + 8)));
        // A closed panel frees one more row for the list; the list height is then re-applied for
        // the current item count.
        expandedHeight = (int) ((8 + 36 * (selected ? maxRows : maxRows + 1)) * metrics.density);
        updateListHeight(stopAdapter.getItemCount());
        Settings.setStopsSmartFilterEnabled(selected);
    }

    private void togglePalette(View v) {
        boolean enabled = !v.isSelected();
        v.setSelected(enabled);
        Settings.setStopsSmartStandardPaletteEnabled(enabled);
        stopAdapter.setStandardPalette(enabled);
        // Every row is rebound so the new palette takes effect in all visible rows.
        stopAdapter.notifyDataSetChanged();
    }

    private void openSmartStops(TrackingMapFragment mapFragment, ViewGroup sheetView, View v) {
        Stop stop = viewModel.selectedStop.getValue();
        if (stop == null) {
            return;
        }

        Fragment smartFragment = new StopSmartFragment();
        Bundle args = new Bundle();
        args.putLong("stop_id", stop.getId());
        smartFragment.setArguments(args);

        // Nothing is committed if the fragment is detached or its manager has saved state, since a
        // commit after state save throws IllegalStateException.
        FragmentManager manager = mapFragment.isAdded()
            ? mapFragment.getParentFragmentManager() : null;
        if (manager == null || manager.isStateSaved()) {
            return;
        }

        String transitionName = context.getString(R.string.transition_stops_smart);
        // The shared element is the parent of the view passed as sheetView, which the caller gives
        // as the routes container.
        ViewGroup sourceView = (ViewGroup) sheetView.getParent();
        // addSharedElement reads the view's transition name, so it is set first.
        ViewCompat.setTransitionName(sourceView, transitionName);

        // Replaces the container's content and adds a back-stack entry, so Back reverses the
        // replacement.
        manager.beginTransaction()
            .setReorderingAllowed(true)
            .addSharedElement(sourceView, transitionName)
            .replace(R.id.fragment_container, smartFragment, "stops_smart_fragment")
            .addToBackStack("stops_smart_fragment")
            .commit();
    }

    private void onStopChanged(BottomSheetBehavior<ViewGroup> sheetBehavior, View stopName,
                               ImageView favButton, ViewGroup filtersLayout, AutoTransition transition,
                               Stop stop) {
        // No stop: hide the sheet and empty the adapter with a full refresh so no stale rows
        // remain.
        if (stop == null) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            stopAdapter.setItems(Collections.emptyList());
            stopAdapter.notifyDataSetChanged();
            return;
        }

        // The list stays hidden behind the progress bar until showRoutes or showNoData swaps them.
        progressBar.setVisibility(View.VISIBLE);
        routesList.setVisibility(View.GONE);
        filterModel.loadRouteStops(stop);
        ((TextView) stopName).setText(stop.getName());
        favButton.setImageResource(stop.isFavourite()
            ? R.drawable.ic_fav : R.drawable.ic_fav_add);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        /* Show only vehicle type buttons supported by this stop */
        List<Integer> stopTypes = CityBusApplication.getDatabase().getVehicleTypes(stop.getRouteIds());
        // For a stop served by a single type, that type's filter is forced on and its chip is
        // synced through its click handler. The list is then cleared, so every type button below
        // is hidden. getVehicleTypes must return a mutable list for this.
        if (stopTypes.size() == 1) {
            int type = stopTypes.get(0);
            int flag = filterModel.toFilterBit(type);
            if (!filterModel.isFilterSet(flag)) {
                filterModel.setFilterFlag(flag, true);
                ViewGroup button = filtersLayout.findViewById(UiUtils.getResourceId(context, String
                    .format(Locale.US, "filter_vehicle_type_%d", type), "id"));
                button.callOnClick();
            }
            stopTypes.clear();
        }

        // Animates the chip visibility changes made by the loop below.
        TransitionManager.beginDelayedTransition(filtersLayout, transition);
        // Only types served by the stop stay visible; for example, types [1, 3] show chips 1 and
        // 3. After the single-type branch the list is empty, so all ten chips hide.
        for (int lineType = 1; lineType <= 10; lineType++) {
            filtersLayout.findViewById(UiUtils.getResourceId(context, String.format(Locale.US,
                    "filter_vehicle_type_%d", lineType), "id"))
                .setVisibility(stopTypes.contains(lineType) ? View.VISIBLE : View.GONE);
        }
    }

    private void showNoData(Integer code) {
        // Only code 204 switches to the empty state; any other code leaves the views as they are.
        if (code == 204) {
            emptyView.setVisibility(View.VISIBLE);
            routesList.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    void setRoutes(Collection<ArrivalEstimator> routes) {
        this.pendingRoutes = routes;
        reloadRoutes();
    }

    void reloadRoutes() {
        // Passes the pending routes, a null second argument and the selected route ids to
        // loadBuses, and shows each emitted list through showRoutes.
        filterModel.loadBuses(pendingRoutes, null, viewModel.selectedRouteIds.getValue())
            .subscribe(this::showRoutes);
    }
}
