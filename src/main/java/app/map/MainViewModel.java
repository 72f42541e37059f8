/*
 * Holds the map display options as NonNullLiveData fields, each seeded from Settings when the
 * model is built. Nothing here writes changed values back to Settings.
 */
package app.map;

import androidx.lifecycle.ViewModel;

import app.settings.Settings;
import app.settings.NonNullLiveData;

/**
 * All values are read from Settings once, when the model is created.
 */
public class MainViewModel extends ViewModel {
  public NonNullLiveData<Integer> mapType = new NonNullLiveData<>(Settings.getMapType());
  public NonNullLiveData<Boolean> trafficEnabled = new NonNullLiveData<>(Settings.isMapTrafficEnabled());
  public NonNullLiveData<Boolean> scaleVisible = new NonNullLiveData<>(Settings.isMapScaleEnabled());
  public NonNullLiveData<Boolean> labelsVisible = new NonNullLiveData<>(Settings.isMapPoiEnabled());
  /**
   * mapUiEnabled starts from the rotation setting.
   */
  public NonNullLiveData<Boolean> mapUiEnabled = new NonNullLiveData<>(Settings.isMapRotationEnabled());
}
