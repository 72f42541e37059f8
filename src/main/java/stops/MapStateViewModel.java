package stops;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.CameraPosition;

import app.settings.NonNullLiveData;
import app.settings.Settings;

import ua.in.citybus.model.Stop;

/**
 * zoomLevel starts at 5 and mapVisible at true; cameraPosition starts from the position saved in
 * Settings when the model is created.
 */
public class MapStateViewModel extends ViewModel {
    MutableLiveData<Stop> selectedStop = new MutableLiveData<>();
    NonNullLiveData<Integer> zoomLevel = new NonNullLiveData<>(5);
    NonNullLiveData<CameraPosition> cameraPosition = new NonNullLiveData<>(Settings.getMapCameraPosition());
    NonNullLiveData<Boolean> mapVisible = new NonNullLiveData<>(Boolean.TRUE);
}
