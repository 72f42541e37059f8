/*
 * Lets the user choose a search radius and the vehicle types to search for, offering only the
 * types the current city has. When the view is built, the seek bar and a working set of selected
 * types are loaded from Settings. Taps on rows change only that working set. OK writes the radius
 * and types to Settings and pushes the radius into the target fragment's AddressSearchViewModel;
 * either button then dismisses the dialog, and onDismiss forwards the dismissal to the target
 * SearchFragment.
 */
package search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dialogs.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.settings.Settings;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.views.CustomSeekBar;

public class SearchConfigDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Working copy of the selected type values, taken from search_vehicle_type_values. It reaches
     * Settings only on OK, so taps made before Cancel are discarded.
     */
    private Set<String> selectedVehicleTypes;
    private CustomSeekBar radiusSeekBar;

    @Override
    public void onClick(View v) {
        // button1 is OK; any other registered click, which here is button2 (Cancel), skips saving
        // and only dismisses.
        if (v.getId() == android.R.id.button1) {
            // The seek bar's normalized value is truncated to an int, and that same int goes to
            // both Settings and the view model.
            int radius = (int) radiusSeekBar.getNormalizedValue();
            Settings.setSearchRadius(radius);
            Settings.setSearchVehicleTypes(selectedVehicleTypes);
            Fragment target = getTargetFragment();
            if (target == null) return;
            // A ViewModelProvider built on the target fragment returns the view model scoped to
            // that fragment, so its observers of radius see the new value at once.
            new ViewModelProvider(target).get(AddressSearchViewModel.class).radius.setValue(radius);
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_search_config, container, false);

        Button buttonOk = rootView.findViewById(android.R.id.button1);
        Button buttonCancel = rootView.findViewById(android.R.id.button2);

        buttonOk.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        radiusSeekBar = rootView.findViewById(R.id.radius);
        radiusSeekBar.setValue(Settings.getSearchRadius());

        // Names and values are parallel lists: index i of one labels index i of the other. They
        // are copied into ArrayLists because the filter below removes from them, which a plain
        // Arrays.asList list does not support.
        final ArrayList<String> typeNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.search_vehicle_type_names)));
        final ArrayList<String> typeValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.search_vehicle_type_values)));

        // keep only the vehicle types available in the current city
        List<Integer> types = CityBusApplication.getCity().getVehicleTypes();
        // Each removal shifts later entries down, so i is stepped back to test the entry that
        // moved into slot i. Example: values ["1","2","3"] with city types [1,3] removes "2" at
        // i=1, then re-checks index 1, now "3", and keeps it. Both lists lose the same index, so
        // they stay aligned.
        for (int i = 0; i < typeValues.size(); i++) {
            if (!types.contains(Integer.valueOf(typeValues.get(i)))) {
                typeValues.remove(i);
                typeNames.remove(i);
                i--;
            }
        }

        // Copied into a new HashSet so that toggling rows does not touch the set Settings
        // returned.
        selectedVehicleTypes = new HashSet<>(Settings.getSearchVehicleTypes());

        final ListView listView = rootView.findViewById(R.id.search_vehicle_types);
        // The checked state shown comes from selectedVehicleTypes in the adapter and the click
        // handler, not from the ListView's own choice tracking.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public String getItem(int position) { return typeNames.get(position); }

            @Override
            public int getCount() { return typeNames.size(); }

            @Override
            public long getItemId(int position) { return 0; }

            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.simple_list_item,parent,false);
                }
                final CheckedTextView checkedTextView = view.findViewById(android.R.id.text1);
                checkedTextView.setText(getItem(position));
                // The checked state is derived again from the set on every bind, so a recycled row
                // never keeps the state of the item it showed before.
                checkedTextView.setChecked(selectedVehicleTypes.contains(typeValues.get(position)));
                return view;
            }
        });

        // Toggles the tapped type in the set and flips the visible check mark to match, without
        // refreshing the adapter.
        listView.setOnItemClickListener((p, v, pos, i) -> {
            final CheckedTextView checkedTextView = v.findViewById(android.R.id.text1);
            final String vehicleType = typeValues.get(pos);
            boolean isSelected = selectedVehicleTypes.contains(vehicleType);

            // Add or remove the vehicle type from the selected set
            if (isSelected) {
                selectedVehicleTypes.remove(vehicleType);
            } else {
                selectedVehicleTypes.add(vehicleType);
            }

            // Update the checked state
            checkedTextView.setChecked(!isSelected);
        });

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast requires the target to be a SearchFragment; any other target type would throw
        // ClassCastException here.
        SearchFragment fragment = (SearchFragment) getTargetFragment();
        if (fragment != null) {
            fragment.onDismiss(getDialog());
        }
        super.onDismiss(dialog);
    }
}
