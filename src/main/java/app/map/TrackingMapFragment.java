/*
 * Hosts a Google map that shows vehicles, nearby stop markers and favourite stops, and connects it
 * to the view models, the settings and two event buses. onCreateView builds the controllers and
 * asks for the map asynchronously. onMapReady then keeps the map, installs LiveData observers and
 * sets up an Rx stream of camera-idle positions. That stream updates busModel and the stop
 * markers, and after a one-second debounce it posts a MapBoundsEvent. onStart registers with the
 * greenrobot EventBus and starts bus updates, which arrive through onBusesUpdate, and onStop
 * undoes both. Marker clicks, map clicks and the back key write into StopMapViewModel LiveData,
 * whose observers move the camera and the centre marker.
 */
package app.map;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.transition.MaterialElevationScale;

import dialogs.BaseDialogFragment;
import events.BusesUpdatedEvent;
import events.MapBoundsEvent;
import events.RoutesSelectedEvent;
import events.RoutesUpdatedEvent;
import com.google.maps.android.SphericalUtil;
import app.resources.BackHandlingFragment;
import app.settings.EventBus;
import app.settings.Analytics;
import app.settings.Settings;
import app.settings.UiUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.model.ArrivalEstimator;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.MapBounds;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.VehicleAnimator;
import ua.in.citybus.views.MapScaleView;

public class TrackingMapFragment extends BackHandlingFragment implements OnMapReadyCallback {

    private View menuButton;
    private View mapConfigButton;
    private RecyclerView routesRecycler;
    private View infoView;
    private View statusContainer;
    private ViewGroup bottomSheet;
    private MapScaleView scaleView;
    private View mapContainerView;

    /**
     * All four controllers are built in onCreateView from the same StopMapViewModel. onDestroyView
     * stops infoController and releases statusController.
     */
    private MapControlsController mapController;
    private RouteCardViewHolder infoController;
    private StatusController statusController;
    private StopSheetController routesController;
    /**
     * Holds the last database-update snackbar so onDestroyView can dismiss it.
     */
    private Snackbar snackbar;

    /**
     * trackingViewModel is scoped to this fragment, while mainViewModel and busesViewModel are
     * scoped to the activity. busesViewModel stays null until the first onStart.
     */
    private StopMapViewModel trackingViewModel;
    private MainViewModel mainViewModel;
    private BusesViewModel busesViewModel;

    /**
     * The same object as trackingViewModel.mapState, so it lives as long as the view model. It
     * receives the map, bounds, bearing, selected routes and bus updates.
     */
    private MapBounds busModel;
    /**
     * Null until onMapReady runs. onBusesUpdate, toggleStopMarker and onDestroyView check it
     * before use.
     */
    private GoogleMap googleMap;

    // Disposable to unsubscribe from observables in onDestroyView
    private final CompositeDisposable disposables = new CompositeDisposable();

    // Markers of nearby stops by stop id
    private final ArrayMap<Long, Marker> nearbyMarkers = new ArrayMap<>();
    // Markers of favorite stops by stop id
    private final ArrayMap<Long, Marker> favMarkers = new ArrayMap<>();

    /**
     * These are built in initStopMarkers. favIcon is for favourite markers and stopIcon for nearby
     * stops. centerMarker marks the selected stop and is hidden while no stop is selected.
     */
    private BitmapDescriptor favIcon;
    private BitmapDescriptor stopIcon;
    private Marker centerMarker;

    public StopMapViewModel getViewModel() {
        return trackingViewModel;
    }

    public MapBounds getBusModel() {
        return busModel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setExitTransition(new MaterialElevationScale(false));
        setEnterTransition(new MaterialElevationScale(true));

        // Animation settings are passed to VehicleAnimator's static setters each time the fragment
        // is created.
        VehicleAnimator.setMode(Settings.getAnimationMode());
        VehicleAnimator.setMinDelay(Settings.getAnimationDuration());

        // The activity scope shares mainViewModel with the activity's other users. The fragment
        // scope keeps trackingViewModel across configuration changes.
        mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        trackingViewModel = new ViewModelProvider(this).get(StopMapViewModel.class);
        // Fetched once per fragment instance; every later use of busModel goes through this
        // reference.
        busModel = trackingViewModel.mapState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Analytics.logScreen(getContext(), "tracking");

        View view = inflater.inflate(R.layout.fragment_tracking_map, container, false);
        menuButton = view.findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(this::onMenuButtonClick);

        mapConfigButton = view.findViewById(R.id.btn_map_config);
        // A static handler, because it needs no fragment state: it only posts a dialog request.
        mapConfigButton.setOnClickListener(TrackingMapFragment::onMapConfigButtonClick);

        routesRecycler = view.findViewById(R.id.map_routes_recycler);
        infoView = view.findViewById(R.id.info);
        statusContainer = view.findViewById(R.id.status_container);
        mapContainerView = view.findViewById(R.id.map_container);

        // The controllers are created before the map exists; mapController receives the map later
        // in onMapReady.
        mapController = new MapControlsController(this, trackingViewModel, view, routesRecycler);
        infoController = new RouteCardViewHolder(this, trackingViewModel, infoView);
        statusController = new StatusController(this, trackingViewModel, statusContainer);

        bottomSheet = view.findViewById(R.id.bottom_sheet);
        routesController = new StopSheetController(this, trackingViewModel, view, bottomSheet, infoView);

        scaleView = view.findViewById(R.id.map_scale);

        // Any visibleState change recomputes the scale offset. The emitted value is ignored and
        // the current LiveData values are read instead.
        trackingViewModel.visibleState.observe(getViewLifecycleOwner(), this::updateScaleVisibility);

        View crosshairView = view.findViewById(R.id.crosshair);
        // The cast expects infoView to be a ViewGroup. Its first child is marked selected whenever
        // the crosshair is shown.
        View infoPlaceholder = ((ViewGroup) infoView).getChildAt(0);
        trackingViewModel.routeSelected.observe(getViewLifecycleOwner(),
                selected -> setCrosshairActive(crosshairView, infoPlaceholder, selected));

        // The map loads asynchronously, and onMapReady may run after this view is gone, a case it
        // checks for.
        initMapFragment();

        return view;
    }

    private void onMenuButtonClick(View view) {
        ((MainActivity) getActivity()).setDrawerOpen(true);
    }

    private static void onMapConfigButtonClick(View view) {
        // Queues dialog code 60 on the app's dialog EventBus, with arguments built from the
        // clicked view.
        EventBus.getInstance().post(60, BaseDialogFragment.createArgs(view));
    }

    /**
     * Shifts the scale bar vertically by the info card height, with a floor of 60 dp. Example:
     * with density 2 and a 100 px card, delta is max(100, 120) = 120. A hidden route list gives
     * +120. A shown list with the vehicle filter on a 1000 px wide screen (under 1280) gives -120.
     * Any other case gives 0.
     */
    private void updateScaleVisibility(Boolean changed) {
        float density = getResources().getDisplayMetrics().density;
        int delta = Math.max(infoView.getHeight(), (int) (60 * density));
        float newTranslation;

        if (trackingViewModel.isRouteListVisible.getValue()) {

            boolean shiftAlways = trackingViewModel.vehicleFilterActive.getValue() &&
                    getResources().getDisplayMetrics().widthPixels < 640 * density;

            newTranslation = shiftAlways ? -delta : 0;
        } else {
            newTranslation = delta;
        }

        scaleView.clearAnimation();
        // No animation while tutorialRunning is set, that is, while the tutorial is not completed.
        scaleView.animate().setDuration(trackingViewModel.tutorialRunning ? 0 : 200).translationY(newTranslation);
    }

    /**
     * Static because it works only on the two views it is given: the crosshair is shown only while
     * a route is selected.
     */
    private static void setCrosshairActive(View crosshairView, View infoPlaceholder, Boolean routeSelected) {
        crosshairView.setVisibility(routeSelected ? View.VISIBLE : View.GONE);
        infoPlaceholder.setSelected(routeSelected);
    }

    /**
     * Finishes MainActivity and starts it again from the application context. Calling
     * overridePendingTransition(0, 0) after both finish and startActivity turns off both the close
     * and the open animation.
     */
    private void relaunchMainActivity(FragmentActivity activity, View view) {
        // Restart without transition animations
        activity.finish();
        activity.overridePendingTransition(0, 0);
        startActivity(new Intent(activity.getApplicationContext(), MainActivity.class));
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Timer callback scheduled by startLocationUpdates one second after location is first switched
     * on; the tick value is ignored.
     */
    private void onDelayTick(Long tick) {
        UiUtils.moveToMyLocation(getActivity(), googleMap);
    }

    /**
     * Chooses one of four raw styles: POI on or off, combined with whether the app draws its own
     * stop markers (the no_stops variants). Only the two settings decide; each labelsVisible
     * change simply applies the style again.
     */
    private void applyMapStyle(GoogleMap map, Boolean labelsVisible) {
        int styleRaw;
        if (Settings.isMapPoiEnabled()) {
            styleRaw = Settings.drawStopMarkers() ? R.raw.map_style_no_stops : R.raw.map_style_default;
        } else {
            styleRaw = Settings.drawStopMarkers() ? R.raw.map_style_no_stops_no_poi : R.raw.map_style_default_no_poi;
        }
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), styleRaw));
    }

    /**
     * The compass and rotate gestures are switched on and off together.
     */
    private static void setMapUiEnabled(GoogleMap map, Boolean enabled) {
        map.getUiSettings().setCompassEnabled(enabled);
        map.getUiSettings().setRotateGesturesEnabled(enabled);
    }

    /**
     * Runs on every camera idle. It stores the bearing in busModel, refreshes the info card,
     * updates the scale only while it is shown, and only then emits the position down the Rx
     * chain.
     */
    private void notifyCameraChanged(GoogleMap map, ObservableEmitter<CameraPosition> emitter) {
        CameraPosition cameraPosition = map.getCameraPosition();

        busModel.setBearing(cameraPosition.bearing);
        infoController.updateViews();

        if (mainViewModel.scaleVisible.getValue()) {
            if (scaleView != null) {
                scaleView.update(cameraPosition);
            }
        }

        emitter.onNext(cameraPosition);
    }

    /**
     * Emits the camera position each time the camera becomes idle.
     */
    private void scheduleCameraListener(GoogleMap map, ObservableEmitter<CameraPosition> emitter) {
        // Each subscription sets the idle listener once; from then on every idle event runs
        // notifyCameraChanged with that emitter.
        map.setOnCameraIdleListener(() -> notifyCameraChanged(map, emitter));
    }

    /**
     * Uses the visible region passed through MapBounds.expand, then shows or hides stop markers
     * for this zoom.
     */
    private void onCameraMove(GoogleMap map, CameraPosition pos) {
        LatLngBounds mapBounds = MapBounds.expand(map.getProjection().getVisibleRegion().latLngBounds);
        updateStopMarkers(pos.zoom, mapBounds);
    }

    /**
     * Gives busModel the unexpanded visible bounds and the zoom, and raises its changed flag for
     * every idle position, before the debounce.
     */
    private void updateVisibleBounds(GoogleMap map, CameraPosition position) {
        busModel.setBounds(map.getProjection().getVisibleRegion().latLngBounds, position.zoom);
        busModel.setBoundsChanged(true);
    }

    /**
     * Runs only after the camera has settled for a second. The flag is true when there is no map
     * centre yet or the target is more than 10 away from it, in metres, as measured by SphericalUtil.computeDistanceBetween.
     */
    private void onCameraIdle(GoogleMap map, CameraPosition pos) {
        // The saved position is restored with moveCamera the next time onMapReady runs.
        Settings.saveCameraPosition(pos);

        LatLngBounds mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
        LatLng startLocation = trackingViewModel.mapCenter.getValue();
        // Example for the flag: a target 4 m from mapCenter posts false, and a target 25 m away
        // posts true.
        org.greenrobot.eventbus.EventBus.getDefault().post(new MapBoundsEvent(mapBounds, busModel.getState(),
                startLocation == null || SphericalUtil.computeDistanceBetween(pos.target, startLocation) > 10));
    }

    /**
     * Errors from the camera stream are swallowed here. Passing this consumer keeps RxJava from
     * sending them to its global error handler.
     */
    private static void ignoreError(Throwable t) {
        // Do nothing
    }

    /**
     * Marker click handler. A vehicle marker (tag ArrivalEstimator) becomes selectedMapItem, and
     * it also recentres the map only while a route is selected. A stop marker becomes selectedStop
     * unless that stop is already selected. Untagged markers are ignored. Every path returns true,
     * so the map's default marker behaviour never runs.
     */
    private boolean handleMarkerSelected(Marker marker) {
        // A raw MutableLiveData lets the single setValue below carry either a LatLng for mapCenter
        // or a Stop for selectedStop.
        MutableLiveData livedata;
        Object data;

        if (marker.getTag() instanceof ArrivalEstimator) {
            ArrivalEstimator item = (ArrivalEstimator) marker.getTag();

            trackingViewModel.selectedMapItem.setValue(item);
            if (!trackingViewModel.routeSelected.getValue()) {
                // Do not center the map when no route is selected
                return true;
            }

            livedata = trackingViewModel.mapCenter;
            data = item.getPosition();

        } else if (marker.getTag() instanceof Stop) {
            Stop stop = (Stop) marker.getTag();
            data = stop;

            Stop previousStop = trackingViewModel.selectedStop.getValue();
            // Stops are compared by id, so a different Stop object for the same stop still counts
            // as the same selection.
            boolean sameStopSelected = previousStop != null && previousStop.getId() == stop.getId();
            if (sameStopSelected) {
                return true;
            }

            // The favourite flag is refreshed from favMarkers when the stop is clicked.
            stop.setFavourite(favMarkers.containsKey(stop.getId()));
            livedata = trackingViewModel.selectedStop;

        } else {
            return true;
        }
        livedata.setValue(data);

        // true = We have consumed the event and don't want the default behavior to occur.
        return true;
    }

    /**
     * A hidden route list is shown. A shown list with the vehicle filter on clears the selected
     * vehicle. Otherwise the list is shown, so the toggle hides it.
     */
    private void onMapClick(LatLng latLng) {
        if (!trackingViewModel.isRouteListVisible.getValue()) {
            trackingViewModel.isRouteListVisible.setValue(true);

        } else if (trackingViewModel.vehicleFilterActive.getValue()) {

            // Clear current selection
            trackingViewModel.selectedMapItem.setValue(null);

        } else {
            // Toggle route list
            trackingViewModel.isRouteListVisible.setValue(!trackingViewModel.isRouteListVisible.getValue());
        }
    }

    /* Move center marker to the selected stop */
    private void onStopSelected(Stop stop) {
        // A null stop hides the marker. Otherwise the marker moves to the stop and takes it as its
        // tag, so a click on it goes through the Stop branch of handleMarkerSelected.
        if (centerMarker != null) {
            boolean markerVisible = false;
            if (stop != null) {
                centerMarker.setPosition(stop.getPosition());
                centerMarker.setTag(stop);
                markerVisible = true;
            }
            centerMarker.setVisible(markerVisible);
        }

        // When selectStop returns false, the stop sheet is filled right away from the current
        // busesViewModel.buses.
        if (!busesViewModel.selectStop(stop)) {
            showBusesAtStop(busesViewModel.buses);
        }
    }

    @Override
    public boolean handleBackPressed() {
        Stop stop = trackingViewModel.selectedStop.getValue();
        if (stop != null) {
            trackingViewModel.selectedStop.setValue(null);
            return true;
        }
        return false;
    }

    @Override
    public int getScreenId() {
        return 1;
    }

    /**
     * Higher EventBus priority delivers this before lower-priority subscribers. Codes 200 and 204
     * (none) update buses, but responseCode receives every code. busesViewModel is null before the
     * first onStart, and googleMap before onMapReady.
     */
    @Subscribe(priority = 100)
    public void onBusesUpdate(BusesUpdatedEvent event) {
        if (event.code == 200 || event.code == 204) {
            if (busesViewModel != null) {
                ArrayMap<Long, ArrivalEstimator> buses = busesViewModel.buses;

                if (googleMap != null) {
                    // Order inside the update: the buses go into busModel first, then the vehicle
                    // filters are rebuilt from its visible buses, then a followed vehicle
                    // recentres the map.
                    busModel.updateBuses(buses, googleMap, event.updateTime);

                    if (Settings.isBusModelEnabled()) {
                        // The filters are rebuilt from busModel only while the bus model setting
                        // is on.
                        trackingViewModel.vehicleTypeFilters.setValue(busModel.getVisibleBuses());
                    }

                    ArrivalEstimator estimator = trackingViewModel.selectedMapItem.getValue();
                    // Follow mode: while a route and a vehicle are both selected, each update sets
                    // mapCenter again, and its observer turns that into a camera animation.
                    if (trackingViewModel.routeSelected.getValue() && estimator != null) {
                        trackingViewModel.mapCenter.setValue(estimator.getPosition());
                    }
                }
                // Runs even before the map is ready, because the stop sheet does not need
                // googleMap.
                showBusesAtStop(buses);
            }
        }
        // Set for every code, errors included, after any bus processing.
        trackingViewModel.responseCode.setValue(event.code);
    }

    /**
     * Null positions are ignored. Follow view needs a selected route, the follow-bearing and
     * rotation settings both on, and a selected vehicle; it keeps the zoom and turns the map to
     * the vehicle heading. Otherwise only the target changes, and zoom and bearing stay as they
     * are.
     */
    private void moveCameraToLocation(GoogleMap map, LatLng latLng) {
        if (latLng != null) {
            ArrivalEstimator estimator = trackingViewModel.selectedMapItem.getValue();
            boolean followVehicleView = trackingViewModel.routeSelected.getValue() && Settings.isFollowBearingEnabled() &&
                    Settings.isMapRotationEnabled() && estimator != null;

            if (followVehicleView) {
                // Keep current zoom and turn the map to the vehicle bearing
                CameraPosition newPosition = CameraPosition.builder()
                        .target(latLng)
                        .zoom(map.getCameraPosition().zoom)
                        .bearing(estimator.getHeading())
                        .build();

                map.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition));
            } else {
                map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        }
    }

    /**
     * Sets the map type, then the button backgrounds: rounded for hybrid or night mode, borderless
     * otherwise. Example: MAP_TYPE_NORMAL by day gives borderless, and MAP_TYPE_HYBRID gives
     * rounded.
     */
    private void updateButtonBackgrounds(GoogleMap googleMap, boolean nightMode, int roundedBackground, int borderlessBackground, Integer mapType) {
        googleMap.setMapType(mapType);
        int background = roundedBackground;
        if (mapType != GoogleMap.MAP_TYPE_HYBRID && !nightMode) {
            background = borderlessBackground;
        }

        if (menuButton != null) {
            menuButton.setBackgroundResource(background);
        }
        if (mapConfigButton != null) {
            mapConfigButton.setBackgroundResource(background);
        }
    }

    private void updateMapScale(GoogleMap map) {
        scaleView.update(map.getCameraPosition());
    }

    /**
     * While visible, the scale follows every camera move. When hidden, the move listener is set to
     * null, which removes it.
     */
    private void updateScaleForMap(GoogleMap map, Boolean isScaleVisible) {
        scaleView.setVisibility(isScaleVisible ? View.VISIBLE : View.INVISIBLE);

        GoogleMap.OnCameraMoveListener out = null;
        if (isScaleVisible) {
            scaleView.update(map.getCameraPosition());
            out = () -> updateMapScale(map);
        }
        map.setOnCameraMoveListener(out);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map can arrive after the fragment view is destroyed, and then nothing is set up.
        if (getView() == null) {
            return;
        }

        this.googleMap = map; // Save reference

        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Permissions are requested only when neither fine nor coarse location is granted; request
        // code 1 is matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            startLocationUpdates();
        }

        // The map is handed over before the observers below are added, because they may fire at
        // once with the current values.
        mapController.setMap(map);
        busModel.setMap(map);

        // Must run before the selectedStop observer so that centerMarker exists when it first
        // fires.
        initStopMarkers();

        trackingViewModel.selectedStop.observe(getViewLifecycleOwner(), this::onStopSelected);
        trackingViewModel.locationEnabled.observe(getViewLifecycleOwner(), map::setMyLocationEnabled);
        trackingViewModel.mapCenter.observe(getViewLifecycleOwner(), pos -> moveCameraToLocation(map, pos));

        TypedValue out = new TypedValue();
        int[] attrs = new int[]{R.attr.selectableItemBackgroundBorderless, R.attr.buttonsBgRoundedAll};
        // Resolves the two theme attributes by their index in attrs, 0 and 1, each with a drawable
        // fallback.
        TypedArray ta = getContext().obtainStyledAttributes(out.data, attrs);
        // Before Lollipop, a fixed transparent selector is used instead of the theme value.
        int selectableItemBackgroundBorderless = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                ta.getResourceId(0, R.drawable.map_btn_bg_rounded_all_selector) :
                R.drawable.bg_rounded_all_selector_transparent_clickable_overlay;
        int buttonsBgRoundedAll = ta.getResourceId(1, R.drawable.map_btn_bg_rounded_all_selector);
        ta.recycle();
        // Night mode is read once per map load and captured by the mapType observer.
        boolean nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        mainViewModel.mapType.observe(getViewLifecycleOwner(), mapTypeId -> updateButtonBackgrounds(map, nightMode, buttonsBgRoundedAll, selectableItemBackgroundBorderless, mapTypeId));
        mainViewModel.trafficEnabled.observe(getViewLifecycleOwner(), map::setTrafficEnabled);
        mainViewModel.scaleVisible.observe(getViewLifecycleOwner(), isVisible -> updateScaleForMap(map, isVisible));
        mainViewModel.labelsVisible.observe(getViewLifecycleOwner(), isLabelsVisible -> applyMapStyle(map, isLabelsVisible));
        mainViewModel.mapUiEnabled.observe(getViewLifecycleOwner(), enabled -> setMapUiEnabled(map, enabled));

        if (mapContainerView != null && Settings.isMapRotationEnabled() && mapContainerView.findViewById(5) != null) {
            // View with id 5 inside the map container (the compass), when the map has one
            View button = mapContainerView.findViewById(5);
            RelativeLayout.LayoutParams buttonLayout = (RelativeLayout.LayoutParams) button.getLayoutParams();
            Resources res = getContext().getResources();
            float margin = res.getDimension(R.dimen.map_controls_borderless_margin);
            float buttonHeight = 2 * res.getDimension(R.dimen.map_controls_size);

            float topPadding = UiUtils.getStatusBarHeight();
            // Places the compass below two control-sized buttons, the status bar and three
            // margins. Example: margin 8, size 40 and status bar 24 give 8*3 + 80 + 24 = 128 px of
            // top margin. The left margin is the margin plus 3 dp.
            buttonLayout.topMargin = (int) (margin * 3 + buttonHeight + topPadding);
            float density = res.getDisplayMetrics().density;
            buttonLayout.leftMargin = (int) (margin + 3 * density);
            button.setLayoutParams(buttonLayout);
        }

        // subscribeOn the main thread makes scheduleCameraListener, and with it the map listener
        // call, run on the main thread.
        Observable<CameraPosition> observable = Observable.<CameraPosition>create(emitter -> scheduleCameraListener(map, emitter))
                .subscribeOn(AndroidSchedulers.mainThread());

        // The stop-marker step is part of the chain only if the setting is on when the map loads.
        if (Settings.drawStopMarkers()) {
            observable = observable.doOnNext(pos -> onCameraMove(map, pos));
        }

        observable = observable.doOnNext(pos -> updateVisibleBounds(map, pos));
        // The doOnNext steps run on every idle position. debounce lets a position through only
        // after a second with no newer one, and observeOn brings onCameraIdle back to the main
        // thread from debounce's computation scheduler.
        disposables.add(observable
                .debounce(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pos -> onCameraIdle(map, pos), TrackingMapFragment::ignoreError));

        // The initial camera comes from the saved settings and is set without animation.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(Settings.getMapCameraPosition()));

        googleMap.setOnMarkerClickListener(marker -> handleMarkerSelected(marker));
        googleMap.setOnMapClickListener(pos -> onMapClick(pos));

        // The tutorial starts last, once the map and all its listeners are in place.
        showTutorial();
    }

    /**
     * Adds the map fragment when Google Play services are available, otherwise shows the error dialog.
     */
    private void initMapFragment() {
        // Any nonzero status shows the Play services error dialog with request code 9001, and no
        // map is loaded.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(CityBusApplication.getInstance());
        if (status != 0) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), status, 9001).show();
        } else {
            FragmentManager fm = getChildFragmentManager();
            // Looking up by tag reuses a child map fragment that already exists after recreation,
            // instead of adding a second one.
            SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag("tracking_map_fragment");

            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.map_container, mapFragment, "tracking_map_fragment").commit();
            }

            mapFragment.getMapAsync(this);
        }
    }

    /**
     * The auto-locate timer starts only when location was off before and the setting is on; one
     * second later, onDelayTick moves the camera. locationEnabled then becomes true, and the
     * onMapReady observer passes that to setMyLocationEnabled.
     */
    private void startLocationUpdates() {
        if (!trackingViewModel.locationEnabled.getValue() && Settings.isAutoLocateEnabled()) {
            // start timer
            disposables.add(Observable.timer(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onDelayTick));
        }

        trackingViewModel.locationEnabled.setValue(true);
    }

    /**
     * Keeps the buses whose route id is among the selected stop's route ids and hands them to the
     * stop sheet; with no stop selected, the sheet is left alone. Example: stop routes [3, 7] and
     * buses on routes 3, 5 and 7 keep the buses of 3 and 7, in map order.
     */
    private void showBusesAtStop(ArrayMap<Long, ArrivalEstimator> busPairs) {
        Stop stop = trackingViewModel.selectedStop.getValue();
        if (stop != null) {
            ArrayList<ArrivalEstimator> stopBusPairs = new ArrayList<>();
            List<Long> relatedRouteIds = stop.getRouteIds();

            for (int i = 0; i < busPairs.size(); i++) {
                ArrivalEstimator estimator = busPairs.valueAt(i);
                if (relatedRouteIds.contains(estimator.getRoute().getId())) {
                    stopBusPairs.add(estimator);
                }
            }
            routesController.setRoutes(stopBusPairs);
        }
    }

    private void showWhatsNew() {
        EventBus dialogQueue = EventBus.getInstance();
        int whatsNewVersion = getResources().getInteger(R.integer.whats_new_version);

        // When the setting allows it, queues dialog code 40 with the release-notes arguments and
        // extra value 1.
        if (Settings.shouldShowWhatsNew(whatsNewVersion)) {

            // What's new message
            Bundle args = new Bundle();
            args.putInt("resource_icon", R.drawable.ic_new_releases);
            args.putInt("resource_title", R.string.whats_new);
            args.putString("neutral_button_name", getString(R.string.whats_new_change_history));
            args.putString("neutral_button_url", getString(R.string.about_release_notes_url));
            args.putString("message", getString(R.string.whats_new_text));
            dialogQueue.postDelayed(40, args, 1);
        }
        // dispatch runs even when nothing new was queued.
        dialogQueue.dispatch();
    }

    private void showTutorial() {
        if (getActivity() == null) {
            return;
        }

        MaterialShowcaseTutorial tutorial = ((MainActivity) getActivity()).getTutorial();
        // tutorialRunning is true until the tutorial is completed. It blocks the dialog queue and
        // disables scale animation. The what's-new dialog is shown only after the tutorial.
        trackingViewModel.tutorialRunning = !MaterialShowcaseTutorial.isTutorialSkipped();

        if (trackingViewModel.tutorialRunning) {
            EventBus.getInstance().setPaused(true);

            // Shows the tracking tutorial when possible; otherwise shows the errors tutorial on
            // the status area, but only if the view still exists.
            if (tutorial.canShowTrackingMenu()) {
                tutorial.showTrackingTutorial(this, menuButton, routesRecycler, infoView, bottomSheet);
            } else if (getView() != null) {
                tutorial.showErrorsTutorial(this, statusContainer);
            }
        } else {
            showWhatsNew();
        }
    }

    /**
     * Builds three icons from Settings.getStopSize: favIcon at size+6, the centre marker icon at
     * size+4 in the accent colour, and stopIcon at size in blue. Example: size 20 gives 26, 24 and
     * 20. The same LayerDrawable is recoloured between conversions, so each bitmap must be made
     * before the next setColor.
     */
    private void initStopMarkers() {
        int resId = R.drawable.ic_nav_fav; // Create bitmap descriptors:
        int favRadius = Settings.getStopSize();
        Drawable favDrawable = AppCompatResources.getDrawable(getContext(), resId);
        DrawableCompat.setTint(favDrawable, getResources().getColor(R.color.colorAccent));
        favIcon = UiUtils.toBitmapDescriptor(favDrawable, favRadius + 6, favRadius + 6);

        LayerDrawable stopDrawable = (LayerDrawable) AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops);
        GradientDrawable favCircle = (GradientDrawable) stopDrawable.findDrawableByLayerId(R.id.circle);
        favCircle.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        BitmapDescriptor favNearbyIcon = UiUtils.toBitmapDescriptor(stopDrawable, favRadius + 4, favRadius + 4);

        favCircle.setColor(ContextCompat.getColor(getContext(), R.color.blue));
        stopIcon = UiUtils.toBitmapDescriptor(stopDrawable, favRadius, favRadius);

        // Favourite ids come from the FavStop rows, then the full Stop rows are loaded by those
        // ids.
        List<FavStop> favs = CityBusApplication.getDatabase().getFavStops();
        ArrayList<Long> favIds = new ArrayList<>(favs.size());
        for (FavStop fav : favs) {
            favIds.add(fav.getStopId());
        }
        List<Stop> favStops = CityBusApplication.getDatabase().getStops(favIds);

        // Markers of favorite stops
        for (Stop stop : favStops) {
            // A zIndex of 0.2 puts favourites above nearby stops at 0.1 and below the centre
            // marker at 0.9.
            Marker marker = googleMap.addMarker(new MarkerOptions().position(stop.getPosition())
                    .zIndex(0.2f)
                    .anchor(0.5f, 0.5f)
                    .icon(favIcon));
            marker.setTag(stop);
            favMarkers.put(stop.getId(), marker);
        }

        // Starts at 0,0 and hidden; onStopSelected moves it and shows it.
        centerMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(0, 0))
                .zIndex(0.9f)
                .anchor(0.5f, 0.5f)
                .visible(false) // Show it later
                .icon(favNearbyIcon));
    }

    /**
     * First hides every nearby marker. Below zoom 15 it stops there, so at zoom 14.5 no nearby
     * stop is shown. Otherwise it shows or creates markers for the stops the database finds in
     * bounds, skipping favourites. Markers are kept and reused, so nearbyMarkers only grows while
     * the view lives.
     */
    private void updateStopMarkers(float mapZoom, LatLngBounds bounds) {
        // Hide all previously shown
        for (Marker prevMarker : nearbyMarkers.values()) {
            if (prevMarker.isVisible()) {
                prevMarker.setVisible(false);
            }
        }

        if (mapZoom < 15) {
            return;
        }

        List<Stop> stops = CityBusApplication.getDatabase().getStopsInBounds(bounds);
        for (Stop stop : stops) {
            long stopId = stop.getId();
            if (nearbyMarkers.containsKey(stopId)) {
                Marker marker = nearbyMarkers.get(stopId);
                if (marker != null) {
                    marker.setVisible(true);
                }
            } else {
                // Favorite stops have their own markers
                if (!favMarkers.containsKey(stopId)) {
                    // A newly added marker is visible by default, so it needs no setVisible call.
                    Marker marker = googleMap.addMarker(new MarkerOptions().position(stop.getPosition())
                            .zIndex(0.1f)
                            .anchor(0.5f, 0.5f)
                            .icon(stopIcon));
                    marker.setTag(stop);
                    nearbyMarkers.put(stopId, marker);
                }
            }
        }
    }

    /**
     * Toggles a stop's favourite marker and returns true when the stop has become a favourite. It
     * returns false when the map is not ready, the same value it returns for removing a favourite.
     */
    boolean toggleStopMarker(Stop stop) {
        if (googleMap == null) {
            return false;
        }

        long stopId = stop.getId();
        boolean add = !favMarkers.containsKey(stopId);
        if (add) {
            // Now this stop is favorite, move its marker from nearby to favorites
            Marker marker = nearbyMarkers.remove(stopId);
            if (marker != null) {
                marker.setIcon(favIcon);
                marker.setZIndex(0.2f);

                // Make visible
                marker.setVisible(true);
            } else {
                marker = googleMap.addMarker(new MarkerOptions().position(stop.getPosition())
                        .zIndex(0.2f)
                        .anchor(0.5f, 0.5f)
                        .icon(favIcon));
                marker.setTag(stop);
            }
            favMarkers.put(stopId, marker);
        } else {
            // The marker goes back to the nearby icon and map; updateStopMarkers then hides it if
            // it is out of bounds or the zoom is below 15.
            Marker marker = favMarkers.remove(stopId);
            if (marker != null) {
                marker.setIcon(stopIcon);
                marker.setZIndex(0.1f);
                nearbyMarkers.put(stopId, marker);

                // This stop may be out of bounds
                updateStopMarkers(googleMap.getCameraPosition().zoom, MapBounds.expand(googleMap.getProjection().getVisibleRegion().latLngBounds));
            }
        }
        return add;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Either fine (index 0) or coarse (index 1) being granted starts location updates; a
            // denial leaves location off.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                startLocationUpdates();
            }
        }
    }

    public void setTrackingEnabled(boolean isEnabled) {
        // Status flag 2 follows the tracking state. Setting errorCode to its own value makes its
        // observers run again.
        trackingViewModel.setStatusFlag(2, isEnabled);
        trackingViewModel.errorCode.setValue(trackingViewModel.errorCode.getValue()); // refresh status
    }

    /**
     * Sticky with priority 1, so on register the last RoutesSelectedEvent is delivered at once and
     * the selection is applied on every onStart.
     */
    @Subscribe(priority = 1, sticky = true)
    public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
        ArrayList<Long> selectedRouteIds = event.getRouteIds();
        busModel.setSelectedRoutes(selectedRouteIds);

        trackingViewModel.selectedRouteIds.setValue(selectedRouteIds);
        // Flag 7 gets true for an empty selection and flag 3 gets true above 30 routes. Example:
        // 31 routes gives 7 false and 3 true, and 0 routes gives 7 true and 3 false.
        trackingViewModel.setStatusFlag(7, selectedRouteIds.isEmpty());
        trackingViewModel.setStatusFlag(3, selectedRouteIds.size() > 30);
        trackingViewModel.errorCode.setValue(trackingViewModel.errorCode.getValue()); // refresh status
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering also delivers the sticky routes event; onStop unregisters.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        busesViewModel = new ViewModelProvider(getActivity()).get(BusesViewModel.class);
        // startUpdates(false) is paired with stopUpdates in onStop.
        busesViewModel.startUpdates(false);

        // A false value is set to itself so that its observers run again at start.
        if (!trackingViewModel.isRouteListVisible.getValue()) {
            trackingViewModel.isRouteListVisible.setValue(false);
        }
    }

    @Subscribe
    public void onDBUpdate(RoutesUpdatedEvent event) {
        ArrayList<Long> selectedRouteIds = CityBusApplication.getInstance().getSelectedRouteIds();

        // Trims event.routeIds in place to the selected routes, so subscribers that receive the
        // same event later see the trimmed list.
        event.routeIds.retainAll(selectedRouteIds);

        FragmentActivity activity = getActivity();
        // No snackbar is shown while the activity is being recreated or finishing.
        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
            int affectedRouteCount = event.routeIds.size();
            snackbar = Snackbar.make(getView(), getString(R.string.db_updated),
                    affectedRouteCount == 0 ? 3500 : 10000);

            if (affectedRouteCount > 0) {
                // Restarts the activity
                snackbar.setAction(R.string.db_update_apply, v -> relaunchMainActivity(activity, v));
            }
            snackbar.show();
        }
    }

    @Override
    public void onStop() {
        // Order: unregister from events first, then stop bus updates.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        // Unsubscribe from buses
        busesViewModel.stopUpdates();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Disposes the camera stream and the timer. clear, unlike dispose, still accepts new
        // subscriptions when a new view is created.
        disposables.clear();

        infoController.stopUpdates();
        statusController.release();
        busModel.release();

        if (googleMap != null) {
            // googleMap.clear removes everything drawn on the map; the loops below also remove the
            // tracked markers and empty both maps so a new view starts with no stale entries.
            googleMap.clear();
        }
        for (Marker marker : nearbyMarkers.values()) {
            marker.remove();
        }
        nearbyMarkers.clear();
        for (Marker marker : favMarkers.values()) {
            marker.remove();
        }
        favMarkers.clear();

        if (snackbar != null) {
            snackbar.dismiss();
        }
        super.onDestroyView();
    }
}
