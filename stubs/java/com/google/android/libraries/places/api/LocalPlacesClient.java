// Stand-in for the Places service (Google's servers can't be reached here): finds places of a small shipped table (Lviv and Kyiv) by name.
package com.google.android.libraries.places.api;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class LocalPlacesClient implements PlacesClient {
    /** Place id, name, city, country code, latitude, longitude. All are street addresses or squares. */
    private static final String[][] PLACES = {
            {"lviv-rynok-square", "Rynok Square", "Lviv, Ukraine", "UA", "49.8419", "24.0316"},
            {"lviv-svobody-avenue", "Svobody Avenue", "Lviv, Ukraine", "UA", "49.8437", "24.0265"},
            {"lviv-shevchenka-avenue", "Shevchenka Avenue", "Lviv, Ukraine", "UA", "49.8378", "24.0302"},
            {"lviv-dvirtseva-square", "Dvirtseva Square", "Lviv, Ukraine", "UA", "49.8397", "23.9944"},
            {"lviv-stryiska-street", "Stryiska Street", "Lviv, Ukraine", "UA", "49.8163", "24.0308"},
            {"lviv-horodotska-street", "Horodotska Street", "Lviv, Ukraine", "UA", "49.8427", "23.9913"},
            {"kyiv-maidan-nezalezhnosti", "Maidan Nezalezhnosti", "Kyiv, Ukraine", "UA", "50.4501", "30.5234"},
            {"kyiv-khreshchatyk-street", "Khreshchatyk Street", "Kyiv, Ukraine", "UA", "50.4474", "30.5222"},
            {"kyiv-shevchenka-boulevard", "Tarasa Shevchenka Boulevard", "Kyiv, Ukraine", "UA", "50.4441", "30.5101"},
            {"kyiv-vokzalna-square", "Vokzalna Square", "Kyiv, Ukraine", "UA", "50.4408", "30.4887"},
            {"kyiv-kontraktova-square", "Kontraktova Square", "Kyiv, Ukraine", "UA", "50.4654", "30.5152"},
    };

    /** Places whose "name, city" holds the query (any case), in the request's country and area if given. */
    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<AutocompletePrediction> found = new ArrayList<>();
        String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
        if (!query.isEmpty()) {
            for (String[] place : PLACES) {
                String text = (place[1] + ", " + place[2]).toLowerCase(Locale.ROOT);
                // The request's type filter and session token are never read, so results are not
                // limited by type as the real service limits them.
                if (text.contains(query)
                        && (request.getCountry() == null || request.getCountry().equalsIgnoreCase(place[3]))
                        && inArea(request, position(place))) {
                    found.add(new AutocompletePrediction(place[0], place[1], place[2]));
                }
            }
        }
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(found));
    }

    /** The place with the fields asked for; an unknown id fails, as the service does. */
    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (String[] place : PLACES) {
            if (place[0].equals(request.getPlaceId())) {
                String name = request.getPlaceFields().contains(Place.Field.NAME) ? place[1] : null;
                LatLng latLng = request.getPlaceFields().contains(Place.Field.LAT_LNG) ? position(place) : null;
                return Tasks.forResult(FetchPlaceResponse.newInstance(new Place(name, latLng)));
            }
        }
        // Unknown ids fail with IllegalArgumentException; the real client fails with ApiException.
        return Tasks.forException(new IllegalArgumentException("NOT_FOUND: no place with id " + request.getPlaceId()));
    }

    private static LatLng position(String[] place) {
        return new LatLng(Double.parseDouble(place[4]), Double.parseDouble(place[5]));
    }

    private static boolean inArea(FindAutocompletePredictionsRequest request, LatLng position) {
        if (!(request.getLocationRestriction() instanceof RectangularBounds)) {
            return true;
        }
        RectangularBounds area = (RectangularBounds) request.getLocationRestriction();
        return position.latitude >= area.getSouthwest().latitude && position.latitude <= area.getNortheast().latitude
                && position.longitude >= area.getSouthwest().longitude && position.longitude <= area.getNortheast().longitude;
    }
}
