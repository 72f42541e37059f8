package search;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

import java.util.ArrayList;
import java.util.Iterator;

import io.reactivex.disposables.CompositeDisposable;

import app.settings.Analytics;
import app.settings.Settings;
import app.settings.NonNullLiveData;
import app.settings.UiUtils;

public class AddressSearchViewModel extends ViewModel {

    private CompositeDisposable disposables = new CompositeDisposable();

    private NonNullLiveData<ArrayList<Long>> recentSearchTimes = new NonNullLiveData<>(Settings.getSearchTimestamps());

    NonNullLiveData<Integer> radius = new NonNullLiveData<>(Settings.getSearchRadius());

    MutableLiveData<LatLng> positionA = new MutableLiveData<>();
    MutableLiveData<LatLng> positionB = new MutableLiveData<>();

    NonNullLiveData<String> addressA = new NonNullLiveData<>("");
    NonNullLiveData<String> addressB = new NonNullLiveData<>("");

    NonNullLiveData<CameraPosition> cameraPosition = new NonNullLiveData<>(Settings.getMapCameraPosition());

    AutocompleteSessionToken sessionToken;

    /**
     * Index 0 selects A; any other value selects B.
     */
    private void setAddress(int index, String address) {
        (index == 0 ? addressA : addressB).setValue(address);
    }

    // lookup errors are ignored
    private static void handleError(Throwable error) {
    }

    /**
     * Keeps only the timestamps from the last 24 hours, plus the current time. The result goes
     * both to the live data and to Settings, so the count survives a restart. The cutoff is 24
     * * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
     */
    private void recordSearchTime() {
        ArrayList<Long> list = recentSearchTimes.getValue();
        // drop searches older than 24 hours
        for (Iterator<Long> iterator = list.iterator(); iterator.hasNext(); ) {
                if (iterator.next() < System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
                    iterator.remove();
                }
        }

        list.add(System.currentTimeMillis());

        recentSearchTimes.setValue(list);
        Settings.setSearchTimestamps(list);
    }

    /**
     * Counts the stored searches of the last 24 hours: Settings drops older entries on read, so
     * the quota comes back a day later even when no search is recorded in between.
     */
    boolean hasSearchQuota() {
        return Analytics.isSearchEnabled() &&
                Settings.getSearchTimestamps().size() < Analytics.getSearchLimit();
    }

    void geocodeAddress(final LatLng position, final int id) {
        disposables.add(UiUtils.getAddress(position).subscribe(address -> setAddress(id, address),
                AddressSearchViewModel::handleError));
    }

    /**
     * Created lazily and reused until resetSessionToken clears it.
     */
    AutocompleteSessionToken getSessionToken() {
        if (sessionToken == null) {
            sessionToken = AutocompleteSessionToken.newInstance();
        }
        return sessionToken;
    }

    /**
     * Ending an autocomplete session counts as one search against the quota.
     */
    void resetSessionToken() {
        sessionToken = null;
        recordSearchTime();
    }

    @Override
    protected void onCleared() {
        // A session still open when the model is cleared is counted too.
        if (sessionToken != null) recordSearchTime();
        disposables.clear();
        super.onCleared();
    }
}
