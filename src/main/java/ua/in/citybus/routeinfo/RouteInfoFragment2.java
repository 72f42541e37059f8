/*
 * Lists the stops of one route and opens a stop screen when one is picked. newInstance puts the
 * route id under "route_id", and the override that takes savedInstanceState reads that key from
 * its Bundle to load the Route from the application's route store. onCreateView hands that Route
 * to StopsAdapter. A picked stop logs "stops_apply" and shows a new fragment carrying the stop id
 * in fragment_container, through the FragmentManager the RouteTabsDialog returns from u().
 */
package ua.in.citybus.routeinfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.stops.SmartStopFragment;
import ua.in.citybus.stops.StopsSmartFragment;

public class RouteInfoFragment2 extends Fragment {
    public Route route;

    public static RouteInfoFragment2 newInstance(long routeId) {
        RouteInfoFragment2 fragment = new RouteInfoFragment2();
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        fragment.g(args);
        return fragment;
    }

    /**
     * Nothing is shown when the manager is null or when fm.g() returns true. The same tag is
     * passed twice in the chain.
     */
    private static void showFragment(FragmentManager fm, BaseFragment fragment, String tag) {
        if (fm != null && !fm.g()) {
            fm.a().b(R.id.fragment_container, fragment, tag).a(tag).c();
        }
    }

    /**
     * Returns without effect when x() yields null. Native stops open SmartStopFragment under
     * "stops_smart_native_fragment" and others open StopsSmartFragment under
     * "stops_smart_fragment"; both get the stop id under "args_stops_id".
     */
    private void onStopSelected(View view, int position, Stop stop) {
        RouteTabsDialog routeTabsDialog = (RouteTabsDialog) x();
        if (routeTabsDialog == null) {
            return;
        }
        FirebaseAnalytics.getInstance(q()).logEvent("stops_apply", null);
        BaseFragment fragment;
        if (stop.isNative()) {
            fragment = new SmartStopFragment();
        } else {
            fragment = new StopsSmartFragment();
        }
        String tag = stop.isNative() ? "stops_smart_native_fragment" : "stops_smart_fragment";
        Bundle args = new Bundle();
        args.putLong("args_stops_id", stop.getId());
        fragment.g(args);
        // The manager is taken before ak() is called on the dialog. The transaction is posted
        // through a Handler on this thread's looper, so it runs after the current click callback
        // returns.
        FragmentManager fragmentManager = routeTabsDialog.u();
        routeTabsDialog.ak();
        new Handler().post(() -> showFragment(fragmentManager, fragment, tag));
    }

    //
    // Fragment
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.dialog_routes_info_recycler, container, false);
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new StopsAdapter(route, (view, position, stop) -> onStopSelected(view, position, stop)));
        return recyclerView;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        Bundle args = n();
        if (args != null) {
            // getLong yields 0 when the key is missing, and that id goes to the route store
            // unchanged. With no Bundle at all, route stays null.
            long routeId = args.getLong("route_id");
            route = CityBusApplication.getInstance().getRouteStore().getRoute(routeId);
        }
    }
}
