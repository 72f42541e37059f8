package ua.in.citybus.tracking;

import android.arch.lifecycle.r;

import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.ValueLiveData;

/**
 * Both values are read from Settings once, when the model is created.
 */
public class MapViewModel extends r {
  public ValueLiveData<Integer> zoomLevel = new ValueLiveData<>(Settings.getMapType());
  public ValueLiveData<Boolean> followEnabled = new ValueLiveData<>(Settings.isMapTrafficEnabled());
}
