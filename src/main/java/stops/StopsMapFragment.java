/*
 * Shows every stop from the database as a clustered marker on a Google map, with a debounced stop
 * search and a bottom sheet listing the selected stop's name, favourite toggle and routes.
 * MapStateViewModel's selectedStop, sheetState, cameraPosition and mapVisible values are the
 * shared state. Marker clicks, search picks, map taps, back presses and arguments write them, and
 * observers move the camera, the sheet, the selection marker and the side panels. onCreateView
 * must run before onMapReady, which reads its views and the initialLaunch flag and returns early
 * once the view is gone. Favourites loaded in onCreate stay keyed by stop id and are updated
 * together with the database when toggled.
 */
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

import com.jakewharton.rxbinding2.widget.AdapterViewItemClickEvent;
import com.jakewharton.rxbinding2.widget.RxAutoCompleteTextView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.transition.MaterialContainerTransform;
import com.google.android.material.transition.MaterialElevationScale;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.resources.BackHandlingFragment;

import dialogs.BaseDialogFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import app.settings.Analytics;
import app.settings.EventBus;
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
 * database, and a bottom sheet lists the routes of the selected stop. Map setup happens in onMapReady,
 * which this fragment receives because it passes itself to getMapAsync.
 */
public class StopsMapFragment extends BackHandlingFragment implements OnMapReadyCallback, View.OnClickListener {

    /**
     * Obtained with this fragment as owner, so selection, sheet state, camera and panel visibility
     * outlive view recreation.
     */
    private MapStateViewModel viewModel;
    private boolean initialLaunch;

    /**
     * Set in onMapReady. Until then it is null, and the zoom buttons check for that.
     */
    private GoogleMap googleMap;
    /**
     * Created in onMapReady; the marker, camera-idle and favourite handlers use it once the map
     * exists.
     */
    private ClusterManager<StopClusterRenderer.StopClusterItem> clusterManager;
    /**
     * One shared marker for the selected stop, moved and shown by showStop rather than recreated.
     * Its z-index of 1 draws it above stop markers, which onClick sets to 0.5 or 0.1.
     */
    private Marker selectedMarker;
    private AutoCompleteTextView searchInput;
    private TextView stopNameView;
    private RecyclerView routesList;
    private RoutesAdapter routesAdapter;
    private View mapContainer;
    private View myLocationButton;
    private View locationButtonContainer;
    private MapScaleView mapScale;

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Lets onClick find the rendered marker of a stop and restyle it after a favourite toggle.
     */
    private final LongSparseArray<StopClusterRenderer.StopClusterItem> clusterItemsByStopId = new LongSparseArray<>();
    private LongSparseArray<FavStop> favourites;
    /**
     * Set when the view goes away, so a map that becomes ready late does not apply launch
     * arguments.
     */
    private boolean viewDestroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MainActivity activity = (MainActivity) getActivity();
        // Transitions are set only when there is no stops tutorial to show.
        if (activity == null || activity.getTutorial() == null
                || !activity.getTutorial().canShowStops()) {
            setSharedElementEnterTransition(new MaterialContainerTransform());
            setEnterTransition(new MaterialElevationScale(true));
            setExitTransition(new MaterialElevationScale(false));
        }

        viewModel = new ViewModelProvider(this).get(MapStateViewModel.class);

        final Bundle data = getArguments();
        if (data != null) {
            LatLng position = data.getParcelable("position");
            if (position != null) {
                // The position argument seeds the stored camera at zoom 15. onMapReady moves the map there
                // once the map is ready.
                viewModel.cameraPosition.setValue(CameraPosition.fromLatLngZoom(position, 15));
            }
        }

        // Favourites are loaded once per creation and keyed by stop id for the lookups in onMapReady and
        // onClick.
        List<FavStop> favs = CityBusApplication.getDatabase().getFavStops();
        favourites = new LongSparseArray<>();
        for (FavStop favourite : favs) {
            favourites.put(favourite.getStopId(), favourite);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Request code 1 matches the requestPermissions call in onMapReady. The results follow the
        // order of that request, fine location first and coarse second.
        if (requestCode == 1) {
            // Either fine or coarse location is enough
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                // Enable the my location layer if the permission has been granted.
                //noinspection MissingPermission
                googleMap.setMyLocationEnabled(true);
                locationButtonContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null saved state means a first launch. Only then are the "stop_id" and "expanded"
        // arguments applied in onMapReady, so a recreated screen keeps the selection held by the view
        // model.
        initialLaunch = savedInstanceState == null;
        Analytics.logScreen(getContext(), "stops");
        View view = inflater.inflate(R.layout.fragment_stops_map, container, false);

        mapContainer = view.findViewById(R.id.map_container);
        locationButtonContainer = view.findViewById(R.id.btn_location_container);

        FragmentManager fm = getChildFragmentManager();
        // After recreation the child map fragment already exists under this tag and is reused
        // rather than added again. getMapAsync is called in both cases so onMapReady still runs.
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag("stops_map_fragment");
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
                fm.beginTransaction()
                    .replace(R.id.map_container, mapFragment, "stops_map_fragment")
                    .commit();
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
        view.findViewById(R.id.stops_smart).setOnClickListener(this);
        routesList = view.findViewById(R.id.stops_routes);
        setupRoutesList(routesList);
        setupBottomSheet(view.findViewById(R.id.bottom_sheet));

        mapScale = view.findViewById(R.id.map_scale);

        View mapBtnContainer = view.findViewById(R.id.map_btn_container);
        View searchContainer = view.findViewById(R.id.stops_search_container);
        // The slide distance is one control plus its margin on both sides, enough to move the
        // button column and the search panel off screen.
        float width = getResources().getDimension(R.dimen.map_controls_size)
                + getResources().getDimension(R.dimen.map_controls_borderless_margin) * 2;
        viewModel.mapVisible.observe(getViewLifecycleOwner(), visible ->
                animateSearchPanels(mapBtnContainer, width, searchContainer, visible));
        // A screen restored with panels hidden places them off screen at once, without animation.
        // myLocationButton is only found once onMapReady has run.
        if (!viewModel.mapVisible.getValue()) {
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
        viewDestroyed = true;
        // Ends the search and suggestion subscriptions tied to this view, and removes every marker
        // from the map.
        disposables.clear();
        if (googleMap != null) {
            googleMap.clear();
        }
        super.onDestroyView();
    }

    private void subscribeToSuggestionClicks(AutoCompleteTextView searchInput) {
        // Each suggestion click is turned into the Stop at that index of the current suggestion
        // adapter. retry resubscribes after an error so later clicks still work.
        disposables.add(RxAutoCompleteTextView.itemClickEvents(searchInput)
                .map(event -> getSuggestionStop(searchInput, event))
                .retry()
                .subscribe(stop -> onStopSelected(searchInput, stop), StopsMapFragment::ignoreError));
    }

    private void subscribeToSearch(AutoCompleteTextView searchInput) {
        // Waits 750 ms after the last keystroke, keeps only long enough queries typed while the
        // field has focus, queries the database on the io scheduler and shows results on the main
        // thread. retry resubscribes after an error so typing keeps working.
        disposables.add(RxTextView.textChanges(searchInput)
                        .debounce(750, TimeUnit.MILLISECONDS)
                        .filter(this::shouldSearch)
                        .map(CharSequence::toString)
                        .observeOn(Schedulers.io())
                        .flatMap(StopsMapFragment::searchStops)
                        .observeOn(AndroidSchedulers.mainThread())
                        .retry()
                        .subscribe(stops -> showPredictions(searchInput, stops),
                                throwable -> dismissPredictions(searchInput, throwable))
        );
    }

    private static Stop getSuggestionStop(AutoCompleteTextView searchInput, AdapterViewItemClickEvent event) {
        // The index refers to the adapter currently set on the field, which showPredictions
        // replaces with each new result.
        return ((Stop) searchInput.getAdapter().getItem(event.position()));
    }

    private void onStopSelected(AutoCompleteTextView searchInput, Stop stop) {
        viewModel.selectedStop.setValue(stop);
        UiUtils.hideKeyboard(searchInput);
    }

    private static void ignoreError(Throwable t) {
    }

    private boolean shouldSearch(CharSequence query) {
        // A query must be longer than 3 characters: "Ring" (4) searches, "Rin" (3) does not. The
        // focus check stops text set by code from starting a search.
        return query.length() > 3 && searchInput.isFocused();
    }

    private static Observable<List<Stop>> searchStops(String query) {
        // just evaluates the database call at once, which happens inside flatMap after the switch
        // to the io scheduler.
        return Observable.just(CityBusApplication.getDatabase().searchStops(query));
    }

    private void showPredictions(AutoCompleteTextView searchInput, List<Stop> stops) {
        searchInput.setAdapter(new StopPredictionAdapter(getContext(),
                R.layout.fragment_stops_predictions_list_item, stops));
        String query = searchInput.getText().toString();
        // The list stays closed only when the text already equals the first result's name exactly;
        // with no results or any other text it is opened.
        if (stops.size() < 1 || !query.equals(stops.get(0).getName())) {
            searchInput.showDropDown();
        } else {
            searchInput.dismissDropDown();
        }
    }

    private static void dismissPredictions(AutoCompleteTextView searchInput, Throwable throwable) {
        searchInput.dismissDropDown();
    }

    private void onSearchFocusChanged(View v, boolean hasFocus) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        // A focused field widens to fill its parent; without focus it shrinks back to the width of
        // one map control.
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

    private void animateSearchPanels(View mapBtnContainer, float width, View searchContainer, Boolean visible) {
        // Each panel toggle first drops focus and the keyboard so the search field does not stay
        // active while hidden.
        UiUtils.hideKeyboard(searchInput);
        searchInput.clearFocus();
        // A width of 0 means the views are not laid out yet, so no animation runs and
        // onCreateView's offsets apply. Distance 0 brings the panels back; width slides the
        // buttons right, the search panel left and the scale bar down.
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
        // System bars are updated only when the activity is neither being recreated nor finishing,
        // and they are hidden together with the panels.
        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
            UiUtils.updateSystemBars(activity.getWindow(), !visible);
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // The map can become ready after the view is destroyed; returning here avoids touching
        // dead views.
        if (getView() == null) {
            return;
        }
        this.googleMap = googleMap;

        boolean rotateGesturesEnabled = Settings.isMapRotationEnabled();
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(),
                Settings.isMapPoiEnabled() ? R.raw.map_style_no_stops : R.raw.map_style_no_stops_no_poi));
        googleMap.setMapType(Settings.getMapType());
        googleMap.setTrafficEnabled(Settings.isMapTrafficEnabled());
        googleMap.getUiSettings().setCompassEnabled(rotateGesturesEnabled);
        googleMap.getUiSettings().setRotateGesturesEnabled(rotateGesturesEnabled);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // With rotation on, top padding of one control plus its margin plus the status bar height
        // pushes the map's own controls below the search panel. The view found here is then slid
        // along with the search panel in animateSearchPanels.
        if (rotateGesturesEnabled && mapContainer != null) {
            int offset = (int) (getResources().getDimension(R.dimen.map_controls_size)
                    + getResources().getDimension(R.dimen.map_controls_borderless_margin));
            googleMap.setPadding(0, offset + UiUtils.getStatusBarHeight(), 0, 0);
            myLocationButton = mapContainer.findViewById(5);
        }

        // Either fine or coarse permission is enough to enable the location layer and show the
        // location button.
        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION")
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            locationButtonContainer.setVisibility(View.VISIBLE);
        } else {
            // Permission to access the location is missing.
            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"},
                    1);
        }

        // Move the camera to the stored position
        CameraPosition camera = viewModel.cameraPosition.getValue();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));

        // The observer animates only when the stored position differs from the map's own. Without
        // that check, onCameraIdle writing back the current position would trigger it again.
        viewModel.cameraPosition.observe(getViewLifecycleOwner(),
                cameraPosition -> moveCameraIfChanged(googleMap, cameraPosition));

        clusterManager = new ClusterManager<>(getContext(), googleMap);
        final StopClusterRenderer clusterRenderer = new StopClusterRenderer(getContext(), googleMap, clusterManager);
        // Groups of fewer than 6 nearby stops are drawn as separate markers instead of a cluster.
        clusterRenderer.setMinClusterSize(6);
        clusterManager.setRenderer(clusterRenderer);

        // Created once at 0,0 and hidden until showStop moves it to a selected stop.
        selectedMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(0, 0))
                .icon(clusterRenderer.getSelectedIcon())
                .anchor(.5f, .5f)
                .zIndex(1)
                .visible(false));

        ImageView addFavourite = getView().findViewById(R.id.add_favourite);
        addFavourite.setOnClickListener(this);
        // Registered before the launch arguments below, so a stop selected from them is displayed
        // through showStop.
        viewModel.selectedStop.observe(getViewLifecycleOwner(), stop -> showStop(addFavourite, stop));

        final Bundle arguments = getArguments();
        if (initialLaunch && !viewDestroyed && arguments != null) {
            // getLong returns 0 for a missing key, so the stopId > 0 check skips launches without
            // a stop.
            long stopId = arguments.getLong("stop_id");
            if (stopId > 0) {
                Stop stop = CityBusApplication.getDatabase().getStop(stopId);
                viewModel.selectedStop.setValue(stop);
            }
            if (arguments.getBoolean("expanded")) {
                viewModel.sheetState.setValue(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

        // A tap on a single stop selects it; a tap on a cluster zooms to fit its stops.
        clusterManager.setOnClusterItemClickListener(this::selectMarker);
        clusterManager.setOnClusterClickListener(cluster -> fitBounds(googleMap, cluster));

        // The scale bar follows every camera move only when enabled. Camera idle always runs so
        // the stored position and the clusters stay current.
        final boolean scaleVisible = Settings.isMapScaleEnabled();
        if (scaleVisible) {
            mapScale.update(googleMap.getCameraPosition());
            googleMap.setOnCameraMoveListener(() -> updateMapScale(googleMap));
        }
        googleMap.setOnCameraIdleListener(() -> onCameraIdle(googleMap, scaleVisible));
        // Marker clicks go through onMarkerClick so the cluster manager receives them.
        googleMap.setOnMarkerClickListener(this::onMarkerClick);

        List<Stop> stops = CityBusApplication.getDatabase().getStops();

        for (Stop stop : stops) {
            // Marks favourite stops so showStop and onClick start from the right state.
            stop.setFavourite(favourites.indexOfKey(stop.getId()) >= 0);
            StopClusterRenderer.StopClusterItem clusterItem = new StopClusterRenderer.StopClusterItem(stop);
            clusterItemsByStopId.put(stop.getId(), clusterItem);
            clusterManager.addItem(clusterItem);
        }
        // Added items are drawn on the next clustering, not by addItem.
        clusterManager.cluster();

        googleMap.setOnMapClickListener(this::onMapClick);

        // Runs last, because the tutorial may replace the selection made from the arguments with
        // the city's default stop.
        showShowcase();
    }

    /**
     * Clicks count for the selection marker, or for markers that clusterManager.onMarkerClick accepts.
     */
    private boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so a tap on the selection marker does not trigger the
        // map's default marker behaviour.
        return marker.equals(selectedMarker) || clusterManager.onMarkerClick(marker);
    }

    /**
     * A map tap first hides a shown stop sheet; with the sheet hidden it shows or hides the panels.
     */
    private void onMapClick(LatLng latLng) {
        if (viewModel.sheetState.getValue() != BottomSheetBehavior.STATE_HIDDEN) {
            collapseSheet(latLng);
        } else {
            toggleExpanded(latLng);
        }
    }

    private void toggleExpanded(LatLng latLng) {
        viewModel.mapVisible.setValue(!viewModel.mapVisible.getValue());
    }

    private void collapseSheet(LatLng latLng) {
        viewModel.sheetState.setValue(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void updateMapScale(GoogleMap googleMap) {
        mapScale.update(googleMap.getCameraPosition());
    }

    private void onCameraIdle(GoogleMap googleMap, boolean scaleVisible) {
        CameraPosition position = googleMap.getCameraPosition();
        if (scaleVisible) {
            mapScale.update(position);
        }
        // The stored position lets a recreated screen restore the camera.
        // clusterManager.onCameraIdle reclusters for the new zoom.
        viewModel.cameraPosition.setValue(position);
        clusterManager.onCameraIdle();
    }

    private static void moveCameraIfChanged(GoogleMap googleMap, CameraPosition cameraPosition) {
        // Skips null and the map's current position, so only an external change animates the
        // camera.
        if (cameraPosition != null && !googleMap.getCameraPosition().equals(cameraPosition)) {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void showStop(ImageView addFavourite, Stop stop) {
        // A null stop, set when the sheet is hidden, changes nothing here; onSheetStateChanged
        // hides the marker itself.
        if (stop != null) {
            selectedMarker.setPosition(stop.getPosition());
            selectedMarker.setVisible(true);
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(stop.getPosition()));

            stopNameView.setText(stop.getName());
            addFavourite.setImageResource(stop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);

            // A hidden sheet opens collapsed, while an already collapsed or expanded sheet keeps
            // its state.
            if (viewModel.sheetState.getValue() == BottomSheetBehavior.STATE_HIDDEN) {
                viewModel.sheetState.setValue(BottomSheetBehavior.STATE_COLLAPSED);
            }
            // Routes come grouped in a SparseArray, from which the adapter builds its header and
            // tile rows.
            SparseArray<List<Route>> routes = CityBusApplication.getDatabase()
                    .getRoutes(stop.getRouteIds(), null);
            routesAdapter.setRoutes(routes);
        }
    }

    private boolean selectMarker(StopClusterRenderer.StopClusterItem stopItem) {
        viewModel.selectedStop.setValue(stopItem.getStop());
        // true consumes the click so the cluster manager does nothing further with it.
        return true;
    }

    private boolean fitBounds(GoogleMap googleMap, Cluster<StopClusterRenderer.StopClusterItem> cluster) {
        LatLngBounds.Builder builder = LatLngBounds.builder();

        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }

        LatLngBounds bounds = builder.build();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Fits every stop of the cluster on screen with padding of a tenth of the width; on a 1080
        // px wide screen that is 108 px. Returning true consumes the click.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, width / 10));
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Setting the same value again still notifies observers, so animateSearchPanels reapplies
        // the hidden-panel layout and system bars when the screen starts again.
        if (!viewModel.mapVisible.getValue()) {
            viewModel.mapVisible.setValue(false);
        }
    }

    @Override
    public void onClick(View v) {
        Stop stop = viewModel.selectedStop.getValue();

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

                FavStop fav = favourites.get(stop.getId());
                boolean isFavValid = fav != null;
                // A stop is added when it is not flagged as favourite or has no stored record, so
                // a flagged stop without a record is saved again rather than removed.
                boolean toAdd = !stop.isFavourite() || !isFavValid;
                if (toAdd) {
                    FavStop newFav = new FavStop(stop.getName(), stop.getId());
                    CityBusApplication.getDatabase().saveFavStop(newFav);
                    favourites.put(newFav.getStopId(), newFav);
                } else {
                    // Removal uses the stored record's own id, while the in-memory map is keyed by
                    // stop id.
                    CityBusApplication.getDatabase().removeFavStop(fav.getId());
                    favourites.remove(stop.getId());
                }

                stop.setFavourite(toAdd);
                ((ImageView) v).setImageResource(toAdd ? R.drawable.ic_fav : R.drawable.ic_fav_add);
                Toast.makeText(getContext(), toAdd ? R.string.fav_added : R.string.fav_removed, Toast.LENGTH_SHORT).show();

                StopClusterRenderer renderer = (StopClusterRenderer) clusterManager.getRenderer();
                // The stop's marker is null while the stop sits inside a cluster or is not drawn.
                // The restyle is then skipped, and the favourite z-index 0.5 stays below the
                // selection marker's 1.
                Marker marker = renderer.getMarker(clusterItemsByStopId.get(stop.getId()));
                if (marker != null) {
                    marker.setZIndex(toAdd ? 0.5F : 0.1F);
                    marker.setIcon(toAdd ? renderer.getFavouriteIcon() : renderer.getDefaultIcon());
                }
                Bundle params = new Bundle();
                params.putString("item_name", stop.getName());
                FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent(toAdd ? "stops_save"
                        : "stops_delete", params);
                break;

            case R.id.btn_zoom_in:
            case R.id.btn_zoom_out:
                // Before the map is ready the zoom buttons do nothing.
                if (googleMap == null) {
                    return;
                }
                googleMap.animateCamera(v.getId() == R.id.btn_zoom_in ? CameraUpdateFactory.zoomIn() : CameraUpdateFactory.zoomOut());
                break;

            case R.id.btn_location:
                FragmentActivity activity = getActivity();
                if (activity != null && (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION")
                        == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION")
                        == PackageManager.PERMISSION_GRANTED)) {
                    UiUtils.moveToMyLocation(activity, googleMap);
                }
                break;
        }
    }

    private void showShowcase() {
        if (getActivity() == null) {
            return;
        }
        MaterialShowcaseTutorial showcase = ((MainActivity) getActivity()).getTutorial();
        // The tutorial selects the city's default stop so the sheet has content, and is anchored
        // two parents above the stop name view.
        if (showcase.canShowStops()) {
            Stop stop = CityBusApplication.getDatabase().getStop(CityBusApplication.getCity().getDefaultStopId());
            viewModel.selectedStop.setValue(stop);
            showcase.showStopsTutorial((ViewGroup) stopNameView.getParent().getParent(), this);
        }
    }

    @Override
    public int getScreenId() {
        return 5;
    }

    @Override
    public boolean handleBackPressed() {
        // Back first hides an open sheet. Otherwise, with more than two entries on the stack, it
        // returns to the "tracking_fragment" entry, which stays (flag 0). false leaves the press
        // to the caller.
        if (viewModel.sheetState.getValue() != BottomSheetBehavior.STATE_HIDDEN) {
            viewModel.sheetState.setValue(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }

        // Fragment transactions after state is saved throw, so the back-stack pop is skipped then.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            FragmentManager fm = getParentFragmentManager();
            if (fm.getBackStackEntryCount() > 2) {
                fm.popBackStack("tracking_fragment", 0);
                return true;
            }
        }

        return false;
    }

    public void openSmartStops(long stopId) {
        // Without a view there is no shared element to animate, so the call is ignored.
        if (stopNameView == null) {
            return;
        }
        StopSmartFragment fragment = new StopSmartFragment();
        Bundle args = new Bundle();
        args.putLong("stop_id", stopId);
        args.putString("parent_tag", "stops_fragment");
        fragment.setArguments(args);

        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            String transitionName = stopNameView.getContext().getString(R.string.transition_stops_smart);
            // The parent of the routes list gets the transition name and becomes the shared
            // element passed to StopSmartFragment.
            ViewGroup container = (ViewGroup) routesList.getParent();
            ViewCompat.setTransitionName(container, transitionName);

            getParentFragmentManager().beginTransaction()
                    .addSharedElement(container, transitionName)
                    .replace(R.id.fragment_container, fragment, "stops_smart_fragment")
                    .addToBackStack("stops_smart_fragment")
                    .commit();
        }
    }

    private void setupRoutesList(RecyclerView routesList) {
        routesList.setAdapter(routesAdapter = new RoutesAdapter(new ArrayList<>(0),
                (view, pos, route) -> openRouteDetails(view, pos, route)));

        // One column per 56 dp of width after 16 dp of margin, with the width capped at 520 dp. A
        // 400 dp screen gives (400 - 16) / 56 = 6 columns, and any wider screen at most 9.
        int spanCount = (int) ((Math.min(UiUtils.getScreenWidthDp(), 520f) - 16f) / 56f);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows span all columns, so each route type group starts on its own line.
                return routesAdapter.getItemViewType(position) ==
                        RoutesAdapter.VIEW_TYPE_HEADER ? spanCount : 1;
            }
        });
        routesList.setLayoutManager(layoutManager);
    }

    private void setupBottomSheet(View bottomSheet) {
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

        // sheetState and the behavior are kept in sync both ways: the observer pushes stored
        // states to the sheet, and the callback stores states the user settles on.
        viewModel.sheetState.observe(getViewLifecycleOwner(), state -> onSheetStateChanged(behavior, state));

        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Only settled states are stored; storing dragging or settling would feed a
                // transient state back through the observer.
                if (newState != BottomSheetBehavior.STATE_DRAGGING && newState != BottomSheetBehavior.STATE_SETTLING) {
                    viewModel.sheetState.setValue(newState);
                }
            }
        });
    }

    private void onSheetStateChanged(BottomSheetBehavior behavior, Integer state) {
        // The state is set only when it differs, which stops the observer and the callback from
        // re-triggering each other.
        if (behavior.getState() != state) {
            behavior.setState(state);
        }
        // Every way of hiding the sheet (drag, back, map tap) clears the selection and hides the
        // selection marker.
        if (state == BottomSheetBehavior.STATE_HIDDEN) {
            if (selectedMarker != null) {
                selectedMarker.setVisible(false);
            }
            viewModel.selectedStop.setValue(null);
        }
    }

    private static void openRouteDetails(View v, int pos, Route route) {
        // The request carries the anchor view's arguments, the route id and the neutral button
        // flag, and is posted on the event bus rather than opening a dialog here.
        if (route != null) {
            Bundle bundle = BaseDialogFragment.createArgs(v);
            bundle.putLong("route_id", route.getId());
            bundle.putBoolean("show_neutral_button", true);
            EventBus.getInstance().post(70, bundle);
        }
    }

    /**
     * Suggestion list adapter that reuses recycled rows and sets only the stop name on each.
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
