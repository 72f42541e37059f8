/*
 * Holds the route search screen's state in a ViewModel: the search radius, origin and destination
 * coordinates, start and end input text, and camera position, with radius and camera seeded from
 * Settings. It owns a Google API client created in the constructor and a CompositeDisposable for
 * reverse-geocoding requests, and onCleared releases both before calling super. loadNearbyStops
 * turns a location into an address string and writes it into the start or end text.
 */
package ua.in.citybus.routessearch;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.m;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.disposables.CompositeDisposable;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.Utils;
import ua.in.citybus.utils.ValueLiveData;

public class RoutesSearchViewModel extends ViewModel {
    private CompositeDisposable disposables = new CompositeDisposable();

    ValueLiveData<Integer> radius =
            new ValueLiveData<>(Settings.getSearchRadius());
    m<LatLng> origin = new m<>();
    m<LatLng> destination = new m<>();
    ValueLiveData<String> startText = new ValueLiveData<>("");
    ValueLiveData<String> endText = new ValueLiveData<>("");

    ValueLiveData<CameraPosition> cameraPosition =
            new ValueLiveData<>(Settings.getCameraPosition());

    private final GoogleApiClient placesClient;

    public RoutesSearchViewModel() {
        placesClient = new GoogleApiClient.Builder(CityBusApplication.getInstance())
                .a(Places.a)
                .a()
                .c();
    }

    @Override
    protected void onCleared() {
        disposables.c();
        placesClient.c();
        super.onCleared();
    }

    /**
     * The reverse-geocode subscription is kept in disposables so it is held until onCleared. The
     * address goes to the start text when sourceId is 0 and to the end text otherwise. Errors go
     * to onError, which does nothing, so a failed lookup leaves the text unchanged.
     */
    void loadNearbyStops(final LatLng location, final int sourceId) {
        disposables.a(
                Utils
                        .reverseGeocode(location)
                        .a(
                                address -> setInputText(sourceId, address),
                                RoutesSearchViewModel::onError
                        )
        );
    }

    GoogleApiClient getPlacesClient() {
        if (!placesClient.d()) {
            placesClient.b();
        }
        return placesClient;
    }

    /**
     * An index of 0 selects the start field and any other value selects the end field. The
     * matching flag is set before the value is updated.
     */
    private void setInputText(int index, String text) {
        ValueLiveData<String> target;

        if (index == 0) {
            startSet = true;
            target = startText;
        } else {
            endSet = true;
            target = endText;
        }

        target.a(text);
    }

    private static void onError(Throwable error) {
        // Errors are ignored.
    }

    boolean startSet = true;
    boolean endSet = true;
}
