/*
 * Shows a form with one map type choice and four switches, each preset from Settings when the
 * dialog is built. On OK the listener writes every control back to Settings, then copies the
 * stored values into the activity's MainViewModel, whose observers update the live map. Cancel
 * leaves both Settings and the map untouched. radioIdFor and mapTypeFor translate in both
 * directions between GoogleMap type constants and the radio button ids.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.GoogleMap;

import app.map.MainViewModel;
import app.settings.Settings;

import ua.in.citybus.lviv.R;

/**
 * Dialog 60: map type and the traffic, points of interest, scale and rotation layers, stored in
 * Settings when confirmed.
 */
public class MapLayersDialog extends BaseDialogFragment {

    /**
     * Any type without its own button, such as MAP_TYPE_NONE, falls back to the normal button, so
     * the group always opens with one button checked. Example: MAP_TYPE_HYBRID gives
     * R.id.map_type_hybrid.
     */
    static int radioIdFor(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_SATELLITE: return R.id.map_type_satellite;
            case GoogleMap.MAP_TYPE_TERRAIN: return R.id.map_type_terrain;
            case GoogleMap.MAP_TYPE_HYBRID: return R.id.map_type_hybrid;
            default: return R.id.map_type_normal;
        }
    }

    /**
     * Inverse of radioIdFor. An id that matches no type button, including -1 when nothing is
     * checked, yields MAP_TYPE_NORMAL, so a valid type is always stored.
     */
    static int mapTypeFor(int radioId) {
        if (radioId == R.id.map_type_satellite) return GoogleMap.MAP_TYPE_SATELLITE;
        if (radioId == R.id.map_type_terrain) return GoogleMap.MAP_TYPE_TERRAIN;
        if (radioId == R.id.map_type_hybrid) return GoogleMap.MAP_TYPE_HYBRID;
        return GoogleMap.MAP_TYPE_NORMAL;
    }

    /** The open map follows the stored layers through the activity's MainViewModel. */
    private void applyToMap() {
        // The provider is scoped to the activity, so this reaches the same MainViewModel instance
        // that other screens of the activity, such as RoutesMapDialog, observe. Each value is read
        // back from Settings rather than taken from the controls.
        MainViewModel model = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        model.mapType.setValue(Settings.getMapType());
        model.trafficEnabled.setValue(Settings.isMapTrafficEnabled());
        model.labelsVisible.setValue(Settings.isMapPoiEnabled());
        model.scaleVisible.setValue(Settings.isMapScaleEnabled());
        model.mapUiEnabled.setValue(Settings.isMapRotationEnabled());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null root, because the AlertDialog adds the view itself through setView.
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_map_layers, null);
        RadioGroup mapType = view.findViewById(R.id.map_type);
        CheckBox traffic = view.findViewById(R.id.map_traffic);
        CheckBox poi = view.findViewById(R.id.map_poi);
        CheckBox scale = view.findViewById(R.id.map_scale);
        CheckBox rotation = view.findViewById(R.id.map_rotation);

        // Every opening starts from the stored values, so an edit dropped with Cancel does not
        // reappear the next time.
        mapType.check(radioIdFor(Settings.getMapType()));
        traffic.setChecked(Settings.isMapTrafficEnabled());
        poi.setChecked(Settings.isMapPoiEnabled());
        scale.setChecked(Settings.isMapScaleEnabled());
        rotation.setChecked(Settings.isMapRotationEnabled());

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.map_layers_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The views are read only when OK is pressed, so what is saved is exactly what
                    // the user left on screen.
                    Settings.setMapType(mapTypeFor(mapType.getCheckedRadioButtonId()));
                    Settings.setMapTrafficEnabled(traffic.isChecked());
                    Settings.setMapPoiEnabled(poi.isChecked());
                    Settings.setMapScaleEnabled(scale.isChecked());
                    Settings.setMapRotationEnabled(rotation.isChecked());
                    // Must come after all five setters, because applyToMap reads back from
                    // Settings; called earlier, it would push the old values to the map.
                    applyToMap();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
