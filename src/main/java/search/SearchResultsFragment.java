/*
 * Shows the results of a route search between two points, with state kept in RoutesViewModel. On
 * first creation it copies positions and addresses from the arguments into the view model,
 * resolves any missing address, logs an analytics search event and starts the search; after
 * recreation it reuses the view model's state instead. The view observes addresses, the finished
 * flag and the results. Row clicks open a route dialog via EventBus, toggle a selection, or open a
 * map of the itinerary. The FAB collects the checked routes into the app's selected routes and
 * switches to page 1.
 */
package search;

import android.animation.Animator;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.resources.BackHandlingFragment;

import dialogs.BaseDialogFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.google.android.material.transition.MaterialElevationScale;

import app.settings.Analytics;
import app.settings.EventBus;
import app.settings.UiUtils;

import ui.DividerItemDecoration;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.model.Itinerary;
import ua.in.citybus.model.Route;

public class SearchResultsFragment extends BackHandlingFragment{

    /**
     * Shown only while there are results; scrolling down hides it and scrolling up shows it again.
     */
    private FloatingActionButton searchFab;

    private RoutesViewModel viewModel;

    @Override
    public int getScreenId() {
        return 4;
    }

    /**
     * Does nothing if the recycler has no adapter; otherwise the whole list is replaced.
     */
    private static void updateResults(RecyclerView recyclerView, List<Itinerary> items) {
        SearchResultsAdapter adapter = (SearchResultsAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.updateItems(items);
    }

    /**
     * %f gives six decimals, and Locale.US keeps the decimal point in every locale. For example,
     * 49.5 and 24.25 become "49.500000,24.250000".
     */
    private void logSearchEvent(LatLng positionA, LatLng positionB) {
        Bundle searchBundle = new Bundle();
        // The search term is explicitly null; only the origin and destination carry data.
        searchBundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, null);
        searchBundle.putString(FirebaseAnalytics.Param.ORIGIN, String.format(Locale
                .US, "%f,%f", positionA.latitude, positionA.longitude));
        searchBundle.putString(FirebaseAnalytics.Param.DESTINATION, String.format(Locale
                .US, "%f,%f", positionB.latitude, positionB.longitude));
        FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SEARCH, searchBundle);
    }

    private void showSearchTutorial() {
        if (getActivity() == null) return;
        MaterialShowcaseTutorial tutorial = ((MainActivity)getActivity()).getTutorial();
        if (tutorial.canShowSearchList()) {
            tutorial.showSearchListTutorial(searchFab);
        }
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager;
        // A screen 590dp wide or more gets a two-column grid. GridLayoutManager extends
        // LinearLayoutManager, so one variable can hold either manager.
        if (UiUtils.getScreenWidthDp() >= 590) {
            layoutManager = new GridLayoutManager(getContext(), 2);
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        int indent = (int) recyclerView.getResources().getDimension(R.dimen.list_items_divider_indent);
        DividerItemDecoration divider = new DividerItemDecoration(
                recyclerView.getContext(), 0, indent);
        recyclerView.addItemDecoration(divider);
        // The adapter starts from the view model's current results; later results arrive through
        // the results observer, which calls updateItems.
        recyclerView.setAdapter(new SearchResultsAdapter(viewModel.results.getValue(), this::onResultClick));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The isShown checks keep hide and show from being called again while the FAB is
                // already in that state.
                if (dy > 0 && searchFab.isShown()) {
                    searchFab.hide();
                } else if (dy < 0 && !searchFab.isShown()) {
                    searchFab.show();
                }
            }
        });
    }

    private void onResultClick(View v, int position, Itinerary itinerary) {
        if (v == null) return;
        int id = v.getId();
        // Showing a dialog commits a fragment transaction, which FragmentManager rejects after
        // state is saved, so clicks in that window are dropped.
        if (!isAdded() || getParentFragmentManager().isStateSaved()) {
            return;
        }

        // badge and badge_a both map to route A, and only badge_b maps to route B. The route id is
        // posted on the EventBus with code 70, together with arguments built from the clicked
        // view.
        if (id == R.id.badge || id == R.id.badge_a || id == R.id.badge_b) {
            Route route = itinerary.getRouteA();
            if (id == R.id.badge_b) {
                route = itinerary.getRouteB();
            }
            Bundle args = BaseDialogFragment.createArgs(v);
            args.putLong("route_id", route.getId());
            EventBus.getInstance().post(70, args);
        } else if (id == R.id.check) {
            // The check box has already toggled, so its new state is copied into the itinerary,
            // where the adapter reads it on every rebind.
            CheckBox checkBox = (CheckBox) v;
            itinerary.setChecked(checkBox.isChecked());
        } else {

            // Any other view in the row, such as the row body, opens the map dialog with the
            // itinerary and both search endpoints.
            RoutesMapDialog dialog = new RoutesMapDialog();
            Bundle args = BaseDialogFragment.createArgs(v);
            args.putParcelable("route_found", itinerary);
            args.putParcelable("position_a", viewModel.positionA.getValue());
            args.putParcelable("position_b", viewModel.positionB.getValue());
            dialog.setArguments(args);
            dialog.show(getParentFragmentManager(), "routes_map_dialog");
        }
    }

    private void onFabClick(View v) {
        saveSelectedRoutes();
    }

    private void onBackClick(View v) {
        if (!isAdded() || getParentFragmentManager().isStateSaved()) {
            return;
        }

        getParentFragmentManager().popBackStack();
    }

    private static void setAddressTextA(TextView textView, String address) {
        if (address != null) {
            textView.setText(address);
        }
    }

    private static void setAddressTextB(TextView textView, String address) {
        if (address != null) {
            textView.setText(address);
        }
    }

    /**
     * A non-finished search shows the progress bar. The not-found view appears only when the
     * search is finished with no results. The list appears whenever results exist, even before the
     * search finishes.
     */
    private void updateVisibility(View progressBar, ViewGroup notFound, RecyclerView recyclerView, Boolean finished) {
        List<Itinerary> items = viewModel.results.getValue();
        boolean hasResults = (items != null) && (items.size() > 0);
        progressBar.setVisibility(finished ? View.GONE : View.VISIBLE);
        notFound.setVisibility(hasResults || !finished ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(hasResults ? View.VISIBLE : View.GONE);
        if (hasResults) {
            // A circular reveal needs API 21 or later and a view attached to a window, since
            // createCircularReveal throws on a detached view; otherwise show() is used. Example: a
            // 56x56 FAB has its center at (28,28), and (int) Math.hypot(56,56) is 79, which
            // integer division turns into a radius of 39.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && searchFab.isAttachedToWindow()) {
                searchFab.setVisibility(View.VISIBLE);
                // get the center for the clipping circle
                int cx = (searchFab.getWidth() / 2);
                int cy = (searchFab.getHeight() / 2);

                // get the final radius for the clipping circle
                int radius = (int) Math.hypot(searchFab.getWidth(), searchFab.getHeight())/2;

                // create the animator for this view (the start radius is zero)
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(searchFab, cx, cy, 0, radius);
                anim.setDuration(600L);
                anim.start();
            } else {
                searchFab.show();
            }
        } else {
            searchFab.hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity activity = (MainActivity) getActivity();
        // The elevation transitions are used only when the search-list tutorial will not run, or
        // when the activity or tutorial is missing.
        if (activity == null || activity.getTutorial() == null ||
                !activity.getTutorial().canShowSearchList()) {
            setEnterTransition(new MaterialElevationScale(true));
            setExitTransition(new MaterialElevationScale(false));
        }

        // The view model is scoped to this fragment, so it outlives view and configuration
        // recreation.
        viewModel = new ViewModelProvider(this).get(RoutesViewModel.class);

        // This block runs only on the first creation, and it needs arguments containing both
        // positions. On recreation, the view model already holds the positions, addresses and
        // results, so the search is not run again.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            LatLng positionA = args.getParcelable("position_a");
            LatLng positionB = args.getParcelable("position_b");
            viewModel.positionA.setValue(positionA);
            viewModel.positionB.setValue(positionB);
            String addressA = args.getString("address_a");
            String addressB = args.getString("address_b");
            if (TextUtils.isEmpty(addressA)) {
                // A null or empty address is resolved from its position instead; index 0 fills
                // address A and index 1 fills address B.
                viewModel.resolveAddress(positionA, 0);
            } else {
                viewModel.addressA.setValue(addressA);
            }
            if (TextUtils.isEmpty(addressB)) {
                viewModel.resolveAddress(positionB, 1);
            } else {
                viewModel.addressB.setValue(addressB);
            }
            logSearchEvent(positionA, positionB);

            // The search starts only after both positions are set in the view model.
            viewModel.search();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Analytics.logScreen(getContext(), "search_results");

        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        TextView addressA = rootView.findViewById(R.id.search_address_a);
        TextView addressB = rootView.findViewById(R.id.search_address_b);
        View progressBar = rootView.findViewById(R.id.search_progressbar);
        ViewGroup notFound = rootView.findViewById(R.id.search_not_found);

        searchFab = rootView.findViewById(R.id.search_fab);
        searchFab.setOnClickListener(this::onFabClick);

        RecyclerView recyclerView = rootView.findViewById(R.id.search_recycler);
        setupRecyclerView(recyclerView);

        Button backButton = rootView.findViewById(R.id.search_back);
        backButton.setOnClickListener(this::onBackClick);

        // Observers are bound to the view lifecycle, so they are dropped with the view and
        // attached again when onCreateView runs next.
        viewModel.addressA.observe(getViewLifecycleOwner(), address -> setAddressTextA(addressA, address));
        viewModel.addressB.observe(getViewLifecycleOwner(), address -> setAddressTextB(addressB, address));
        viewModel.searchFinished.observe(getViewLifecycleOwner(), finished -> updateVisibility(progressBar, notFound, recyclerView, finished));
        viewModel.results.observe(getViewLifecycleOwner(), items -> updateResults(recyclerView, items));

        showSearchTutorial();
        return rootView;
    }

    /**
     * Collects route ids from every checked itinerary, adding route B only for transfers. The set
     * removes duplicates; for example, checked itineraries with route 5, and with routes 5 then 9,
     * give {5, 9}. A HashSet does not keep order, so the list passed on is unordered.
     */
    public void saveSelectedRoutes() {
        Set<Long> routesSelected = new HashSet<>();

        List<Itinerary> items = viewModel.results.getValue();
        // Null results end the method without a toast; an empty but non-null list falls through to
        // the not-selected toast.
        if (items == null) return;
        for (Itinerary itinerary : items) {
            if (itinerary.isChecked()) {
                routesSelected.add(itinerary.getRouteA().getId());
                if (itinerary.isTransfer()) {
                    routesSelected.add(itinerary.getRouteB().getId());
                }
            }
        }

        if (routesSelected.size() > 0) {
            CityBusApplication.getInstance().setSelectedRoutes(new ArrayList<>(routesSelected));
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showPage(1);
            }
        } else {
            UiUtils.showToast(getContext(), getString(R.string.routes_not_selected), Toast.LENGTH_SHORT);
        }
    }
}
