/*
 * Shows the results of a route search between two map positions and lets the user open details or
 * move the chosen routes to the map. In a(Bundle), on first creation only, the positions and
 * address strings from the arguments go into a shared view model, blank addresses are looked up
 * from nearby stops, the search is logged and started. onCreateView wires the layout to that view
 * model's observable fields, so later updates to the addresses, the results list and the finished
 * flag refresh the views.
 */
package ua.in.citybus.routessearch;

import android.animation.Animator;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteSegment;
import ua.in.citybus.routeinfo.RouteTabsDialog;
import ua.in.citybus.tutorial.TutorialManager;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.utils.Utils;

public class RoutesSearchFragment extends BaseFragment {

    /**
     * Assigned in a(Bundle) and read by setupRecyclerView, the click handler and showRoutesOnMap,
     * so a(Bundle) must have run before onCreateView.
     */
    private RoutesSearchListViewModel viewModel;
    /**
     * Set in onCreateView, then toggled by the scroll listener and by updateEmptyState.
     */
    private FloatingActionButton fab;

    public RoutesSearchFragment()  {}

    private void setupRecyclerView(RecyclerView recyclerView) {

        // A 600dp-wide screen gets a two-column grid, while a 360dp phone falls to the
        // single-column list.
        if (Utils.getScreenWidthDp() >= 590f) {
            GridLayoutManager layout = new GridLayoutManager(q(), 2);
            layout.b(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layout);
            // The horizontal divider is added only in the grid, to separate the two columns.
            recyclerView.a(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL));
        } else {
            LinearLayoutManager layout = new LinearLayoutManager(q());
            layout.b(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layout);
        }
        // Both layouts get the vertical divider between rows.
        recyclerView.a(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));

        // The adapter starts with whatever list results holds now, which may be null; later lists
        // arrive through updateAdapter.
        recyclerView.setAdapter(new RoutesSearchAdapter(
                viewModel.results.a(),
                this::onRouteItemClick
        ));
        recyclerView.a(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down (dy > 0) with the button shown calls fab.c(), scrolling up (dy <
                // 0) with it not shown calls fab.b(), and dy == 0 changes nothing.
                if (dy > 0 && fab.isShown())
                    fab.c();
                else if (dy < 0 && !fab.isShown())
                    fab.b();
            }
        });
    }

    /**
     * The adapter is the RoutesSearchAdapter set in setupRecyclerView; if none is attached the new
     * list is dropped.
     */
    private static void updateAdapter(RecyclerView recyclerView, List items) {
        RoutesSearchAdapter adapter = (RoutesSearchAdapter) recyclerView.getAdapter();
        if(adapter != null)
            adapter.setJourneys(items);
    }

    /**
     * Dispatches on the id of the clicked child view inside a result row, so one callback serves
     * the info button, the route badges and the checkbox.
     */
    private void onRouteItemClick(View view, int position, RouteSegment routeFound){

        if (view != null) {

            int viewId = view.getId();

            FragmentManager fm = u();

            switch (viewId) {

                case R.id.search_info: {

                    RouteMapFragment dialog = new RouteMapFragment();

                    Bundle args = RouteMapFragment.createRevealArgs(view);
                    // The map dialog gets the segment plus both search ends, read from the view
                    // model's origin and destination.
                    args.putParcelable("route_found",routeFound);
                    args.putParcelable("position_a",viewModel.origin.a());
                    args.putParcelable("position_b",viewModel.destination.a());
                    dialog.g(args);

                    if (fm != null && !fm.g())
                        dialog.show(fm, "routes_map_dialog");

                    break;
                }

                case R.id.search_badge_a:
                case R.id.search_badge_b:
                case R.id.search_badge: {

                    Bundle args = RouteTabsDialog.createRevealArgs(view);
                    // Only the second badge picks the transfer's second route; badge a and the
                    // plain badge both open the first route.
                    Route r = (viewId == R.id.search_badge_b)
                            ? routeFound.getSecondRoute()
                            : routeFound.getFirstRoute();
                    args.putLong("route_id",r.getId());

                    RouteTabsDialog routeTabsDialog = new RouteTabsDialog();
                    routeTabsDialog.g(args);
                    if (fm != null && !fm.g())
                        routeTabsDialog.show(fm, "routes_info_dialog");

                    break;
                }

                case R.id.search_check:
                    final CheckBox checkBox = (CheckBox) view;
                    // The active flag stored here is what showRoutesOnMap filters on.
                    routeFound.setActive(checkBox.isChecked());
                    break;
            }
        }
    }

    private void updateEmptyState(View loadingSpinner, ViewGroup errorMessage, RecyclerView recyclerView, Boolean searchFinished) {

        List<RouteSegment> journeys = viewModel.results.a();
        // A null list and an empty list both count as no data.
        boolean dataAvailable = journeys != null && journeys.size() > 0;

        // Configure visibility of views
        loadingSpinner.setVisibility(searchFinished ? View.GONE : View.VISIBLE);
        // The not-found message appears only once the search is finished and nothing was found, so
        // a running search shows only the spinner.
        errorMessage.setVisibility(!dataAvailable && searchFinished ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(dataAvailable ? View.VISIBLE : View.GONE);

        // On API 21+ show FAB with circular reveal animation
        if (dataAvailable) {
            if (Build.VERSION.SDK_INT >= 21 && fab.isAttachedToWindow()) {
                fab.setVisibility(View.VISIBLE);
                // The cast applies before halving: a 56x56 button gives hypot 79.19, cast to 79,
                // radius 39, enough to reach the corners from the centre.
                int radius = (int) Math.hypot(fab.getWidth(), fab.getHeight()) / 2;
                int cx = fab.getWidth() / 2;
                int cy = fab.getHeight() / 2;
                Animator anim = ViewAnimationUtils.createCircularReveal(fab, cx, cy, 0, radius);
                anim.setDuration(600);
                anim.start();
            } else {
                fab.b();
            }
        } else {
            fab.c();
        }
    }

    private static void setTextIfNotNull(TextView view, String text){
        if(text != null) view.setText(text);
    }

    private void logSearchAnalytics(LatLng positionA, LatLng positionB){
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SEARCH_TERM, null);
        // Locale.US keeps the decimal point in every locale, e.g. "49.842000,24.031000", so the
        // comma only separates latitude from longitude.
        params.putString("origin", String.format(Locale.US,"%f,%f",positionA.latitude,positionA.longitude));
        params.putString("destination", String.format(Locale.US,"%f,%f",positionB.latitude,positionB.longitude));
        FirebaseAnalytics.getInstance(q()).logEvent(FirebaseAnalytics.Event.SEARCH,params);
    }

    /**
     * Returns early when s() is null, since the tutorial is reached through MainActivity.
     */
    private void showFabTutorial(){
        if(s() == null)
            return;
        TutorialManager notifier = ((MainActivity) s()).getNotifier();
        if(notifier.shouldShowSearchListShowTip())
            notifier.showSearchListTips(fab);
    }

    // Event handlers //

    private void onBackClick(View view){
        FragmentManager fm = u();
        if (fm != null && !fm.g())
            fm.b();
    }

    /**
     * A null text leaves the previously shown address in place.
     */
    private static void setAddressText(TextView addressA, String text) {
        if(text != null)
            addressA.setText(text);
    }

    private void onFabClick(View view) {
        showRoutesOnMap();
    }

    // Fragment overrides //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Screen tracking
        RemoteConfig.logScreen(q(),"search_results");

        View root = inflater.inflate(R.layout.fragment_search, container,false);

        TextView startAddress = (TextView) root.findViewById(R.id.search_address_a);
        TextView endAddress = (TextView) root.findViewById(R.id.search_address_b);
        View progressbar = root.findViewById(R.id.search_progressbar);
        ViewGroup notFound = (ViewGroup) root.findViewById(R.id.search_not_found);

        fab = (FloatingActionButton) root.findViewById(R.id.search_fab);
        fab.setOnClickListener(this::onFabClick);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.search_recycler);
        setupRecyclerView(recyclerView);

        Button backButton = (Button) root.findViewById(R.id.search_back);
        backButton.setOnClickListener(this::onBackClick);

        // Observers capture the local views, so each one updates the views of this particular
        // inflated layout.
        viewModel.startText.observe(l(), (text) -> setAddressText(startAddress,text));

        viewModel.endText.observe(l(), (text) -> setTextIfNotNull(endAddress,text));

        viewModel.resultsReady.observe(l(), (finished) -> updateEmptyState(progressbar,notFound,recyclerView,finished));

        viewModel.results.observe(l(), (items) -> updateAdapter(recyclerView, items));

        // The tip is anchored to fab, which is assigned above, so this call must stay after the
        // findViewById.
        showFabTutorial();

        return root;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // Set up fragment transitions
        if(Build.VERSION.SDK_INT >= 21) {
            Transition trans = TransitionInflater.from(q()).inflateTransition(android.R.transition.move);
            c(trans);
            d(trans);
            a(new Slide(Gravity.TOP));
            i(true);
        }

        // Create ViewModel instance
        viewModel = ViewModelProviders.of(this).get(RoutesSearchListViewModel.class);

        // Start performing search
        if(savedInstanceState == null) {
            // Runs only when there is no saved state; on recreation the view model obtained above
            // keeps the earlier positions and results, so the search is not repeated.
            Bundle args = n();
            assert(args != null);

            String a,b;
            LatLng posA = args.getParcelable("position_a");
            LatLng posB = args.getParcelable("position_b");

            // Store positions
            viewModel.origin.a(posA);
            viewModel.destination.a(posB);

            // Read address strings
            a = args.getString("address_a");
            b = args.getString("address_b");

            // Use the given address or look it up from the position
            if(TextUtils.isEmpty(a))
                viewModel.loadNearbyStops(posA,0);
            else
                viewModel.startText.a(a);

            // The second argument tells the two ends apart here: 0 goes with the origin and 1 with
            // the destination.
            if(TextUtils.isEmpty(b))
                viewModel.loadNearbyStops(posB,1);
            else
                viewModel.endText.a(b);

            // Log search initiation to analytics
            logSearchAnalytics(posA,posB);

            // Start the search
            viewModel.startSearch();
        }

    }

    @Override
    public int getScreenId() {
        return 4;
    }

    /**
     * Builds the set of distinct route ids over active segments and hands it to the application
     * before switching pages; nothing happens while results holds null.
     */
    public void showRoutesOnMap() {

        List<RouteSegment> list = viewModel.results.a();
        if(list == null)
            return;

        Set<Long> set = new HashSet<>();

        // Example: active direct segment on route 5, active transfer 5 then 7, and inactive
        // segment on 9 give the set {5, 7}.
        for(RouteSegment item : list) {
            if(!item.isActive())
                continue;

            set.add(item.getFirstRoute().getId());

            // Only transfer segments contribute a second route id.
            if(item.isTransfer())
                set.add(item.getSecondRoute().getId());
        }

        // The HashSet drops duplicates, so the list passed on has no repeated ids and no fixed
        // order.
        CityBusApplication.getInstance().updateSelectedRoutes(new ArrayList<>(set));

        // Switch to map
        if(s() != null)
            ((MainActivity) s()).showPage(1);
    }
}
