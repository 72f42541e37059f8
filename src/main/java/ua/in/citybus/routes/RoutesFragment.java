/*
 * Hosts the route selection screen: a tabbed pager with one list page per vehicle type, a warning
 * when many routes are selected, and a menu row of actions. The selection lives in
 * RoutesViewModel.selectedIds and is shared with the list pages, which get the same view model
 * scoped to this fragment. Applying hands the ids to the application and pops this fragment off
 * the back stack. onCreate must run before onCreateView, because the view model is read there.
 */
package ua.in.citybus.routes;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.tutorial.TutorialManager;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

/**
 * Route selection screen
 */
public class RoutesFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
    private RoutesViewModel viewModel;
    private LinearLayout routesMenu;

    /**
     * Visible only when more than four routes are selected and RemoteConfig reports the network
     * strategy as enabled; five ids with the flag on show it.
     */
    private static void updateWarningVisibility(TextView textView, ArrayList<Long> selectedIds) {
        boolean visible = selectedIds.size() > 4 && RemoteConfig.isNetworkStrategyEnabled();
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The host must be MainActivity. The tip is anchored to the menu row, so this runs after
     * routesMenu is assigned.
     */
    private void showMenuHint() {
        if (getActivity() == null) {
            return;
        }
        TutorialManager tutorialManager = ((MainActivity) getActivity()).getNotifier();
        if (tutorialManager.shouldShowRoutesTip()) {
            tutorialManager.showRoutesTip(routesMenu);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RemoteConfig.logScreen(getContext(), "routes");

        View rootView = inflater.inflate(R.layout.fragment_routes, container, false);

        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        // Uses the child fragment manager so the pages belong to this fragment and can reach it as
        // their parent.
        RoutesPagerAdapter adapter = new RoutesPagerAdapter(getChildFragmentManager(), viewModel.vehicleTypes);
        pager.setAdapter(adapter);
        // The saved index is checked against the page count: index 5 with three vehicle types
        // opens the first page.
        pager.setCurrentItem(viewModel.selectedIndex < adapter.getCount() ? viewModel.selectedIndex : 0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                // Kept in the view model, whose onCleared saves it to settings so the next visit
                // opens the same tab.
                viewModel.selectedIndex = position;
            }
        });

        TextView maxMessage = (TextView) rootView.findViewById(R.id.text);
        // The message is formatted with 4, the same threshold updateWarningVisibility uses; the
        // two must change together.
        String maxMessageText = String.format(getString(R.string.routes_max_count_warning), 4);
        maxMessage.setText(maxMessageText);
        // The observer is tied to the view lifecycle, so it stops with the view and is registered
        // again when the view is recreated.
        viewModel.selectedIds.observe(getViewLifecycleOwner(), selectedIds -> updateWarningVisibility(maxMessage, selectedIds));

        TabLayout layout = (TabLayout) rootView.findViewById(R.id.tabs);
        layout.setupWithViewPager(pager);

        routesMenu = (LinearLayout) rootView.findViewById(R.id.routes_menu);
        // Every child of the menu row uses this fragment as click listener, and onClick tells them
        // apart by id.
        for (int i = 0; i < routesMenu.getChildCount(); i++) {
            routesMenu.getChildAt(i).setOnClickListener(this);
        }
        // Only the first child handles long presses, which run onLongClick.
        routesMenu.getChildAt(0).setOnLongClickListener(this);

        showMenuHint();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(RoutesViewModel.class);
    }

    @Override
    public int getPageId() {
        return 2;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.routes_select_all:
                // Works as a toggle: a non-empty selection is cleared, and an empty one is filled
                // with every route of the current tab's type. The list is changed in place and
                // then set again so observers are notified.
                ArrayList<Long> selectedIds = viewModel.selectedIds.getValue();
                if (selectedIds.size() > 0) {
                    selectedIds.clear();
                } else {
                    List<Route> routes = viewModel.getRoutesForType(viewModel.getSelectedType());
                    selectedIds.clear();
                    for (int i = 0; i < routes.size(); i++) {
                        selectedIds.add(routes.get(i).getId());
                    }
                }
                viewModel.selectedIds.setValue(selectedIds);
                break;

            case R.id.routes_search:
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showPage(3);
                }
                break;

            case R.id.routes_set:
                // The selection is handed over before leaving. The pop is skipped once state is
                // saved, because a pop then throws.
                CityBusApplication.getInstance().updateSelectedRoutes(viewModel.selectedIds.getValue());
                FragmentManager manager = getFragmentManager();
                if (manager != null && !manager.isStateSaved()) {
                    manager.popBackStack();
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Loads every route with no filters, not just the current type, and replaces the selection
        // with a new list of all their ids.
        List<Route> routes = CityBusApplication.getInstance().getDbHelper().getRoutes((List) null, (Set) null);
        ArrayList<Long> selectedIds = new ArrayList<>(routes.size());
        for (Route route : routes) {
            selectedIds.add(route.getId());
        }
        viewModel.selectedIds.setValue(selectedIds);
        return true;
    }
}
