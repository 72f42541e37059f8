package stops;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.settings.NonNullLiveData;
import app.settings.Settings;

import ua.in.citybus.model.Stop;

/**
 * sheetState starts at STATE_HIDDEN and mapVisible at true; cameraPosition starts from the position saved in
 * Settings when the model is created.
 */
public class MapStateViewModel extends ViewModel {
    MutableLiveData<Stop> selectedStop = new MutableLiveData<>();
    NonNullLiveData<Integer> sheetState = new NonNullLiveData<>(BottomSheetBehavior.STATE_HIDDEN);
    NonNullLiveData<CameraPosition> cameraPosition = new NonNullLiveData<>(Settings.getMapCameraPosition());
    NonNullLiveData<Boolean> mapVisible = new NonNullLiveData<>(Boolean.TRUE);
}
