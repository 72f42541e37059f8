/*
 * Draws a route on a Google map inside a fragment and lets the user switch between its forward and
 * backward halves. C() places a new SupportMapFragment in map_container and hands it this
 * fragment; onMapReady then builds three stop icons, draws the path as one or two polylines with
 * stop markers, and fits the camera to them. The two image buttons reach setDirection through
 * onClick. The route is loaded in a(Bundle) from the route store by the "route_id" argument, and
 * onMapReady needs it.
 */
package ua.in.citybus.routeinfo;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.Utils;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RoutePoint;
import ua.in.citybus.model.RouteTimings;
import ua.in.citybus.model.Stop;
import ua.in.citybus.tracking.MapViewModel;

public class RouteMapFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {

    private BitmapDescriptor stopIcon;
    private BitmapDescriptor startIcon;
    private BitmapDescriptor terminalIcon;
    private Polyline forwardLine;
    private Polyline backwardLine;
    private List<Marker> forwardMarkers;
    private List<Marker> backwardMarkers;
    private Route route;
    private ImageView forwardButton;
    private ImageView backwardButton;
    private View buttonsContainer;
    private MapViewModel viewModel;

    private static boolean centerOnMarker(GoogleMap googleMap, Marker marker) {
        marker.c();
        googleMap.b(CameraUpdateFactory.a(marker.b()));
        return true;
    }

    /**
     * Feeds every position into one LatLngBounds.Builder so the camera update spans the whole
     * drawn route, with a padding of 20.
     */
    private CameraUpdate buildCameraUpdate(List<LatLng> positions) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < positions.size(); i++) {
            builder.a(positions.get(i));
        }
        LatLngBounds bounds = builder.a();
        int padding = 20;
        return CameraUpdateFactory.a(bounds, padding);
    }

    public static RouteMapFragment newInstance(long routeId) {
        RouteMapFragment f = new RouteMapFragment();
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        f.g(args);
        return f;
    }

    @Override
    public void C() {
        // Each call adds a fresh SupportMapFragment tagged "routes_info_map" to R.id.map_container
        // and passes this fragment to it, whose onMapReady draws the route.
        super.C();
        SupportMapFragment mapFragment = SupportMapFragment.f();
        v().a().b(R.id.map_container, mapFragment, "routes_info_map").c();
        mapFragment.a(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(s()).inflate(
                R.layout.dialog_routes_info_map, container, false
        );
        // Kept in fields because onMapReady hides the container or selects the forward button, and
        // setDirection toggles both buttons.
        buttonsContainer = rootView.findViewById(R.id.route_info_btn_container);
        forwardButton = (ImageView) rootView.findViewById(R.id.route_info_btn_forward);
        backwardButton = (ImageView) rootView.findViewById(R.id.route_info_btn_backward);

        forwardButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        return rootView;
    }

    public Polyline addLine(GoogleMap googleMap, List<RoutePoint> routePoints) {
        // Both directions use twice the screen density and markerColor1, then each RoutePoint's
        // position is appended in list order.
        PolylineOptions options = new PolylineOptions()
                .a(Utils.getScreenDensity() * 2)
                .a(ContextCompat.c(q(), R.color.markerColor1));

        for (int i = 0; i < routePoints.size(); i++) {
            options.a(routePoints.get(i).getPosition());
        }
        return googleMap.a(options);
    }


    public List<Marker> addStopMarkers(
            GoogleMap googleMap,
            ArrayList<Long> stopIds,
            boolean isCycled,
            boolean isVisible
    ) {
        List<Stop> stops = CityBusApplication.getInstance().getDbHelper().getStops(stopIds);
        List<Marker> markers = new ArrayList<>(stops.size());

        // lastIndex is -1 when there are no stops, so the loop adds nothing and an empty list
        // comes back.
        int lastIndex = stops.size() - 1;

        for (int i = 0; i <= lastIndex; i++) {
            Stop stop = stops.get(i);
            // Index 0 gets startIcon; the last index gets terminalIcon only when not cycled, the
            // rest stopIcon. Four uncycled stops give start, stop, stop, terminal; cycled, the
            // last is a plain stop; a single stop is a start.
            Marker m = googleMap.a(
                    new MarkerOptions()
                            .a(stop.getPosition())
                            .a(0.5f, 0.5f)
                            .a(i == 0
                                    ? startIcon
                                    : !isCycled && i == lastIndex ? terminalIcon : stopIcon
                            )
                            .a(stop.getName())
            );
            m.a(isVisible);
            markers.add(m);
        }
        return markers;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        viewModel = ViewModelProviders.a(s()).a(MapViewModel.class);
        Bundle arguments = n();
        if (arguments != null) {
            route = CityBusApplication.getInstance().getRouteStore()
                    .getRoute(arguments.getLong("route_id"));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (B() == null) {
            return;
        }
        googleMap.c().a(false);
        googleMap.c().b(Settings.isMapRotationEnabled());
        googleMap.c().d(Settings.isMapRotationEnabled());
        viewModel.zoomLevel.a(l(), googleMap::a);
        viewModel.followEnabled.a(l(), googleMap::a);
        googleMap.a(marker -> centerOnMarker(googleMap, marker));

        // One LayerDrawable is recoloured three times, each setColor directly before its own
        // toMarkerIcon call: markerColor1 for stops, markerColor2 for the start, markerColor0 for
        // the terminal.
        LayerDrawable markerDrawable = (LayerDrawable) AppCompatResources.b(
                q(), R.drawable.bg_marker_stops
        );
        GradientDrawable circle = (GradientDrawable) markerDrawable.findDrawableByLayerId(
                R.id.circle
        );

        int b = 10;
        int p = 10;

        circle.setColor(ContextCompat.c(q(), R.color.markerColor1));
        stopIcon = Utils.toMarkerIcon(markerDrawable, b, p);

        circle.setColor(ContextCompat.c(q(), R.color.markerColor2));
        startIcon = Utils.toMarkerIcon(markerDrawable, b, p);

        circle.setColor(ContextCompat.c(q(), R.color.markerColor0));
        terminalIcon = Utils.toMarkerIcon(markerDrawable, b, p);
        // The icon fields must be set before addStopMarkers runs below, since it reads them
        // directly.
        RouteTimings stops = route.getRouteStops();
        ArrayList<Long> forwardStopIds = stops.getForwardKeys();
        ArrayList<Long> backwardStopIds = stops.getBackwardKeys();

        List<RoutePoint> points = route.getPath().getPoints();
        // A zero-length route is one closed loop: buttons hidden, first point appended to close
        // the path, and markers from the forward ids, or the backward ones when there are none,
        // all visible and cycled so none is a terminal.
        if (route.hasZeroLength()) {
            buttonsContainer.setVisibility(View.GONE);
            points.add(points.get(0));
            forwardLine = addLine(googleMap, points);
            forwardMarkers = addStopMarkers(googleMap,
                    forwardStopIds.size() != 0 ? forwardStopIds : backwardStopIds, true, true
            );
        } else {
            forwardButton.setSelected(true);

            // The forward line is drawn before the backward part is extended,
            // because extending it changes the list both parts are views of.
            List<RoutePoint> forwardRoutePoints = points.subList(0, route.getMidpoint() + 1);
            forwardLine = addLine(googleMap, forwardRoutePoints);

            // Both halves share the midpoint: with ten points and midpoint 4, forward covers
            // indices 0 to 4 and backward 4 to 9, then point 0 is added so the backward line ends
            // where the route starts.
            List<RoutePoint> backwardRoutePoints = points.subList(route.getMidpoint(), points.size());
            backwardRoutePoints.add(points.get(0));

            backwardLine = addLine(googleMap, backwardRoutePoints);
            backwardLine.a(false);

            forwardMarkers = addStopMarkers(googleMap, forwardStopIds, false, true);
            // Forward is the selected direction at first, so the backward markers are added with
            // isVisible false.
            backwardMarkers = addStopMarkers(googleMap, backwardStopIds, false, false);
        }

        List<LatLng> allPositions = forwardLine.a();
        // backwardLine is assigned only on the two-direction branch, so a zero-length route only
        // contributes forwardLine to allPositions.
        if (backwardLine != null) {
            allPositions.addAll(backwardLine.a());
        }

        googleMap.a(buildCameraUpdate(allPositions));
    }

    /**
     * Needs backwardLine and backwardMarkers, which exist only after the two-direction branch of
     * onMapReady; the zero-length branch hides the buttons that lead here.
     */
    public void setDirection(boolean isForward) {
        forwardButton.setSelected(isForward);
        backwardButton.setSelected(!isForward);
        forwardLine.a(isForward);
        backwardLine.a(!isForward);

        for (Marker m : forwardMarkers) {
            m.a(isForward);
        }
        for (Marker m : backwardMarkers) {
            m.a(!isForward);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicking the already selected button does nothing; otherwise forward is chosen for
        // route_info_btn_forward and backward for any other id.
        if (v.isSelected()) {
            return;
        }
        setDirection(v.getId() == R.id.route_info_btn_forward);
    }
}
