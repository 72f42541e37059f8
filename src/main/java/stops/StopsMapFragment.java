package stops;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b8.e_2;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.resources.BackHandlingFragment;

import dialogs.BaseDialogFragment;

import g8.h_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import l.d_2;

import m4.b_2;
import m4.f_2;

import app.settings.Analytics;
import util.EventDispatcher;
import app.settings.Settings;
import app.settings.UiUtils;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.views.MapScaleView;

/**
 * Stop map screen: every stop is a clustered map marker, a search field suggests stops from the
 * database, and a bottom sheet lists the routes of the selected stop. Map setup happens in c,
 * which this fragment receives because it passes itself to getMapAsync.
 */
public class StopsMapFragment extends BackHandlingFragment implements f_2, View.OnClickListener {

    private MapStateViewModel viewModel;
    private boolean initialLaunch;

    private m4.c_2 googleMap;
    private s7.c_2<StopClusterRenderer.StopClusterItem> clusterManager;
    private o4.k_2 selectedMarker;
    private AutoCompleteTextView searchInput;
    private TextView stopNameView;
    private RecyclerView routesList;
    private RoutesAdapter routesAdapter;
    private View mapContainer;
    private View myLocationButton;
    private View locationButtonContainer;
    private MapScaleView mapScale;

    private final k8.a_2 disposables = new k8.a_2();
    private final d_2<StopClusterRenderer.StopClusterItem> markersByStopId = new d_2<>();
    private d_2<FavStop> favourites;
    private boolean viewDestroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Transitions are set only when no showcase tutorial is running. A null activity counts as
        // no tutorial.
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.getShowcase() == null
                || !activity.getShowcase().isActive()) {
            setSharedElementEnterTransition(new t5.j_2());
            setEnterTransition(new t5.k_2(true));
            setExitTransition(new t5.k_2(false));
        }

        viewModel = new ViewModelProvider(this).get(MapStateViewModel.class);

        final Bundle data = getArguments();
        if (data != null) {
            LatLng position = data.getParcelable("position");
            if (position != null) {
                // The position argument seeds the stored camera at zoom 15. c moves the map there
                // once the map is ready.
                viewModel.cameraPosition.n(CameraPosition.fromLatLngZoom(position, 15));
            }
        }

        // Favourites are loaded once per creation and keyed by stop id for the lookups in c and
        // onClick.
        List<FavStop> favs = CityBusApplication.getDatabase().getFavStops();
        favourites = new d_2<>();
        for (FavStop favourite : favs) {
            favourites.m(favourite.getStopId(), favourite);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        if (requestCode == 1) {
            // Either fine or coarse location is enough
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                // Enable the my location layer if the permission has been granted.
                //noinspection MissingPermission
                googleMap.n(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null saved state means a first launch. Only then are the "stop_id" and "expanded"
        // arguments applied in c, so a recreated screen keeps the selection held by the view
        // model.
        initialLaunch = savedInstanceState == null;
        Analytics.logScreen(getContext(), "stops");
        View view = inflater.inflate(R.layout.fragment_stops_map, container, false);

        mapContainer = view.findViewById(R.id.map_container);
        locationButtonContainer = view.findViewById(R.id.btn_location_container);

        FragmentManager fm = getChildFragmentManager();
        // The map fragment is found again by tag after recreation, so a second map is not added to
        // the container.
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag("stops_map_fragment");
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
                fm.m()
                    .r(R.id.map_container, mapFragment, "stops_map_fragment")
                    .i();
        }
        mapFragment.getMapAsync(this);

        searchInput = view.findViewById(R.id.stops_search);
        searchInput.setOnFocusChangeListener(this::onSearchFocusChanged);
        view.findViewById(R.id.stops_search_button).setOnClickListener(this::toggleSearchFocus);
        ((ViewGroup) searchInput.getParent()).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        subscribeToSearch(searchInput);
        subscribeToSuggestionClicks(searchInput);

        view.findViewById(R.id.btn_location).setOnClickListener(this);
        view.findViewById(R.id.btn_zoom_in).setOnClickListener(this);
        view.findViewById(R.id.btn_zoom_out).setOnClickListener(this);

        stopNameView = view.findViewById(R.id.name);
        ((ImageView) view.findViewById(R.id.stops_smart)).setOnClickListener(this);
        routesList = view.findViewById(R.id.stops_routes);
        setupRoutesList(routesList);
        setupBottomSheet(view.findViewById(R.id.bottom_sheet));

        mapScale = view.findViewById(R.id.map_scale);

        View mapBtnContainer = view.findViewById(R.id.map_btn_container);
        View searchContainer = view.findViewById(R.id.stops_search_container);
        // Slide distance: one control plus its borderless margin on both sides.
        float width = getResources().getDimension(R.dimen.map_controls_size)
                + getResources().getDimension(R.dimen.map_controls_borderless_margin) * 2;
        viewModel.mapVisible.h(getViewLifecycleOwner(), visible ->
                animateSearchPanels(mapBtnContainer, width, searchContainer, visible));
        // The hidden layout is applied directly here because animateSearchPanels does nothing to
        // the views before they have been measured.
        if (!viewModel.mapVisible.e()) {
            mapBtnContainer.setTranslationX(width);
            searchContainer.setTranslationX(-width);
            if (myLocationButton != null) {
                myLocationButton.setTranslationX(-width);
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Set before teardown so that a map callback arriving later does not apply launch
        // arguments.
        viewDestroyed = true;
        disposables.e();
        if (googleMap != null) {
            googleMap.e();
        }
        super.onDestroyView();
    }

    private void subscribeToSuggestionClicks(AutoCompleteTextView searchInput) {
        disposables.b(b8.c_2.a(searchInput)
                .E(i -> getSuggestionStop(searchInput, i))
                .I()
                .O(stop -> onStopSelected(searchInput, stop), StopsMapFragment::ignoreError));
    }

    private void subscribeToSearch(AutoCompleteTextView searchInput) {
        disposables.b(e_2.a(searchInput)
                        .i(750, TimeUnit.MILLISECONDS)
                        .u(this::shouldSearch)
                        .E(CharSequence::toString)
                        .F(z8.a_2.b())
                        .v(StopsMapFragment::searchStops)
                        .F(j8.a_2.a())
                        .I()
                        .O(stops -> showPredictions(searchInput, stops),
                                throwable -> dismissPredictions(searchInput, throwable))
        );
    }

    /**
     * The clicked position indexes the adapter most recently installed by showPredictions.
     */
    private static Stop getSuggestionStop(AutoCompleteTextView searchInput, b8.a_2 i) {
        return ((Stop) searchInput.getAdapter().getItem(i.a()));
    }

    private void onStopSelected(AutoCompleteTextView searchInput, Stop stop) {
        viewModel.selectedStop.n(stop);
        UiUtils.hideKeyboard(searchInput);
    }

    private static void ignoreError(Throwable t) {
    }

    /**
     * Only queries longer than three characters are searched, so "abcd" is searched but "abc" is
     * not. Requiring focus keeps text changes made while unfocused from opening suggestions.
     */
    private boolean shouldSearch(CharSequence query) {
        return query.length() > 3 && searchInput.isFocused();
    }

    private static h_2<List<Stop>> searchStops(String query) {
        return h_2.D(CityBusApplication.getDatabase().searchStops(query));
    }

    /**
     * Each result gets a new adapter. The dropdown stays closed when the text already equals the
     * first match's name, as after picking that suggestion. An empty result still shows the
     * dropdown.
     */
    private void showPredictions(AutoCompleteTextView searchInput, List<Stop> stops) {
        searchInput.setAdapter(new StopPredictionAdapter(getContext(),
                R.layout.fragment_stops_predictions_list_item, stops));
        String query = searchInput.getText().toString();
        if (stops.size() < 1 || !query.equals(stops.get(0).getName())) {
            searchInput.showDropDown();
        } else {
            searchInput.dismissDropDown();
        }
    }

    /**
     * Any search error only closes the dropdown.
     */
    private static void dismissPredictions(AutoCompleteTextView searchInput, Throwable throwable) {
        searchInput.dismissDropDown();
    }

    private void onSearchFocusChanged(View v, boolean hasFocus) {
        // The focused field takes the full width; the unfocused field shrinks to one control.
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = hasFocus ? ViewGroup.LayoutParams.MATCH_PARENT :
                (int) getResources().getDimension(R.dimen.map_controls_size);
        v.setLayoutParams(params);
    }

    private void toggleSearchFocus(View view) {
        if (searchInput.isFocused()) {
            UiUtils.hideKeyboard(searchInput);
            searchInput.clearFocus();
        } else {
            searchInput.requestFocus();
            UiUtils.showKeyboard(searchInput);
        }
    }

    /**
     * Every panel toggle ends search focus first. Before layout the width is 0 and the animation
     * is skipped; onCreateView sets the start offsets in that case. When hidden, the buttons move
     * right, the search field moves left and the scale moves down, each by width. The system bars
     * are left alone during a configuration change or finish.
     */
    private void animateSearchPanels(View mapBtnContainer, float width, View searchContainer, Boolean visible) {
        UiUtils.hideKeyboard(searchInput);
        searchInput.clearFocus();
        if (mapBtnContainer.getWidth() != 0) {
            float distance = visible ? 0 : width;
            mapBtnContainer.animate().setDuration(300).translationX(distance);
            searchContainer.animate().setDuration(300).translationX(-distance);
            mapScale.animate().setDuration(300).translationY(distance);
            if (myLocationButton != null) {
                myLocationButton.animate().setDuration(300).translationX(-distance);
            }
        }
        final FragmentActivity activity = getActivity();
        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
            UiUtils.updateSystemBars(activity.getWindow(), !visible);
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void c(final m4.c_2 googleMap) {
        // The map can become ready after the view is gone, and later steps need getView(), so
        // nothing is set up then.
        if (getView() == null) {
            return;
        }
        this.googleMap = googleMap;

        boolean rotateGesturesEnabled = Settings.isMapRotationEnabled();
        googleMap.j(o4.j_2.g(getContext(),
                Settings.isMapPoiEnabled() ? R.raw.map_style_no_stops : R.raw.map_style_no_stops_no_poi));
        googleMap.k(Settings.getMapType());
        googleMap.u(Settings.isMapTrafficEnabled());
        googleMap.h().a(rotateGesturesEnabled);
        googleMap.h().c(rotateGesturesEnabled);
        googleMap.h().d(false);
        googleMap.h().b(false);
        // With rotation on, the top padding is one control plus its margin plus the status bar.
        // The view with id 5 is kept in myLocationButton so it slides with the panels. It stays
        // null when rotation is off.
        if (rotateGesturesEnabled && mapContainer != null) {
            int offset = (int) (getResources().getDimension(R.dimen.map_controls_size)
                    + getResources().getDimension(R.dimen.map_controls_borderless_margin));
            googleMap.t(0, offset + UiUtils.getStatusBarHeight(), 0, 0);
            myLocationButton = mapContainer.findViewById(5);
        }

        // Either location permission is enough. Without both, a request with code 1 is made, and
        // onRequestPermissionsResult handles the answer.
        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION")
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.n(true);
            locationButtonContainer.setVisibility(View.VISIBLE);
        } else {
            // Permission to access the location is missing.
            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"},
                    1);
        }

        // Move the camera to the stored position
        CameraPosition camera = viewModel.cameraPosition.e();
        googleMap.i(b_2.a(camera));

        googleMap.q((latLng) -> collapseSheet(latLng));
        // Camera positions from the view model move the map only when they differ from the current
        // one. onCameraIdle writes each idle position back, so equal values must be ignored.
        viewModel.cameraPosition.h(getViewLifecycleOwner(),
                cameraPosition -> moveCameraIfChanged(googleMap, cameraPosition));

        clusterManager = new s7.c_2<>(getContext(), googleMap);
        final StopClusterRenderer clusterRenderer = new StopClusterRenderer(getContext(), googleMap, clusterManager);
        clusterRenderer.J(6);
        clusterManager.m(clusterRenderer);

        // A single marker is reused for every selection. showStop and onSheetStateChanged update
        // it instead of adding new ones.
        selectedMarker = googleMap.b(new o4.l_2()
                .F(new LatLng(0, 0))
                .B(clusterRenderer.getSelectedIcon())
                .h(.5f, .5f)
                .L(1)
                .K(false));

        ImageView addFavourite = getView().findViewById(R.id.add_favourite);
        addFavourite.setOnClickListener(this);
        viewModel.selectedStop.h(getViewLifecycleOwner(), stop -> showStop(addFavourite, stop));

        final Bundle arguments = getArguments();
        // Launch arguments are applied only once, and only while the view is alive. A stop_id of 0
        // or less selects nothing. "expanded" sets sheet state 3, which is STATE_EXPANDED.
        if (initialLaunch && !viewDestroyed && arguments != null) {
            long stopId = arguments.getLong("stop_id");
            if (stopId > 0) {
                Stop stop = CityBusApplication.getDatabase().getStop(stopId);
                viewModel.selectedStop.n(stop);
            }
            if (arguments.getBoolean("expanded")) {
                viewModel.zoomLevel.n(3);
            }
        }

        clusterManager.l(this::selectMarker);
        clusterManager.k(clusters -> fitBounds(googleMap, clusters));

        final boolean scaleVisible = Settings.isMapScaleEnabled();
        if (scaleVisible) {
            mapScale.update(googleMap.f());
            googleMap.p(() -> moveCameraToPosition(googleMap));
        }
        googleMap.o(() -> onCameraIdle(googleMap, scaleVisible));
        googleMap.r(this::isMarkerClickable);

        // Each stop's favourite flag is set before its cluster item is built. Items are also kept
        // by stop id so the favourite toggle can find a stop's marker.
        List<Stop> stops = CityBusApplication.getDatabase().getStops();

        for (Stop stop : stops) {
            stop.setFavourite(favourites.i(stop.getId()) >= 0);
            StopClusterRenderer.StopClusterItem clusterItem = new StopClusterRenderer.StopClusterItem(stop);
            markersByStopId.m(stop.getId(), clusterItem);
            clusterManager.d(clusterItem);
        }

        googleMap.q(this::toggleExpanded);

        showShowcase();
    }

    /**
     * Clicks count for the selection marker, or for markers that clusterManager.c accepts.
     */
    private boolean isMarkerClickable(o4.k_2 marker) {
        return marker.equals(selectedMarker) || clusterManager.c(marker);
    }

    private void toggleExpanded(LatLng latLng) {
        viewModel.mapVisible.n(!viewModel.mapVisible.e());
    }

    private void collapseSheet(LatLng latLng) {
        viewModel.zoomLevel.n(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void moveCameraToPosition(m4.c_2 googleMap) {
        mapScale.update(googleMap.f());
    }

    /**
     * Each idle position is stored in the view model, so it outlives recreation of the view.
     */
    private void onCameraIdle(m4.c_2 googleMap, boolean scaleVisible) {
        CameraPosition position = googleMap.f();
        if (scaleVisible) {
            mapScale.update(position);
        }
        viewModel.cameraPosition.n(position);
        clusterManager.Q();
    }

    private static void moveCameraIfChanged(m4.c_2 googleMap, CameraPosition cameraPosition) {
        // Null and unchanged positions are ignored.
        if (cameraPosition != null && !googleMap.f().equals(cameraPosition)) {
            googleMap.d(b_2.a(cameraPosition));
        }
    }

    private void showStop(ImageView addFavourite, Stop stop) {
        // A null stop, as set when the sheet is hidden, changes nothing here. A hidden sheet is
        // raised to state 4, STATE_COLLAPSED, when a stop is selected.
        if (stop != null) {
            selectedMarker.h(stop.getPosition());
            selectedMarker.j(true);
            googleMap.d(b_2.b(stop.getPosition()));

            stopNameView.setText(stop.getName());
            addFavourite.setImageResource(stop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);

            if (viewModel.zoomLevel.e() == BottomSheetBehavior.STATE_HIDDEN) {
                viewModel.zoomLevel.n(4);
            }
            SparseArray<List<Route>> routes = CityBusApplication.getDatabase()
                    .getRoutesByType(stop.getRouteIds(), null);
            routesAdapter.setRoutes(routes);
        }
    }

    private boolean selectMarker(StopClusterRenderer.StopClusterItem stopItem) {
        Stop selectedStop = stopItem.getStop();
        viewModel.selectedStop.n(selectedStop);
        return true;
    }

    private boolean fitBounds(m4.c_2 googleMap, s7.a_2 stopClusters) {
        LatLngBounds.Builder builder = LatLngBounds.builder();

        for (s7.b_2 item : (Collection<s7.b_2>) stopClusters.c()) {
            builder.include(item.r());
        }

        LatLngBounds bounds = builder.build();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Fits all stops of the clicked cluster, with padding of a tenth of the screen width. For
        // example, a 1080 px wide screen gives 108 px.
        googleMap.d(b_2.d(bounds, width, height, width / 10));
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the map is hidden, the same value is set again so its observers run after a
        // restart.
        if (!viewModel.mapVisible.e()) {
            viewModel.mapVisible.n(false);
        }
    }

    @Override
    public void onClick(View v) {
        Stop stop = viewModel.selectedStop.e();

        switch (v.getId()) {
            case R.id.stops_smart:
                if (stop != null) {
                    openSmartStops(stop.getId());
                }
                break;

            case R.id.add_favourite:
                if (stop == null) {
                    break;
                }

                // A stop is added when it is not flagged as a favourite or has no stored entry. It
                // is removed only when both agree it is a favourite.
                FavStop fav = favourites.g(stop.getId());
                boolean isFavValid = fav != null;
                boolean toAdd = !stop.isFavourite() || !isFavValid;
                if (toAdd) {
                    FavStop newFav = new FavStop(stop.getName(), stop.getId());
                    CityBusApplication.getDatabase().addFavStop(newFav);
                    favourites.m(newFav.getStopId(), newFav);
                } else {
                    CityBusApplication.getDatabase().removeFavStop(fav.getId());
                    favourites.n(fav.getId());
                }

                stop.setFavourite(toAdd);
                ((ImageView) v).setImageResource(toAdd ? R.drawable.ic_fav : R.drawable.ic_fav_add);
                Toast.makeText(getContext(), toAdd ? R.string.fav_added : R.string.fav_removed, Toast.LENGTH_SHORT).show();

                StopClusterRenderer renderer = (StopClusterRenderer) clusterManager.j();
                // A stop may have no marker of its own. Then only its stored flag and the button
                // icon change.
                o4.k_2 marker = renderer.C(markersByStopId.g(stop.getId()));
                if (marker != null) {
                    marker.k(toAdd ? 0.5F : 0.1F);
                    marker.g(toAdd ? renderer.getFavouriteIcon() : renderer.getDefaultIcon());
                }
                Bundle params = new Bundle();
                params.putString("item_name", stop.getName());
                FirebaseAnalytics.getInstance(CityBusApplication.getAppContext()).logEvent(toAdd ? "stops_save"
                        : "stops_delete", params);
                break;

            case R.id.btn_zoom_in:
            case R.id.btn_zoom_out:
                googleMap = this.googleMap;
                if (googleMap == null) {
                    return;
                }
                googleMap.d(v.getId() == R.id.btn_zoom_in ? b_2.f() : b_2.g());
                break;

            case R.id.btn_location:
                FragmentActivity activity = getActivity();
                if (activity != null && (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION")
                        == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION")
                        == PackageManager.PERMISSION_GRANTED)) {
                    UiUtils.showMyLocation(activity, googleMap);
                }
                break;
        }
    }

    private void showShowcase() {
        if (getActivity() == null) {
            return;
        }
        MaterialShowcaseTutorial showcase = ((MainActivity) getActivity()).getShowcase();
        if (showcase.isActive()) {
            Stop stop = CityBusApplication.getDatabase().findStop(CityBusApplication.getConfig().getShowcaseStopId());
            viewModel.selectedStop.n(stop);
            showcase.show((ViewGroup) stopNameView.getParent().getParent(), this);
        }
    }

    @Override
    public int getScreenId() {
        return 5;
    }

    @Override
    public boolean handleBackPressed() {
        // Back first hides the sheet. If the sheet is already hidden and there are more than two
        // back stack entries, the "tracking_fragment" entry is used.
        if (viewModel.zoomLevel.e() != BottomSheetBehavior.STATE_HIDDEN) {
            viewModel.zoomLevel.n(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }

        if (isAdded() && !getParentFragmentManager().K0()) {
            FragmentManager fm = getParentFragmentManager();
            if (fm.getBackStackEntryCount() > 2) {
                fm.Z0("tracking_fragment", 0);
                return true;
            }
        }

        return false;
    }

    public void openSmartStops(long stopId) {
        // A null name view means the view was never created, so there is no shared element to
        // start from.
        if (stopNameView == null) {
            return;
        }
        StopSmartFragment fragment = new StopSmartFragment();
        Bundle args = new Bundle();
        args.putLong("stop_id", stopId);
        args.putString("parent_tag", "stops_fragment");
        fragment.setArguments(args);

        if (isAdded() && !getParentFragmentManager().K0()) {
            String transitionName = stopNameView.getContext().getString(R.string.transition_stops_smart);
            // The routes container is the shared element for the smart stops screen.
            ViewGroup container = (ViewGroup) routesList.getParent();
            ViewCompat.setTransitionName(container, transitionName);

            getParentFragmentManager().m()
                    .addSharedElement(container, transitionName)
                    .r(R.id.fragment_container, fragment, "stops_smart_fragment")
                    .addToBackStack("stops_smart_fragment")
                    .i();
        }
    }

    private void setupRoutesList(RecyclerView routesList) {
        routesList.setAdapter(routesAdapter = new RoutesAdapter(new ArrayList<>(0),
                (view, pos, route) -> openRouteDetails(view, pos, route)));

        // Span count is the screen width capped at 520 dp, minus 16 dp, divided by 56 dp per
        // route. A 360 dp screen gives (360-16)/56 = 6 columns, and anything from 520 dp up gives
        // 9. Headers take every span, so each one sits on its own row.
        int width = (int) ((Math.min(UiUtils.getScreenWidthDp(getContext()), 520f) - 16f) / 56f);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), width);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return routesAdapter.getItemViewType(position) ==
                        RoutesAdapter.VIEW_TYPE_HEADER ? width : 1;
            }
        });
        routesList.setLayoutManager(layoutManager);
    }

    private void setupBottomSheet(View bottomSheet) {
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

        // The view model's sheet state drives the behaviour, and the callback writes settled
        // states back. Dragging and settling are skipped so transient states are never stored.
        viewModel.zoomLevel.h(getViewLifecycleOwner(), loc -> onSheetStateChanged(behavior, loc));

        behavior.W(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState != BottomSheetBehavior.STATE_DRAGGING && newState != BottomSheetBehavior.STATE_SETTLING) {
                    viewModel.zoomLevel.n(newState);
                }
            }
        });
    }

    private void onSheetStateChanged(BottomSheetBehavior behavior, Integer state) {
        // The state is set only when it differs, so a value written back by the callback does not
        // set it again. Hiding the sheet also clears the selected stop.
        if (behavior.i0() != state) {
            behavior.E0(state);
        }
        if (state == BottomSheetBehavior.STATE_HIDDEN) {
            if (selectedMarker != null) {
                selectedMarker.j(false);
            }
            viewModel.selectedStop.n(null);
        }
    }

    private static void openRouteDetails(View v, int pos, Route route) {
        // Null rows are headers, so they open nothing.
        if (route != null) {
            Bundle bundle = BaseDialogFragment.createArguments(v);
            bundle.putLong("route_id", route.getId());
            bundle.putBoolean("show_neutral_button", true);
            EventDispatcher.getInstance().post(70, bundle);
        }
    }

    /**
     * Keeps its own reference to the list so getView can read stop names. Row views are reused
     * when given.
     */
    private static class StopPredictionAdapter extends ArrayAdapter<Stop> {
        private final List<Stop> stops;
        private final Context context;
        private final int layoutResId;

        StopPredictionAdapter(Context context, int layoutResId, List<Stop> stops) {
            super(context, layoutResId, stops);
            this.context = context;
            this.layoutResId = layoutResId;
            this.stops = stops;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(layoutResId, parent, false);
            }
            TextView item = convertView.findViewById(R.id.name);
            item.setText(stops.get(position).getName());

            return convertView;
        }
    }
}
