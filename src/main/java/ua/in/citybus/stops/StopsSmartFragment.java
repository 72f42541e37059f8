/*
 * Shows the vehicles that have arrival estimates for one stop as a sorted, self-updating list.
 * a(Bundle) loads the stop and its favourite record and hands the stop to StopsSmartViewModel;
 * onCreateView relies on those fields, builds the views and routes the view model's status codes
 * to onStateChanged. A status of 200 makes updateList turn the view model's vehicles and per-route
 * arrivals into filtered ArrivalInfo rows, which are sorted and then diffed into the adapter. The
 * other codes start or stop the spinning status icon and the pull-to-refresh indicator, while
 * tapping a row opens the route dialog and the favourite button toggles the stop's stored record.
 */
package ua.in.citybus.stops;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.routeinfo.RouteTabsDialog;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.ArrivalInfo;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.RouteArrivals;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.VehicleModel;
import ua.in.citybus.tutorial.TutorialManager;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.Utils;

public class StopsSmartFragment extends BaseFragment {

    private Stop stop;
    private StopsSmartViewModel viewModel;

    private FavStop favStop;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private ImageView statusIcon;
    private View emptyView;

    @Override
    public int getLocationType() {
        return 6;
    }

    /**
     * Orders by arrival estimate, with distance as the tie-break. For example, estimates 3 and 5
     * give -1; equal estimates of 4 with distances 120 and 80 give 1, so the vehicle at 80 sorts
     * first.
     */
    private static int compareSmartStops(ArrivalInfo left, ArrivalInfo right) {
        final int estL = left.getEstimate();
        final int estR = right.getEstimate();

        if (estL < estR) {
            return -1;
        } else if (estL > estR) {
            return 1;
        }

        return left.getDistance() < right.getDistance() ? -1 : (left.getDistance() == right.getDistance() ? 0 : 1);
    }

    private void showRouteInfo(View v, int pos) {
        // The position indexes the adapter's current list, which updateList replaces on each
        // refresh; a null entry opens nothing.
        final ArrivalInfo arrivalInfo = ((StopsSmartAdapter) adapter).getStops().get(pos);
        if (arrivalInfo != null) {
            showRouteInfo(v, arrivalInfo.getVehicle().getRoute().getId());
        }
    }

    private void showRouteInfo(View v, long routeId) {
        // The dialog receives the route id and the neutral-button flag through its arguments and
        // is shown under the tag routes_info_dialog; nothing is shown when there is no fragment
        // manager.
        final Bundle bundle = RouteTabsDialog.createArgs(v);

        bundle.putLong("route_id", routeId);
        bundle.putBoolean("show_neutral_button", true);

        final RouteTabsDialog fragment = new RouteTabsDialog();
        fragment.g(bundle);

        final FragmentManager fm = u();
        if (fm != null && !fm.g()) {
            fragment.a(fm, "routes_info_dialog");
        }
    }

    private void onStateChanged(Integer status) {
        // Status 1 starts the spinning icon, and 200 rebuilds the list, which also stops the
        // spinner. Status 400 stops it and shows the empty view, 0 and 500 only stop it, and any
        // other code is ignored.
        switch (status) {
            case 1:
                startRotation();
                break;

            case 200:
                updateList();
                break;

            case 400:
                stopRefreshing();
                emptyView.setVisibility(View.VISIBLE);
                break;

            case 0:
            case 500:
                stopRefreshing();
                break;
                
            default:
                break;
        }
    }

    private void updateList() {
        final LongSparseArray<RouteArrivals> arrivalsByRoute = viewModel.getRouteArrivals();
        final ArrayMap<Long, VehicleModel> vehicles = viewModel.getVehicles();
        final List<ArrivalInfo> stopsList = new ArrayList<>();

        RouteArrivals routeArrivals;

        for (VehicleModel vehicle : vehicles.values()) {
            // A vehicle is considered only if it has a route and its timestamp is less than 220000
            // behind Utils.getTime(): a reading 100000 old is kept, and one 250000 old is dropped.
            // Vehicles whose route has no entry in arrivalsByRoute are also skipped, so every row
            // carries a non-null RouteArrivals.
            if (Utils.getTime() - vehicle.getTimestamp() < 220000L && vehicle.getRoute() != null) {
                routeArrivals = arrivalsByRoute.get(vehicle.getRoute().getId());
                if (routeArrivals == null) continue;

                final ArrivalInfo arrivalInfo = new ArrivalInfo(vehicle, routeArrivals);

                if (arrivalInfo.getEstimate() < 0) {
                    continue;
                }

                // A vehicle slower than 4 whose distance is within 50 of the route's stop distance
                // is left out. With a stop distance of 1200, a vehicle at 1180 moving at 2 is
                // skipped, but the same vehicle at speed 10 is listed.
                if (vehicle.getSpeed() < 4) {
                    final int threshold = 50;
                    if (Math.abs(routeArrivals.getStopDistance() - arrivalInfo.getDistance()) < threshold) {
                        continue;
                    }
                }

                stopsList.add(arrivalInfo);
            }
        }

        // The spinners stop whether or not any rows survived; the empty view is made INVISIBLE
        // rather than GONE, so it keeps its place in the layout.
        stopRefreshing();

        emptyView.setVisibility(stopsList.size() == 0 ? View.VISIBLE : View.INVISIBLE);

        Collections.sort(stopsList, (left,right) -> compareSmartStops(left, right));

        final StopsSmartAdapter adapter = (StopsSmartAdapter) this.adapter;
        // The diff has to be computed against the adapter's old list before setStops replaces it.
        // setStops then has to run before dispatchUpdatesTo, so the adapter already reports the
        // new rows when the RecyclerView rebinds.
        final StopsSmartAdapter.StopsDiffCallback diffCallback = new StopsSmartAdapter.StopsDiffCallback(adapter.getStops(), stopsList);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        adapter.setStops(stopsList);

        diffResult.dispatchUpdatesTo(adapter);
    }

    private void showHintIfNeeded() {
        if (s() == null) {
            return;
        }

        final TutorialManager tutorialManager = ((MainActivity) s()).getTutorialManager();

        // The hint is attached to the status icon's parent, so statusIcon must already be
        // assigned; onCreateView calls this only after setting it.
        if (tutorialManager.hasPendingHint()) {
            tutorialManager.showHint((ViewGroup) statusIcon.getParent());
        }
    }

    private void stopRefreshing() {
        final Animation animation = statusIcon.getAnimation();
        // Setting the running rotation's repeat count to 0 lets it finish its current turn and
        // end, instead of stopping it mid-turn.
        if (animation != null) {
            animation.setRepeatCount(0);
        }

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void refreshData() {
        // A refresh gesture while isUpdating() is true does nothing further, and the indicator
        // stays on until a later status code stops it.
        if (!viewModel.isUpdating()) {
            viewModel.reset();
            viewModel.update();
        }
    }

    private void onFavouriteClick(View v) {
        int msg;
        // Relies on favStop being non-null exactly when the stop is marked favourite. a(Bundle)
        // sets this up and both branches keep it, so removal can delete by that record's id.
        if (stop.isFavourite()) {
            CityBusApplication.getInstance().getStopsDb().deleteFavStop(favStop.getId());

            logEvent("stops_delete", stop.getName());

            favStop = null;
            stop.setFavourite(false);

            ((ImageView) v).setImageResource(R.drawable.ic_fav_add);
            msg = R.string.fav_removed;
        } else {
            // The new record is kept in favStop so that a later tap can delete it by its id.
            favStop = new FavStop(stop.getName(), stop.getId());
            CityBusApplication.getInstance().getStopsDb().addFavStop(favStop);

            logEvent("stops_save", stop.getName());

            stop.setFavourite(true);

            ((ImageView) v).setImageResource(R.drawable.ic_fav);
            msg = R.string.fav_added;
        }

        Toast.makeText(q(), msg, Toast.LENGTH_SHORT).show();
    }

    private static void onHintCloseClick(View v) {
        ((ViewGroup) v.getParent()).setVisibility(View.GONE);
        Settings.setStopsSmartHint(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RemoteConfig.logScreen(q(), "stops_smart");

        final View rootView = inflater.inflate(R.layout.fragment_stops_smart, container, false);
        final RecyclerView recyclerView = rootView.findViewById(R.id.list);
        final TextView stopName = rootView.findViewById(R.id.name);
        stopName.setText(stop.getName());

        statusIcon = rootView.findViewById(R.id.status);
        emptyView = rootView.findViewById(R.id.empty);

        if (Settings.showStopsSmartHint()) {
            rootView.findViewById(R.id.hint).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.hint_close).setOnClickListener(view -> onHintCloseClick(view));
        }

        refreshLayout = rootView.findViewById(R.id.refresh_list);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(() -> refreshData());

        final ImageView favouriteBtn = rootView.findViewById(R.id.add_favourite);
        favouriteBtn.setImageResource(stop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);
        favouriteBtn.setOnClickListener(v -> onFavouriteClick(v));

        // The adapter starts empty, so the first updateList diff reports every row as an
        // insertion.
        adapter = new StopsSmartAdapter(Collections.emptyList(), (v, pos) -> showRouteInfo(v, pos));

        final LinearLayoutManager layoutManager = new LinearLayoutManager(q());
        layoutManager.b(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.a(new DividerItemDecoration(q(), LinearLayoutManager.VERTICAL));

        viewModel.statusCode.a(l(), status -> onStateChanged(status));

        showHintIfNeeded();

        return rootView;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // Loads the stop stored under args_stops_id and gives it to a view model scoped to this
        // fragment. The favourite flag is then set from whether a FavStop exists for that id.
        final long stopId = n().getLong("args_stops_id");

        viewModel = ViewModelProviders.of(this).get(StopsSmartViewModel.class);
        stop = CityBusApplication.getInstance().getStopsDb().getStop(stopId);
        viewModel.setStop(stop);

        favStop = CityBusApplication.getInstance().getStopsDb().getFavStop(stopId);
        stop.setFavourite(favStop != null);
    }

    public void logEvent(String event, String value) {
        final Bundle bundle = new Bundle();
        // Sends a Firebase Analytics event with the value as its item name, for example stops_save
        // with the stop's name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, value);
        FirebaseAnalytics.getInstance(q()).logEvent(event, bundle);
    }

    public void startRotation() {
        // Turns the icon from 0 to 180 degrees about its centre every 500 ms, linearly and
        // restarting forever. Clearing first replaces any rotation already running, and
        // stopRefreshing ends it by dropping the repeat count.
        final RotateAnimation rotateAnimation = new RotateAnimation(
                0f, 180f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );

        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setDuration(500);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        statusIcon.clearAnimation();
        statusIcon.startAnimation(rotateAnimation);
    }
}
