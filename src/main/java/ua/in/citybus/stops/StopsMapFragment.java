/*
 * Shows every stop on a Google map as clustered markers and, for the selected stop, a bottom sheet
 * with its name, a favourite toggle, a link to its smart details and a grid of its routes drawn by
 * RoutesAdapter. onCreateView builds the search field, buttons, route grid and bottom sheet and
 * asks for the map; onMapReady then wires the camera, the marker and clustering, loads all stops
 * from the database and may start the tutorial. Selection, sheet state and camera are kept in
 * StopsViewModel (stop, zoomLevel, cameraPosition), with stop routed to onStopSelected and
 * zoomLevel to onSheetStateChanged. The favourites map is filled in onCreate and must exist before
 * onMapReady marks stops.
 */
package ua.in.citybus.stops;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.jakewharton.rxbinding2.widget.AdapterViewItemClickEvent;
import com.jakewharton.rxbinding2.widget.RxAutoCompleteTextView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.routeinfo.RouteTabsDialog;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.tracking.MapViewModel;
import ua.in.citybus.tutorial.TutorialManager;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.Utils;

public class StopsMapFragment extends BaseFragment implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Dropdown adapter for search results: each row shows only the stop name in R.id.name and
     * inflates a new row only when no convertView is handed back for reuse.
     */
    private static class PredictionsAdapter extends ArrayAdapter<Stop> {
        private List<Stop> stops;
        private int layoutRes;
        private Context context;

        PredictionsAdapter(Context context, int resource, List<Stop> objects) {
            super(context, resource, objects);
            this.context = context;
            layoutRes = resource;
            stops = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(stops.get(position).getName());
            return convertView;
        }
    }

    /**
     * Collects the search and selection subscriptions created in onCreateView so they can be
     * disposed of together when the view goes away.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private GoogleMap googleMap;
    private ClusterManager<StopClusterRenderer.StopClusterItem> clusterManager;
    private MapViewModel mapViewModel;
    private StopsViewModel stopsViewModel;

    private View mapContainer;
    private View locationContainer;
    private AutoCompleteTextView searchView;
    private TextView nameView;
    private ImageView smartIcon;
    private ImageView favouriteButton;
    /**
     * The single marker reused for whichever stop is selected; updateStopInfo moves it to the stop
     * and onSheetStateChanged resets it when the sheet is hidden.
     */
    private Marker selectedMarker;
    private RecyclerView routesList;

    @SuppressWarnings("Convert2MethodRef")
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RemoteConfig.logScreen(getContext(), "stops");
        View view = inflater.inflate(R.layout.fragment_stops_map, container, false);

        mapContainer = view.findViewById(R.id.map_container);
        locationContainer = view.findViewById(R.id.btn_location_container);

        // An existing map fragment is found again by tag after the child fragment manager restores
        // it, so recreating the view does not stack a second map.
        FragmentManager fragmentManager = getChildFragmentManager();
        SupportMapFragment mapFragment =
            (SupportMapFragment) fragmentManager.findFragmentByTag("stops_map_fragment");
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction()
                .b(R.id.map_container, mapFragment, "stops_map_fragment")
                .c();
        }
        // Map setup continues in onMapReady once the map is available.
        mapFragment.getMapAsync(this);

        searchView = (AutoCompleteTextView) view.findViewById(R.id.stops_search);
        searchView.setOnFocusChangeListener((v, hasFocus) -> {
            setControlWidth(v, hasFocus);
        });
        view.findViewById(R.id.stops_search_button).setOnClickListener(this::toggleSearchFocus);
        // LayoutTransition.CHANGING needs API 16; with it the width change made by setControlWidth
        // animates instead of jumping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewGroup searchContainer = (ViewGroup) view.findViewById(R.id.stops_search).getParent();
            searchContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }
        // Both subscriptions go into disposables, so they end with the view in onDestroyView.
        bindSearch(searchView);
        bindSelection(searchView);

        view.findViewById(R.id.btn_location).setOnClickListener(this);
        view.findViewById(R.id.btn_zoom_in).setOnClickListener(this);
        view.findViewById(R.id.btn_zoom_out).setOnClickListener(this);

        nameView = (TextView) view.findViewById(R.id.name);
        smartIcon = (ImageView) view.findViewById(R.id.stops_smart);
        favouriteButton = (ImageView) view.findViewById(R.id.add_favourite);
        smartIcon.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);

        routesList = (RecyclerView) view.findViewById(R.id.stops_routes);
        setupRoutesList();

        View sheet = view.findViewById(R.id.stops_bottom_sheet);
        setupBottomSheet(sheet);

        return view;
    }

    @Override public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults
    ) {
        // Request code 1 is the one onMapReady uses, with fine location first and coarse second;
        // either grant makes the location button container visible.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)
                ) {
                    //noinspection MissingPermission
                    googleMap.b(true);
                    locationContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Picks SmartStopFragment or StopsSmartFragment by the stop's isNativeSmart flag, each with
     * its own tag, and shows it in fragment_container with the name row's container as a shared
     * element. The back-stack entry uses the same tag, so back returns to the map.
     */
    public void showStopDetails(long stopId) {
        Stop stop = CityBusApplication.getInstance().getDbHelper().getStop(stopId);
        Bundle args = new Bundle();
        args.putLong("args_stops_id", stopId);

        BaseFragment smartComponent;
        if (stop.isNativeSmart()) {
            smartComponent = new SmartStopFragment();
        } else {
            smartComponent = new StopsSmartFragment();
        }
        String smartTag = stop.isNativeSmart()
            ? "stops_smart_native_fragment"
            : "stops_smart_fragment";
        smartComponent.setArguments(args);
        FragmentManager fragmentManager = getFragmentManager();
        // Without a fragment manager, or before onCreateView has set nameView, no transaction is
        // made.
        if (fragmentManager != null && nameView != null) {
            // The transition name is set on the container just before the transaction so
            // addSharedElement can read it back with getTransitionName.
            View transitionView = (View) nameView.getParent();
            ViewCompat.setTransitionName(
                transitionView,
                getString(R.string.transition_stops_name_container));
            fragmentManager.beginTransaction()
                .addSharedElement(transitionView, ViewCompat.getTransitionName(transitionView))
                .b(R.id.fragment_container, smartComponent, smartTag)
                .addToBackStack(smartTag)
                .c();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mapViewModel is scoped to the activity and so shared with its other fragments, while
        // stopsViewModel belongs to this fragment only.
        mapViewModel = ViewModelProviders.of(getActivity()).get(MapViewModel.class);
        stopsViewModel = ViewModelProviders.of(this).get(StopsViewModel.class);

        Bundle arguments = getArguments();
        // A LatLng passed under "position" is stored as a zoom-15 camera position, which
        // onMapReady uses as the starting camera.
        if (arguments != null) {
            LatLng latLng = arguments.getParcelable("position");
            if (latLng != null) {
                stopsViewModel.cameraPosition.a(
                    CameraPosition.fromLatLngZoom(latLng, 15.0f)
                );
            }
        }

        // Favourite stops are indexed by stop id so onMapReady and the favourite button can look
        // them up without querying the database again.
        List<FavStop> favouriteStops = CityBusApplication.getInstance().getDbHelper().getFavStops();
        favourites = new LongSparseArray<>();
        for (FavStop stop : favouriteStops) {
            favourites.b(stop.getStopId(), stop);
        }
    }

    @SuppressWarnings("Convert2MethodRef")
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (B() == null) {
            return;
        }
        this.googleMap = googleMap;
        // Permission is requested only when neither fine nor coarse location is granted; the
        // answer arrives in onRequestPermissionsResult under code 1.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                },
                1
            );
        } else {
            googleMap.b(true);
            locationContainer.setVisibility(View.VISIBLE);
        }

        mapViewModel.zoomLevel.a(l(), googleMap::a);
        mapViewModel.followEnabled.a(l(), googleMap::a);

        boolean rotationEnabled = Settings.isMapRotationEnabled();
        // With rotation enabled, mapToolbar is pushed below the custom controls: top margin is two
        // margins plus one control size, left margin is one margin less one dp in pixels. E.g.
        // margin 8px, size 48px, density 2 gives top 64px and left 6px.
        if (mapContainer != null && rotationEnabled) {
            View mapToolbar = mapContainer.findViewById(Integer.parseInt("5"));
            RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) mapToolbar.getLayoutParams();
            Resources resources = getContext().getResources();
            float margin = resources.getDimension(R.dimen.map_controls_borderless_margin);
            float size = resources.getDimension(R.dimen.map_controls_size);
            params.topMargin = (int)(2 * margin + size);
            params.leftMargin = (int)(margin - 1.0f * resources.getDisplayMetrics().density);
            mapToolbar.setLayoutParams(params);
        }
        googleMap.c().b(rotationEnabled);
        googleMap.c().d(rotationEnabled);
        googleMap.c().a(false);
        googleMap.c().c(false);

        googleMap.a(CameraUpdateFactory.newCameraPosition(stopsViewModel.cameraPosition.a()));
        googleMap.setOnMapClickListener(latLng -> onMapClick(latLng));
        stopsViewModel.cameraPosition.a(l(), position -> moveCamera(position));

        clusterManager = new ClusterManager<>(getContext(), googleMap);
        StopClusterRenderer stopClusterRenderer = new StopClusterRenderer(CityBusApplication.getInstance(), googleMap, clusterManager);
        // The cluster threshold is raised to 6 items, so small groups of nearby stops are drawn as
        // separate stop markers.
        stopClusterRenderer.setMinClusterSize(6);
        // Created once with the plain stop icon and reused for every selection, instead of adding
        // a marker per pick.
        selectedMarker = this.googleMap.addMarker(
            new MarkerOptions()
                .position(new LatLng(0.0, 0.0))        // We'll move it on stop select, no need to hurry
                .icon(stopClusterRenderer.getPlainIcon())
                .a(0.5f, 0.5f)
                .a(-1f)
                .b(false)
        );

        // Selection is wired only after selectedMarker exists, because updateStopInfo moves that
        // marker.
        stopsViewModel.stop.a(l(), stop -> onStopSelected(stop));

        // The map takes one click listener and one camera-idle listener, so onMarkerClick and
        // onCameraIdle forward to the cluster manager themselves.
        clusterManager.setRenderer(stopClusterRenderer);
        clusterManager.setOnClusterClickListener(cluster -> onClusterClick(cluster));
        clusterManager.setOnClusterItemClickListener(clusterItem -> onClusterItemClick(clusterItem));
        googleMap.setOnCameraIdleListener(() -> onCameraIdle());
        googleMap.setOnMarkerClickListener(marker -> onMarkerClick(marker));

        // Each stop's favourite flag is set from the favourites map before it is added, so flags
        // match the database when the map loads.
        for (Stop stop : CityBusApplication.getInstance().getDbHelper().getStops()) {
            stop.setFavourite(favourites.indexOfKey(stop.getId()) >= 0);
            clusterManager.addItem(
                new StopClusterRenderer.StopClusterItem(stop)
            );
        }

        // Runs last, once markers, selectedMarker and listeners are all in place.
        showDefaultStop();
    }

    /**
     * Logs a Firebase Analytics event named by action, with label as the item name; the favourite
     * button uses stops_save or stops_delete with the stop name.
     */
    public void logEvent(String action, String label) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        FirebaseAnalytics.getInstance(getContext()).logEvent(action, bundle);
    }

    @Override
    public boolean handleBack() {
        // Back first hides a visible sheet and reports the press as consumed; only when the sheet
        // is already hidden does back go further.
        if (stopsViewModel.zoomLevel.a() != BottomSheetBehavior.STATE_HIDDEN) {
            stopsViewModel.zoomLevel.a(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }
        return false;
    }

    /**
     * Takes the selected stop from stopsViewModel, moves selectedMarker and the camera to it,
     * fills in the sheet, raises a hidden sheet and reloads the route grid. With no selected stop,
     * nothing changes.
     */
    public void updateStopInfo() {
        Stop stop = stopsViewModel.stop.a();
        if (stop == null) {
            return;
        }

        selectedMarker.a(true);
        selectedMarker.a(0.01f);
        selectedMarker.setPosition(stop.getPosition());
        googleMap.b(CameraUpdateFactory.newLatLng(stop.getPosition()));

        nameView.setText(stop.getName());
        // The smart icon and favourite button are shown together, only for stops that have smart
        // data.
        int visibility = stop.hasSmart() ? View.VISIBLE : View.GONE;
        smartIcon.setVisibility(visibility);
        favouriteButton.setVisibility(visibility);

        favouriteButton.setImageResource(stop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);

        // Only a hidden sheet is raised to collapsed; an expanded sheet stays expanded when
        // another stop is picked.
        if (stopsViewModel.zoomLevel.a() == BottomSheetBehavior.STATE_HIDDEN) {
            stopsViewModel.zoomLevel.a(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // The grouped routes are handed to RoutesAdapter, which puts one header before each group.
        SparseArray<List<Route>> routes = CityBusApplication.getInstance().getDbHelper()
            .getRoutesByType(stop.getRoutesKey(), null);
        ((RoutesAdapter)routesList.getAdapter()).setRoutes(routes);
    }

    @Override
    public void onDestroyView() {
        disposables.c();
        if (googleMap != null) {
            googleMap.b();
        }
        super.onDestroyView();
    }

    /**
     * One handler for the location, zoom, smart and favourite buttons, told apart by view id.
     */
    @Override
    public void onClick(View v) {
        Stop stop = stopsViewModel.stop.a();
        switch (v.getId()) {
            case R.id.btn_location:
                Context context = getContext();
                if (context == null) {
                    return;
                }
                // Locating the user needs either location permission; without one the click does
                // nothing.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    Utils.locateUser(context, googleMap);
                }
                break;
            case R.id.btn_zoom_in:
                // Zoom buttons do nothing until onMapReady has stored the map.
                if (googleMap != null) {
                    googleMap.b(CameraUpdateFactory.a());
                }
                break;
            case R.id.btn_zoom_out:
                if (googleMap != null) {
                    googleMap.b(CameraUpdateFactory.b());
                }
                break;
            case R.id.stops_smart:
                if (stop != null) {
                    showStopDetails(stop.getId());
                }
                break;
            case R.id.add_favourite:
                if (stop != null) {
                    // A stop is removed only when it is flagged favourite and has a stored
                    // FavStop; in every other case a new FavStop is added, so a flag without an
                    // entry leads to an add, not a delete.
                    FavStop fav = favourites.get(stop.getId());
                    boolean add = !stop.isFavourite() || fav == null;
                    if (add) {
                        fav = new FavStop(stop.getName(), stop.getId());
                        CityBusApplication.getInstance().getDbHelper().addFavStop(fav);
                        favourites.b(fav.getStopId(), fav);
                    } else {
                        // The database row is deleted by the FavStop's own id, while the map is
                        // keyed by stop id.
                        CityBusApplication.getInstance().getDbHelper().deleteFavStop(fav.getId());
                        favourites.c(stop.getId());
                    }

                    String eventName = add ? "stops_save" : "stops_delete";
                    logEvent(eventName, stop.getName());

                    // Flag, button image and toast all follow add, so the button shows the new
                    // state without calling updateStopInfo again.
                    stop.setFavourite(add);
                    ((ImageView) v).setImageResource(
                        add ? R.drawable.ic_fav : R.drawable.ic_fav_add
                    );
                    Toast.makeText(
                        getContext(), add ? R.string.fav_added : R.string.fav_removed, Toast.LENGTH_SHORT
                    ).show();
                }
                break;
        }
    }

    /**
     * Shows a stop selected by user.
     * @param stop Stop to focus; null is ignored.
     */
    private void onStopSelected(Stop stop) {
        if (stop != null) {
            updateStopInfo();
        }
    }

    /**
     * Returning true consumes the click, so the cluster library's default marker handling does not
     * run; selection goes through stopsViewModel.stop instead.
     */
    private boolean onClusterItemClick(StopClusterRenderer.StopClusterItem item) {
        Stop stop = item.getStop();
        stopsViewModel.stop.a(stop);
        return true;
    }

    /**
     * Fits the camera to the bounds of the cluster's items with padding of a tenth of the screen
     * width, e.g. 1080px wide gives 108px.
     */
    private boolean onClusterClick(Cluster<StopClusterRenderer.StopClusterItem> cluster) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }

        LatLngBounds bounds = builder.build();
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        googleMap.b(CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenHeight, screenWidth / 10));
        return true;
    }

    private boolean onMarkerClick(Marker marker) {
        // Clicks on selectedMarker are consumed and do nothing; all other markers go to the
        // cluster manager.
        return marker.equals(selectedMarker) || clusterManager.onMarkerClick(marker);
    }

    private void onCameraIdle() {
        // The camera is copied into stopsViewModel so a recreated view starts where the user left
        // it; the cluster manager then reclusters for the new zoom.
        stopsViewModel.cameraPosition.a(googleMap.getCameraPosition());
        clusterManager.onCameraIdle();
    }

    private void onMapClick(LatLng latLng) {
        stopsViewModel.zoomLevel.a(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void moveCamera(CameraPosition newCameraPosition) {
        // Positions equal to the current camera are skipped, since onCameraIdle stores the current
        // position and moving to it again would only repeat the same camera.
        if (newCameraPosition != null && !googleMap.getCameraPosition().equals(newCameraPosition)) {
            googleMap.b(CameraUpdateFactory.newCameraPosition(newCameraPosition));
        }
    }

    /**
     * Selects a fixed stop and starts the tutorial over the sheet, only when there is an activity
     * and its TutorialManager says the tutorial should show; the activity is cast to MainActivity.
     */
    private void showDefaultStop() {
        if (getActivity() == null) {
            return;
        }
        TutorialManager tutorialManager = ((MainActivity) getActivity()).getTutorialManager();
        if (!tutorialManager.shouldShow()) {
            return;
        }

        Stop defaultStop = CityBusApplication.getInstance().getDbHelper().getStop(29L);
        stopsViewModel.stop.a(defaultStop);
        // The tutorial is placed in the grandparent of nameView.
        tutorialManager.show((ViewGroup) nameView.getParent().getParent(), this);
    }

    private void setupRoutesList() {
        routesList.setAdapter(
            new RoutesAdapter(new ArrayList<>(0), (v, position, route) -> {
                showRouteInfo(v, position, route);
            })
        );
        // One column per 56dp of the content width, capped at 520dp
        final int columns = (int)(
            (Math.min(Utils.getScreenWidthDp(), 520.0f) - 16) / 56.0f
        );
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
        // Header rows (view type 1) span all columns, so each group of routes starts on its own
        // line under its header.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (routesList != null && routesList.getAdapter().getItemViewType(position) == 1)
                    ? columns
                    : 1;
            }
        });
        routesList.setLayoutManager(layoutManager);
    }

    private void showRouteInfo(View anchor, int position, Route route) {
        // A null route is a header position and opens nothing; the dialog is shown only when a
        // fragment manager is available.
        if (route != null) {
            Bundle args = RouteTabsDialog.createArgs(anchor);
            args.putLong("route_id", route.getId());
            args.putBoolean("show_neutral_button", true);

            RouteTabsDialog detailsDialog = new RouteTabsDialog();
            detailsDialog.setArguments(args);
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null && !fragmentManager.g()) {
                detailsDialog.show(fragmentManager, "routes_info_dialog");
            }
        }
    }

    private void setupBottomSheet(View sheet) {
        // Links the sheet and stopsViewModel.zoomLevel both ways: zoomLevel values go to
        // onSheetStateChanged, and resting states the user settles on go back into zoomLevel.
        // Dragging and settling are skipped so only resting states are stored.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);

        stopsViewModel.zoomLevel.a(l(), state -> onSheetStateChanged(behavior, state));

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override public void onSlide(View bottomSheet, float slideOffset) {}
            @Override public void onStateChanged(View bottomSheet, int newState) {
                if (newState != BottomSheetBehavior.STATE_DRAGGING
                    && newState != BottomSheetBehavior.STATE_SETTLING) {
                    stopsViewModel.zoomLevel.a(newState);
                }
            }
        });
    }

    private void bindSearch(AutoCompleteTextView autocomplete) {
        // Search waits 750 ms after the last keystroke, drops queries of three characters or fewer
        // and runs searchStops before switching to the main thread for showPredictions; an error
        // dismisses the dropdown.
        disposables.a(RxTextView.textChanges(autocomplete)
            .debounce(750, TimeUnit.MILLISECONDS)
            .filter(text -> isValidQuery(text))
            .map(text -> text.toString())
            .observeOn(Schedulers.b())
            .flatMap((String s) -> searchStops(s))
            .observeOn(AndroidSchedulers.mainThread())
            .f()
            .subscribe(
                predictions -> showPredictions(autocomplete, predictions),
                error -> onSearchError(autocomplete, error)
            ));
    }

    private static void onSearchError(AutoCompleteTextView autocomplete, Throwable error) {
        autocomplete.dismissDropDown();
    }

    @SuppressWarnings("ConstantConditions")
    private void showPredictions(AutoCompleteTextView autocomplete, List<Stop> predictions) {
        ArrayAdapter<Stop> adapter = new PredictionsAdapter(
            getContext(), R.layout.fragment_stops_predictions_list_item, predictions
        );
        autocomplete.setAdapter(adapter);
        String query = autocomplete.getText().toString();
        // The dropdown stays closed when the first result's name equals the query exactly, e.g.
        // query "Central" with first result "Central"; otherwise it opens, even with zero results.
        if (predictions.size() < 1 || !query.equals(predictions.get(0).getName())) {
            autocomplete.showDropDown();
        } else {
            autocomplete.dismissDropDown();
        }
    }

    private static Observable<List<Stop>> searchStops(String query) {
        return Observable.just(CityBusApplication.getInstance().getDbHelper().findStops(query));
    }

    private static boolean isValidQuery(CharSequence query) {
        // Queries need at least four characters, e.g. "abcd" passes and "abc" does not.
        return query.length() > 3;
    }

    private static void ignoreError(Throwable error) {   }

    private void onSheetStateChanged(BottomSheetBehavior behavior, Integer state) {
        // The comparison keeps an unchanged state from being applied to the behavior again when
        // the sheet callback echoes it back.
        if (behavior.a() != state) {
            behavior.b(state);
        }
        // A hidden sheet resets selectedMarker and clears the selected stop; onStopSelected
        // ignores the null, so the sheet contents stay as they are until the next pick.
        if (state == BottomSheetBehavior.STATE_HIDDEN) {
            if (selectedMarker != null) {
                selectedMarker.a(false);
                selectedMarker.a(-1f);
            }
            stopsViewModel.stop.a(null);
        }
    }

    private void bindSelection(AutoCompleteTextView autocomplete) {
        // A picked dropdown item is read from the adapter at the clicked position, selected and
        // the keyboard hidden; errors go to ignoreError.
        disposables.a(RxAutoCompleteTextView.itemClickEvents(autocomplete)
            .map(event -> getStopAt(autocomplete, event))
            .f()
            .subscribe(stop -> selectStop(autocomplete, stop), error -> ignoreError(error)));
    }

    private void selectStop(AutoCompleteTextView autocomplete, Stop stop) {
        stopsViewModel.stop.a(stop);
        Utils.hideKeyboard(autocomplete);
    }

    private static Stop getStopAt(
        AutoCompleteTextView autocomplete, AdapterViewItemClickEvent event
    ) {
        return (Stop) autocomplete.getAdapter().getItem(event.position());
    }

    private void setControlWidth(View control, boolean focused) {
        ViewGroup.LayoutParams params = control.getLayoutParams();
        // Focused, the search field fills its parent; unfocused, it shrinks to one map control
        // size.
        params.width = focused
            ? ViewGroup.LayoutParams.MATCH_PARENT
            : (int) getResources().getDimension(R.dimen.map_controls_size);
        control.setLayoutParams(params);
    }

    private void toggleSearchFocus(View v) {
        // The search button toggles: a focused field loses focus and keyboard, otherwise it gains
        // both.
        if (searchView.isFocused()) {
            Utils.hideKeyboard(searchView);
            searchView.clearFocus();
        } else {
            searchView.requestFocus();
            Utils.showKeyboard(searchView);
        }
    }

    /**
     * Favourite stops keyed by stop id; built in onCreate and kept in step with the database by
     * the favourite button.
     */
    private LongSparseArray<FavStop> favourites;

    /**
     * Always returns STATE_HIDDEN, whatever state the sheet is actually in.
     */
    @Override public int getSheetState() { return BottomSheetBehavior.STATE_HIDDEN; }
}
