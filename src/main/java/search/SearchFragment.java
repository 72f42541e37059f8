/*
 * Lets the user pick two map points, A and B, and then opens a route list for them. Points can be
 * set by tapping the map, tapping a stop marker, dragging a marker, using the last known location
 * or choosing a text suggestion. Positions, addresses, search radius and camera position live as
 * LiveData in AddressSearchViewModel. Setters such as setPoint write to that LiveData, and
 * observers registered in onCreateView and onMapReady redraw the text fields, markers and circles.
 * Typed text and camera-idle events each feed an RxJava chain: one builds stop and Places
 * suggestions, the other loads stop markers for the visible area. All subscriptions sit in one
 * CompositeDisposable that onDestroyView clears.
 */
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
import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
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
import com.google.android.gms.tasks.Task;
import com.google.android.material.transition.MaterialElevationScale;
import com.jakewharton.rxbinding2.widget.AdapterViewItemClickEvent;
import com.jakewharton.rxbinding2.widget.RxAutoCompleteTextView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import app.resources.BackHandlingFragment;

import dialogs.BaseDialogFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.tasks.Tasks;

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

/**
 * Acts as its own click, map-ready and dialog-dismiss listener. The map field stays null until the
 * asynchronous onMapReady callback runs, so every map use outside that callback checks for null
 * first.
 */
public class SearchFragment extends BackHandlingFragment implements OnMapReadyCallback, View.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * Kinds of suggestion row. An INSTANT row is a local stop that already has a position. A FULL
     * row is a Places prediction that needs a fetch to get coordinates. An AUTOCOMPLETE row is a
     * prompt that carries the typed query.
     */
    private final static int TYPE_INSTANT = 1;
    private final static int TYPE_FULL = 2;
    private final static int TYPE_AUTOCOMPLETE = 3;

    /**
     * Assigned only in onMapReady. Click handlers and setPoint test it for null because buttons
     * can be tapped before the map arrives.
     */
    private GoogleMap map;
    private MapScaleView scaleView;
    private View locationContainer;
    private BitmapDescriptor stopIcon;
    /**
     * Search area of the current city, read once in onCreate and passed as the location
     * restriction of every autocomplete request.
     */
    private RectangularBounds bounds;
    private AddressSearchViewModel viewModel;
    private PlacesClient placesClient;

    /**
     * Stop markers keyed by stop id. Favourite stops are added here with zIndex 1 and viewport
     * stops with zIndex 0, and hideStopMarkers uses that z-index to tell them apart. An entry is
     * reused rather than added to the map again.
     */
    private final LongSparseArray<Marker> markers = new LongSparseArray<>();
    /**
     * Each holder owns one draggable marker and one translucent radius circle, tinted with its own
     * colour resource.
     */
    private final MarkerHolder markerA = new MarkerHolder(R.color.markerColor1);
    private final MarkerHolder markerB = new MarkerHolder(R.color.markerColor2);

    /**
     * Holds the text-search, place-selection and stop-loading streams. onDestroyView calls clear
     * rather than dispose, so the same container can take new subscriptions when the view is
     * created again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public int getScreenId() {
        return 3;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Every child of the search menu and the map buttons route here, so
        // a new button in that menu needs its own branch.
        final int viewId = v.getId();
        if (viewId == R.id.search_a) {
            moveCameraToPoint(0);
        } else if (viewId == R.id.search_b) {
            moveCameraToPoint(1);
        } else if (viewId == R.id.search_clear_a) {
            // Clearing the position to null makes onPointAChanged remove marker A and its circle.
            // The empty string empties the text field through its observer.
            viewModel.addressA.setValue("");
            viewModel.positionA.setValue(null);
        } else if (viewId == R.id.search_clear_b) {
            viewModel.addressB.setValue("");
            viewModel.positionB.setValue(null);
        } else if (viewId == R.id.search_config) {
            // The dialog gets this fragment as its target with request code 1.
            final Bundle arguments = BaseDialogFragment.createArgs(v);
            final SearchConfigDialog fragment = new SearchConfigDialog();
            fragment.setTargetFragment(this, 1);
            fragment.setArguments(arguments);

            // The dialog is shown only while the fragment is added and isStateSaved() is false.
            if (isAdded() && !getParentFragmentManager().isStateSaved()) {
                fragment.show(getParentFragmentManager(), "search_config_dialog");
            }
        } else if (viewId == R.id.search_clear) {
            // Clears both points in one tap. The position observers remove both markers and
            // circles.
            viewModel.addressA.setValue("");
            viewModel.addressB.setValue("");
            viewModel.positionA.setValue(null);
            viewModel.positionB.setValue(null);
        } else if (viewId == R.id.search_current) {
            final Context context = getContext();
            // Asks for location access only when neither permission is granted, and then returns.
            // The grant is handled in onRequestPermissionsResult, which does not fetch a location,
            // so the user must tap again to get one.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                return;
            }

            // getLastLocation can succeed with a null result, for example when no fix is cached.
            // onLocationResult handles that case the same way as a failure.
            final Task<Location> task = LocationServices.getFusedLocationProviderClient(context).getLastLocation();
            if (task != null) {
                // The listener is tied to the activity, so the Tasks API drops it when that
                // activity stops and no stale callback reaches this fragment.
                task.addOnCompleteListener(getActivity(), this::onLocationResult);
            }
        } else if (viewId == R.id.search_swap) {
            swapAddresses();
        } else if (viewId == R.id.search_find) {
            openRoutes();
        } else if (viewId == R.id.btn_location) {
            final FragmentActivity activity = getActivity();
            // Recentres on the user only if one of the two location permissions is already
            // granted. Otherwise the tap does nothing.
            if (activity != null
                    && (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                UiUtils.moveToMyLocation(activity, map);
            }
        } else if (viewId == R.id.btn_zoom_in) {
            if (map == null) {return;}
            map.animateCamera(CameraUpdateFactory.zoomIn());
        } else if (viewId == R.id.btn_zoom_out) {
            if (map == null) {return;}
            map.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to this fragment, so points, addresses and camera position
        // outlive a recreated view, and the observers below restore them.
        viewModel = new ViewModelProvider(this).get(AddressSearchViewModel.class);
        final MainActivity activity = (MainActivity) getActivity();
        // Elevation transitions are set only when the start-of-search tutorial will not run: there
        // is no activity, no tutorial, or the tutorial declines.
        if (activity == null || activity.getTutorial() == null || !activity.getTutorial().canShowSearchStart()) {
            setEnterTransition(new MaterialElevationScale(true));
            setExitTransition(new MaterialElevationScale(false));
        }
        bounds = CityBusApplication.getCity().getSearchBounds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_map, container, false);
        // Each view creation replaces the child map fragment and asks for a new map. onMapReady
        // then runs against this view and returns early if the view is already gone.
        Analytics.logScreen(getContext(), "search");

        final FragmentManager fragmentManager = getChildFragmentManager();
        final SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        fragmentManager.beginTransaction()
                .replace(R.id.map_container, mapFragment, "search_map_fragment")
                .commit();
        mapFragment.getMapAsync(this);

        final AutoCompleteTextView addressA = view.findViewById(R.id.search_address_a);
        final AutoCompleteTextView addressB = view.findViewById(R.id.search_address_b);

        // Places has to be initialised before createClient. bindTextSearch uses placesClient, so
        // this order must stay ahead of the bindings.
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

        // Every child of search_menu gets this fragment as its click listener, which covers the
        // clear, config, current, swap and find buttons handled in onClick.
        final ViewGroup menu = view.findViewById(R.id.search_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            menu.getChildAt(i).setOnClickListener(this);
        }

        // Stays hidden until onMapReady finds a location permission granted.
        locationContainer = view.findViewById(R.id.btn_location_container);
        view.findViewById(R.id.btn_zoom_in).setOnClickListener(this);
        view.findViewById(R.id.btn_zoom_out).setOnClickListener(this);
        view.findViewById(R.id.btn_location).setOnClickListener(this);
        scaleView = view.findViewById(R.id.map_scale);

        // These observers push LiveData text into the fields, for example after geocoding or
        // swapping. The map-related observers are registered later, in onMapReady.
        viewModel.addressA.observe(getViewLifecycleOwner(), text -> setTextIfChanged(addressA, text));
        viewModel.addressB.observe(getViewLifecycleOwner(), text -> setTextIfChangedB(addressB, text));

        return view;
    }

    /**
     * Writes only when the text differs. This avoids moving the cursor and firing an extra
     * text-change event when the field already shows the stored value.
     */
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
        // The holders, stop markers and map belong to the view being destroyed. Their references
        // are dropped so a new map starts with empty holders, and the Rx streams tied to the old
        // views stop.
        markerA.clear();
        markerB.clear();
        markers.clear();
        disposables.clear();
        if (map != null) {
            map.clear();
        }
        super.onDestroyView();
    }

    private void swapAddresses() {
        // Swaps only when both markers exist on the map. The LiveData writes then move each marker
        // through onPointAChanged and onPointBChanged.
        if (markerA.marker == null || markerB.marker == null) {
            return;
        }

        // A's values are read first because the next two lines overwrite them.
        final String addressA = viewModel.addressA.getValue();
        final LatLng positionA = viewModel.positionA.getValue();
        viewModel.addressA.setValue(viewModel.addressB.getValue());
        viewModel.positionA.setValue(viewModel.positionB.getValue());
        viewModel.addressB.setValue(addressA);
        viewModel.positionB.setValue(positionA);
    }

    public void openRoutes() {
        // Both points must be set. Otherwise a short toast asks for two points and nothing opens.
        final LatLng pointA = viewModel.positionA.getValue();
        final LatLng pointB = viewModel.positionB.getValue();
        if (pointA == null || pointB == null) {
            UiUtils.showToast(getContext(), getString(R.string.search_two_points_required), Toast.LENGTH_SHORT);
            return;
        }

        // onMapReady reads "position_a" and "position_b" from its own arguments, so a fragment
        // started with this bundle comes back with both points set.
        final Bundle arguments = new Bundle();
        arguments.putParcelable("position_a", pointA);
        arguments.putParcelable("position_b", pointB);
        arguments.putString("address_a", viewModel.addressA.getValue());
        arguments.putString("address_b", viewModel.addressB.getValue());

        Fragment fragment = new SearchResultsFragment();
        fragment.setArguments(arguments);

        // The route list is opened only while the fragment is added and isStateSaved() is false.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            // Added to the back stack under the same tag, so pressing back returns to this map
            // screen with its ViewModel state.
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, "routes_search_list_fragment")
                    .addToBackStack("routes_search_list_fragment")
                    .commit();
        }
    }

    /**
     * One row of the suggestion dropdown. Its constructor sets the type, and the type decides
     * whether location, stopId or placeId is filled.
     */
    private static class SearchItem {
        final String name;
        final String address;
        final int type;
        /**
         * Not final: location is filled after construction by applyPlaceLatLng for FULL rows,
         * whose constructor leaves it null.
         */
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

        SearchItem(String placeId, String name, String address) {
            this.type = TYPE_FULL;
            this.placeId = placeId;
            this.name = name;
            this.address = address;
        }

        SearchItem(String name, String address) {
            this.type = TYPE_AUTOCOMPLETE;
            this.name = name;
            this.address = address;
        }

        /**
         * AutoCompleteTextView puts this string into the field when a row is picked. A prompt row
         * stores the query in address, so picking it leaves the typed text in place.
         */
        @Override
        public String toString() {
            return type == TYPE_AUTOCOMPLETE ? address : name;
        }
    }

    /**
     * Keeps its own reference to the list because getView reads items by position directly.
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
            // Reuses the recycled row when one is given and inflates a new one only when
            // convertView is null.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            }

            final TextView name = view.findViewById(R.id.name);
            final TextView address = view.findViewById(R.id.location);

            final SearchItem item = items.get(position);
            name.setText(item.name);
            // A prompt row shows its label disabled with no second line. Other rows show the
            // second line only when it is non-empty.
            name.setEnabled(item.type != TYPE_AUTOCOMPLETE);
            final boolean hasAddress = !TextUtils.isEmpty(item.address) && item.type != TYPE_AUTOCOMPLETE;
            address.setText(hasAddress ? item.address : "");
            address.setVisibility(hasAddress ? View.VISIBLE : View.GONE);

            return view;
        }
    }

    private void moveCameraToPoint(final int markerId) {
        // Id 0 reads A and any other id reads B. Without a map or a stored point the camera stays
        // where it is.
        final LatLng point = markerId == 0 ? viewModel.positionA.getValue() : viewModel.positionB.getValue();
        if (map != null && point != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(point));
        }
    }

    private void onLocationResult(Task<Location> task) {
        // Covers both a failed task and a successful task with no location. The user gets a toast
        // and is sent to location settings.
        if (!task.isSuccessful() || task.getResult() == null) {
            UiUtils.showToast(getContext(), getString(R.string.message_location_not_available), Toast.LENGTH_SHORT);
            UiUtils.openLocationSettings(getActivity());
        } else {
            final Location location = task.getResult();
            // The fix goes through the same path as a map tap, so it fills A first, then B.
            selectPointOnMap(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Fills A first, then B. With both set, the tap is ignored. Example: A set and B null gives
     * markerId 1. Clearing a point makes it the next one filled.
     */
    public void selectPointOnMap(final LatLng position) {
        int markerId;
        final LatLng positionA = viewModel.positionA.getValue();
        if (positionA == null) {
            markerId = 0;
        } else {
            final LatLng positionB = viewModel.positionB.getValue();
            if (positionB == null) {
                markerId = 1;
            } else {
                return;
            }
        }

        // A null address makes setPoint ask the ViewModel to geocode the position.
        setPoint(markerId, position, null);
    }

    private boolean onMarkerClick(final GoogleMap map, final Marker marker) {
        // A or B hands its own position to animateCamera. Any other marker, such as a stop, becomes the
        // next free point.
        if (marker.equals(markerA.marker) || marker.equals(markerB.marker)) {
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        } else {
            selectPointOnMap(marker.getPosition());
        }
        // Returning true consumes the click, so the map applies no default info window or camera
        // move.
        return true;
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // The map can arrive after the view was destroyed, and all setup below needs that view's
        // lifecycle owner and widgets.
        View view = getView();
        if (view == null) {
            return;
        }

        this.map = map;
        // Top padding of 20 dp, converted to pixels with the display density.
        map.setPadding(0, (int) (UiUtils.getDensity(getContext()) * 20f), 0, 0);
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), Settings.isMapPoiEnabled() ? R.raw.map_style_no_stops : R.raw.map_style_no_stops_no_poi));
        map.setMapType(Settings.getMapType());
        map.setTrafficEnabled(Settings.isMapTrafficEnabled());
        map.getUiSettings().setCompassEnabled(Settings.isMapRotationEnabled());
        map.getUiSettings().setRotateGesturesEnabled(Settings.isMapRotationEnabled());
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // With either permission the blue location dot and the location button container are
        // shown. Otherwise a request goes out with code 1.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            locationContainer.setVisibility(View.VISIBLE);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        // Radius changes resize both circles and recheck their zoom visibility.
        viewModel.radius.observe(getViewLifecycleOwner(), r -> onRadiusChanged(map, r));
        CameraPosition cameraPosition = viewModel.cameraPosition.getValue();
        // Starts from the ViewModel's camera when one was stored, otherwise from the saved
        // settings. This is an instant move, not an animation.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition == null ? Settings.getMapCameraPosition() : cameraPosition));
        viewModel.cameraPosition.observe(getViewLifecycleOwner(), c -> onCameraChanged(map, c));

        // Stop markers use the size from settings, and favourite markers are 6 px larger on each
        // side.
        final int size = Settings.getStopSize();
        final LayerDrawable layerDrawable = (LayerDrawable) AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops);
        final GradientDrawable circle = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.circle);
        circle.setColor(ContextCompat.getColor(getContext(), R.color.blue));
        stopIcon = UiUtils.toBitmapDescriptor(layerDrawable, size, size);

        final Drawable favMarker = AppCompatResources.getDrawable(getContext(), R.drawable.ic_nav_fav);
        DrawableCompat.setTint(favMarker, getResources().getColor(R.color.colorAccent));
        final BitmapDescriptor favStopIcon = UiUtils.toBitmapDescriptor(favMarker, size + 6, size + 6);

        final BitmapIconBuilder builder = new BitmapIconBuilder(getContext());
        builder.setStyle(1);
        // Icons are assigned before the position observers below are registered, so
        // MarkerHolder.show never adds a marker without its icon.
        markerA.icon = BitmapDescriptorFactory.fromBitmap(builder.makeIcon(getString(R.string.search_marker_name_a)));
        builder.setStyle(2);
        markerB.icon = BitmapDescriptorFactory.fromBitmap(builder.makeIcon(getString(R.string.search_marker_name_b)));

        final List<FavStop> favStops = CityBusApplication.getDatabase().getFavStops();
        final ArrayList<Long> favStopIds = new ArrayList<>(favStops.size());
        for (FavStop stop : favStops) {
            favStopIds.add(stop.getStopId());
        }

        // Favourite stops are added once here with zIndex(1f). Stops loaded for the viewport later use
        // zIndex(0f).
        for (Stop stop : CityBusApplication.getDatabase().getStops(favStopIds)) {
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(stop.getPosition())
                    .icon(favStopIcon)
                    .zIndex(1f)
                    .anchor(0.5f, 0.5f));
            markers.put(stop.getId(), marker);
        }

        // Registered after the icons are built. LiveData delivers the current value at once, so
        // stored points are redrawn on this map.
        viewModel.positionA.observe(getViewLifecycleOwner(), p -> onPointAChanged(map, p));
        viewModel.positionB.observe(getViewLifecycleOwner(), p -> onPointBChanged(map, p));
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                // Only A and B are created draggable, so any marker here that is not A is B.
                final MarkerHolder holder = marker.equals(markerA.marker) ? markerA : markerB;
                if (holder.circle != null) {
                    // The circle is hidden during the drag and comes back through
                    // updateCircleForZoom when the point is set again.
                    holder.circle.setVisible(false);
                }
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                final int markerId = marker.equals(markerA.marker) ? 0 : 1;
                // Dropping a marker stores the new position and geocodes its address again,
                // because the address argument is null.
                setPoint(markerId, marker.getPosition(), null);
            }
        });

        // Subscribing installs a camera-idle listener that emits the visible bounds each time the
        // camera settles. It is subscribed on the main thread because map listeners are set from
        // there.
        Observable<LatLngBounds> boundsChanged = Observable.<LatLngBounds>create(e -> postCameraSettle(map, e)).subscribeOn(AndroidSchedulers.mainThread());
        if (Settings.isMapScaleEnabled()) {
            // When the scale bar is on, it updates both during movement and after each settle.
            boundsChanged = boundsChanged.doOnNext(b -> updateScaleForBounds(map, b));
            map.setOnCameraMoveListener(() -> updateScale(map));
            scaleView.update(map.getCameraPosition());
        }

        // The 500 ms debounce keeps only the last settle of a burst. The filter reads the camera
        // on the main thread, the database query runs on the computation scheduler, and markers
        // are drawn back on the main thread.
        disposables.add(boundsChanged
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(bounds -> shouldLoadStops(map, bounds))
                .observeOn(Schedulers.computation())
                .map(SearchFragment::loadStopsInBounds)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> showStopMarkers(map, s), SearchFragment::ignoreError));

        // A tap on empty map fills the next free point. Taps on markers go through onMarkerClick.
        map.setOnMapClickListener(this::selectPointOnMap);
        map.setOnMarkerClickListener(m -> onMarkerClick(map, m));

        showShowcaseIfNeeded();

        // Points passed in as arguments are set, and when both exist the camera fits them with 100
        // px padding.
        if (getArguments() != null) {
            LatLng positionA = getArguments().getParcelable("position_a");
            LatLng positionB = getArguments().getParcelable("position_b");
            if (positionA != null) {
                setPoint(0, positionA, null);
            }
            if (positionB != null) {
                setPoint(1, positionB, null);
            }
            if (positionA != null && positionB != null) {
                final LatLngBounds latLngBounds = LatLngBounds.builder()
                        .include(positionA)
                        .include(positionB)
                        .build();
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100));
            }
        }
    }

    private void onRadiusChanged(GoogleMap map, int radius) {
        markerA.setRadius(radius, map);
        markerB.setRadius(radius, map);
    }

    /**
     * The circles are checked on every stored camera change because their visibility depends on
     * zoom.
     */
    private void onCameraChanged(GoogleMap map, CameraPosition cameraPosition) {
        markerA.updateCircleForZoom(map);
        markerB.updateCircleForZoom(map);
        // Skips the update when the map already reports this position. postCameraSettle stores
        // map.getCameraPosition() back into cameraPosition, so without this check every settle would be applied
        // again.
        if (cameraPosition != null && !map.getCameraPosition().equals(cameraPosition)) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void onPointAChanged(final GoogleMap map, final LatLng positionA) {
        // Null means the point was cleared, so the marker and circle are removed. A value creates
        // them or moves them.
        if (positionA == null) {
            markerA.clear();
        } else {
            markerA.show(positionA, map, getContext());
        }
    }

    private void onPointBChanged(final GoogleMap map, final LatLng positionB) {
        if (positionB == null) {
            markerB.clear();
        } else {
            markerB.show(positionB, map, getContext());
        }
    }

    /**
     * Id 0 writes A and any other id writes B. A null address starts geocoding in the ViewModel,
     * and a given address, such as a suggestion name, is stored directly.
     */
    private void setPoint(final int markerId, final LatLng latLng, final String address) {
        final MutableLiveData<LatLng> markerLiveData = markerId == 0
                ? viewModel.positionA : viewModel.positionB;
        markerLiveData.setValue(latLng);

        if (address == null) {
            viewModel.geocodeAddress(latLng, markerId);
        } else {
            final MutableLiveData<String> addressLiveData = markerId == 0
                    ? viewModel.addressA : viewModel.addressB;
            addressLiveData.setValue(address);
        }

        if (map != null) {
            // Extends the visible area just enough to include the new point. Example: at 1080x1920
            // px and density 2.625, the area fits into 1080 by 1920 - 420 = 1500 px with no
            // padding.
            final LatLngBounds viewportWithNewPoint = map.getProjection().getVisibleRegion().latLngBounds.including(latLng);
            final int width = getResources().getDisplayMetrics().widthPixels;
            final int height = getResources().getDisplayMetrics().heightPixels
                    - (int) (160 * getResources().getDisplayMetrics().density);
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(viewportWithNewPoint, width, height, 0));
        }
    }

    /**
     * The icon is assigned in onMapReady before the first show. Marker and circle are null until
     * show creates them and return to null after clear.
     */
    private static class MarkerHolder {
        private Circle circle;
        private BitmapDescriptor icon;
        private int radius;
        private Marker marker;
        private int colorRes;

        MarkerHolder(int colorRes) {
            // Starts from the saved radius. The radius LiveData observer replaces it once the map
            // is ready.
            this.radius = Settings.getSearchRadius();
            this.colorRes = colorRes;
        }

        /**
         * Removes the objects from the map and nulls them, so the next show creates fresh ones.
         */
        public void clear() {
            if (marker != null) {
                marker.remove();
                marker = null;
            }
            if (circle != null) {
                circle.remove();
                circle = null;
            }
        }

        void updateCircleForZoom(@Nullable GoogleMap map) {
            if (circle == null) {
                return;
            }
            // The radius is reapplied first, so a value set before the circle existed or while it
            // was hidden takes effect here.
            circle.setRadius(radius);
            // The circle is shown only when the zoom is high enough for its radius
            final double visibilityThreshold = 14.2d - Math.log(radius / 100f) / Math.log(2d);
            circle.setVisible(map.getCameraPosition().zoom > visibilityThreshold);
        }

        void show(LatLng center, GoogleMap map, Context context) {
            // Does nothing if the center, map or context is missing.
            if (center == null || map == null || context == null) {
                return;
            }

            // The marker is created once and moved afterwards, so repeated calls never stack
            // markers.
            if (marker == null) {
                marker = map.addMarker(new MarkerOptions()
                        .position(center)
                        .draggable(true)
                        .anchor(0.5f, 0.5f)
                        .icon(icon)
                        .zIndex(1.0f));
            } else {
                marker.setPosition(center);
            }

            if (circle == null) {
                final int color = ContextCompat.getColor(context, colorRes);
                // Alpha 0x40 is 64 of 255, so the fill is about a quarter opaque while the stroke
                // keeps the full colour at zero width.
                final int translucentColor = ColorUtils.setAlphaComponent(color, 0x40);
                circle = map.addCircle(new CircleOptions()
                        .center(center)
                        .radius(radius)
                        .strokeWidth(0f)
                        .strokeColor(color)
                        .fillColor(translucentColor));
            } else {
                circle.setCenter(center);
            }
            updateCircleForZoom(map);
        }

        void setRadius(int radius, GoogleMap map) {
            // The stored radius is also used by a circle created later in show.
            this.radius = radius;
            updateCircleForZoom(map);
        }
    }

    /**
     * Rechecks both circles after the config dialog closes.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (markerA.circle != null) {
            markerA.updateCircleForZoom(map);
        }
        if (markerB.circle != null) {
            markerB.updateCircleForZoom(map);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 comes from both request sites. Any one granted permission enables setMyLocationEnabled(true).
        if (requestCode == 1 && grantResults.length > 0) {
            // The results follow the order of the request array: fine location at index 0, coarse
            // at index 1.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (map != null) {
                    map.setMyLocationEnabled(true);
                }
            }
        }
    }

    /**
     * Waits 1 s after typing stops and skips texts that shouldSearch rejects. It runs the blocking
     * fetch on the io scheduler and shows results on the main thread. retry resubscribes to the
     * field's text changes after an error.
     */
    private void bindTextSearch(AutoCompleteTextView addressView) {
        Observable<List<SearchItem>> textQuery = RxTextView.textChanges(addressView)
                .debounce(1000, TimeUnit.MILLISECONDS)
                .map(v -> v.toString())
                .filter(s -> shouldSearch(addressView, s))
                .observeOn(Schedulers.io())
                .flatMap(this::fetchPredictions)
                .observeOn(AndroidSchedulers.mainThread())
                .retry();

        disposables.add(textQuery
                .subscribe(predictions -> showPredictions(addressView, predictions),
                        error -> onPredictionsError(addressView, error)));
    }

    /**
     * Maps a dropdown click to its SearchItem. Coordinates are fetched on the io scheduler for
     * Places rows only, and the point is applied on the main thread. Errors show the service
     * toast.
     */
    private void bindPlaceSelection(@NonNull AutoCompleteTextView addressView) {
        Observable<SearchItem> selection = RxAutoCompleteTextView.itemClickEvents(addressView)
                .map(event -> selectedItem(addressView, event))
                .observeOn(Schedulers.io())
                .flatMap(this::fetchPlaceIfNeeded)
                .observeOn(AndroidSchedulers.mainThread());

        disposables.add(selection
                .subscribe(searchItem -> onPlaceSelected(addressView, searchItem),
                        error -> showSearchError(error)));

    }

    /**
     * Runs on the io scheduler because Tasks.await blocks and throws on the main thread. Only NAME
     * and LAT_LNG are requested, with the ViewModel's session token.
     */
    private Observable<SearchItem> fetchPlaceIfNeeded(final SearchItem searchItem) throws InterruptedException, ExecutionException {
        if (searchItem.type == TYPE_FULL) {
            final List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);
            final FetchPlaceRequest request = FetchPlaceRequest.builder(searchItem.placeId, fields)
                    .setSessionToken(viewModel.getSessionToken())
                    .build();
            return Observable.just(Tasks.await(placesClient.fetchPlace(request)))
                    .map(place -> applyPlaceLatLng(searchItem, place));
        } else {
            return Observable.just(searchItem);
        }
    }

    private static SearchItem applyPlaceLatLng(SearchItem searchItem, FetchPlaceResponse fetchPlaceResult) {
        // Fills the item in place and returns the same object to the stream.
        searchItem.location = fetchPlaceResult.getPlace().getLatLng();
        return searchItem;
    }

    private static SearchItem selectedItem(@NonNull AutoCompleteTextView addressView, AdapterViewItemClickEvent event) {
        // The cast holds because showPredictions always installs a PredictionAdapter of SearchItem
        // rows.
        return (SearchItem) addressView.getAdapter().getItem(event.position());
    }

    private void onPlaceSelected(AutoCompleteTextView addressView, SearchItem searchItem) {
        // Picking the prompt row only calls getSessionToken and sets no point. fetchPredictions
        // queries Places only while viewModel.sessionToken is non-null.
        if (searchItem.type == TYPE_AUTOCOMPLETE) {
            viewModel.getSessionToken();
        } else {
            final int markerId = addressView.getId() == R.id.search_address_a ? 0 : 1;
            // The item's name is passed as the address, so setPoint stores it and skips geocoding.
            // Stop rows carry their position, and Places rows carry the fetched one.
            setPoint(markerId, searchItem.location, searchItem.name);
            UiUtils.hideKeyboard(addressView);
            if (searchItem.type == TYPE_FULL) {
                // Resets the token after a Places row has been fetched, so the next search starts
                // a new session.
                viewModel.resetSessionToken();
            }
        }
    }

    private void showSearchError(Throwable error) {
        UiUtils.showToast(getContext(), getString(R.string.search_service_unavailable), Toast.LENGTH_LONG);
    }

    private boolean shouldSearch(AutoCompleteTextView addressView, String query) {
        // Skips the search when the field shows the stored address, as after a selection or
        // geocoding. Otherwise it needs at least 4 characters: "abc" is skipped and "abcd" is
        // searched.
        final MutableLiveData<String> addressLD = addressView.getId() == R.id.search_address_a
                ? viewModel.addressA : viewModel.addressB;
        final String addressName = addressLD.getValue();
        final String addressText = addressView.getText().toString();
        if (addressText.equals(addressName)) {
            return false;
        }

        return query.length() >= 4;
    }

    /**
     * Each matching stop becomes an INSTANT row with the stop label as its second line. The prompt
     * row is appended last, only when there is no session token and the ViewModel reports quota.
     */
    private List<SearchItem> buildStopSuggestions(String query, List<Stop> stops) {
        final List<SearchItem> predictions = new ArrayList<>();
        for (Stop stop : stops) {
            predictions.add(new SearchItem(stop.getId(), stop.getName(), getString(R.string.search_stop), stop.getPosition()));
        }
        if (viewModel.sessionToken == null && viewModel.hasSearchQuota()) {
            predictions.add(new SearchItem(getString(R.string.search_by_address), query));
        }
        return predictions;
    }

    private static List<SearchItem> toPredictions(FindAutocompletePredictionsResponse result) {
        final List<SearchItem> predictions = new ArrayList<>();
        for (AutocompletePrediction prediction : result.getAutocompletePredictions()) {
            // Passing null as the style returns plain text. The primary text becomes the row name
            // and the secondary text its second line.
            predictions.add(new SearchItem(prediction.getPlaceId(),
                    prediction.getPrimaryText(null).toString(),
                    prediction.getSecondaryText(null).toString()));
        }
        return predictions;
    }

    private Observable<List<SearchItem>> fetchPredictions(String query) throws InterruptedException, ExecutionException {
        // Observable.just evaluates the database search at once, on the io thread where this
        // flatMap runs.
        Observable<List<SearchItem>> stopSuggestions = Observable.just(CityBusApplication.getDatabase().searchStops(query))
                .map(s -> buildStopSuggestions(query, s));

        if (viewModel.sessionToken != null) {
            // Restricted to the city bounds, country code "UA" and address results, under the
            // current session token.
            final FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                    .setLocationRestriction(bounds)
                    .setCountry("UA")
                    .setTypeFilter(TypeFilter.ADDRESS)
                    .setSessionToken(viewModel.getSessionToken())
                    .setQuery(query)
                    .build();

            Observable<List<SearchItem>> predictions = Observable.just(Tasks.await(placesClient.findAutocompletePredictions(request)))
                    .map(SearchFragment::toPredictions);
            // zip pairs the single stop list with the single Places list and appends the Places
            // rows after the stop rows in the first list.
            return Observable.zip(stopSuggestions, predictions, (r1, r2) -> {
                r1.addAll(r2);
                return r1;
            });
        } else {
            return stopSuggestions;
        }
    }


    private void showPredictions(@NonNull AutoCompleteTextView addressView, List<SearchItem> predictions) {
        // A new adapter is set for every result list, so getItem always matches the latest rows.
        addressView.setAdapter(new PredictionAdapter(getContext(), R.layout.fragment_search_predictions_list_item, predictions));
        final String addressText = addressView.getText().toString();
        // Hides the dropdown only when there is exactly one row and its name equals the field
        // text. Example: one stop named exactly as typed needs no list.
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

    private void postCameraSettle(GoogleMap map, ObservableEmitter<LatLngBounds> e) {
        // A map holds one camera-idle listener, so setting it here replaces any earlier one.
        // Storing the position fires onCameraChanged, which skips it because the map already
        // reports it.
        map.setOnCameraIdleListener(() -> {
            viewModel.cameraPosition.setValue(map.getCameraPosition());
            e.onNext(map.getProjection().getVisibleRegion().latLngBounds);
        });
    }

    private boolean shouldLoadStops(GoogleMap map, LatLngBounds bounds) {
        // Stops load only while the zoom is above 15. At lower values the loaded stop markers are hidden
        // instead.
        final boolean hasZoom = map.getCameraPosition().zoom > 15f;
        // Below the threshold the filter also hides the loaded viewport stops, so a zoom-out
        // leaves only favourites and the A/B markers.
        if (!hasZoom) { hideStopMarkers();}
        return hasZoom;
    }

    private static List<Stop> loadStopsInBounds(LatLngBounds bounds) {
        // Runs on the computation scheduler and reads the stops inside the settled bounds.
        return CityBusApplication.getDatabase().getStopsInBounds(bounds);
    }

    private void hideStopMarkers() {
        // Favourites use zIndex 1, so they stay visible at every zoom.
        for (int i = 0; i < markers.size(); i++) {
            Marker marker = markers.valueAt(i);
            // Only visible markers whose z-index is below 1 are hidden; the rest stay.
            if (marker.isVisible() && marker.getZIndex() < 1f) {
                marker.setVisible(false);
            }
        }
    }

    private void showStopMarkers(GoogleMap map, List<Stop> stops) {
        // Hides the previous stop markers first, then creates or re-shows those in the new bounds.
        // Markers are kept by stop id and never created twice on one map.
        hideStopMarkers();
        for (Stop stop : stops) {
            final long stopId = stop.getId();
            Marker marker = markers.get(stopId);
            if (marker == null) {
                marker = map.addMarker(new MarkerOptions()
                        .position(stop.getPosition())
                        .icon(stopIcon)
                        .zIndex(0f)
                        .anchor(0.5f, 0.5f));
                markers.put(stopId, marker);
            } else {
                // A favourite stop inside the bounds is already in the map, so it is made visible
                // again and keeps its favourite icon and zIndex 1.
                marker.setVisible(true);
            }
        }
    }

    // Errors while loading stops are ignored
    private static void ignoreError(Throwable e) {
    }

    private void updateScaleForBounds(GoogleMap map, LatLngBounds latLngBounds) {
        // The bounds are not used; the scale is read from the current camera position.
        scaleView.update(map.getCameraPosition());
    }

    private void updateScale(GoogleMap map) {
        scaleView.update(map.getCameraPosition());
    }

    private void showShowcaseIfNeeded() {
        if (getActivity() == null || getView() == null) {
            return;
        }
        // The tutorial can set both points from a route. Example: with 30 stop ids it takes the
        // stops at index 10 and 20, and the tutorial then anchors on the search panel.
        MaterialShowcaseTutorial helper = ((MainActivity) getActivity()).getTutorial();
        if (helper.canShowSearchStart()) {
            final CityRepository repository = CityBusApplication.getDatabase();
            final ArrayList<Long> stopIds = repository.getRoute(CityBusApplication.getCity().getDefaultRouteId()).getStopIds((byte) 1);
            Stop stopA = repository.getStop(stopIds.get(stopIds.size() / 3));
            setPoint(0, stopA.getPosition(), null);
            Stop stopB = repository.getStop(stopIds.get(stopIds.size() * 2 / 3));
            setPoint(1, stopB.getPosition(), null);
            helper.showSearchTutorial(getView().findViewById(R.id.search_panel), this);
        }
    }
}
