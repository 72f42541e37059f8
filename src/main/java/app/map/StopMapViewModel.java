/*
 * Holds the map screen's shared UI state as LiveData fields that fragments and controllers observe
 * and set, plus a sorted set of active route types and a bit field of status flags. visibleState
 * follows whichever of vehicleFilterActive and isRouteListVisible changed last. The disposable
 * container is emptied when the ViewModel is cleared.
 */
package app.map;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.TreeSet;

import androidx.collection.LongSparseArray;

import io.reactivex.disposables.CompositeDisposable;

import app.settings.Settings;
import app.settings.NonNullLiveData;

import ua.in.citybus.model.ArrivalEstimator;
import ua.in.citybus.model.MapBounds;
import ua.in.citybus.model.Stop;

public class StopMapViewModel extends ViewModel {
    public boolean tutorialRunning = false;
    MapBounds mapState = new MapBounds();
    MutableLiveData<LatLng> mapCenter = new MutableLiveData<>();
    NonNullLiveData<Integer> responseCode = new NonNullLiveData<>(0);
    public NonNullLiveData<ArrayList<Long>> selectedRouteIds = new NonNullLiveData<>(new ArrayList<>(0));
    public NonNullLiveData<LongSparseArray<Integer>> vehicleTypeFilters = new NonNullLiveData<>(new LongSparseArray<>());
    NonNullLiveData<Boolean> locationEnabled = new NonNullLiveData<>(false);
    public NonNullLiveData<Boolean> isRouteListVisible = new NonNullLiveData<>(true);
    /**
     * Read once from Settings when the ViewModel is created; it is a plain field, so later changes
     * are not observed.
     */
    Boolean smartFilterEnabled = Settings.isSmartFilterEnabled();
    public NonNullLiveData<Boolean> vehicleFilterActive = new NonNullLiveData<>(false);
    public NonNullLiveData<Boolean> routeSelected = new NonNullLiveData<>(false);
    public MutableLiveData<ArrivalEstimator> selectedMapItem = new MutableLiveData<>();
    public MutableLiveData<Stop> selectedStop = new MutableLiveData<>();
    /** Mirrors the latest value of vehicleFilterActive and isRouteListVisible */
    public MediatorLiveData<Boolean> visibleState = new MediatorLiveData<>();
    public NonNullLiveData<Boolean> statusTutorialShown = new NonNullLiveData<>(false);
    /**
     * Bit field edited through setStatusFlag; 0 means no flag is set.
     */
    public NonNullLiveData<Integer> errorCode = new NonNullLiveData<>(0);
    TreeSet<Integer> activeRouteTypes = new TreeSet<>();

    private final CompositeDisposable disposables = new CompositeDisposable();

    public StopMapViewModel() {
        // Each source forwards its own value unchanged, so visibleState holds the newest of the
        // two values, not a combination of them.
        visibleState.addSource(vehicleFilterActive, visibleState::setValue);
        visibleState.addSource(isRouteListVisible, visibleState::setValue);
    }

    /**
     * True when route type 4 or 5 is in activeRouteTypes.
     */
    public boolean hasTransitFilter() {
        return activeRouteTypes.contains(4)
                || activeRouteTypes.contains(5);
    }

    /**
     * Sets or clears one bit of errorCode, e.g. bit 3 turns 0x04 into 0x0C. The status icon shows
     * the highest set bit.
     */
    public void setStatusFlag(int bit, boolean set) {
        int flags = errorCode.getValue();
        errorCode.setValue(set ? flags | (1 << bit) : flags & ~(1 << bit));
    }

    /**
     * Adding a type already present, or removing an absent one, leaves the set unchanged.
     */
    public void setRouteTypeActive(int type, boolean active) {
        if (active) {
            activeRouteTypes.add(type);
        } else {
            activeRouteTypes.remove(type);
        }
    }

    @Override
    protected void onCleared() {
        // Disposes every subscription collected in disposables before the base cleanup runs.
        disposables.dispose();
        super.onCleared();
    }
}
