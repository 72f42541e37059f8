package search;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.u_2;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import app.resources.BackHandlingFragment;

import dialog.BaseDialogFragment;

import g8.h_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import m4.f_2;

import u4.o_2;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;
import ua.in.citybus.views.MapScaleView;

import app.settings.Analytics;
import app.settings.BitmapIconBuilder;
import app.settings.CityRepository;
import app.settings.Settings;
import app.settings.UiUtils;

public class SearchFragment extends BackHandlingFragment implements f_2, View.OnClickListener, DialogInterface.OnDismissListener {
    private final static int TYPE_INSTANT = 1;
    private final static int TYPE_FULL = 2;
    private final static int TYPE_AUTOCOMPLETE = 3;

    private m4.c_2 map;
    private MapScaleView scaleView;
    private View locationContainer;
    private o4.a_2 stopIcon;
    private RectangularBounds bounds;
    private AddressSearchViewModel viewModel;
    private PlacesClient placesClient;

    private final l.d_2<o4.k_2> markers = new l.d_2<>();
    private final MarkerHolder markerA = new MarkerHolder(R.color.markerColor1);
    private final MarkerHolder markerB = new MarkerHolder(R.color.markerColor2);

    private final k8.a_2 disposables = new k8.a_2();

    @Override
    public int getScreenId() {
        return 3;
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.search_a) {
            moveCameraToPoint(0);
        } else if (viewId == R.id.search_b) {
            moveCameraToPoint(1);
        } else if (viewId == R.id.search_clear_a) {
            viewModel.addressA.n("");
            viewModel.positionA.n(null);
        } else if (viewId == R.id.search_clear_b) {
            viewModel.addressB.n("");
            viewModel.positionB.n(null);
        } else if (viewId == R.id.search_config) {
            final Bundle arguments = BaseDialogFragment.createArguments(v);
            final SearchConfigDialog fragment = new SearchConfigDialog();
            fragment.setTargetFragment(this, 1);
            fragment.setArguments(arguments);

            // The dialog is shown only while the fragment is added and K0() is false.
            if (isAdded() && !getParentFragmentManager().K0()) {
                fragment.w(getParentFragmentManager(), "search_config_dialog");
            }
        } else if (viewId == R.id.search_clear) {
            viewModel.addressA.n("");
            viewModel.addressB.n("");
            viewModel.positionA.n(null);
            viewModel.positionB.n(null);
        } else if (viewId == R.id.search_current) {
            final Context context = getContext();
            // With neither permission granted, the request is made and this tap ends. The location
            // is read only on a later tap.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                return;
            }

            final u4.l_2<Location> task = l4.h_2.b(context).l();
            if (task != null) {
                task.b(getActivity(), this::onLocationResult);
            }
        } else if (viewId == R.id.search_swap) {
            swapAddresses();
        } else if (viewId == R.id.search_find) {
            openRoutes();
        } else if (viewId == R.id.btn_location) {
            final FragmentActivity activity = getActivity();
            if (activity != null
                    && (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                UiUtils.moveToMyLocation(activity, map);
            }
        } else if (viewId == R.id.btn_zoom_in) {
            if (map == null) {return;}
            map.d(m4.b_2.f());
        } else if (viewId == R.id.btn_zoom_out) {
            if (map == null) {return;}
            map.d(m4.b_2.g());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(AddressSearchViewModel.class);
        final MainActivity activity = (MainActivity) getActivity();
        // Transitions are set unless the ad helper can show the search start. A missing activity
        // or helper also sets them.
        if (activity == null || activity.getAdHelper() == null || !activity.getAdHelper().canShowSearchStart()) {
            setEnterTransition(new t5.k_2(true));
            setExitTransition(new t5.k_2(false));
        }
        bounds = CityBusApplication.getCity().getSearchBounds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_map, container, false);
        Analytics.logScreen(getContext(), "search");

        final FragmentManager fragmentManager = getChildFragmentManager();
        final SupportMapFragment mapFragment = SupportMapFragment.j();
        fragmentManager.m()
                .r(R.id.map_container, mapFragment, "search_map_fragment")
                .i();
        mapFragment.i(this);

        final AutoCompleteTextView addressA = view.findViewById(R.id.search_address_a);
        final AutoCompleteTextView addressB = view.findViewById(R.id.search_address_b);

        // Places is initialized before createClient is called.
        Places.initialize(CityBusApplication.getAppContext(), getString(R.string.google_maps_key));
        placesClient = Places.createClient(getContext());
        bindTextSearch(addressA);
        bindTextSearch(addressB);

        bindPlaceSelection(addressA);
        bindPlaceSelection(addressB);

        view.findViewById(R.id.search_clear_a).setOnClickListener(this);
        view.findViewById(R.id.search_clear_b).setOnClickListener(this);
        view.findViewById(R.id.search_a).setOnClickListener(this);
        view.findViewById(R.id.search_b).setOnClickListener(this);

        final ViewGroup menu = view.findViewById(R.id.search_menu);
        // Every child of the search menu goes through onClick.
        for (int i = 0; i < menu.getChildCount(); i++) {
            menu.getChildAt(i).setOnClickListener(this);
        }

        locationContainer = view.findViewById(R.id.btn_location_container);
        view.findViewById(R.id.btn_zoom_in).setOnClickListener(this);
        view.findViewById(R.id.btn_zoom_out).setOnClickListener(this);
        view.findViewById(R.id.btn_location).setOnClickListener(this);
        scaleView = view.findViewById(R.id.map_scale);

        // The text is set only when it differs, so an equal value leaves the field and its text
        // events alone.
        viewModel.addressA.h(getViewLifecycleOwner(), text -> setTextIfChanged(addressA, text));
        viewModel.addressB.h(getViewLifecycleOwner(), text -> setTextIfChangedB(addressB, text));

        return view;
    }

    private static void setTextIfChanged ( AutoCompleteTextView textView, String text){
        if (!textView.getText().toString().equals(text)) {
            textView.setText(text);
        }
    }
    private static void setTextIfChangedB ( AutoCompleteTextView textView, String text){
        if (!textView.getText().toString().equals(text)) {
            textView.setText(text);
        }
    }

    @Override
    public void onDestroyView() {
        // Holders are cleared with the view so the next map gets fresh markers, because show only
        // moves a marker it still holds.
        markerA.clear();
        markerB.clear();
        disposables.e();
        if (map != null) {
            map.e();
        }
        super.onDestroyView();
    }

    private void swapAddresses() {
        // The swap runs only when both markers are on the map.
        if (markerA.marker == null || markerB.marker == null) {
            return;
        }

        // A's values are read before they are overwritten so they can be moved to B.
        final String addressA = viewModel.addressA.e();
        final LatLng positionA = viewModel.positionA.e();
        viewModel.addressA.n(viewModel.addressB.e());
        viewModel.positionA.n(viewModel.positionB.e());
        viewModel.addressB.n(addressA);
        viewModel.positionB.n(positionA);
    }

    public void openRoutes() {
        final LatLng pointA = viewModel.positionA.e();
        final LatLng pointB = viewModel.positionB.e();
        // Routes need both positions. The addresses may still be null or empty.
        if (pointA == null || pointB == null) {
            UiUtils.showToast(getContext(), getString(R.string.search_two_points_required), Toast.LENGTH_SHORT);
            return;
        }

        final Bundle arguments = new Bundle();
        arguments.putParcelable("position_a", pointA);
        arguments.putParcelable("position_b", pointB);
        arguments.putString("address_a", viewModel.addressA.e());
        arguments.putString("address_b", viewModel.addressB.e());

        Fragment fragment = new RouteListFragment();
        fragment.setArguments(arguments);

        // The route list is opened only while the fragment is added and K0() is false.
        if (isAdded() && !getParentFragmentManager().K0()) {
            getParentFragmentManager().m()
                    .r(R.id.fragment_container, fragment, "routes_search_list_fragment")
                    .g("routes_search_list_fragment")
                    .i();
        }
    }

    /**
     * Three kinds of entry. TYPE_INSTANT is a stop with its id and position. TYPE_FULL is a Places
     * prediction whose location is fetched on selection. TYPE_AUTOCOMPLETE is the
     * search-by-address entry, with its label in name and the query in address.
     */
    private static class SearchItem {
        final String name;
        final String address;
        final int type;
        Long stopId;
        LatLng location;
        String placeId;

        SearchItem ( Long stopId, String stopName, String address, LatLng position){
            this.type = TYPE_INSTANT;
            this.stopId = stopId;
            this.name = stopName;
            this.address = address;
            this.location = position;
        }

        SearchItem(String placeId, String address, String name) {
            this.type = TYPE_FULL;
            this.placeId = placeId;
            this.name = address;
            this.address = name;
        }

        SearchItem(String name, String address) {
            this.type = TYPE_AUTOCOMPLETE;
            this.name = name;
            this.address = address;
        }

        @Override
        public String toString() {
            // The search-by-address entry keeps the typed query in address, so choosing it puts
            // the query back in the field. Other entries put their name there.
            return type == TYPE_AUTOCOMPLETE ? address : name;
        }
    }

    /**
     * Reuses convertView and fills the name and second line for each entry.
     */
    private static class PredictionAdapter extends ArrayAdapter<SearchItem> {
        private final Context context;
        private final int layoutRes;
        private final List<SearchItem> items;

        PredictionAdapter(Context context, int layoutRes, List<SearchItem> objects) {
            super(context, layoutRes, objects);
            this.context = context;
            this.layoutRes = layoutRes;
            this.items = objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            }

            final TextView name = view.findViewById(R.id.name);
            final TextView address = view.findViewById(R.id.location);

            final SearchItem item = items.get(position);
            name.setText(item.name);
            // The search-by-address entry shows its label disabled and never shows a second line.
            name.setEnabled(item.type != TYPE_AUTOCOMPLETE);
            final boolean hasAddress = !TextUtils.isEmpty(item.address) && item.type != TYPE_AUTOCOMPLETE;
            address.setText(hasAddress ? item.address : "");
            address.setVisibility(hasAddress ? View.VISIBLE : View.GONE);

            return view;
        }
    }

    private void moveCameraToPoint(final int markerId) {
        final LatLng point = markerId == 0 ? viewModel.positionA.e() : viewModel.positionB.e();
        if (map != null && point != null) {
            map.d(m4.b_2.b(point));
        }
    }

    private void onLocationResult(u4.l_2<Location> task) {
        // A failed task and a null location are both handled by the toast and location settings.
        if (!task.r() || task.n() == null) {
            UiUtils.showToast(getContext(), getString(R.string.message_location_not_available), Toast.LENGTH_SHORT);
            UiUtils.openLocationSettings(getActivity());
        } else {
            final Location location = task.n();
            selectPointOnMap(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    public void selectPointOnMap(final LatLng position) {
        int markerId;
        final LatLng positionA = viewModel.positionA.e();
        // Fills A first, then B. When both are already set, the new position is ignored rather
        // than replacing a point.
        if (positionA == null) {
            markerId = 0;
        } else {
            final LatLng positionB = viewModel.positionB.e();
            if (positionB == null) {
                markerId = 1;
            } else {
                return;
            }
        }

        setPoint(markerId, position, null);
    }

    private boolean onMarkerClick(final m4.c_2 map, final o4.k_2 marker) {
        // A or B hands its own position to map.d. Any other marker, such as a stop, becomes the
        // next free point.
        if (marker.equals(markerA.marker) || marker.equals(markerB.marker)) {
            map.d(m4.b_2.b(marker.a()));
        } else {
            selectPointOnMap(marker.a());
        }
        return true;
    }

    @Override
    public void c(final m4.c_2 map) {
        View view = getView();
        // The map can be ready after the view is gone; nothing is set up then.
        if (view == null) {
            return;
        }

        this.map = map;
        // Top offset is 20dp, which is 60 px at density 3.
        map.t(0, (int) (UiUtils.getDensity(getContext()) * 20f), 0, 0);
        map.j(o4.j_2.g(getContext(), Settings.isPoiEnabled() ? R.raw.map_style_no_stops : R.raw.map_style_no_stops_no_poi));
        map.k(Settings.isBuildingsEnabled());
        map.u(Settings.isTrafficEnabled());
        map.h().a(Settings.isMapGesturesEnabled());
        map.h().c(Settings.isMapGesturesEnabled());
        map.h().d(false);
        map.h().b(false);

        // Either location permission is enough. When both are missing they are requested with code
        // 1.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.n(true);
            locationContainer.setVisibility(View.VISIBLE);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        // A radius change resizes both circles, even when only one of them exists.
        viewModel.radius.h(getViewLifecycleOwner(), r -> onMarkerZoomChanged(map, r));
        CameraPosition cameraPosition = viewModel.cameraPosition.e();
        // Restores the saved camera position, or the default one when none is saved yet.
        map.i(m4.b_2.a(cameraPosition == null ? Settings.getDefaultCameraPosition() : cameraPosition));
        viewModel.cameraPosition.h(getViewLifecycleOwner(), c -> onCameraChanged(map, c));

        final int size = Settings.getStopMarkerSize();
        final LayerDrawable layerDrawable = (LayerDrawable) d.a_2.b(getContext(), R.drawable.bg_marker_stops);
        final GradientDrawable circle = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.circle);
        circle.setColor(ContextCompat.getColor(getContext(), R.color.blue));
        stopIcon = UiUtils.toBitmapDescriptor(layerDrawable, size, size);

        final Drawable favMarker = d.a_2.b(getContext(), R.drawable.ic_nav_fav);
        DrawableCompat.setTint(favMarker, getResources().getColor(R.color.colorAccent));
        final o4.a_2 favStopIcon = UiUtils.toBitmapDescriptor(favMarker, size + 6, size + 6);

        final BitmapIconBuilder builder = new BitmapIconBuilder(getContext());
        builder.setStyle(1);
        markerA.icon = o4.b_2.a(builder.makeIcon(getString(R.string.search_marker_name_a)));
        builder.setStyle(2);
        markerB.icon = o4.b_2.a(builder.makeIcon(getString(R.string.search_marker_name_b)));

        // Ids are collected first so that all favourite stops are read in one repository call.
        final List<FavStop> favStops = CityBusApplication.getRepository().getFavStops();
        final ArrayList<Long> favStopIds = new ArrayList<>(favStops.size());
        for (FavStop stop : favStops) {
            favStopIds.add(stop.getStopId());
        }

        // Favourite stops are added once here with L(1f). Stops loaded for the viewport later use
        // L(0f).
        for (Stop stop : CityBusApplication.getRepository().getStops(favStopIds)) {
            o4.k_2 marker = map.b(new o4.l_2()
                    .F(stop.getPosition())
                    .B(favStopIcon)
                    .L(1f)
                    .h(0.5f, 0.5f));
            markers.m(stop.getId(), marker);
        }

        viewModel.positionA.h(getViewLifecycleOwner(), p -> onPointAChanged(map, p));
        viewModel.positionB.h(getViewLifecycleOwner(), p -> onPointBChanged(map, p));
        map.s(new m4.c_2.f_2() {
            @Override
            public void a(o4.k_2 marker) {
            }

            @Override
            public void b(o4.k_2 marker) {
                final MarkerHolder holder = marker.equals(markerA.marker) ? markerA : markerB;
                if (holder.circle != null) {
                    holder.circle.d(false);
                }
            }

            @Override
            public void d(o4.k_2 marker) {
                final int markerId = marker.equals(markerA.marker) ? 0 : 1;
                setPoint(markerId, marker.a(), null);
            }
        });

        h_2<LatLngBounds> boundsChanged = h_2.<LatLngBounds>h(e -> postCameraSettle(map, e)).R(j8.a_2.a());
        if (Settings.isScaleEnabled()) {
            boundsChanged = boundsChanged.p(b -> updateScaleForBounds(map, b));
            map.p(() -> updateScale(map));
            scaleView.f(map.f());
        }

        disposables.b(boundsChanged
                .i(500, TimeUnit.MILLISECONDS)
                .F(j8.a_2.a())
                .u(bounds -> shouldLoadStops(map, bounds))
                .F(z8.a_2.a())
                .E(SearchFragment::loadStopsInBounds)
                .F(j8.a_2.a())
                .O(s -> showStopMarkers(map, s), SearchFragment::ignoreError));

        map.q(this::selectPointOnMap);
        map.r(m -> onMarkerClick(map, m));

        showShowcaseIfNeeded();

        if (getArguments() != null) {
            LatLng positionA = getArguments().getParcelable("position_a");
            LatLng positionB = getArguments().getParcelable("position_b");
            // Points from the arguments carry no address, so each is geocoded.
            if (positionA != null) {
                setPoint(0, positionA, null);
            }
            if (positionB != null) {
                setPoint(1, positionB, null);
            }
            // When both points come in the arguments, the opening view is built from bounds
            // holding both.
            if (positionA != null && positionB != null) {
                final LatLngBounds latLngBounds = LatLngBounds.g()
                        .b(positionA)
                        .b(positionB)
                        .a();
                map.i(m4.b_2.c(latLngBounds, 100));
            }
        }
    }

    private void onMarkerZoomChanged(m4.c_2 map, int radius) {
        markerA.setRadius(radius, map);
        markerB.setRadius(radius, map);
    }

    private void onCameraChanged(m4.c_2 map, CameraPosition cameraPosition) {
        markerA.updateCircleForZoom(map);
        markerB.updateCircleForZoom(map);
        // Skips the update when the map already reports this position. postCameraSettle stores
        // map.f() back into cameraPosition, so without this check every settle would be applied
        // again.
        if (cameraPosition != null && !map.f().equals(cameraPosition)) {
            map.d(m4.b_2.a(cameraPosition));
        }
    }

    private void onPointAChanged(final m4.c_2 map, final LatLng positionA) {
        if (positionA == null) {
            markerA.clear();
        } else {
            markerA.show(positionA, map, getContext());
        }
    }

    private void onPointBChanged(final m4.c_2 map, final LatLng positionB) {
        if (positionB == null) {
            markerB.clear();
        } else {
            markerB.show(positionB, map, getContext());
        }
    }

    private void setPoint(final int markerId, final LatLng latLng, final String address) {
        final u_2<LatLng> markerLiveData = markerId == 0
                ? viewModel.positionA : viewModel.positionB;
        // The position is published first. Observers place the marker even while the address is
        // still pending.
        markerLiveData.n(latLng);

        // A null address starts geocoding for that marker. A given address is stored as is.
        if (address == null) {
            viewModel.geocodeAddress(latLng, markerId);
        } else {
            final u_2<String> addressLiveData = markerId == 0
                    ? viewModel.addressA : viewModel.addressB;
            addressLiveData.n(address);
        }

        if (map != null) {
            final LatLngBounds viewportWithNewPoint = map.g().a().q.j(latLng);
            final int width = getResources().getDisplayMetrics().widthPixels;
            // Leaves 160dp out of the screen height. At density 3 on a 2400 px screen, the target
            // height is 2400 - 480 = 1920 px.
            final int height = getResources().getDisplayMetrics().heightPixels
                    - (int) (160 * getResources().getDisplayMetrics().density);
            map.d(m4.b_2.d(viewportWithNewPoint, width, height, 0));
        }
    }

    /**
     * Holds one point's marker and radius circle. Both stay null until show and after clear.
     */
    private static class MarkerHolder {
        private o4.e_2 circle;
        private o4.a_2 icon;
        private int radius;
        private o4.k_2 marker;
        private int colorRes;

        MarkerHolder(int colorRes) {
            this.radius = Settings.getSearchRadius();
            this.colorRes = colorRes;
        }

        public void clear() {
            // Each reference is nulled after removal. The next show then creates a new one, and a
            // second clear does nothing.
            if (marker != null) {
                marker.e();
                marker = null;
            }
            if (circle != null) {
                circle.a();
                circle = null;
            }
        }

        void updateCircleForZoom(@Nullable m4.c_2 map) {
            if (circle == null) {
                return;
            }
            circle.c(radius);
            // The circle is shown only when the zoom is high enough for its radius
            final double visibilityThreshold = 14.2d - Math.log((float) radius / 100f) / Math.log(2d);
            circle.d(map.f().n > visibilityThreshold);
        }

        void show(LatLng center, m4.c_2 map, Context context) {
            if (center == null || map == null || context == null) {
                return;
            }

            // The first show creates the marker and circle; later calls only move them.
            if (marker == null) {
                marker = map.b(new o4.l_2()
                        .F(center)
                        .j(true)
                        .h(0.5f, 0.5f)
                        .B(icon)
                        .L(1.0f));
            } else {
                marker.h(center);
            }

            if (circle == null) {
                final int color = ContextCompat.getColor(context, colorRes);
                // Alpha 0x40 is 64 of 255, about 25% opaque. The other color call gets the fully
                // opaque value.
                final int translucentColor = ColorUtils.setAlphaComponent(color, 0x40);
                circle = map.a(new o4.f_2()
                        .g(center)
                        .z(radius)
                        .B(0f)
                        .A(color)
                        .h(translucentColor));
            } else {
                circle.b(center);
            }
            // Circle visibility is worked out again for every new center.
            updateCircleForZoom(map);
        }

        void setRadius(int radius, m4.c_2 map) {
            // The radius is stored first because updateCircleForZoom reads it.
            this.radius = radius;
            updateCircleForZoom(map);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Circles are refreshed after a dialog closes, only for points that have one.
        if (markerA.circle != null) {
            markerA.updateCircleForZoom(map);
        }
        if (markerB.circle != null) {
            markerB.updateCircleForZoom(map);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 comes from both request sites. Any one granted permission enables n(true).
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (map != null) {
                    map.n(true);
                }
            }
        }
    }

    private void bindTextSearch(AutoCompleteTextView addressView) {
        h_2<List<SearchItem>> textQuery = b8.e_2.a(addressView)
                .i(1000, TimeUnit.MILLISECONDS)
                .E(v -> v.toString())
                .u(s -> shouldSearch(addressView, s))
                .F(z8.a_2.b())
                .v(this::fetchPredictions)
                .F(j8.a_2.a())
                .I();

        disposables.b(textQuery
                .O(predictions -> showPredictions(addressView, predictions),
                        error -> onPredictionsError(addressView, error)));
    }

    private void bindPlaceSelection(@NonNull AutoCompleteTextView addressView) {
        h_2<SearchItem> selection = b8.c_2.a(addressView)
                .E(event -> selectedItem(addressView, event))
                .F(z8.a_2.b())
                .v(this::fetchPlaceIfNeeded)
                .F(j8.a_2.a());

        disposables.b(selection
                .O(searchItem -> onPlaceSelected(addressView, searchItem),
                        error -> showSearchError(error)));

    }

    private h_2<SearchItem> fetchPlaceIfNeeded(final SearchItem searchItem) throws InterruptedException, ExecutionException {
        // Only Places predictions lack coordinates. Stop entries already carry their position, and
        // the search-by-address entry passes through with none.
        if (searchItem.type == TYPE_FULL) {
            final List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);
            final FetchPlaceRequest request = FetchPlaceRequest.builder(searchItem.placeId, fields)
                    .setSessionToken(viewModel.getSessionToken())
                    .build();
            return h_2.D(o_2.a(placesClient.fetchPlace(request)))
                    .E(place -> applyPlaceLatLng(searchItem, place));
        } else {
            return h_2.D(searchItem);
        }
    }

    private static SearchItem applyPlaceLatLng(SearchItem searchItem, FetchPlaceResponse fetchPlaceResult) {
        // Fills in the same item and returns it, so onPlaceSelected sees the fetched location.
        searchItem.location = fetchPlaceResult.getPlace().getLatLng();
        return searchItem;
    }

    private static SearchItem selectedItem(@NonNull AutoCompleteTextView addressView, b8.a_2 event) {
        return (SearchItem) addressView.getAdapter().getItem(event.a());
    }

    private void onPlaceSelected(AutoCompleteTextView addressView, SearchItem searchItem) {
        // The search-by-address entry has no location, so no point is set for it.
        if (searchItem.type == TYPE_AUTOCOMPLETE) {
            viewModel.getSessionToken();
        } else {
            final int markerId = addressView.getId() == R.id.search_address_a ? 0 : 1;
            setPoint(markerId, searchItem.location, searchItem.name);
            UiUtils.hideKeyboard(addressView);
            // The token is reset only after a TYPE_FULL pick, which is the one that fetched a
            // place. Stop picks leave it in place.
            if (searchItem.type == TYPE_FULL) {
                viewModel.resetSessionToken();
            }
        }
    }

    private void showSearchError(Throwable error) {
        UiUtils.showToast(getContext(), getString(R.string.search_service_unavailable), Toast.LENGTH_LONG);
    }

    private boolean shouldSearch(AutoCompleteTextView addressView, String predictedAddress) {
        final u_2<String> addressLD = addressView.getId() == R.id.search_address_a
                ? viewModel.addressA : viewModel.addressB;
        final String addressName = addressLD.e();
        final String addressText = addressView.getText().toString();
        // Text equal to the stored address was set from a selection or from the view model, so no
        // search runs for it.
        if (addressText.equals(addressName)) {
            return false;
        }

        // Only queries of 4 or more characters are searched: "Lviv" passes, but "Lvi" does not.
        return predictedAddress.length() >= 4;
    }

    private List<SearchItem> buildStopSuggestions(String query, List<Stop> stops) {
        final List<SearchItem> predictions = new ArrayList<>();
        for (Stop stop : stops) {
            predictions.add(new SearchItem(stop.getId(), stop.getName(), getString(R.string.search_stop), stop.getPosition()));
        }
        // The search-by-address entry is offered only while sessionToken is null and search quota
        // remains.
        if (viewModel.sessionToken == null && viewModel.hasSearchQuota()) {
            predictions.add(new SearchItem(getString(R.string.search_by_address), query));
        }
        return predictions;
    }

    private static List<SearchItem> toPredictions(FindAutocompletePredictionsResponse result) {
        final List<SearchItem> predictions = new ArrayList<>();
        for (AutocompletePrediction prediction : result.getAutocompletePredictions()) {
            predictions.add(new SearchItem(prediction.getPlaceId(),
                    prediction.getPrimaryText(null).toString(),
                    prediction.getSecondaryText(null).toString()));
        }
        return predictions;
    }

    private h_2<List<SearchItem>> fetchPredictions(String predictedAddress) throws InterruptedException, ExecutionException {
        h_2<List<SearchItem>> stopSuggestions = h_2.D(CityBusApplication.getRepository().findStopsByName(predictedAddress))
                .E(s -> buildStopSuggestions(predictedAddress, s));

        // Without a session token only local stop matches are returned. With one, stop matches
        // come first and Places address predictions follow.
        if (viewModel.sessionToken != null) {
            final FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                    .setLocationRestriction(bounds)
                    .setCountry("UA")
                    .setTypeFilter(TypeFilter.ADDRESS)
                    .setSessionToken(viewModel.getSessionToken())
                    .setQuery(predictedAddress)
                    .build();

            h_2<List<SearchItem>> predictions = h_2.D(o_2.a(placesClient.findAutocompletePredictions(request)))
                    .E(SearchFragment::toPredictions);
            return h_2.X(stopSuggestions, predictions, (r1, r2) -> {
                r1.addAll(r2);
                return r1;
            });
        } else {
            return stopSuggestions;
        }
    }


    private void showPredictions(@NonNull AutoCompleteTextView addressView, List<SearchItem> predictions) {
        addressView.setAdapter(new PredictionAdapter(getContext(), R.layout.fragment_search_predictions_list_item, predictions));
        final String addressText = addressView.getText().toString();
        // The drop-down is hidden only when the single suggestion's name equals the typed text
        // exactly. Otherwise it is shown, even for an empty list.
        if (predictions.size() != 1 || !addressText.equals(predictions.get(0).name)) {
            addressView.showDropDown();
        } else {
            addressView.dismissDropDown();
        }
    }

    private void onPredictionsError(AutoCompleteTextView addressView, Throwable e) {
        addressView.dismissDropDown();
        UiUtils.showToast(getContext(), getString(R.string.search_service_unavailable), Toast.LENGTH_LONG);
    }

    private void postCameraSettle(m4.c_2 map, g8.i_2<LatLngBounds> e) {
        map.o(() -> {
            // Stores the settled camera before emitting the visible bounds. onCameraChanged
            // compares against the stored value.
            viewModel.cameraPosition.n(map.f());
            e.f(map.g().a().q);
        });
    }

    private boolean shouldLoadStops(m4.c_2 map, LatLngBounds bounds) {
        // Stops load only while n is above 15. At lower values the loaded stop markers are hidden
        // instead.
        final boolean hasZoom = map.f().n > 15f;
        if (!hasZoom) { resetMarkerSelection();}
        return hasZoom;
    }

    private static List<Stop> loadStopsInBounds(LatLngBounds bounds) {
        return CityBusApplication.getRepository().getStopsInBounds(bounds);
    }

    private void resetMarkerSelection() {
        for (int i = 0; i < markers.p(); i++) {
            o4.k_2 marker = markers.q(i);
            // Only visible markers whose c() is below 1 are hidden; the rest stay.
            if (marker.d() && marker.c() < 1f) {
                marker.j(false);
            }
        }
    }

    private void showStopMarkers(m4.c_2 map, List<Stop> stops) {
        // Hides the previous stop markers first, then creates or re-shows those in the new bounds.
        // Markers are kept by stop id and never created twice.
        resetMarkerSelection();
        for (Stop stop : stops) {
            final long stopId = stop.getId();
            o4.k_2 marker = markers.g(stopId);
            if (marker == null) {
                marker = map.b(new o4.l_2()
                        .F(stop.getPosition())
                        .B(stopIcon)
                        .L(0f)
                        .h(0.5f, 0.5f));
                markers.m(stopId, marker);
            } else {
                marker.j(true);
            }
        }
    }

    // Errors while loading stops are ignored
    private static void ignoreError(Throwable e) {
    }

    private void updateScaleForBounds(m4.c_2 map, LatLngBounds latLngBounds) {
        scaleView.f(map.f());
    }

    private void updateScale(m4.c_2 map) {
        scaleView.f(map.f());
    }

    private void showShowcaseIfNeeded() {
        if (getActivity() == null || getView() == null) {
            return;
        }
        MaterialShowcaseTutorial helper = ((MainActivity) getActivity()).getAdHelper();
        // The tutorial starts by filling both points before it shows over the search panel.
        if (helper.canShowSearchStart()) {
            final CityRepository repository = CityBusApplication.getRepository();
            final ArrayList<Long> stopIds = repository.getRoute(CityBusApplication.getCity().getDefaultRouteId()).getStopIds((byte) 1);
            // Picks the stops one third and two thirds along the stop list. With 30 ids these are
            // index 10 and 20, and with one id both are index 0. The list must hold at least one
            // id, or get throws.
            Stop stopA = repository.getStop(stopIds.get(stopIds.size() / 3));
            setPoint(0, stopA.getPosition(), null);
            Stop stopB = repository.getStop(stopIds.get(stopIds.size() * 2 / 3));
            setPoint(1, stopB.getPosition(), null);
            helper.showSearchTutorial(getView().findViewById(R.id.search_panel), this);
        }
    }
}
