package routeinfo;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import m4.c_2;
import m4.f_2;

import o4.a_2;
import o4.k_2;
import o4.o_2;

import app.settings.Settings;
import app.settings.UiUtils;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RoutePoint;
import ua.in.citybus.model.RouteStops;
import ua.in.citybus.model.Stop;

/**
 * Map tab of the route info dialog. It draws the route polylines and stop markers, and for
 * non-circular routes the two buttons pick which direction is emphasised.
 */
public class RouteMapFragment extends Fragment implements f_2, View.OnClickListener {

    private Route route;

    private View stopsContainer;
    private ImageView forwardButton;
    private ImageView backwardButton;

    private o4.n_2 forwardLine;
    private o4.n_2 backwardLine;

    private a_2 forwardStopIcon;

    private a_2 backwardStopIcon;

    private a_2 firstStopIcon;
    private a_2 lastStopIcon;

    private int forwardColor;
    private int forwardColorDim;

    private int backwardColor;
    private int backwardColorDim;

    private List<k_2> forwardStopMarkers;
    private List<k_2> backwardStopMarkers;

    /**
     * Returns early until both the view and the map lines exist, since map readiness and button
     * clicks can come in either order. backwardLine and backwardStopMarkers stay null for circular
     * routes, whose buttons are hidden, so only those buttons may lead here.
     */
    private void setDirection(boolean forward) {
        if (forwardLine == null || forwardButton == null) {
            return;
        }

        forwardButton.setSelected(forward);
        backwardButton.setSelected(!forward);

        // The selected direction gets its full color and 10.0f, the other its dimmed color and
        // 1.0f. The markers below get the same pair, plus 1.0f against 0.25f.
        forwardLine.b(forward ? forwardColor : forwardColorDim);
        forwardLine.d(forward ? 10.0f : 1.0f);

        backwardLine.b(forward ? backwardColorDim : backwardColor);
        backwardLine.d(forward ? 1.0f : 10.0f);

        for (k_2 marker : forwardStopMarkers) {
            marker.k(forward ? 10.0f : 1.0f);
            marker.f(forward ? 1.0f : 0.25f);
        }
        for (k_2 marker : backwardStopMarkers) {
            marker.k(forward ? 1.0f : 10.0f);
            marker.f(forward ? 0.25f : 1.0f);
        }
    }

    private m4.a_2 boundsUpdate(List<LatLng> latLngs) {
        // LatLngBounds.Builder.build() throws IllegalStateException when no point was included.
        // c() returns before this point when the polyline is empty.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        for (int i = 0; i < latLngs.size(); i++) {
            boundsBuilder.include(latLngs.get(i));
        }

        return m4.b_2.c(boundsBuilder.build(), 32);
    }

    private o4.n_2 addRoutePolyline(c_2 gMap, List<RoutePoint> polyline, int backgroundColor) {
        o_2 polylineOpt = new o_2()
                .C(UiUtils.getDensity(null) * 2.0f)
                .h(backgroundColor);

        for (int j = 0; j < polyline.size(); j++) {
            polylineOpt.g(polyline.get(j).getLatLng());
        }

        return gMap.c(polylineOpt);
    }

    private static boolean fillPolyline(c_2 googleMap, k_2 marker) {
        marker.l();
        googleMap.d(m4.b_2.b(marker.a()));
        return true;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param routeId Route identifier.
     * @return A new instance of fragment RouteMapFragment.
     */
    public static RouteMapFragment newInstance(long routeId) {
        RouteMapFragment fragment = new RouteMapFragment();
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds one marker per stop returned by the database, in order. The first stop always gets
     * firstStopIcon. The last stop gets lastStopIcon only on non-circular routes, because a
     * circular route ends where it starts. An empty id list gives an empty marker list.
     */
    private List<k_2> buildStopMarkers(c_2 googleMap, ArrayList<Long> stopIds, boolean circular, boolean forward) {
        List<Stop> stops = CityBusApplication.getDatabase().getStops(stopIds);
        List<k_2> stopMarkers = new ArrayList<>(stops.size());
        a_2 icon = forward ? forwardStopIcon : backwardStopIcon;

        int lastItemPos = stops.size() - 1;
        for (int i = 0; i <= lastItemPos; i++) {
            Stop stop = stops.get(i);

            o4.l_2 markerOpt = new o4.l_2()
                    .F(stop.getPosition())
                    .h(0.5f, 0.5f)
                    .g(forward ? 1.0f : 0.25f)
                    .L(forward ? 10.0f : 1.0f)
                    .B(i == 0 ? firstStopIcon : (!circular && i == lastItemPos) ? lastStopIcon : icon)
                    .J(stop.getName());
            k_2 marker = googleMap.b(markerOpt);
            stopMarkers.add(marker);
        }

        return stopMarkers;
    }

    @Override
    public void c(c_2 googleMap) {
        // The map can become ready after the view is gone, and the buttons and container used
        // below belong to that view.
        if (getView() == null) {
            return;
        }

        // Setup the map
        googleMap.j(o4.j_2.g(getContext(), Settings.isMapPoiEnabled() ?
                R.raw.map_style_no_stops : R.raw.map_style_no_stops_no_poi));

        googleMap.k(Settings.getMapType());
        googleMap.u(Settings.isMapTrafficEnabled());

        googleMap.h().d(false);
        googleMap.h().a(Settings.isMapRotationEnabled());
        googleMap.h().c(Settings.isMapRotationEnabled());

        // Center the camera on a tapped stop marker
        googleMap.r(marker -> fillPolyline(googleMap, marker));

        forwardColor = ContextCompat.getColor(getContext(), R.color.markerColor1);
        // Alpha 64 of 255 is about 25% opacity. It is used for the direction that is not selected.
        forwardColorDim = ColorUtils.setAlphaComponent(forwardColor, 64);

        backwardColor = ContextCompat.getColor(getContext(), R.color.markerColor3);
        backwardColorDim = ColorUtils.setAlphaComponent(backwardColor, 64);

        // Build stop marker icons
        int stopMarkerSize = Settings.getStopSize();

        LayerDrawable icon = (LayerDrawable) d.a_2.b(getContext(), R.drawable.bg_marker_stops);
        GradientDrawable iconCircle = (GradientDrawable) icon.findDrawableByLayerId(R.id.circle);

        // One drawable is recolored before each conversion, so each setColor must stay directly
        // before its own toBitmapDescriptor call.
        iconCircle.setColor(forwardColor);
        forwardStopIcon = UiUtils.toBitmapDescriptor(icon, stopMarkerSize, stopMarkerSize);

        iconCircle.setColor(backwardColor);
        backwardStopIcon = UiUtils.toBitmapDescriptor(icon, stopMarkerSize, stopMarkerSize);

        iconCircle.setColor(ContextCompat.getColor(getContext(), R.color.markerColor2));
        firstStopIcon = UiUtils.toBitmapDescriptor(icon, stopMarkerSize, stopMarkerSize);

        iconCircle.setColor(ContextCompat.getColor(getContext(), R.color.markerColor0));
        lastStopIcon = UiUtils.toBitmapDescriptor(icon, stopMarkerSize, stopMarkerSize);

        iconCircle.setColor(ContextCompat.getColor(getContext(), R.color.blue));

        // Fetch stops and polyline points
        RouteStops stopsTable = route.getStopsTable();
        ArrayList<Long> stopsForwardIds = stopsTable.getStopIds(1);
        ArrayList<Long> stopsBackwardIds = stopsTable.getStopIds(2);

        List<RoutePoint> polyline = route.getPoints().getPolyline();

        // A route without points draws nothing. forwardLine then stays null, so setDirection keeps
        // returning early.
        if (polyline.size() == 0) {
            return;
        }

        if (route.isCircular()) {
            stopsContainer.setVisibility(View.GONE);

            // This adds to the route's own point list, so the first point also ends up at its end.
            polyline.add(polyline.get(0)); // close the circle

            forwardLine = addRoutePolyline(googleMap, polyline, forwardColor);

            // A circular route may have stops only under direction 2. When direction 1 is empty,
            // those stops are used instead.
            forwardStopMarkers = buildStopMarkers(googleMap, stopsForwardIds.size() == 0 ?
                    stopsBackwardIds : stopsForwardIds, true, true);

        } else {
            forwardButton.setSelected(true);

            List<RoutePoint> polylineBackward;

            // The turn point belongs to both halves. With 10 points and turn index 4, forward
            // draws points 0–4 and backward draws 4–9 plus point 0.
            forwardLine = addRoutePolyline(googleMap,
                    polyline.subList(0, route.getTurnPointIndex() + 1),
                    forwardColor);
            forwardLine.d(10.0f);

            polylineBackward = polyline.subList(route.getTurnPointIndex(), polyline.size());
            // Adding through the subList inserts into polyline itself, after its last element. The
            // forward subList must not be used after this change; forwardLine was already built
            // from it.
            polylineBackward.add(polyline.get(0)); // close the circle

            backwardLine = addRoutePolyline(googleMap,
                    polylineBackward,
                    backwardColor);
            backwardLine.d(1.0f);

            forwardStopMarkers = buildStopMarkers(googleMap, stopsForwardIds, false, true);
            backwardStopMarkers = buildStopMarkers(googleMap, stopsBackwardIds, false, false);
        }

        // Merge points from two polylines
        List<LatLng> polylineMerged = forwardLine.a();

        if (backwardLine != null) {
            polylineMerged.addAll(backwardLine.a());
        }

        // Zoom to fit all route region
        googleMap.i(boundsUpdate(polylineMerged));
    }

    @Override
    public void onClick(View view) {
        // Tapping the direction already shown does nothing.
        if (view.isSelected()) {
            return;
        }

        setDirection(view.getId() == R.id.route_info_btn_forward);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            long routeId = args.getLong("route_id");
            route = CityBusApplication.getInstance()
                    .getRouteRepository()
                    .getRoute(routeId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_routes_info_map, container, false);

        stopsContainer = view.findViewById(R.id.route_info_btn_container);
        forwardButton = view.findViewById(R.id.route_info_btn_forward);
        backwardButton = view.findViewById(R.id.route_info_btn_backward);

        forwardButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().m()
                .r(R.id.map_container, mapFragment, "routes_info_map")
                .i();
        mapFragment.getMapAsync(this);
    }
}
