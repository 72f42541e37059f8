package app.map;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.TreeSet;

import collection.IntSelection;

import rx.CompositeDisposable;

import app.settings.Settings;
import app.settings.StateLiveData;

import ua.in.citybus.model.ArrivalEstimator;
import ua.in.citybus.model.MapBounds;
import ua.in.citybus.model.Stop;

/**
 * Holds map and stop-sheet state shared between the map fragment and the stop sheet controller.
 */
public class StopMapViewModel extends ViewModel {
    public boolean followUser = false;
    MapBounds mapState = new MapBounds();
    MutableLiveData<LatLng> mapCenter = new MutableLiveData<>();
    StateLiveData<Integer> responseCode = new StateLiveData<>(0);
    public StateLiveData<ArrayList<Long>> selectedRouteIds = new StateLiveData<>(new ArrayList<>(0));
    public StateLiveData<IntSelection<Integer>> vehicleTypeFilters = new StateLiveData<>(new IntSelection<>());
    StateLiveData<Boolean> favouritesOnly = new StateLiveData<>(false);
    public StateLiveData<Boolean> isRouteListVisible = new StateLiveData<>(true);
    /**
     * Read once when the view model is created. Later changes to the setting do not reach this
     * field.
     */
    Boolean smartFilterEnabled = Settings.isSmartFilterEnabled();
    public StateLiveData<Boolean> vehicleFilterActive = new StateLiveData<>(false);
    public StateLiveData<Boolean> routeSelected = new StateLiveData<>(false);
    public MutableLiveData<ArrivalEstimator> selectedMapItem = new MutableLiveData<>();
    public MutableLiveData<Stop> selectedStop = new MutableLiveData<>();
    /** Mirrors the latest value of vehicleFilterActive and isRouteListVisible */
    public MediatorLiveData<Boolean> visibleState = new MediatorLiveData<>();
    public StateLiveData<Boolean> stopsVisible = new StateLiveData<>(false);
    public StateLiveData<Integer> errorCode = new StateLiveData<>(0);
    TreeSet<Integer> activeRouteTypes = new TreeSet<>();

    private final CompositeDisposable disposables = new CompositeDisposable();

    public StopMapViewModel() {
        // Each source overwrites the value, so visibleState follows whichever of the two changed
        // last rather than combining them.
        visibleState.addSource(vehicleFilterActive, visibleState::n);
        visibleState.addSource(isRouteListVisible, visibleState::n);
    }

    public boolean hasTransitFilter() {
        // True when route type 4 or 5 is among the active types.
        return activeRouteTypes.contains(4)
                || activeRouteTypes.contains(5);
    }

    public void setRouteTypeActive(int type, boolean active) {
        // The TreeSet ignores duplicate adds, and removing an absent type does nothing.
        if (active) {
            activeRouteTypes.add(type);
        } else {
            activeRouteTypes.remove(type);
        }
    }

    @Override
    protected void onCleared() {
        // Subscriptions are disposed before the view model goes away.
        disposables.dispose();
        super.onCleared();
    }
}
