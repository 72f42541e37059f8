/*
 * Holds the routes screen state that survives view recreation: the selected ids, the vehicle
 * types, the current tab index and the routes grouped by type, loaded once from the database. It
 * listens on the default EventBus for selection changes. When cleared, it unregisters and saves
 * the tab index.
 */
package ua.in.citybus.routes;

import android.arch.lifecycle.ViewModel;
import android.util.SparseArray;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.data.RoutesSelectedEvent;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.Utils;
import ua.in.citybus.utils.ValueLiveData;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

public class RoutesViewModel extends ViewModel {
    /**
     * Starts from the ids saved in settings; fragments change the list in place and set it again
     * to notify observers.
     */
    public final ValueLiveData<ArrayList<Long>> selectedIds = new ValueLiveData<>(Settings.getSelectedRouteIds());
    public final List<Integer> vehicleTypes;
    public int selectedIndex = Settings.getLatestRouteTypeIndex();
    private final SparseArray<List<Route>> routesByType;

    public RoutesViewModel() {
        EventBus.getDefault().register(this);
        vehicleTypes = Utils.toIntegerList(CityBusApplication.getInstance().getResources().getIntArray(R.array.routes_vehicle_types));
        routesByType = CityBusApplication.getInstance().getDbHelper().getRoutesByType(null, vehicleTypes);
    }

    public List<Route> getRoutesForType(int type) {
        // Returns null for a type with no entry.
        return routesByType.get(type);
    }

    @Override
    protected void onCleared() {
        EventBus.getDefault().unregister(this);
        Settings.setLatestRouteTypeIndex(selectedIndex);
        super.onCleared();
    }

    public Integer getSelectedType() {
        // selectedIndex must be a valid index into vehicleTypes.
        return vehicleTypes.get(selectedIndex);
    }
    
    @Subscribe
    public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
        // Replaces the whole selection with the event's ids, so observing screens redraw.
        selectedIds.setValue(event.getRouteIds());
    }
}
