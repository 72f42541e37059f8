/*
 * A dialog that shows a route's pages in tabs and can add the route to or remove it from the
 * application's selected routes. onCreateView reads the id, looks up the Route and the selected
 * ids, wires the buttons and pager, and logs the opening; onClick later acts on the membership
 * flag set there.
 */
package ua.in.citybus.routeinfo;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialog.RevealDialogFragment;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

public class RouteTabsDialog extends RevealDialogFragment implements View.OnClickListener {

    private long routeId;
    private ArrayList<Long> favorites;
    private boolean inFavorites;

    private void logRouteOpened(long routeId) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(routeId));
        FirebaseAnalytics.getInstance(q())
                .logEvent("route_info", params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        routeId = n().getLong("route_id");
        Route route = CityBusApplication.getInstance().getDbHelper().getRoute(routeId);
        favorites = CityBusApplication.getInstance().getSelectedRouteIds();
        // inFavorites is computed once here and decides both the button label and what a button3
        // click does.
        inFavorites = favorites.contains(routeId);

        View rootView = inflater.inflate(R.layout.dialog_with_pager, container, false);

        rootView.findViewById(android.R.id.button1).setOnClickListener(this);
        rootView.findViewById(android.R.id.button2).setVisibility(View.GONE);

        Button btn3 = (Button) rootView.findViewById(android.R.id.button3);
        // Button3 is shown only when the "show_neutral_button" argument is true, and its label
        // offers removal when the route is already selected.
        btn3.setVisibility(n().getBoolean("show_neutral_button") ? View.VISIBLE : View.GONE);
        btn3.setOnClickListener(this);
        btn3.setText(this.inFavorites
                ? R.string.dialog_button_remove_from_selected
                : R.string.dialog_button_add_to_selected
        );

        ViewPager pager = (ViewPager) rootView.findViewById(R.id.dialog_pager);
        pager.setAdapter(new RouteTabsAdapter(v(), route));
        // A limit of 2 keeps the pages beside the current one alive, so all three pages, the map
        // included, survive switching tabs.
        pager.setOffscreenPageLimit(2);

        TabLayout tabs = (TabLayout) rootView.findViewById(R.id.dialog_tabs);
        tabs.setupWithViewPager(pager);

        g().requestWindowFeature(Window.FEATURE_NO_TITLE);
        logRouteOpened(routeId);
        return rootView;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.button3) {
            if (inFavorites) {
                // routeId is a long, so it boxes to Long and the remove(Object) overload removes
                // the value, not an index.
                favorites.remove(routeId);
            } else {
                favorites.add(routeId);
            }
            CityBusApplication.getInstance().updateSelectedRoutes(favorites);
        }
        // Every click from either visible button reaches f() after any favourites update.
        f();
    }
}
