/*
 * Draws one route on a Google Map and lets the user highlight one direction. onCreate() looks up
 * the route from the id argument, and onCreateView() wires the two direction buttons. onResume()
 * attaches a new map fragment and asks for the map. When the map is ready, onMapReady() styles it,
 * builds the stop icons, draws the route lines and stop markers, and fits the camera. A button
 * click then calls setDirection(). setDirection() reads the lines, markers and colours that
 * onMapReady() stored in fields, and does nothing until they exist.
 */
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

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import androidx.appcompat.content.res.AppCompatResources;

import app.settings.Settings;
import app.settings.UiUtils;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RoutePoint;
import ua.in.citybus.model.RouteTimings;
import ua.in.citybus.model.Stop;

public class RouteMapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {

    private Route route;

    private View directionButtons;
    private ImageView forwardButton;
    private ImageView backwardButton;

    /**
     * For a circular route only forwardLine and forwardStopMarkers are set, and the backward ones
     * stay null.
     */
    private Polyline forwardLine;
    private Polyline backwardLine;

    private BitmapDescriptor forwardStopIcon;

    private BitmapDescriptor backwardStopIcon;

    private BitmapDescriptor firstStopIcon;
    private BitmapDescriptor lastStopIcon;

    /**
     * The dim colours keep the RGB of the full colour but take alpha 64 out of 255, about a
     * quarter opacity.
     */
    private int forwardColor;
    private int forwardColorDim;

    private int backwardColor;
    private int backwardColorDim;

    private List<Marker> forwardStopMarkers;
    private List<Marker> backwardStopMarkers;

    /**
     * The chosen direction gets its full colour, z-index 10 and opaque markers. The other
     * direction gets its dim colour, z-index 1 and markers at alpha 0.25. backwardLine and
     * backwardStopMarkers have no null check. The buttons that lead here are hidden for circular
     * routes, where those fields stay null.
     */
    private void setDirection(boolean forward) {
        if (forwardLine == null || forwardButton == null) {
            return;
        }

        forwardButton.setSelected(forward);
        backwardButton.setSelected(!forward);

        forwardLine.setColor(forward ? forwardColor : forwardColorDim);
        forwardLine.setZIndex(forward ? 10.0f : 1.0f);

        backwardLine.setColor(forward ? backwardColorDim : backwardColor);
        backwardLine.setZIndex(forward ? 1.0f : 10.0f);

        for (Marker marker : forwardStopMarkers) {
            marker.setZIndex(forward ? 10.0f : 1.0f);
            marker.setAlpha(forward ? 1.0f : 0.25f);
        }
        for (Marker marker : backwardStopMarkers) {
            marker.setZIndex(forward ? 1.0f : 10.0f);
            marker.setAlpha(forward ? 0.25f : 1.0f);
        }
    }

    private CameraUpdate boundsUpdate(List<LatLng> latLngs) {
        // LatLngBounds.Builder.build() throws IllegalStateException when no point was included.
        // onMapReady() returns before this point when the polyline is empty.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        for (int i = 0; i < latLngs.size(); i++) {
            boundsBuilder.include(latLngs.get(i));
        }

        // The bounds are padded by 32 pixels on each side, so edge points are not drawn against
        // the map border.
        return CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 32);
    }

    private Polyline addRoutePolyline(GoogleMap gMap, List<RoutePoint> polyline, int backgroundColor) {
        // The line width is twice the value UiUtils.getDensity returns.
        PolylineOptions polylineOpt = new PolylineOptions()
                .width(UiUtils.getDensity(null) * 2.0f)
                .color(backgroundColor);

        for (int j = 0; j < polyline.size(); j++) {
            polylineOpt.add(polyline.get(j).getPosition());
        }

        return gMap.addPolyline(polylineOpt);
    }

    /**
     * Returning true tells the map the click is handled, so the map's own marker handling is
     * skipped. This method shows the info window and animates the camera instead.
     */
    private static boolean centerOnMarker(GoogleMap googleMap, Marker marker) {
        marker.showInfoWindow();
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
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
        // The id travels in the arguments bundle so that onCreate() can read it back under
        // "route_id", even after the fragment is recreated.
        RouteMapFragment fragment = new RouteMapFragment();
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The first stop always gets firstStopIcon. The last stop gets lastStopIcon only on
     * non-circular routes, and the other stops get the direction icon. With 4 stops on a
     * non-circular route, i=0 is first, i=3 is last, and 1–2 use the direction icon. The starting
     * alpha and z-index match setDirection(true), so forward starts highlighted.
     */
    private List<Marker> buildStopMarkers(GoogleMap googleMap, ArrayList<Long> stopIds, boolean circular, boolean forward) {
        List<Stop> stops = CityBusApplication.getDatabase().getStops(stopIds);
        List<Marker> stopMarkers = new ArrayList<>(stops.size());
        BitmapDescriptor icon = forward ? forwardStopIcon : backwardStopIcon;

        int lastItemPos = stops.size() - 1;
        for (int i = 0; i <= lastItemPos; i++) {
            Stop stop = stops.get(i);

            MarkerOptions markerOpt = new MarkerOptions()
                    .position(stop.getPosition())
                    .anchor(0.5f, 0.5f)
                    .alpha(forward ? 1.0f : 0.25f)
                    .zIndex(forward ? 10.0f : 1.0f)
                    .icon(i == 0 ? firstStopIcon : (!circular && i == lastItemPos) ? lastStopIcon : icon)
                    .title(stop.getName());
            Marker marker = googleMap.addMarker(markerOpt);
            stopMarkers.add(marker);
        }

        return stopMarkers;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map callback can arrive after the view is gone. Returning here avoids touching the
        // view-bound buttons.
        if (getView() == null) {
            return;
        }

        // Setup the map
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), Settings.isMapPoiEnabled() ?
                R.raw.map_style_no_stops : R.raw.map_style_no_stops_no_poi));

        googleMap.setMapType(Settings.getMapType());
        googleMap.setTrafficEnabled(Settings.isMapTrafficEnabled());

        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(Settings.isMapRotationEnabled());
        googleMap.getUiSettings().setRotateGesturesEnabled(Settings.isMapRotationEnabled());

        // Center the camera on a tapped stop marker
        googleMap.setOnMarkerClickListener(marker -> centerOnMarker(googleMap, marker));

        // These colours are stored in fields because setDirection() reuses them after this method
        // returns.
        forwardColor = ContextCompat.getColor(getContext(), R.color.markerColor1);
        forwardColorDim = ColorUtils.setAlphaComponent(forwardColor, 64);

        backwardColor = ContextCompat.getColor(getContext(), R.color.markerColor3);
        backwardColorDim = ColorUtils.setAlphaComponent(backwardColor, 64);

        // Build stop marker icons
        int stopMarkerSize = Settings.getStopSize();

        // One layer drawable is recoloured before each conversion. Each setColor must stay right
        // before its matching toBitmapDescriptor call, so each icon is built while its colour is
        // set.
        LayerDrawable icon = (LayerDrawable) AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops);
        GradientDrawable iconCircle = (GradientDrawable) icon.findDrawableByLayerId(R.id.circle);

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
        RouteTimings stopsTable = route.getRouteStops();
        // Key 1 selects the forward stop ids and key 2 the backward ones, as the variable names
        // use them.
        ArrayList<Long> stopsForwardIds = stopsTable.getKeys(1);
        ArrayList<Long> stopsBackwardIds = stopsTable.getKeys(2);

        // Copying into a new list lets the adds below change only this copy and not the graph's
        // point list.
        List<RoutePoint> polyline = new ArrayList<>(route.getGraph().getPoints());

        // With no points the method returns before any line exists. setDirection() then stays a
        // no-op and boundsUpdate() never gets an empty list.
        if (polyline.size() == 0) {
            return;
        }

        // A circular route draws one closed line and hides the direction buttons. Its stops come
        // from the forward ids, or from the backward ids when there are no forward ids.
        if (route.isCircular()) {
            directionButtons.setVisibility(View.GONE);

            // This adds to the copied point list, so the first point also ends up at its end.
            polyline.add(polyline.get(0)); // close the circle

            forwardLine = addRoutePolyline(googleMap, polyline, forwardColor);

            forwardStopMarkers = buildStopMarkers(googleMap, stopsForwardIds.size() == 0 ?
                    stopsBackwardIds : stopsForwardIds, true, true);

        } else {
            // The forward button starts selected, to match the forward-first z-index and alpha set
            // on the lines and markers.
            forwardButton.setSelected(true);

            List<RoutePoint> polylineBackward;

            // The split point sits in both halves, so the two lines meet. With 10 points and split
            // 4, forward gets points 0–4. Backward gets 4–9 plus point 0 appended, 7 points in
            // all.
            forwardLine = addRoutePolyline(googleMap,
                    polyline.subList(0, route.getDirectionSplit() + 1),
                    forwardColor);
            forwardLine.setZIndex(10.0f);

            polylineBackward = polyline.subList(route.getDirectionSplit(), polyline.size());
            // Adding through the subList view appends at its end, which is also the end of
            // polyline. The forward line was already built, so it is unaffected.
            polylineBackward.add(polyline.get(0)); // close the circle

            backwardLine = addRoutePolyline(googleMap,
                    polylineBackward,
                    backwardColor);
            backwardLine.setZIndex(1.0f);

            forwardStopMarkers = buildStopMarkers(googleMap, stopsForwardIds, false, true);
            backwardStopMarkers = buildStopMarkers(googleMap, stopsBackwardIds, false, false);
        }

        // Merge points from two polylines
        List<LatLng> polylineMerged = forwardLine.getPoints();

        if (backwardLine != null) {
            polylineMerged.addAll(backwardLine.getPoints());
        }

        // Zoom to fit all route region
        googleMap.moveCamera(boundsUpdate(polylineMerged));
    }

    @Override
    public void onClick(View view) {
        // Tapping the already selected button is ignored.
        if (view.isSelected()) {
            return;
        }

        // Any view other than the forward button selects the backward direction.
        setDirection(view.getId() == R.id.route_info_btn_forward);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments route stays null.
        Bundle args = getArguments();
        if (args != null) {
            long routeId = args.getLong("route_id");
            route = CityBusApplication.getInstance()
                    .getRouteCache()
                    .getRoute(routeId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_routes_info_map, container, false);

        // directionButtons is kept so that onMapReady() can hide it for circular routes.
        directionButtons = view.findViewById(R.id.route_info_btn_container);
        forwardButton = view.findViewById(R.id.route_info_btn_forward);
        backwardButton = view.findViewById(R.id.route_info_btn_backward);

        forwardButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The pager resumes only the visible page, so the map is built when this page is shown.
        // Each resume replaces the map fragment under the same tag and requests a new map.
        // onMapReady() then runs again and redraws everything.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.map_container, mapFragment, "routes_info_map")
                .commit();
        mapFragment.getMapAsync(this);
    }
}
