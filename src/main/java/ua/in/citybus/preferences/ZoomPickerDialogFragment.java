/*
 * Shows a dialog with an embedded map that the user moves, and reports the camera zoom when the
 * positive button is pressed. onCreateView wires both buttons and adds a child map fragment whose
 * async callback, onMapReady, stores the map and centres it on the saved camera target at the zoom
 * given in the arguments. onClick reads the zoom from the stored map, so a confirm press before
 * the map is ready just dismisses. The host sets the callback, and onDestroy clears it.
 */
package ua.in.citybus.preferences;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;

import ua.in.citybus.utils.Settings;
import ua.in.citybus.lviv.R;

/**
 * Dialog for choosing default map zoom
 */
public class ZoomPickerDialogFragment extends DialogFragment implements View.OnClickListener, OnMapReadyCallback {
    private GoogleMap map;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Expects arguments with a "zoom" float. The centre comes from stored settings and the
        // zoom from the caller; for example, zoom 16 opens at the saved target at level 16.
        Bundle args = getArguments();
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().a(true);
        CameraPosition position = Settings.getCameraPosition();
        map.a(CameraUpdateFactory.newLatLngZoom(position.target, args.getFloat("zoom")));
    }

    /**
     * Listener for returning picked zoom
     */
    public interface ZoomCallback {
        void onZoomSelected(float zoom);
    }

    /**
     * Nullable and package-visible; onClick checks it before use.
     */
    ZoomCallback callback;

    public void setCallback(ZoomCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // button1 confirms and button2 cancels, and both then dismiss; clicks from any other view
        // id are ignored.
        if (view.getId() == android.R.id.button1) {
            if (callback != null && map != null) {
                callback.onZoomSelected(map.getCameraPosition().zoom);
            }
        } else if (view.getId() != android.R.id.button2) {
            return;
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_map, container, false);
        view.findViewById(android.R.id.button1).setOnClickListener(this);
        view.findViewById(android.R.id.button2).setOnClickListener(this);

        MapFragment mapFragment = MapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Registers for the map before the commit; onMapReady can fire after this method returns.
        mapFragment.getMapAsync(this);
        mapFragment.setRetainInstance(true);
        fragmentTransaction.add(R.id.map_container, mapFragment).commit();

        // The title feature must be requested before the dialog's content is set, which
        // DialogFragment does after onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    @Override
    public void onDestroy() {
        // Drops the host's listener so this fragment keeps no reference to it once destroyed.
        callback = null;
        super.onDestroy();
    }
}
