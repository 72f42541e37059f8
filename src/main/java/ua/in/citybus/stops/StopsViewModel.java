/*
 * Holds the stops screen's view state across the view model's lifetime: a stop holder created in
 * the constructor, a zoom level starting at 5, and a camera position taken from Settings when
 * built.
 */
package ua.in.citybus.stops;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.m;

import com.google.android.gms.maps.model.CameraPosition;

import ua.in.citybus.model.Stop;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.ValueLiveData;

public class StopsViewModel extends ViewModel {

	m<Stop> stop;

	ValueLiveData<Integer> zoomLevel = new ValueLiveData<>(5);
	ValueLiveData<CameraPosition> cameraPosition = new ValueLiveData<>(Settings.getCameraPosition());

	public StopsViewModel() {
		super();

		stop = new m<>();
	}

}
