package stops;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.CameraPosition;

import settings.DefaultLiveData;
import app.settings.Settings;

import ua.in.citybus.model.Stop;

/**
 * zoomLevel starts at 5 and mapVisible at true; cameraPosition starts from the position saved in
 * Settings when the model is created.
 */
public class MapStateViewModel extends ViewModel {
    MutableLiveData<Stop> selectedStop = new MutableLiveData<>();
    DefaultLiveData<Integer> zoomLevel = new DefaultLiveData<>(5);
    DefaultLiveData<CameraPosition> cameraPosition = new DefaultLiveData<>(Settings.getMapCameraPosition());
    DefaultLiveData<Boolean> mapVisible = new DefaultLiveData<>(Boolean.TRUE);
}
