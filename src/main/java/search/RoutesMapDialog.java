/*
 * Draws a found one- or two-leg trip on an embedded map. onCreate reads the itinerary and the two
 * search positions from the arguments and fetches the activity's MainViewModel. onCreateView
 * caches the screen density, and onViewCreated attaches a SupportMapFragment whose onMapReady does
 * all the drawing. There the icons are built first and each leg is drawn by drawRouteSegment; the
 * solid leg lines plus A and B frame the camera. The A/B markers, dotted walking links and stop
 * markers follow. Map type and traffic keep following the view model while the view exists, and
 * the icon fields are dropped in onDestroyView.
 */
package search;

import androidx.lifecycle.ViewModelProvider;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.collection.LongSparseArray;
import androidx.appcompat.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import dialogs.BaseDialogFragment;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteArrivals;
import ua.in.citybus.model.RoutePoint;
import ua.in.citybus.model.Itinerary;
import ua.in.citybus.model.RouteShape;
import ua.in.citybus.model.Stop;
import app.map.MainViewModel;
import app.settings.BitmapIconBuilder;
import app.settings.Settings;
import app.settings.UiUtils;

/**
 * Dialog that draws one found trip on an embedded map: route paths, stops, search positions A and
 * B, and walking connectors.
 */
public class RoutesMapDialog extends BaseDialogFragment implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Legs are addressed by index: 0 for the first route and 1 for the second, which exists only
     * when isTransfer is true.
     */
    private Itinerary routeFound;
    /**
     * Activity-scoped, so changes made through MapLayersDialog.applyToMap reach the mapType and
     * trafficEnabled observers set in onMapReady.
     */
    private MainViewModel mapViewModel;
    private LatLng positionA, positionB;
    /**
     * Built by createMarkerIcons in onMapReady and read by drawStopMarkers; null before that and
     * again after onDestroyView.
     */
    private BitmapDescriptor routeIcon, stopIcon, highlightIcon,
            fadedIconA, fadedIconB;
    /**
     * Pixels per dp, set in onCreateView, before the map can be ready.
     */
    private float density;

    /**
     * Fits all points with 40 px padding. LatLngBounds.Builder.build throws on an empty list;
     * onMapReady always adds A and B, so it is never empty there.
     */
    private CameraUpdate createBoundsUpdate(List<LatLng> list) {

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // Compute points bounds
        for(int i = 0; i < list.size(); i++) {
            // Each include widens the box just enough to contain the point, so the order of points
            // does not matter.
            boundsBuilder.include(list.get(i));
        }

        // Camera update that fits the bounds
        return CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 40);
    }

    /**
     * Compute most probable stop position.
     * @return Stop location snapped to route line
     */
    private LatLng computeStopPoint(LatLng stopPosition, RouteShape path, int segmentNumber) {

        // The segment runs from the path point at segmentNumber to the next one; the stop is
        // projected onto that segment and clamped to its ends.
        RoutePoint firstSegmentPoint = path.getPoint(segmentNumber);
        RoutePoint lastSegmentPoint = path.getNextPoint(segmentNumber);

        double headingToStop = SphericalUtil.computeHeading(firstSegmentPoint.getPosition(), stopPosition);
        // courseDiff is how far the direction to the stop turns away from the segment's bearing.
        double courseDiff = RouteShape.angleBetween(firstSegmentPoint.getBearing(), headingToStop);

        // If angle is 90 deg or more snap to segment start
        if (courseDiff >= 90) {
            return firstSegmentPoint.getPosition();
        }
        else {

            // Along-track distance from a flat right-triangle projection. Example: a stop 100 m
            // from the segment start at 60 degrees off the bearing gives cos 60 × 100 = 50 m.
            double segmentStartDistance =
                    Math.cos(Math.toRadians(courseDiff)) * SphericalUtil.computeDistanceBetween(firstSegmentPoint.getPosition(), stopPosition);

            // Continuing the example: with a 40 m segment the point clamps to the segment end;
            // with an 80 m segment it lies 50 m along the bearing.
            if (segmentStartDistance >= firstSegmentPoint.getLength()) {
                return lastSegmentPoint.getPosition();
            } else {
                return SphericalUtil.computeOffset(
                        firstSegmentPoint.getPosition(),
                        segmentStartDistance,
                        firstSegmentPoint.getBearing()
                );
            }
        }
    }

    /**
     * Dotted straight connector. color is a resource id, resolved here. The width scales with
     * density: 3 × 2.0 = 6 px.
     */
    private PolylineOptions createPolyline(LatLng start, LatLng end, int color) {
        // zIndex 1 puts the connector level with the solid leg lines and above the faded dashed
        // parts, which keep the default 0.
        return new PolylineOptions()
                .add(start)
                .add(end)
                .pattern(Collections.<PatternItem>singletonList(new Dot()))
                .zIndex(1f)
                .color(ContextCompat.getColor(requireContext(),color))
                .width(3 * density);
    }

    /**
     * Returning true consumes the click, so the default marker click handling of Google Maps does
     * not also run.
     */
    private static boolean focusOnItem(GoogleMap map, Marker marker) {
        // Focus map on selected stop
        marker.showInfoWindow();
        // newLatLng only recentres the map; the current zoom is kept.
        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attach map fragment
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // replace removes any fragment already in map_container, so the container never holds two
        // maps.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.map_container, mapFragment, "routes_map_dialog_map")
                .commit();
        // onMapReady runs later and draws everything from fields set in onCreate and
        // onCreateView.
        mapFragment.getMapAsync(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // density is cached here because createPolyline and drawRouteSegment use it once the map
        // is ready.
        density = UiUtils.getDensity(getContext());
        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // container.
        return LayoutInflater.from(requireActivity())
                .inflate(R.layout.fragment_map, container, false);
    }

    /**
     * Index 0 is the first leg and 1 the second. The path is drawn as faded dashes before the
     * start stop and after the end stop, and solid in between. Only the solid line is returned,
     * and its points bound the camera.
     */
    public PolylineOptions drawRouteSegment(GoogleMap map, int index) {

        Route route = routeFound.getRouteAt(index);
        RouteShape path = route.getGraph();
        route.getRouteStops().locateStops(path, route.getDirectionSplit());
        Stop startStop = routeFound.getStartStopAt(index);
        Stop endStop = routeFound.getEndStopAt(index);
        LongSparseArray<RouteArrivals> directionalStops =
                route.getStopOffsets(routeFound.getDirectionAt(index));
        // Assumes both stops are present in the stop list for this direction.
        int startSegment = directionalStops.get(startStop.getId()).getSegmentIndex();
        int endSegment = directionalStops.get(endStop.getId()).getSegmentIndex();

        // If the end stop comes before the start stop on the path,
        // move the start to the path's beginning or the end to the path's end
        if(endSegment < startSegment) {
            if(startSegment == path.size() - 1)
                startSegment = 0;
            else
                endSegment = path.size() - 1;
        }

        // Both stops are snapped onto their segments so that the faded and solid lines meet
        // exactly at these points.
        LatLng startPosition = this.computeStopPoint(startStop.getPosition(),path,startSegment);
        LatLng endPosition = this.computeStopPoint(endStop.getPosition(),path,endSegment);

        // Draw inactive segment before start and after end
        int segmentStart, segmentStop;

        // A circular route fades the whole path. A non-circular one uses only its direction's
        // half: direction 1 runs 0..turn index, the other runs turn index..last point.
        if(route.isCircular()) {
            segmentStart = 0;
            segmentStop = path.size();
        } else {
            // Example with the split at 20 on a 50-point path: direction 1 fades within points 0
            // to 20, and any other direction within 20 to 49.
            segmentStart = routeFound.getDirectionAt(index) == 1 ? 0 : route.getDirectionSplit();
            segmentStop = routeFound.getDirectionAt(index) == 1 ? route.getDirectionSplit() : path.size() - 1;
        }

        // Pixel width scaled from 1.5 dp.
        float width = 1.5f * density;
        // With density 2 the width is 3 px, dashes 6 px and gaps 9 px.
        List<PatternItem> pattern = Arrays.asList(new Dash(2 * width), new Gap(3 * width));
        int color = ContextCompat.getColor(requireContext(),
                index == 0 ? R.color.markerColor1 : R.color.markerColor2);
        // Alpha 128 of 255 draws the faded parts at about half opacity.
        int fadedColor = ColorUtils.setAlphaComponent(color,128);

        // Draw dashed lines
        PolylineOptions segment = new PolylineOptions()
                .width(width)
                .pattern(pattern)
                .color(fadedColor);

        // Runs from the direction's first point through startSegment's own point to the snapped
        // start. If startSegment is below segmentStart, the loop adds nothing and this part is
        // only the snapped point.
        for(int i = segmentStart; i <= startSegment; i++)
            segment.add(path.getPoint(i).getPosition());
        segment.add(startPosition);

        map.addPolyline(segment);

        segment = new PolylineOptions()
                .width(width)
                .pattern(pattern)
                .color(fadedColor);

        segment.add(endPosition);
        // Mirrors the part before the start: from the snapped end through the points after
        // endSegment up to segmentStop.
        for(int i = endSegment+1; i <= segmentStop; i++)
            segment.add(path.getPoint(i).getPosition());
        map.addPolyline(segment);

        // Draw solid line
        segment = new PolylineOptions()
                .width(3 * density)
                .zIndex(1f)
                .color(color);

        // The line starts at the real stop, then goes through its snapped point and the path
        // points strictly after startSegment up to endSegment. This keeps the offset between a
        // stop and the route visible.
        segment.add(startStop.getPosition());
        segment.add(startPosition);
        for(int i = startSegment+1; i <= endSegment; i++)
            segment.add(path.getPoint(i).getPosition());
        segment.add(endPosition);
        segment.add(endStop.getPosition());
        map.addPolyline(segment);

        // Only the solid line's points are returned. onMapReady bounds the camera with them, so
        // faded parts can fall outside the first view.
        return segment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain map view model
        mapViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);

        // Fetch arguments
        Bundle args = getArguments();
        // The keys match those put by SearchResultsFragment for the map dialog.
        routeFound = args.getParcelable("route_found");
        // positionA and positionB go into the camera bounds and the markers without a null check,
        // so callers are expected to supply both.
        positionA = args.getParcelable("position_a");
        positionB = args.getParcelable("position_b");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The map can become ready after the view is gone. getViewLifecycleOwner would then throw,
        // so drawing is skipped.
        if(getView() == null) return;

        // Set embedded map configuration options
        googleMap.getUiSettings().setCompassEnabled(Settings.isMapRotationEnabled());
        // Compass and rotate gestures follow the stored rotation setting once. Unlike map type and
        // traffic below, they are not observed and stay fixed while this map is shown.
        googleMap.getUiSettings().setRotateGesturesEnabled(Settings.isMapRotationEnabled());
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);

        // Observing with the view lifecycle delivers the current value at once and stops when the
        // view is destroyed.
        mapViewModel.mapType.observe(getViewLifecycleOwner(),googleMap::setMapType);
        mapViewModel.trafficEnabled.observe(getViewLifecycleOwner(), googleMap::setTrafficEnabled);
        // Every marker click, on stops as well as on A and B, centres the map there and opens the
        // info window.
        googleMap.setOnMarkerClickListener(marker -> focusOnItem(googleMap, marker));

        // Create all map icons
        createMarkerIcons();

        // Draw route segments
        List<LatLng> pointsToBound = drawRouteSegment(googleMap,0).getPoints();
        // The second leg exists only for a transfer; its solid points join the first leg's so the
        // camera frames both rides.
        if (routeFound.isTransfer())
            pointsToBound.addAll(drawRouteSegment(googleMap,1).getPoints());

        // Include positions A and B in the bounds
        pointsToBound.add(positionA);
        // A and B are included so that the walks to the first stop and from the last stop are also
        // in view.
        pointsToBound.add(positionB);

        // Update viewport bounds
        googleMap.moveCamera(createBoundsUpdate(pointsToBound));

        // Draw marker icons
        BitmapIconBuilder builder = new BitmapIconBuilder(CityBusApplication.getInstance());
        builder.setStyle(1);
        BitmapDescriptor iconStartPoint = BitmapDescriptorFactory.fromBitmap(
                builder.makeIcon(getString(R.string.search_marker_name_a))
        );
        builder.setStyle(2);
        BitmapDescriptor iconEndPoint = BitmapDescriptorFactory.fromBitmap(
                builder.makeIcon(getString(R.string.search_marker_name_b))
        );

        // Start A - First stop
        googleMap.addPolyline(createPolyline(positionA,routeFound.getStartStopA().getPosition(),R.color.markerColor1));
        // A's connector uses the first leg's colour and B's uses the second leg's. zIndex 3 keeps
        // both markers above every stop marker, which use 1 or 2.
        googleMap.addMarker(new MarkerOptions()
                        .position(positionA)
                        .anchor(0.5f,0.5f)
                        .zIndex(3f)
                        .icon(iconStartPoint)
        );
        // End B - Final stop
        Stop endStop = routeFound.isTransfer() ? routeFound.getFinishStopB() : routeFound.getFinishStopA();
        // On a transfer trip B connects to the second leg's last stop; otherwise it connects to
        // the only leg's last stop.
        googleMap.addPolyline(createPolyline(positionB,endStop.getPosition(),R.color.markerColor2));
        googleMap.addMarker(new MarkerOptions()
                        .position(positionB)
                        .anchor(0.5f,0.5f)
                        .zIndex(3f)
                        .icon(iconEndPoint)
        );

        // If there is walking transfer between buses draw line
        if(routeFound.isTransfer() && !routeFound.getFinishStopA().equals(routeFound.getStartStopB())) {
            // Drawn only when the legs use two different transfer stops, since a single shared
            // stop needs no walk.
            googleMap.addPolyline(createPolyline(
                    routeFound.getFinishStopA().getPosition(),
                    routeFound.getStartStopB().getPosition(),R.color.markerColor3
            ));
        }

        // Collect stop ids shared by both route segments around the transfer point
        List<Long> sharedStopIds = findSharedStopIds();

        // Draw stops using color theme of active route
        drawStopMarkers(googleMap,0,sharedStopIds);
        // The shared ids were computed once for both calls: the first leg skips shared stops and
        // the second draws them, so each shared stop gets exactly one marker.
        if (routeFound.isTransfer()) {
            drawStopMarkers(googleMap,1,sharedStopIds);
        }
    }

    /**
     * Relies on getStopsByIds returning the stops in the same order and count as routeStopIds,
     * since i is compared with indices into routeStopIds. indexOf for the start and lastIndexOf
     * for the end take the widest range when an id repeats.
     */
    public void drawStopMarkers(GoogleMap map, int index, List<Long> sharedStopIds) {

        // firstRouteActive chooses between the first leg's icon set and the second leg's.
        boolean firstRouteActive = index == 0;

        // Fetch all stop ids for this route and direction
        ArrayList<Long> routeStopIds = routeFound.getRouteAt(index).getStopIds(routeFound.getDirectionAt(index));

        // Fetch stop entries from the database
        List<Stop> allStops = CityBusApplication.getDatabase().getStops(routeStopIds);

        // Range of stops that belong to the trip
        int startIndex = routeStopIds.indexOf(routeFound.getStartStopAt(index).getId());
        // Example: ids [4,8,15,16,23] with boarding at 8 and alighting at 16 give indexes 1 and 3,
        // so stops 8, 15 and 16 are inside the trip. A missing alighting id gives -1, which leaves
        // no stop inside the range.
        int endIndex = routeStopIds.lastIndexOf(routeFound.getEndStopAt(index).getId());

        // icon always ends up holding one of the five icon fields, so the zIndex test below puts
        // faded stops at 1 and all others at 2.
        for (int i = 0; i < allStops.size(); i++) {

            Stop stop = allStops.get(i);
            // Here isTransfer means a stop that both legs share, as found by findSharedStopIds,
            // not a transfer stop itself.
            boolean isTransfer = sharedStopIds.contains(stop.getId());

            // Shared stops are drawn with the second segment
            if (firstRouteActive && isTransfer)
                continue;

            // Choose icon
            BitmapDescriptor icon;
            // Inside the trip, the first leg uses routeIcon except at its end. That end uses
            // highlightIcon as the transfer point unless the trip is single-leg. On the second
            // leg, the start and shared stops are highlighted.
            if (i >= startIndex && i <= endIndex) {
                if (i == startIndex) {
                    icon = firstRouteActive ? routeIcon : highlightIcon;
                } else if (i == endIndex) {
                    // Example for a transfer trip: the first leg shows its boarding and middle
                    // stops with routeIcon and its exit with highlightIcon. The second leg shows
                    // its boarding stop with highlightIcon and its final stop with stopIcon. A
                    // single-leg trip ends with stopIcon.
                    icon = (routeFound.isSingleLeg() || index == 1) ? stopIcon : highlightIcon;
                } else {
                    icon = firstRouteActive ? routeIcon : (isTransfer ? highlightIcon : stopIcon);
                }
            } else {
                // Outside the trip, stops are faded per leg, except shared stops on the second
                // leg, which stay highlighted.
                icon = firstRouteActive ? fadedIconA : (!isTransfer ? fadedIconB : highlightIcon);
            }

            // Place the marker with the stop name as title
            map.addMarker(new MarkerOptions()
                            .position(stop.getPosition())
                            .anchor(0.5f, 0.5f)
                            .icon(icon)
                            .zIndex(icon.equals(fadedIconA) || icon.equals(fadedIconB) ? 1.0f : 2.0f)
                            .title(stop.getName())
            );
        }
    }

    /**
     * One drawable is recoloured in sequence, and each icon is rendered before the next change, so
     * the order of these calls matters. The normal icons need the ring fully opaque; the faded
     * ones hide the ring and halve the circle's alpha.
     */
    public void createMarkerIcons() {
        // Load the marker drawable and its layers
        LayerDrawable layerDrawable = (LayerDrawable) AppCompatResources.getDrawable(requireContext(),R.drawable.bg_marker_stops);
        GradientDrawable circle = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.circle);
        GradientDrawable ring = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.ring);

        // Prepare normal marker icons
        ring.setAlpha(255);

        circle.setColor(ContextCompat.getColor(requireContext(),R.color.markerColor1));
        // All three normal icons share this size; only the circle colour differs between them.
        routeIcon = UiUtils.toBitmapDescriptor(layerDrawable, 10,10);

        circle.setColor(ContextCompat.getColor(requireContext(),R.color.markerColor2));
        stopIcon = UiUtils.toBitmapDescriptor(layerDrawable, 10,10);

        circle.setColor(ContextCompat.getColor(requireContext(),R.color.markerColor3));
        highlightIcon = UiUtils.toBitmapDescriptor(layerDrawable, 10,10);

        // Prepare inactive marker icons
        int fadedIconSize = 8 - (int) Math.ceil(2f / UiUtils.getDensity(getContext()));
        // The faded size shrinks by ceil(2 / density): density 1 or 1.5 gives 6, and density 2 or
        // 3 gives 7.
        ring.setAlpha(0);
        circle.setAlpha(128);

        circle.setColor(ContextCompat.getColor(requireContext(),R.color.markerColor1));
        // fadedIconA marks the first leg's stops outside the ride, and fadedIconB marks the second
        // leg's.
        fadedIconA = UiUtils.toBitmapDescriptor(layerDrawable,fadedIconSize,fadedIconSize);

        circle.setColor(ContextCompat.getColor(requireContext(),R.color.markerColor2));
        fadedIconB = UiUtils.toBitmapDescriptor(layerDrawable,fadedIconSize,fadedIconSize);
    }

    /**
     * Collects stops next to the transfer that both legs pass in the same order, excluding the
     * transfer stops themselves. Example: A = [5,7,9,11] and B = [3,7,9,12] with the transfer at 9
     * give [7]. A single-leg trip gives an empty list.
     */
    public List<Long> findSharedStopIds() {

        List<Long> sharedStopIds = new ArrayList<>();
        int exitIndex, entranceIndex;

        if(!routeFound.isTransfer())
            return sharedStopIds;

        // Find indexes of transfer points
        List<Long> stopIdsA = routeFound.getRouteA().getStopIds(routeFound.getDirectionAt(0));
        List<Long> stopIdsB = routeFound.getRouteB().getStopIds(routeFound.getDirectionAt(1));
        exitIndex = stopIdsA.indexOf(routeFound.getFinishStopA().getId());
        // indexOf takes the first occurrence if a transfer stop repeats on its route.
        entranceIndex = stopIdsB.indexOf(routeFound.getStartStopB().getId());

        // Scan back from the transfer point while stops are the same
        int index = 1;
        // The scan starts one step away from the transfer, so the transfer stops themselves never
        // enter the list. It stops at the first mismatch or at the start of either list.
        while (exitIndex - index >= 0 && entranceIndex - index >= 0 && stopIdsA.get(exitIndex - index).equals(stopIdsB.get(entranceIndex - index))) {
            sharedStopIds.add(stopIdsA.get(exitIndex - index));
            index++;
        }

        // Scan forward while stops are the same
        index = 1;
        // Example: A = [1,9,4,6] and B = [9,4,6,2] with the transfer at 9 find nothing backward,
        // then 4 and 6 forward, giving [4,6].
        while (exitIndex + index < stopIdsA.size() && entranceIndex + index < stopIdsB.size() && stopIdsA.get(exitIndex + index).equals(stopIdsB.get(entranceIndex + index))) {
            sharedStopIds.add(stopIdsA.get(exitIndex + index));
            index++;
        }

        return sharedStopIds;
    }

    @Override
    public void onDestroyView() {
        // Do not cache these bitmaps
        this.routeIcon = null;
        this.stopIcon = null;
        this.highlightIcon = null;
        this.fadedIconA = null;
        this.fadedIconB = null;
        // Inherit default behavior
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Only the dialog's button1 dismisses; other clicks are ignored.
        if(v.getId() == android.R.id.button1)
            dismiss();
    }
}
