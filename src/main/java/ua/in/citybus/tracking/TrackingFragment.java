/*
 * Runs the live vehicle map screen: it inflates the controls, attaches a map fragment, and once
 * the map arrives links it to TrackingViewModel and MapViewModel values, camera movement, marker
 * clicks and EventBus events. Vehicle markers live in the RouteOverlayManager taken from
 * TrackingViewModel, while TrackingRoutesPanel, VehicleCard and StatusPanel each look after their
 * own part of the view. Route choices arrive as RoutesSelectedEvent and go into
 * TrackingViewModel.routeIds for the panel, and vehicle batches arrive as RouteSelection and
 * update markers, counts and the followed vehicle. Settled camera positions are saved to Settings
 * and posted as a MapViewport. EventBus registration and updateViewModel are set up in j() and
 * released in d(), so d() depends on j() having run first.
 */
package ua.in.citybus.tracking;

import android.Manifest;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import io.b.f_2;
import io.b.g_2;
import io.b.h_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.data.MapViewport;
import ua.in.citybus.data.RouteSelection;
import ua.in.citybus.data.RoutesSelectedEvent;
import ua.in.citybus.dialog.MapLayersDialog;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.RouteOverlayManager;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.model.VehicleMarker;
import ua.in.citybus.model.VehicleModel;
import ua.in.citybus.routeinfo.RouteTabsDialog;
import ua.in.citybus.stops.SmartStopFragment;
import ua.in.citybus.stops.StopsSmartFragment;
import ua.in.citybus.tutorial.TutorialManager;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.TransitRepository;
import ua.in.citybus.utils.Utils;

public class TrackingFragment extends BaseFragment implements OnMapReadyCallback {
    private View menuButton;
    private View layersButton;
    private View routesRecycler;
    private View infoView;
    private View statusContainer;
    private View mapContainer;

    private MapViewModel mapViewModel;
    private TrackingViewModel trackingViewModel;
    private UpdateViewModel updateViewModel;
    private GoogleMap googleMap;
    /**
     * Same object as trackingViewModel.vehicles, so markers and their state belong to the view
     * model rather than to this fragment instance.
     */
    private RouteOverlayManager busesModel;
    private TrackingRoutesPanel routesPanel;
    private VehicleCard infoPanel;

    /**
     * Holds the camera-position subscription made when the map is ready; k() clears it.
     */
    private io.b.b.a_2 disposables = new io.b.b.a_2();

    /**
     * Builds the screen: applies the animation framerate before any marker is drawn, wires the
     * buttons, hands sub-views to the panels, and calls initMap last so the map fragment is
     * attached only after map_container has been inflated.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RemoteConfig.logScreen(q(), "tracking");
        VehicleMarker.setSkipInterval(Settings.getAnimationFramerate());

        View root = inflater.inflate(R.layout.fragment_tracking_map, container, false);

        menuButton = root.findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(this::openMenu);
        layersButton = root.findViewById(R.id.btn_layers);
        layersButton.setOnClickListener(this::openLayersDialog);
        routesRecycler = root.findViewById(R.id.map_routes_recycler);
        infoView = root.findViewById(R.id.info);
        statusContainer = root.findViewById(R.id.status_container);
        mapContainer = root.findViewById(R.id.map_container);

        routesPanel = new TrackingRoutesPanel(this, root.findViewById(R.id.btn_container));
        infoPanel = new VehicleCard(this, infoView);

        new StatusPanel(this, statusContainer);

        initMap();
        return root;
    }

    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one used when onMapReady asks for location permissions; a grant of
        // either permission sets loading to true, the same value set directly when permission
        // already exists.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                trackingViewModel.loading.a(true);
            }
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        VehicleMarker.setMode(Settings.getDrawMode());

        // MapViewModel is fetched with s() as owner and TrackingViewModel with this fragment;
        // busesModel is taken here so it exists before the map is ready.
        mapViewModel = ViewModelProviders.a(s()).a(MapViewModel.class);
        trackingViewModel = ViewModelProviders.a(this).a(TrackingViewModel.class);
        busesModel = trackingViewModel.vehicles;
    }

    @Override
    public void a(GoogleMap map) {
        // When B() returns null the map is dropped and googleMap stays unset, so the map-dependent
        // handlers below never run.
        if (B() == null) {
            return;
        }

        googleMap = map;
        // The panel gets the map first so routes already marked selected are drawn, then
        // busesModel redraws the vehicles it already holds.
        routesPanel.setMap(googleMap);
        busesModel.redrawAll(googleMap);

        // reposition the map's built-in control with view id 5 when rotation is enabled
        if (mapContainer != null && Settings.isMapRotationEnabled()) {
            View view = mapContainer.findViewById(5);

            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) view.getLayoutParams();
            Resources resources = q().getResources();
            final float dimension = resources.getDimension(R.dimen.map_controls_borderless_margin);
            // Places the control below three margins and two control sizes; with a 8 px margin, 40
            // px controls and density 2, topMargin is 24 + 80 = 104 and leftMargin is 8 − 2 = 6.
            layout.topMargin = (int) (dimension * 3 + 2 * resources.getDimension(R.dimen.map_controls_size));
            layout.leftMargin = (int) (dimension - 1 * resources.getDisplayMetrics().density);
            view.setLayoutParams(layout);
        }

        // Permissions are requested only when both fine and coarse location are missing; otherwise
        // loading is switched on at once.
        if (ActivityCompat.a(q(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.a(q(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            a(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1);
        } else {
            trackingViewModel.loading.a(true);
        }

        // From here view-model values drive the map; zoomLevel is passed to googleMap.a(int) and
        // compared with MAP_TYPE_HYBRID in onMapTypeChanged, so it carries the map type.
        trackingViewModel.loading.a(l(), googleMap::b);
        trackingViewModel.location.a(l(), this::moveCamera);
        mapViewModel.zoomLevel.a(l(), this::onMapTypeChanged);
        mapViewModel.followEnabled.a(l(), googleMap::a);

        googleMap.c().a(false);
        googleMap.c().b(Settings.isMapRotationEnabled());
        googleMap.c().d(Settings.isMapRotationEnabled());
        googleMap.c().c(false);

        // Restores the position that onCameraChanged saved, so the camera returns to where the
        // user left it.
        googleMap.a(CameraUpdateFactory.a(Settings.getCameraPosition()));

        // Camera positions produced by onCameraSettled flow through this pipeline into
        // onCameraChanged; errors go to onError, and the subscription is kept in disposables so
        // k() can end it.
        disposables.a(f_2.a((h_2<Object>) emitter -> {
            onFirstCameraIdle(emitter);
        })
                .b(io.b.a.b.a_2.a())
                .c(1L, TimeUnit.SECONDS)
                .a(io.b.a.b.a_2.a())
                .a((Object value) -> {
                    onCameraChanged((CameraPosition) value);
                }, (Throwable error) -> {
                    onError(error);
                }));
        map.a((Marker marker) -> {
            return onMarkerClick(marker);
        });
        map.a((LatLng latLng) -> {
            toggleFollowMode(latLng);
        });
        // Favourite stop markers are added only when the setting is on at the moment the map
        // becomes ready.
        if (Settings.isShowStops()) {
            addFavStopMarkers();
        }
        updateLocationButtons();
    }

    /**
     * Shares routeCount with onBusesUpdate: true writes 402 and false writes −402, next to the
     * status codes that update posts.
     */
    public void setLoading(boolean loading) {
        int status = loading ? 402 : -402;
        trackingViewModel.routeCount.a(status);
    }

    @Override
    public int f() {
        return 1;
    }

    /**
     * When Google Play services report a problem, the service's own dialog is shown (request code
     * 9001) if one is returned; otherwise an existing map fragment is reused by tag so a recreated
     * screen does not add a second map, and this fragment is registered as its callback.
     */
    public void initMap() {
        int status = GoogleApiAvailability.a().a(CityBusApplication.getInstance());
        if (status != ConnectionResult.SUCCESS) {
            Dialog dialog = GoogleApiAvailability.a().a(s(), status, 9001);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            FragmentManager fragmentManager = v();
            String tag = "tracking_map_fragment";
            SupportMapFragment fragment = (SupportMapFragment) fragmentManager.a(tag);
            if (fragment == null) {
                fragment = SupportMapFragment.f();
                fragmentManager.a()
                        .b(R.id.map_container, fragment, tag)
                        .c();
            }
            fragment.a(this);
        }
    }

    @Override
    public void j() {
        super.j();
        EventBus.a().a(this);
        updateViewModel = ViewModelProviders.a(this).a(UpdateViewModel.class);
        updateViewModel.onIdle();
    }

    @Override
    public void k() {
        // The camera subscription is cleared first, so no further positions reach onCameraChanged
        // after busesModel releases its markers.
        disposables.c();
        infoPanel.pause();
        busesModel.releaseAll();
        if (googleMap != null) {
            googleMap.b();
        }
        super.k();
    }

    @Override
    public void d() {
        EventBus.a().b(this);
        updateViewModel.stop();
        super.d();
    }

    /**
     * Registers a listener on the map that forwards each settled camera position to the pipeline's
     * emitter.
     */
    private void onFirstCameraIdle(g_2<Object> emitter) {
        googleMap.a(() -> {
            onCameraSettled(emitter);
        });
    }

    private void onCameraSettled(g_2<Object> emitter) {
        // Tells busesModel the new zoom and rebinds the vehicle card before emitting the position
        // downstream.
        busesModel.onZoomChanged(googleMap.a().b);
        infoPanel.bindRoute();
        emitter.a(googleMap.a());
    }

    /**
     * Saves the position, gives busesModel the visible region so it can refresh the markers in
     * view, and posts a MapViewport with those bounds, the visible state and a far flag.
     */
    private void onCameraChanged(CameraPosition position) {
        Settings.saveCameraPosition(position);
        LatLngBounds bounds = googleMap.d().a().e;
        busesModel.setBounds(bounds, position.b);
        busesModel.refreshVisible();

        LatLng location = trackingViewModel.location.a();
        // far is true when no location is known, or when the measure from the camera target to
        // that location exceeds 10.
        boolean far = location == null || SphericalUtil.c(googleMap.a().a, location) > 10;
        EventBus.a().d(new MapViewport(bounds, busesModel.getVisibleState(), far));
    }

    private static void onError(Throwable e) {
        // ignore error
    }

    private void openMenu(View v) {
        ((MainActivity) s()).setDrawerOpen(true);
    }

    private void openLayersDialog(View v) {
        MapLayersDialog map = new MapLayersDialog();
        map.g(RouteTabsDialog.b(v));
        FragmentManager manager = u();
        if (manager != null && !manager.g()) {
            map.a(manager, "map_layers_dialog");
        }
    }

    private void moveCamera(LatLng location) {
        // The location value can be null, for example before the first fix, and then the camera
        // stays put.
        if (location != null) {
            googleMap.b(CameraUpdateFactory.a(location));
        }
    }

    private void onMapTypeChanged(Integer value) {
        googleMap.a(value.intValue());
        // Hybrid maps give the two buttons a selector background; any other type passes 0, which
        // removes their background.
        int drawable = value == GoogleMap.MAP_TYPE_HYBRID ? R.drawable.map_btn_selector : 0;
        if (menuButton != null) {
            menuButton.setBackgroundResource(drawable);
        }
        if (layersButton != null) {
            layersButton.setBackgroundResource(drawable);
        }
    }

    /**
     * Returns true on every path, so the map never applies its own marker-click behaviour.
     */
    private boolean onMarkerClick(Marker marker) {
        if (marker.d() instanceof VehicleModel) {
            VehicleModel vehicle = (VehicleModel) marker.d();
            trackingViewModel.lastRoute.a(vehicle);
            trackingViewModel.followMode.a(true);
            // The camera jumps to the vehicle only while errorShown is true; otherwise only
            // lastRoute and follow mode change.
            if (trackingViewModel.errorShown.a()) {
                trackingViewModel.location.a(vehicle.getPosition());
            }

        } else if (marker.d() instanceof Stop) {
            Stop stop = (Stop) marker.d();
            // Stops that are not smart are consumed without opening anything.
            if (!stop.isSmart()) {
                return true;
            }
            Bundle args = new Bundle();
            args.putLong("args_stops_id", stop.getId());

            BaseFragment fragment;
            String tag;
            // Native smart stops and other smart stops open different screens, both keyed by the
            // stop id in args_stops_id.
            if (stop.isNativeSmart()) {
                fragment = new SmartStopFragment();
                tag = "stops_smart_native_fragment";
            } else {
                fragment = new StopsSmartFragment();
                tag = "stops_smart_fragment";
            }
            fragment.g(args);

            FragmentManager fragmentManager = u();
            if (fragmentManager != null && !fragmentManager.g()) {
                fragmentManager.a().b(R.id.fragment_container, fragment, tag).a(tag).c();
            }
        }
        return true;
    }

    /**
     * A map tap first leaves follow mode; only when not following does it toggle visibility of the
     * controls, which TrackingRoutesPanel slides in or out.
     */
    private void toggleFollowMode(LatLng latLng) {
        boolean follow = trackingViewModel.followMode.a();
        if (follow) {
            trackingViewModel.followMode.a(false);

        } else {
            trackingViewModel.visible.a(!trackingViewModel.visible.a());
        }
    }

    /**
     * Looks up the stops behind the saved favourites, tints one 16×16 pin with the accent color
     * and places it for every stop, handing the Stop to each marker so onMarkerClick can open it.
     */
    private void addFavStopMarkers() {
        TransitRepository helper = CityBusApplication.getInstance().getDbHelper();
        List<FavStop> favList = helper.getFavStops();
        ArrayList<Long> favIds = new ArrayList<>(favList.size());
        for (FavStop fav : favList) {
            favIds.add(fav.getStopId());
        }
        List<Stop> favStops = helper.findStopsSorted(favIds);
        Drawable pin = AppCompatResources.b(q(), R.drawable.ic_nav_fav);
        DrawableCompat.a(pin, t().getColor(R.color.colorAccent));
        BitmapDescriptor icon = Utils.toMarkerIcon(pin, 16, 16);
        for (Stop stop : favStops) {
            googleMap.a(new MarkerOptions()
                    .a(stop.getPosition())
                    .a(-1.0f)
                    .a(0.5f, 0.55f)
                    .a(icon)
            ).a(stop);
        }
    }

    private void updateLocationButtons() {
        if (s() == null) {
            return;
        }
        TutorialManager tutorial = ((MainActivity) s()).getNotifier();
        // tracking is true unless the tutorial was skipped; it also sets the panel's slide
        // duration to 0.
        trackingViewModel.tracking = !TutorialManager.isSkipped();

        // With tracking on, the favourite-save tips take priority, and the errors tip is shown
        // only when B() is not null; otherwise the database update dialog is shown.
        if (trackingViewModel.tracking) {
            if (tutorial.shouldShowFavSaveTip()) {
                tutorial.showTrackingTips(this, menuButton, routesRecycler, infoView);

            } else if (B() != null) {
                tutorial.showErrorsTip(this, statusContainer);
            }

        } else {
            ((MainActivity) s()).showDbUpdateDialog();
        }
    }

    @Subscribe(b = true, c = 1)
    public void onRoutesSelectedChangedEvent(RoutesSelectedEvent ev) {
        ArrayList<Long> ids = ev.getRouteIds();
        busesModel.setRouteOrder(ids);
        trackingViewModel.routeIds.a(ids);
    }

    @Subscribe(c = 100)
    public void onBusesUpdate(RouteSelection event) {
        // Vehicles are applied only for status 200 and only once the map exists; counts are
        // published only when the buses-count setting is on.
        if (event.getStatus() == 200) {
            if (googleMap != null) {
                List<Vehicle> list = event.getVehicles();
                busesModel.updateVehicles(list, googleMap);

                if (Settings.isShowBusesCount()) {
                    trackingViewModel.routeSelection.a(busesModel.countByRoute());
                }

                VehicleModel model = trackingViewModel.lastRoute.a();
                // While errorShown is true and a vehicle was tapped earlier, the camera target
                // follows that vehicle's new position.
                if (trackingViewModel.errorShown.a() && model != null) {
                    trackingViewModel.location.a(model.getPosition());
                }
            }
        }
        // The status is recorded for every event, including failures, so observers of routeCount
        // see it either way.
        int i = event.getStatus();
        trackingViewModel.routeCount.a(i);
    }

    public RouteOverlayManager getBusesModel() {
        return busesModel;
    }
}
