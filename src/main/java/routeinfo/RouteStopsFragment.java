/*
 * Lists the route's stops through StopsAdapter, with the route looked up from the id argument in
 * onCreate(). Tapping a stop logs an analytics event and closes the hosting route info dialog. It
 * then replaces the main fragment container with a StopSmartFragment for that stop and route,
 * using the dialog's parent fragment manager.
 */
package routeinfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import stops.StopSmartFragment;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

public class RouteStopsFragment extends Fragment {

    /**
     * route is set in onCreate() and stays null when there are no arguments, and onCreateView()
     * passes it to the adapter.
     */
    public Route route;

    public static RouteStopsFragment newInstance(long routeId) {
        RouteStopsFragment fragment = new RouteStopsFragment();
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        fragment.setArguments(args);
        return fragment;
    }

    private static void replaceWithStopsSmart(FragmentManager fragmentManager, StopSmartFragment fragment) {
        // A commit after the state is saved throws IllegalStateException, so the replacement is
        // skipped instead.
        if (fragmentManager.isStateSaved()) {
            return;
        }

        // The back stack entry lets Back return from the stop screen to the previous screen.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, "stops_smart_fragment")
                .addToBackStack("stops_smart_fragment")
                .commit();
    }

    private void onStopSelected(View view, int position, Stop item) {

        // This fragment works only when hosted inside RouteInfoDialog. Any other parent fails the
        // cast, and a missing parent returns.
        RouteInfoDialog parentDialog = (RouteInfoDialog) getParentFragment();
        if (parentDialog == null) {
            return;
        }

        FirebaseAnalytics.getInstance(getContext()).logEvent("stops_apply", null);

        StopSmartFragment stopsFragment = new StopSmartFragment();
        Bundle stopsFragmentArgs = new Bundle();
        // StopSmartFragment receives both the tapped stop's id and this route's id.
        stopsFragmentArgs.putLong("stop_id", item.getId());
        stopsFragmentArgs.putLong("route_id", route.getId());
        stopsFragment.setArguments(stopsFragmentArgs);

        if (!isAdded()) {
            return;
        }

        // The fragment manager is read before the dialog is dismissed, and the delayed call below
        // keeps using that reference.
        FragmentManager fragmentManager = parentDialog.getParentFragmentManager();
        parentDialog.dismissImmediately();

        // The replacement runs 100 ms later through a Handler on the current thread's looper. It
        // happens after the immediate dismissal, and the saved-state check runs at that later
        // time.
        new Handler().postDelayed(() -> replaceWithStopsSmart(fragmentManager, stopsFragment), 100);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            long routeId = args.getLong("route_id");
            route = CityBusApplication.getInstance()
                    .getRouteCache()
                    .getRoute(routeId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RecyclerView recyclerView = (RecyclerView) inflater.inflate(
                R.layout.dialog_routes_info_stops_list, container, false);

        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // onStopSelected matches OnStopClickListener's signature, so the adapter can call it
        // directly on a tap.
        recyclerView.setAdapter(new StopsAdapter(route, this::onStopSelected));

        return recyclerView;
    }
}
