/*
 * Lets the user choose a start point A and an end point B by tapping the map, moving a marker,
 * picking an address suggestion or using the device location, then opens RoutesSearchFragment with
 * both points. Points and address texts live in RoutesSearchViewModel as origin, destination,
 * startText and endText; observers turn them into field text and into a marker plus radius circle
 * per point. onCreate fetches the view models, onCreateView wires the text fields and buttons, and
 * onMapReady wires everything that needs the map, which stays null until then. A bounds stream
 * loads stop markers for the visible area, and every subscription is collected in disposables and
 * ended in k().
 */
package ua.in.citybus.routessearch;

import android.Manifest;
import android.arch.lifecycle.t;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.l;
import android.support.v4.app.r;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.i;
import com.google.android.gms.maps.f;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.j;
import com.google.android.gms.maps.model.k;

import io.b.d.g;
import io.b.f_2;
import io.b.g_2;
import io.b.h_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Stop;
import ua.in.citybus.tracking.MapViewModel;
import ua.in.citybus.tutorial.TutorialManager;
import ua.in.citybus.utils.MarkerIcon;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.Utils;

/**
 * The dismiss listener refreshes the circles after the config dialog closes, the click listener
 * serves the buttons and menu items, and f supplies the onMapReady callback overridden below.
 */
public class SearchMapFragment extends BaseFragment implements
        DialogInterface.OnDismissListener, View.OnClickListener, f {

    /**
     * Null until onMapReady assigns it; setPoint, moveCameraToPoint and
     * SearchMarker.updatePosition check for null before using it.
     */
    private com.google.android.gms.maps.c_2 map;
    private MapViewModel mapViewModel;
    private RoutesSearchViewModel routesSearchViewModel;
    /**
     * Icon for stop markers, built once in onMapReady at 12 by 12 from bg_marker_stops.
     */
    private com.google.android.gms.maps.model.a_2 markerIcon;
    private View headerView;
    private View footerView;
    /**
     * markerA follows origin (index 0) and markerB follows destination (index 1); each owns its
     * own marker, circle and icon.
     */
    private SearchMarker markerA = new SearchMarker(R.color.markerColor1);
    private SearchMarker markerB = new SearchMarker(R.color.markerColor2);
    /**
     * Every subscription made in this fragment is added here so k() can end them together.
     */
    private io.b.b.a_2 disposables = new io.b.b.a_2();
    /**
     * Stop markers keyed by stop id, replaced as a whole by updateStopMarkers and emptied by
     * onBoundsChanged when zoomed out.
     */
    private android.support.v4.h.f<j> stopMarkers = new android.support.v4.h.f<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_map, container, false);
        RemoteConfig.logScreen(q(), "search");

        // The map is a child fragment placed in map_container; registering this class on it is
        // what later leads to onMapReady.
        l fm = v();
        com.google.android.gms.maps.i mapFragment = com.google.android.gms.maps.i.f();
        fm.a()
                .b(R.id.map_container, mapFragment, "search_map_fragment")
                .c();
        mapFragment.a(this);

        AutoCompleteTextView searchA = (AutoCompleteTextView) view.findViewById(R.id.search_address_a);
        AutoCompleteTextView searchB = (AutoCompleteTextView) view.findViewById(R.id.search_address_b);
        headerView = view.findViewById(R.id.search_header);
        footerView = view.findViewById(R.id.search_footer);

        // Both flags start true so shouldSearch drops the first text change on each field instead
        // of sending it to place search.
        routesSearchViewModel.startSet = true;
        routesSearchViewModel.endSet = true;

        // The resource stores south, west, north and east in hundredths of a degree, so a stored
        // 1234 becomes 12.34.
        int[] bounds = t().getIntArray(R.array.search_city_bounds);
        LatLng southWest = new LatLng(bounds[0] / 100.0, bounds[1] / 100.0);
        LatLng northEast = new LatLng(bounds[2] / 100.0, bounds[3] / 100.0);
        LatLngBounds cityBounds = new LatLngBounds(southWest, northEast);

        // Typing queries places limited to cityBounds; choosing one of the shown suggestions is
        // handled by bindPredictionSearch.
        bindPlaceSearch(searchA, cityBounds);
        bindPlaceSearch(searchB, cityBounds);

        bindPredictionSearch(searchA);
        bindPredictionSearch(searchB);

        view.findViewById(R.id.search_clear_a).setOnClickListener(this);
        view.findViewById(R.id.search_clear_b).setOnClickListener(this);
        view.findViewById(R.id.search_a).setOnClickListener(this);
        view.findViewById(R.id.search_b).setOnClickListener(this);

        LinearLayout menu = (LinearLayout) view.findViewById(R.id.search_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            menu.getChildAt(i).setOnClickListener(this);
        }

        // Text written to the view model by a place pick, swap or clear is copied into the fields;
        // an equal text is not written again, so no extra text change reaches shouldSearch.
        routesSearchViewModel.startText
                .a(l(), text -> setAddressTextStatic(searchA, text));
        routesSearchViewModel.endText
                .a(l(), text -> setAddressText(searchB, text));

        return view;
    }

    /**
     * Each chosen suggestion is turned into its place id, looked up through getPredictions on a
     * separate scheduler, and handed back on another scheduler to onPlaceSelected; lookup errors
     * are dropped.
     */
    private void bindPredictionSearch(AutoCompleteTextView editText) {
        f_2 places = com.a.a.b.d.a(editText)
                .b(action -> itemText(editText, action))
                .a(io.b.h.a_2.b())
                .a((io.b.d.e) ((io.b.d.e<String, f_2>) text -> getPredictions(text)))
                .a(io.b.a.b.a_2.a())
                .f();

        disposables.a(places.a(
                (io.b.d.d<com.google.android.gms.location.places.e>) result -> onPlaceSelected(editText, result),
                (io.b.d.d<Throwable>) error -> ignoreErrorQuietly(error)));
    }

    /**
     * Reads the Prediction at the position carried by action from the adapter that showPredictions
     * installed, and returns its placeId rather than the text shown.
     */
    private static String itemText(AutoCompleteTextView editText, com.a.a.b.a_2 action) {
        Prediction prediction = (Prediction) editText.getAdapter().getItem(
                action.c());
        return prediction.placeId;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is used by both permission requests in this class; a grant of either the fine or
        // the coarse permission is enough, and it is applied only when the map already exists.
        if (requestCode == 1) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                if (map != null) {
                    map.b(true);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapViewModel = t.a(s()).a(MapViewModel.class);
        routesSearchViewModel = t.a(this).a(RoutesSearchViewModel.class);

        // Slide transitions need API 21, so older devices keep the default animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slideTransition = new Slide(Gravity.BOTTOM);

            this.a(slideTransition);
            this.b(slideTransition);
        }
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.c_2 googleMap) {
        // When B() returns null nothing is wired and map stays null, so code guarded by map null
        // checks keeps skipping the map.
        if (B() == null) return;

        this.map = googleMap;

        // zoomLevel and followEnabled from the map view model are passed straight on to the map.
        mapViewModel.zoomLevel.a(l(), googleMap::a);
        mapViewModel.followEnabled.a(l(), googleMap::a);

        // Both of these calls follow the single map rotation setting.
        googleMap.c().b(Settings.isMapRotationEnabled());
        googleMap.c().d(Settings.isMapRotationEnabled());
        googleMap.c().a(true);
        googleMap.c().c(true);

        // Permission is requested only when neither fine nor coarse location is held; the answer
        // comes back to onRequestPermissionsResult with code 1.
        if (android.support.v4.app.a_2.a(q(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && android.support.v4.app.a_2.a(q(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            a(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            }, 1);
        } else {
            googleMap.b(true);
        }

        routesSearchViewModel.zoomLevel.a(l(), zoom -> onZoomChanged(zoom));

        // A camera saved by onMapIdle wins, so coming back to this screen keeps the last view; the
        // stored settings position is used only when none was saved.
        CameraPosition currentPosition = routesSearchViewModel.cameraPosition.a();
        if (currentPosition == null) {
            currentPosition = Settings.getCameraPosition();
        }

        googleMap.a(com.google.android.gms.maps.b_2.a(currentPosition));
        routesSearchViewModel.cameraPosition.a(l(),
                position -> onCameraChanged(position));

        markerIcon = Utils.toMarkerIcon(
                android.support.v7.c.a.a_2
                        .b(q(), R.drawable.bg_marker_stops),
                12, 12);

        MarkerIcon icon = new MarkerIcon(q());

        // One MarkerIcon is reused, so each theme must be applied right before its own render:
        // theme 1 for A, theme 2 for B.
        icon.applyTheme(1);
        markerA.icon = com.google.android.gms.maps.model.b_2.a(
                icon.render(
                        a(R.string.search_marker_name_a)));

        icon.applyTheme(2);
        markerB.icon = com.google.android.gms.maps.model.b_2.a(
                icon.render(
                        a(R.string.search_marker_name_b)));

        // The marker icons above must exist before these observers fire, because updatePosition
        // uses icon when it first adds a marker.
        routesSearchViewModel.origin.a(l(), this::updateMarkerA);
        routesSearchViewModel.destination.a(l(), this::updateMarkerB);

        // The first callback hides the circle of the marker involved; the third stores that
        // marker's new position as a point with no name. Any marker other than markerA counts as
        // markerB.
        googleMap.a(new com.google.android.gms.maps.c_2.e() {
            @Override
            public void a(j marker) {
                SearchMarker activeMarker = marker.equals(markerA.marker) ? markerA : markerB;
                if (activeMarker.circle != null) {
                    activeMarker.circle.a(false);
                }
            }

            @Override
            public void b(j marker) {
            }

            @Override
            public void c(j marker) {
                setPoint(marker.equals(markerA.marker) ? 0 : 1, marker.b(), null);
            }
        });

        // Each time the map goes idle onMapIdle emits the visible bounds; emissions are limited
        // over 500 ms, dropped by onBoundsChanged unless zoomed in, turned into a database query
        // by loadStopsInBounds and drawn by updateStopMarkers, with errors ignored.
        disposables.a(f_2.a((h_2<LatLngBounds>) this::scheduleBoundsUpdate)
                .b(io.b.a.b.a_2.a())
                .c(500, TimeUnit.MILLISECONDS)
                .a(io.b.a.b.a_2.a())
                .a((g<LatLngBounds>) this::onBoundsChanged)
                .a(io.b.h.a_2.a())
                .b(SearchMapFragment::loadStopsInBounds)
                .a(io.b.a.b.a_2.a())
                .a(
                        this::updateStopMarkers,
                        SearchMapFragment::ignoreError));

        googleMap.a((com.google.android.gms.maps.c_2.c_3) this::onCameraChanged);
        googleMap.a(this::onMarkerClick);

        // Runs last, so the tutorial's sample points get markers through the observers registered
        // above.
        showTutorial();
    }

    /**
     * Called when the bounds stream is subscribed; from then on each idle event from the map
     * pushes bounds into this emitter.
     */
    private void scheduleBoundsUpdate(g_2 emitter) {
        map.a(() -> onMapIdle(emitter));
    }

    private void onMapIdle(g_2 emitter) {
        // Saving the camera here is what lets onMapReady restore it later.
        routesSearchViewModel.cameraPosition.a(map.a());

        LatLngBounds bounds = map.d().a().e;
        emitter.a(bounds);
    }

    // Stops are only shown when zoomed in; otherwise their markers are removed
    private boolean onBoundsChanged(LatLngBounds bounds) {
        // Example: a value of 16 keeps the bounds flowing and the stops load; 15 or less removes
        // every stop marker and stops this emission before the database query.
        boolean panelVisible = map.a().b > 15;
        if (!panelVisible) {
            for (int i = 0; i < stopMarkers.b(); i++) {
                stopMarkers.c(i).a();
            }
            stopMarkers.c();
        }
        return panelVisible;
    }

    /**
     * Failed place lookups are dropped without any message.
     */
    private static void ignoreErrorQuietly(Throwable ignored) {
    }

    private static void ignoreError(Throwable ignored) {
    }

    /**
     * The circles are first refreshed for the new camera; a position equal to the current one
     * causes no move, so calls carrying the map's own position only refresh.
     */
    private void onCameraChanged(CameraPosition position) {
        markerA.refresh(map);
        markerB.refresh(map);

        if (position != null && !map.a().equals(position)) {
            map.b(com.google.android.gms.maps.b_2.a(position));
        }
    }

    private void onZoomChanged(Integer zoom) {
        markerA.updateRadius(zoom, map);
        markerB.updateRadius(zoom, map);
    }

    /**
     * Fills A first, then B, and ignores the tap once both are set. Example: origin set and
     * destination null makes the tap index 1.
     */
    public void setPointFromTap(LatLng position) {
        int pointIndex = 0;

        if (routesSearchViewModel.origin.a() != null) {
            if (routesSearchViewModel.destination.a() != null) {
                return;
            }
            pointIndex = 1;
        }

        setPoint(pointIndex, position, null);
    }

    /**
     * One suggestion row; toString returns primaryText, so that is what the field shows when the
     * row is chosen.
     */
    private static class Prediction {
        final String placeId;
        final String primaryText;
        final String secondaryText;

        Prediction(String placeId, String primaryText, String secondaryText) {
            this.placeId = placeId;
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
        }

        @Override
        public String toString() {
            return primaryText;
        }
    }

    @Override
    public int getTabType() {
        return 3;
    }

    private static void setAddressText(AutoCompleteTextView textView, String text) {
        if (!textView.getText().toString().equals(text)) {
            textView.setText(text);
        }
    }

    private static void setAddressTextStatic(AutoCompleteTextView textView, String text) {
        if (!textView.getText().toString().equals(text)) {
            textView.setText(text);
        }
    }

    /**
     * Runs on the background scheduler of the bounds stream; the raw list holds Stop objects that
     * updateStopMarkers casts back.
     */
    private static List loadStopsInBounds(LatLngBounds bounds) {
        return CityBusApplication.getInstance().getDbHelper().getStopsInBounds(bounds);
    }

    /**
     * Wraps the lookup of a chosen place id, waited on for up to 20 seconds, into a stream for
     * bindPredictionSearch.
     */
    private f_2 getPredictions(String query) {
        com.google.android.gms.common.api.f client = routesSearchViewModel.getPlacesClient();
        return f_2.a(
                i.c.a(client, query)
                        .a(20, TimeUnit.SECONDS));
    }

    private void onPlaceSelected(AutoCompleteTextView editText, com.google.android.gms.location.places.e result) {
        // When the status check passes the first place is used; the flag is set before setPoint so
        // that the text change caused by writing the place name is not searched again.
        if (result.a().d()) {
            com.google.android.gms.location.places.d prediction = result.b(0);
            if (editText.getId() == R.id.search_address_a) {
                routesSearchViewModel.startSet = true;
                setPoint(0, prediction.b(), prediction.a()
                        .toString());
            } else {
                routesSearchViewModel.endSet = true;
                setPoint(1, prediction.b(), prediction.a()
                        .toString());
            }
            Utils.hideKeyboard(editText);
        } else {
            Utils.showToast(q(), a(R.string.search_service_unavailable), Toast.LENGTH_LONG);
        }

        // Called on both branches, after the result has been read.
        result.y_();
    }

    /**
     * Index 0 writes origin and 1 writes destination; the observers registered in onMapReady then
     * move the matching marker.
     */
    private void setPoint(int index, LatLng position, String fullName) {
        android.arch.lifecycle.m<LatLng> target = index == 0
                ? routesSearchViewModel.origin : routesSearchViewModel.destination;
        target.a(position);
        // Nearby stops are loaded only for points without a name: taps, marker moves, the current
        // location and the tutorial. Points picked from place search keep their name as the text.
        if (fullName == null) {
            routesSearchViewModel.loadNearbyStops(position, index);
        } else {
            (index == 0 ? routesSearchViewModel.startText : routesSearchViewModel.endText).a(fullName);
        }

        // Before the map is ready only the point is stored; onMapReady shows its marker.
        if (map == null) return;
        LatLngBounds screenBounds = map.d().a().e.b(position);
        // Example: a 1080 by 1920 screen at density 2 gives paddingX 1080 and paddingY 1920 minus
        // 320, which is 1600.
        int paddingX = t().getDisplayMetrics().widthPixels;
        int paddingY = t().getDisplayMetrics().heightPixels -
                (int) (160 * t().getDisplayMetrics().density);

        map.b(com.google.android.gms.maps.b_2.a(screenBounds, paddingX, paddingY, 0));
    }

    /**
     * A null origin, from a clear or a swap with an empty B, removes the marker and its circle.
     */
    private void updateMarkerA(LatLng position) {
        if (position == null) {
            markerA.clear();
        } else {
            markerA.updatePosition(position, map, q());
        }
    }

    private void updateMarkerB(LatLng position) {
        if (position == null) {
            markerB.clear();
        } else {
            markerB.updatePosition(position, map, q());
        }
    }

    /**
     * 0 selects origin and 1 destination; nothing happens if the map is missing or the point is
     * unset.
     */
    private void moveCameraToPoint(int marker) {
        LatLng position = (marker == 0
                ? routesSearchViewModel.origin
                : routesSearchViewModel.destination).a();
        if (map != null && position != null) {
            map.b(com.google.android.gms.maps.b_2.a(position));
        }
    }

    /**
     * Needs both the activity, cast to MainActivity, and the view, since the tips are anchored to
     * search_panel and search_menu.
     */
    private void showTutorial() {
        if (s() == null || B() == null) return;

        TutorialManager notifier = ((MainActivity) s()).getNotifier();
        if (notifier.shouldShowSearchFindTip()) {
            // Two fixed sample points are set with no name, so nearby stops load for each just as
            // for taps.
            setPoint(0, new LatLng(49.83769989013672, 23.997400283813477), null);
            setPoint(1, new LatLng(49.84550094604492, 24.026100158691406), null);
            notifier.showSearchTips(B().findViewById(R.id.search_panel),
                    B().findViewById(R.id.search_menu), this);
        }
    }

    /**
     * Clicking A or B only centers the map on it; clicking any other marker, such as a stop, sets
     * the next free point at that marker as setPointFromTap does.
     */
    private boolean onMarkerClick(j marker) {
        if (marker.equals(markerA.marker) || marker.equals(markerB.marker)) {
            map.b(com.google.android.gms.maps.b_2.a(marker.b()));
        } else {
            setPointFromTap(marker.b());
        }
        return true;
    }

    /**
     * Only points that already have a circle are refreshed after the dialog closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (markerA.circle != null) {
            markerA.refresh(map);
        }
        if (markerB.circle != null) {
            markerB.refresh(map);
        }
    }

    /**
     * Stops already shown keep their markers and move into newMarkers; new stops get a flat marker
     * centered on the stop; whatever is left in the old collection afterwards belongs to stops no
     * longer returned.
     */
    private void updateStopMarkers(List stops) {
        android.support.v4.h.f<j> newMarkers = new android.support.v4.h.f<>(stops.size());
        for (Object obj : stops) {
            Stop stop = (Stop) obj;
            long id = stop.getId();
            if (stopMarkers.d(id) < 0) {
                j marker = map.a(new k()
                        .a(stop.getPosition())
                        .a(markerIcon)
                        .a(0.0f)
                        .a(0.5f, 0.5f));

                newMarkers.b(id, marker);
            } else {
                j marker = stopMarkers.a(id);
                newMarkers.b(id, marker);
                stopMarkers.b(id);
            }
        }

        // These are the leftover markers of stops outside the new result, so they are removed
        // before the collection is replaced.
        for (int i = 0; i < stopMarkers.b(); i++) {
            j marker = stopMarkers.c(i);
            marker.a();
        }
        stopMarkers = newMarkers;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clears both texts and both points; the null points make the observers remove both
            // markers and circles.
            case R.id.search_clear:
                routesSearchViewModel.startText.a("");
                routesSearchViewModel.endText.a("");
                routesSearchViewModel.origin.a((LatLng) null);
                routesSearchViewModel.destination.a((LatLng) null);
                break;

            case R.id.search_clear_a:
                routesSearchViewModel.startText.a("");
                routesSearchViewModel.origin.a((LatLng) null);
                break;

            case R.id.search_clear_b:
                routesSearchViewModel.endText.a("");
                routesSearchViewModel.destination.a((LatLng) null);
                break;

            // Without permission the request is made and the action stops here, so the user has to
            // press the button again after granting.
            case R.id.search_current:
                if (android.support.v4.app.a_2.a(q(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && android.support.v4.app.a_2.a(q(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    a(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    }, 1);

                    return;
                }

                // The task result is handled by onLastLocation, which expects a Location.
                com.google.android.gms.d.g task =
                        com.google.android.gms.location.f.a(q()).g();
                if (task != null) {
                    task.a(s(), (com.google.android.gms.d.c_2<Object>) completedTask -> onLastLocation(completedTask));
                }
                break;

            case R.id.search_config:
                // The dialog targets this fragment with request code 1 and is shown only when u()
                // is non-null and u().g() is false.
                Bundle configOptions = SearchConfigDialog.createArguments(view);
                SearchConfigDialog dialog = new SearchConfigDialog();
                dialog.a(this, 1);
                dialog.g(configOptions);

                l fm = u();
                if (fm != null && !fm.g()) {
                    dialog.a(fm, "search_config_dialog");
                }
                break;

            case R.id.search_a:
                moveCameraToPoint(0);
                break;

            case R.id.search_b:
                moveCameraToPoint(1);
                break;

            case R.id.search_swap:
                swapPoints();
                break;

            case R.id.search_find:
                openRoutesList();
                break;
        }
    }

    private void swapPoints() {
        // Swapping needs both markers on the map; both flags are set so the two field updates from
        // the swapped text are not searched.
        if (markerA.marker == null || markerB.marker == null) {
            return;
        }

        routesSearchViewModel.startSet = true;
        routesSearchViewModel.endSet = true;

        // The start values are saved first because the next two lines overwrite them.
        String startText = routesSearchViewModel.startText.a();
        LatLng startPosition = routesSearchViewModel.origin.a();
        routesSearchViewModel.startText.a(routesSearchViewModel.endText.a());
        routesSearchViewModel.origin.a(routesSearchViewModel.destination.a());
        routesSearchViewModel.endText.a(startText);
        routesSearchViewModel.destination.a(startPosition);
    }

    /**
     * Both points are required; the address texts are passed as the view model holds them at this
     * moment.
     */
    public void openRoutesList() {
        LatLng origin = routesSearchViewModel.origin.a();
        LatLng destination = routesSearchViewModel.destination.a();
        if (origin == null || destination == null) {
            Utils.showToast(q(),
                    a(R.string.search_two_points_required),
                    Toast.LENGTH_SHORT);
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putParcelable("position_a", origin);
        arguments.putParcelable("position_b", destination);
        arguments.putString("address_a", routesSearchViewModel.startText.a());
        arguments.putString("address_b", routesSearchViewModel.endText.a());

        RoutesSearchFragment routesSearchFragment = new RoutesSearchFragment();
        routesSearchFragment.g(arguments);
        l fragmentManager = u();
        if (fragmentManager != null) {
            // Header and footer get shared transition names so they carry over into
            // RoutesSearchFragment; the transaction is added to the back stack under the same tag,
            // so going back returns here.
            String headerTransitionName = a(R.string.transition_search_header);
            String footerTransitionName = a(R.string.transition_search_footer);
            android.support.v4.view.u.a(headerView, headerTransitionName);
            android.support.v4.view.u.a(footerView, footerTransitionName);

            r transaction = fragmentManager.a();
            transaction.a(headerView, headerTransitionName);
            transaction.a(footerView, footerTransitionName);
            transaction
                    .b(R.id.fragment_container, routesSearchFragment, "routes_search_list_fragment")
                    .a("routes_search_list_fragment")
                    .c();
        }
    }

    @Override
    public void k() {
        // Markers and circles are removed and the collected subscriptions ended before the map and
        // the superclass are handled.
        markerA.clear();
        markerB.clear();
        disposables.c();
        if (map != null) {
            map.b();
        }
        super.k();
    }

    /**
     * Text changes are limited over one second, filtered by shouldSearch, searched within bounds
     * through searchPlaces on another scheduler, and shown by showPredictions; any error shows the
     * service unavailable toast.
     */
    private void bindPlaceSearch(AutoCompleteTextView editText, LatLngBounds cityBounds) {
        f_2 suggestions = com.a.a.b.e.a(editText)
                .c(1000, TimeUnit.MILLISECONDS)
                .a((g<CharSequence>) action -> shouldSearch(editText, action))
                .b(CharSequence::toString)
                .a(io.b.h.a_2.b())
                .a((io.b.d.e) ((io.b.d.e<String, f_2>) query -> searchPlaces(cityBounds, query)))
                .a(io.b.a.b.a_2.a())
                .f();

        disposables.a(suggestions
                .a(
                        (io.b.d.d<com.google.android.gms.location.places.b_2>) buffer -> showPredictions(editText, buffer),
                        (io.b.d.d<Throwable>) error -> showServiceError(error)));
    }

    // A text change caused by setting the address programmatically is skipped once
    private boolean shouldSearch(AutoCompleteTextView editText, CharSequence action) {
        // Example: after a place pick sets startSet, the text change it causes returns false and
        // resets the flag; the next typed change is then searched if at least 3 characters long,
        // so ab is skipped and abc is searched.
        if (editText.getId() == R.id.search_address_a
                && routesSearchViewModel.startSet) {
            routesSearchViewModel.startSet = false;
            return false;
        }
        if (editText.getId() == R.id.search_address_b
                && routesSearchViewModel.endSet) {
            routesSearchViewModel.endSet = false;
            return false;
        }

        return action.length() >= 3;
    }

    private f_2 searchPlaces(LatLngBounds bounds, String query) {
        com.google.android.gms.common.api.f client = routesSearchViewModel.getPlacesClient();
        // The filter is built from the values UA and 2 and is applied together with the city
        // bounds.
        AutocompleteFilter filter = new AutocompleteFilter.a_2()
                .a("UA")
                .a(2)
                .a();

        return f_2.a(
                i.c
                        .a(client, query, bounds, filter)
                        .a(20, TimeUnit.SECONDS));
    }

    private void showServiceError(Throwable ignored) {
        Utils.showToast(q(),
                a(R.string.search_service_unavailable),
                Toast.LENGTH_LONG);
    }

    private void showPredictions(AutoCompleteTextView editText,
                                 com.google.android.gms.location.places.b_2 buffer) {
        // On success every suggestion becomes a Prediction, with primary and secondary text read
        // from it, and a new adapter replaces the old one.
        if (buffer.a().d()) {
            List<Prediction> predictions = new ArrayList<>();
            for (int i = 0; i < buffer.b(); i++) {
                com.google.android.gms.location.places.a_2 prediction = buffer.b(i);
                String secondaryText = prediction.b(null).toString();

                predictions.add(
                        new Prediction(
                                prediction.a(),
                                prediction.a(null).toString(),
                                secondaryText));
            }

            PredictionAdapter adapter = new PredictionAdapter(
                    q(),
                    R.layout.fragment_search_predictions_list_item,
                    predictions
            );
            editText.setAdapter(adapter);

            String enteredText = editText.getText().toString();
            // When the first suggestion's primary text already equals the field text, as happens
            // right after a pick, the list is closed instead of reopened.
            if (predictions.size() >= 1
                    && enteredText.equals(predictions.get(0).primaryText)) {
                editText.dismissDropDown();
            } else {
                editText.showDropDown();
            }

        } else {
            editText.dismissDropDown();
            Utils.showToast(q(),
                    a(R.string.search_service_unavailable),
                    Toast.LENGTH_LONG);
        }
        // Called on both branches, after every suggestion has been copied.
        buffer.y_();
    }

    /**
     * Shows primary text in the name view and secondary text in the location view, reusing
     * convertView when one is given.
     */
    private static class PredictionAdapter
            extends ArrayAdapter<Prediction> {
        private Context context;
        private int layoutRes;
        private List<Prediction> items;

        PredictionAdapter(Context context, int layoutRes, List<Prediction> items) {
            super(context, layoutRes, items);
            this.context = context;
            this.layoutRes = layoutRes;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                view = layoutInflater.inflate(layoutRes, parent, false);
            }

            TextView primaryText = (TextView) view.findViewById(R.id.name);
            TextView secondaryText = (TextView) view.findViewById(R.id.location);
            primaryText.setText(items.get(position).primaryText);
            secondaryText.setText(items.get(position).secondaryText);

            return view;
        }
    }

    private void onLastLocation(com.google.android.gms.d.g task) {
        // The task must succeed with a non-null result; the location is then placed like a tap,
        // filling A or B, and is ignored when both are set.
        if (task.b() && task.d() != null) {
            Location location = (Location) task.d();
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            setPointFromTap(position);
        } else {
            Utils.showToast(q(),
                    a(R.string.search_no_location_message),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Marker and circle are created on the first position and removed again by clear, so after
     * clear the next updatePosition builds them anew.
     */
    private static class SearchMarker {
        int colorRes;
        /**
         * Starts from the saved search radius and changes through updateRadius.
         */
        int radius = Settings.getSearchRadius();
        j marker;
        com.google.android.gms.maps.model.e circle;
        com.google.android.gms.maps.model.a_2 icon;

        SearchMarker(int markerColor) {
            this.colorRes = markerColor;
        }

        public void clear() {
            if (marker != null) {
                marker.a();
                marker = null;
            }
            if (circle != null) {
                circle.a();
                circle = null;
            }
        }

        void updateRadius(int radius, com.google.android.gms.maps.c_2 map) {
            this.radius = radius;
            refresh(map);
        }

        // The circle is only visible when zoomed in far enough for its radius
        void refresh(com.google.android.gms.maps.c_2 map) {
            if (circle != null) {
                circle.a(radius);
                // The circle shows only when the camera value exceeds 14.2 minus log2(radius /
                // 100). Example: radius 400 gives 14.2 minus 2, so it shows above 12.2; radius 100
                // shows above 14.2.
                circle.a(map.a().b > ((14.2 - Math.log(radius / 100.0f) / Math.log(2))));
            }
        }

        void updatePosition(LatLng position,
                            com.google.android.gms.maps.c_2 map,
                            Context context) {
            // Returns early on any null argument, so a point set before the map exists gets no
            // marker here.
            if (position == null || map == null || context == null) {
                return;
            }

            // The first call adds the marker using icon, which must already be set; later calls
            // only move it.
            if (marker == null) {
                marker = map.a(new k()
                        .a(position)
                        .a(true)
                        .a(0.5f, 0.5f)
                        .a(icon)
                        .a(1.0f));
            } else {
                marker.a(position);
            }

            // The circle is drawn in the point's color, with faded derived from that color and 64,
            // and later calls only move its center.
            if (circle == null) {
                int color = android.support.v4.a.a_2.c(context, colorRes);
                int faded = android.support.v4.graphics.a_2.b(color, 64);
                circle = map.a(new com.google.android.gms.maps.model.f()
                        .a(position)
                        .a((double) this.radius)
                        .a(0.0f)
                        .a(color)
                        .b(faded));
            } else {
                circle.a(position);
            }

            // Applies radius and visibility at once for the current camera.
            refresh(map);
        }
    }
}
