/*
 * Shows the live arrival list for one stop, with filter chips above it. onCreate loads the stop
 * and its favourite record, prepares StopFilterViewModel's route data and route filter, and
 * selects the stop in BusesViewModel. onCreateView then builds the views from the stop and route
 * set in onCreate and wires each chip to a filter bit. Between onStart and onStop the fragment
 * receives greenrobot events while bus updates run: a 200 event copies the vehicles on routes
 * serving the stop into buses, and refreshList hands them to StopFilterViewModel, whose sorted
 * result updateList diffs into the adapter. Chip changes and route selection events reuse the same
 * refreshList path.
 */
package stops;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.resources.BackHandlingFragment;

import dialogs.BaseDialogFragment;

import events.BusesUpdatedEvent;
import events.RoutesSelectedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import androidx.collection.ArrayMap;

import app.map.BusesViewModel;

import app.settings.EventBus;
import app.settings.Analytics;
import app.settings.Settings;
import app.settings.UiUtils;

import ui.DividerItemDecoration;

import com.google.android.material.transition.MaterialContainerTransform;
import com.google.android.material.transition.MaterialElevationScale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.model.ArrivalEstimate;
import ua.in.citybus.model.ArrivalEstimator;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

import androidx.appcompat.content.res.AppCompatResources;
import org.greenrobot.eventbus.Subscribe;

public class StopSmartFragment extends BackHandlingFragment {
    private BusesViewModel busViewModel;
    private StopFilterViewModel filterViewModel;

    private Stop stop;
    private FavStop favStop;
    /**
     * Replaced by onRoutesSelectedChangedEvent and passed to the filter for FILTER_BY_MY_ROUTES.
     */
    private ArrayList<Long> selectedRouteIds;
    /**
     * Route given as route_id; it stays null when none was given or it is not in the route cache,
     * and then the single-route chip stays hidden.
     */
    private Route route = null;
    private StopSmartAdapter adapter;
    private ImageView statusIcon;
    private View emptyView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Vehicles on routes serving this stop, cleared and refilled from BusesViewModel on each 200
     * event.
     */
    private final ArrayList<ArrivalEstimator> buses = new ArrayList<>();


    /**
     * The saved route selection is read at construction, before any lifecycle callback runs.
     */
    public StopSmartFragment() {
        // Required empty public constructor
        selectedRouteIds = Settings.getSelectedRouteIds();
    }

    @Override
    public int getScreenId() {
        return 6;
    }

    @Override
    public void onStart() {
        // onStart and onStop pair event registration with updates, so events arrive only while the
        // fragment is started; busViewModel must already have been set by onCreate.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        busViewModel.startUpdates(true);
        super.onStart();
    }

    @Override
    public void onStop() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        busViewModel.stopUpdates();
        super.onStop();
    }

    /**
     * Codes 0 and 503 only end the refresh indicator, and 1 starts the spinning status icon. Codes
     * 204, 404 and 408 also show the empty view, 200 rebuilds the list, and other codes are
     * ignored. Priority 100 puts this subscriber ahead of default-priority ones.
     */
    @Subscribe(priority = 100)
    public void onBusesUpdate(final BusesUpdatedEvent event) {
        switch (event.code) {
            case 0:
            case 503:
                stopRefreshing();
                break;

            case 1:
                startRotateAnimation();
                break;

            case 204:
            case 404:
            case 408:
                stopRefreshing();
                emptyView.setVisibility(View.VISIBLE);
                break;

            case 200:
                stopRefreshing();

                if (busViewModel != null) {
                    final ArrayMap<Long, ArrivalEstimator> allBuses = busViewModel.buses;
                    final List<Long> stopRoutes = stop.getRouteIds();
                    buses.clear();

                    // Keep only vehicles on routes serving this stop
                    for (int i = 0; i < allBuses.size(); i++) {
                        final ArrivalEstimator bus = allBuses.valueAt(i);
                        // getRoute() is dereferenced directly here, so each vehicle in
                        // busViewModel.buses is expected to have a route.
                        if (stopRoutes.contains(bus.getRoute().getId())) {
                            buses.add(bus);
                        }
                    }

                    // Filtering and sorting run off the main thread in StopFilterViewModel; the
                    // list changes when the result arrives.
                    refreshList();
                }
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSharedElementEnterTransition(new MaterialContainerTransform());
        setEnterTransition(new MaterialElevationScale(true));
        setExitTransition(new MaterialElevationScale(false));

        // Both values are read from the arguments bundle; a missing route_id reads as 0 and takes
        // the no-route branch.
        final long stopId = getArguments().getLong("stop_id");
        final long routeId = getArguments().getLong("route_id");

        stop = CityBusApplication.getDatabase().getStop(stopId);
        favStop = CityBusApplication.getDatabase().getFavStop(stopId);
        // The favourite flag depends on whether a FavStop record exists for this id; favStop is
        // kept so toggleFavourite can remove it later.
        stop.setFavourite(favStop != null);

        // Stop filter
        filterViewModel = new ViewModelProvider(getActivity()).get(StopFilterViewModel.class);
        // This must run before any list refresh, because buildBusList drops vehicles whose route
        // has no entry for this stop.
        filterViewModel.loadRouteStops(stop);

        // Opening the screen from a route turns FILTER_BY_ROUTE on and makes sure that route's
        // vehicle type bit is set, otherwise its own vehicles would be filtered out. These calls
        // go through setFilterFlag, so Settings is not updated.
        if (routeId > 0) {
            route = CityBusApplication.getInstance().getRouteCache().getRoute(routeId);
            if (route != null) {
                filterViewModel.setFilterFlag(StopFilterViewModel.FILTER_BY_ROUTE, true);

                final int routeType = filterViewModel.toFilterBit(route.getType());
                // Enable the route's vehicle type filter if it is off
                if (!filterViewModel.isFilterSet(routeType)) {
                    filterViewModel.setFilterFlag(routeType, true);
                }
            }
        } else {
            // No route given: turn the route filter off
            filterViewModel.setFilterFlag(StopFilterViewModel.FILTER_BY_ROUTE, false);
        }

        // Bus info
        busViewModel = new ViewModelProvider(getActivity()).get(BusesViewModel.class);
        // selectStop runs here, before startUpdates in onStart.
        busViewModel.selectStop(stop);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Analytics.logScreen(getContext(), "stops_smart");
        final View view = inflater.inflate(R.layout.fragment_stops_smart, container, false);

        final RecyclerView recyclerView = view.findViewById(R.id.list);

        final TextView nameView = view.findViewById(R.id.name);
        nameView.setText(stop.getName());
        // Tapping the stop name opens or returns to the stop on the map.
        nameView.setOnClickListener(item -> openStopDetails(view, item));

        statusIcon = view.findViewById(R.id.status);
        emptyView = view.findViewById(R.id.empty);

        if (Settings.isStopsSmartHintEnabled()) {
            view.findViewById(R.id.hint).setVisibility(View.VISIBLE);
            view.findViewById(R.id.hint_close).setOnClickListener(StopSmartFragment::hideHint);
        }

        refreshLayout = view.findViewById(R.id.refresh_list);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorMain);
        // Pull-to-refresh asks BusesViewModel for fresh data; stopRefreshing clears the indicator
        // when a result event arrives.
        refreshLayout.setOnRefreshListener(this::refreshBuses);

        final ImageView addFavouriteView = view.findViewById(R.id.add_favourite);
        addFavouriteView.setImageResource(stop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);
        addFavouriteView.setOnClickListener(this::toggleFavourite);

        // Create adapter with an empty list
        adapter = new StopSmartAdapter(Collections.emptyList(), this::onRouteClicked);
        // Attach the adapter to the recyclerView to populate items
        recyclerView.setAdapter(adapter);

        // Set layout manager to position the items
        final LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        final int dividerSize = (int) recyclerView.getResources().getDimension(R.dimen.list_items_divider_indent);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), 0, dividerSize);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Filter chips
        final int textColor = ContextCompat.getColor(getContext(), R.color.text_color_light);

        // Filter by selected route
        if (route != null) {
            // The chip shows the route type icon while unchecked and a tinted copy as its checked
            // icon; applyRouteFilter switches the icon's visibility to match.
            final Chip filterRouteChip = view.findViewById(R.id.filter_single_route);
            final int icon = route.getTypeIcon();
            final Drawable drawable = AppCompatResources.getDrawable(getContext(), icon);
            DrawableCompat.setTint(drawable, textColor);
            filterRouteChip.setCheckedIcon(drawable);
            filterRouteChip.setChipIconResource(icon);
            filterRouteChip.setText(String.format("%s %s", getString(route.getTypeName()), route.getName()));
            filterRouteChip.setVisibility(View.VISIBLE);
        }

        // Filter by routes from filter
        view.findViewById(R.id.filter_selected_routes).setOnLongClickListener(StopSmartFragment::onSelectRoutesLongClick);

        // filterValues and colors are matched by index to the first four children of
        // filter_container, so the layout must keep that chip order; the single-route chip uses
        // the route's own colour when a route is set.
        final int[] filterValues = new int[]{StopFilterViewModel.FILTER_BY_ROUTE, StopFilterViewModel.FILTER_BY_ROUTE_TYPE, StopFilterViewModel.FILTER_BY_MY_ROUTES, StopFilterViewModel.FILTER_BY_EXACT_MATCH};
        final int[] colors = new int[]{route == null ? R.color.colorAccent : route.getColorRes(), R.color.orange, R.color.colorMain, R.color.colorAccent};

        // Apply resources
        final ViewGroup filterList = view.findViewById(R.id.filter_container);
        for (int i = 0; i < filterValues.length; i++) {
            final int color = colors[i];
            final int filterValue = filterValues[i];
            final Chip chip = (Chip) filterList.getChildAt(i);
            // The listener is set before setChecked, so a chip restored as on also gets its colour
            // and hidden icon; updateFilterFlag then finds the mask unchanged and no refresh runs.
            // A chip restored as off triggers nothing, because CompoundButton only calls the
            // listener when the state changes.
            chip.setOnCheckedChangeListener((v, isChecked) -> applyRouteFilter(chip, color, filterValue, v, isChecked));
            chip.setChecked(filterViewModel.isFilterSet(filterValue));
        }

        // Get possible vehicle types (trams/buses) from current stop's routes and available routes
        final List<Integer> vehicleTypes = UiUtils.toList(getResources().getIntArray(R.array.routes_vehicle_types));
        // Only the types in the resource array that this stop's routes actually use are kept.
        vehicleTypes.retainAll(CityBusApplication.getDatabase().getVehicleTypes(stop.getRouteIds()));

        // With a single type no chip is shown, and its bit is forced on so vehicles of the stop's
        // only type are not filtered out. With several types, each type gets a chip whose id and
        // colour are looked up by name; e.g. type 3 uses markerColor3 and filter_vehicle_type_3.
        if (vehicleTypes.size() == 1) {
            final int vehicleFlag = filterViewModel.toFilterBit(vehicleTypes.get(0));

            // Enable vehicle type filter if missing
            if (!filterViewModel.isFilterSet(vehicleFlag)) {
                filterViewModel.setFilterFlag(vehicleFlag, true);
            }
        } else {
            for (final Integer vehicleType : vehicleTypes) {
                final int vehicleFlag = filterViewModel.toFilterBit(vehicleType);
                // Apply
                final String filterMarkerColorId = String.format(Locale.US, "markerColor%d", vehicleType);
                final int color = UiUtils.getResourceId(getContext(), filterMarkerColorId, "color");
                String filterVehicleTypeId = String.format(Locale.US, "filter_vehicle_type_%d", vehicleType);
                final Chip vehicleChip = filterList.findViewById(UiUtils.getResourceId(getContext(), filterVehicleTypeId, "id"));
                vehicleChip.setOnCheckedChangeListener((v, isChecked) -> applyVehicleFilter(vehicleChip, color, vehicleFlag, v, isChecked));
                vehicleChip.setChecked(filterViewModel.isFilterSet(vehicleFlag));
                vehicleChip.setVisibility(View.VISIBLE);
            }
        }

        showShowcase();
        return view;
    }

    /**
     * A checked chip hides its icon and takes the given colour, and an unchecked one turns grey;
     * the list refreshes only if the mask really changed, and in that case the mask is also saved.
     */
    private void applyRouteFilter(final Chip chip, final int color, final int filterFlag, final CompoundButton v, final boolean isChecked) {
        chip.setChipIconVisible(!isChecked);
        chip.setChipBackgroundColorResource(isChecked ? color : R.color.gray_300_translucent);
        if (filterViewModel.updateFilterFlag(filterFlag, isChecked)) {
            refreshList();
        }
    }

    /**
     * Same styling and refresh rule as applyRouteFilter, applied to a vehicle type bit.
     */
    private void applyVehicleFilter(final Chip chip, final int color, final int filterFlag, final CompoundButton v, final boolean isChecked) {
        chip.setChipIconVisible(!isChecked);
        chip.setChipBackgroundColorResource(isChecked ? color : R.color.gray_300_translucent);
        if (filterViewModel.updateFilterFlag(filterFlag, isChecked)) {
            refreshList();
        }
    }

    private static boolean onSelectRoutesLongClick(final View v) {
        EventBus.getInstance().post(80, BaseDialogFragment.createArgs(v));
        return true;
    }

    //region Click listeners

    private static void hideHint(final View v) {
        ((ViewGroup) v.getParent()).setVisibility(View.GONE);
        // The whole hint container (the close button's parent) is hidden, and storing the flag
        // keeps onCreateView from showing the hint again.
        Settings.setStopsSmartHintEnabled(false);
    }

    /**
     * Keeps the database, favStop and stop.isFavourite in step. Removal needs favStop, which
     * onCreate loaded or a previous add created, and the icon, analytics event and toast follow
     * the new state.
     */
    private void toggleFavourite(final View v) {
        if (stop.isFavourite()) {
            CityBusApplication.getDatabase().removeFavStop(favStop.getId());
            logEvent("stops_delete", stop.getName());
            favStop = null;
            stop.setFavourite(false);
            ((ImageView) v).setImageResource(R.drawable.ic_fav_add);
            Toast.makeText(getContext(), R.string.fav_removed, Toast.LENGTH_SHORT).show();
        } else {
            favStop = new FavStop(stop.getName(), stop.getId());
            CityBusApplication.getDatabase().saveFavStop(favStop);
            logEvent("stops_save", stop.getName());
            stop.setFavourite(true);
            ((ImageView) v).setImageResource(R.drawable.ic_fav);
            Toast.makeText(getContext(), R.string.fav_added, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When this screen was opened from the stops map (parent_tag stops_fragment), going back
     * returns there instead of stacking a second map screen. Otherwise a StopsMapFragment for this
     * stop replaces the current fragment, with a shared-element transition from the header's
     * container. Nothing happens once the state is saved, since committing then would throw.
     */
    private void openStopDetails(final View v, final View item) {
        final String previousTag = getArguments().getString("parent_tag");

        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (previousTag != null && previousTag.equals("stops_fragment")) {
            activity.onBackPressed();
        } else {
            final FragmentManager fragMan = activity.getSupportFragmentManager();
            if (fragMan.isStateSaved()) {
                return;
            }

            // Arguments
            final Bundle args = new Bundle();
            args.putLong("stop_id", stop.getId());
            args.putParcelable("position", stop.getPosition());

            final Fragment stopsFragment = new StopsMapFragment();
            stopsFragment.setArguments(args);

            final View header = v.findViewById(R.id.header);

            final ViewGroup transitionsContainer = (ViewGroup) header.getParent();
            final String sharedName = getString(R.string.transition_stops_smart);
            ViewCompat.setTransitionName(transitionsContainer, sharedName);

            fragMan.beginTransaction()
                    .addSharedElement(transitionsContainer, sharedName)
                    .replace(R.id.fragment_container, stopsFragment, "stops_fragment")
                    .addToBackStack("stops_fragment")
                    .commit();
        }
    }

    /**
     * position indexes the adapter's current items, which updateList replaces on each refresh.
     */
    private void onRouteClicked(final View item, final int position) {
        final ArrivalEstimate arrivalEstimate = adapter.getItems().get(position);
        if (arrivalEstimate != null) {
            openRouteDetails(item, arrivalEstimate.getVehicle().getRoute().getId());
        }
    }

    /**
     * Posts event 70 with dialog arguments for the route and asks for the neutral button.
     */
    private void openRouteDetails(final View item, final long routeId) {
        final Bundle args = BaseDialogFragment.createArgs(item);
        args.putLong("route_id", routeId);
        args.putBoolean("show_neutral_button", true);
        EventBus.getInstance().post(70, args);
    }
    //endregion

    private void refreshBuses() {
        busViewModel.refresh();
    }

    /**
     * Setting the repeat count to 0 lets the current half-turn finish instead of cutting it off;
     * refreshLayout is null until onCreateView has run.
     */
    private void stopRefreshing() {
        final Animation animation = statusIcon.getAnimation();
        if (animation != null) {
            animation.setRepeatCount(0);
        }

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The diff is computed against the old items before setItems, then dispatched, so the adapter
     * gets change notifications only for the rows that differ; an empty result shows the empty
     * view.
     */
    private void updateList(final ArrayList<ArrivalEstimate> data) {
        emptyView.setVisibility(data.size() == 0 ? View.VISIBLE : View.INVISIBLE);

        final StopSmartAdapter.DiffCallback diffCallback = new StopSmartAdapter.DiffCallback(adapter.getItems(), data);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        adapter.setItems(data);
        diffResult.dispatchUpdatesTo(adapter);
    }

    public void logEvent(final String eventName, final String itemName) {
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Spins the status icon by 180 degrees about its centre every 500 ms, restarting without end
     * until stopRefreshing lets it finish; clearing first replaces any spin already running.
     */
    public void startRotateAnimation() {
        // create an animation object
        final RotateAnimation animation = new RotateAnimation(
                0f, 180f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setDuration(500L);
        animation.setInterpolator(new LinearInterpolator());

        // take the imageView and call .startAnimation( animation object )
        statusIcon.clearAnimation();
        statusIcon.startAnimation(animation);
    }

    /**
     * Only a changed selection is stored, and the list is rebuilt only when FILTER_BY_MY_ROUTES is
     * on, because selectedRouteIds affects filtering only then.
     */
    @Subscribe
    public void onRoutesSelectedChangedEvent(final RoutesSelectedEvent event) {
        final ArrayList<Long> selectedRouteIds = event.getRouteIds();
        if (!this.selectedRouteIds.equals(selectedRouteIds)) {
            this.selectedRouteIds = selectedRouteIds;
            // Refresh only relevant screens
            if (filterViewModel.isFilterSet(StopFilterViewModel.FILTER_BY_MY_ROUTES)) {
                refreshList();
            }
        }
    }

    /**
     * Shows the stops tutorial on the status icon's parent when the tutorial allows it, and does
     * nothing while the fragment has no activity.
     */
    private void showShowcase() {
        if (getActivity() == null) {
            return;
        }
        final MaterialShowcaseTutorial showcase = ((MainActivity) getActivity()).getTutorial();
        if (showcase.canShowStopsSmart()) {
            final ViewGroup parent = (ViewGroup) statusIcon.getParent();
            showcase.showStopsSmartTutorial(parent);
        }
    }

    /**
     * The subscription is not kept; the result arrives on the main thread, where updateList
     * touches views.
     */
    private void refreshList() {
        filterViewModel.loadBuses(buses, route, selectedRouteIds)
                .subscribe(this::updateList);
    }

}
