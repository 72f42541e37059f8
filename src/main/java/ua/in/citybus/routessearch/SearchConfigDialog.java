/*
 * Shows a dialog for search options: a seek bar for the radius and a multiple-choice list of
 * vehicle types. On creation it loads both values from Settings, and tapping a row edits a set of
 * vehicle-type codes in place. The apply button writes the radius and types back to Settings and
 * also pushes the radius into the activity-scoped RoutesSearchViewModel. Both buttons end in f(),
 * and onDismiss hands off to SearchMapFragment.onDismiss when p() is non-null.
 */
package ua.in.citybus.routessearch;

import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.g;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.Set;

import ua.in.citybus.dialog.RevealDialogFragment;
import ua.in.citybus.lviv.R;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.views.CustomSeekBar;

public class SearchConfigDialog extends RevealDialogFragment implements View.OnClickListener {
    /**
     * Filled from Settings.getSearchVehicleTypes in onCreateView and changed in place by
     * toggleVehicleType.
     */
    private Set<String> vehicleTypes;
    private CustomSeekBar radiusBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_search_config, container, false);

        Button applyButton = (Button) root.findViewById(android.R.id.button1);
        Button dismissButton = (Button) root.findViewById(android.R.id.button2);

        applyButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);

        radiusBar = (CustomSeekBar) root.findViewById(R.id.radius);
        radiusBar.setValue(Settings.getSearchRadius());

        // Names and codes are parallel arrays: the name at index i labels the code at index i. The
        // adapter's count comes from the names array, so the codes array must be at least as long
        // and in the same order.
        final String[] vehicleTypeNames = getResources().getStringArray(R.array.search_vehicle_type_names);
        final String[] vehicleTypeCodes = getResources().getStringArray(R.array.search_vehicle_type_values);

        vehicleTypes = Settings.getSearchVehicleTypes();
        ListView typeList = (ListView) root.findViewById(R.id.search_vehicle_types);

        typeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        typeList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return vehicleTypeNames.length;
            }

            @Override
            public Object getItem(int position) {
                return getVehicleTypeName(position);
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0, and nothing in this dialog reads the ids.
                return 0;
            }

            public String getVehicleTypeName(int position) {
                return  vehicleTypeNames[position];
            }

            @SuppressWarnings("NullableProblems")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;

                if (view == null) {
                    view = LayoutInflater
                            .from(q())
                            .inflate(R.layout.simple_list_item, parent, false);
                }

                // The checked state comes from the set on every getView call, so a recycled row
                // never shows another row's state.
                boolean choice = vehicleTypes.contains(vehicleTypeCodes[position]);

                CheckedTextView label = (CheckedTextView) view.findViewById(android.R.id.text1);
                label.setText(getVehicleTypeName(position));
                label.setChecked(choice);

                return view;
            }
        });
        typeList.setOnItemClickListener((parent, view, position, id) ->
                toggleVehicleType(vehicleTypeCodes, parent, view, position, id));

        return root;
    }

    private void toggleVehicleType(String[] vehicleTypeCodes, AdapterView parent, View view, int position, long id) {
        CheckedTextView labelView = (CheckedTextView) view.findViewById(android.R.id.text1);
        String code = vehicleTypeCodes[position];
        // The state is read from the set, not from the view. For example, a code already in the
        // set is removed and its label is unchecked.
        boolean isChecked = vehicleTypes.contains(code);

        if (isChecked) {
            vehicleTypes.remove(code);
        } else {
            vehicleTypes.add(code);
        }
        labelView.setChecked(!isChecked);
    }

    @Override
    public void onClick(View view) {
        // Only button1 saves. button2, and any other id, skip to f().
        switch (view.getId()) {
            case android.R.id.button1:
                // The cast to int truncates the seek bar's normalized value; for example, 450.7
                // becomes 450.
                int radius = (int) radiusBar.getNormalizedValue();

                Settings.setSearchRadius(radius);
                Settings.setSearchVehicleTypes(vehicleTypes);

                // Settings are written before this check, so they are stored even when the
                // activity-scoped model cannot be reached.
                g activity = p();
                if (activity == null) {
                    return;
                }

                RoutesSearchViewModel model =
                        ViewModelProviders.of(activity).get(RoutesSearchViewModel.class);

                // The same radius is also written into the view model obtained through
                // ViewModelProviders.of(activity), which is shared across the activity.
                model.radius.a(radius);
        }
        f();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        SearchMapFragment map = ((SearchMapFragment) p());
        if (map != null) {
            map.onDismiss(g());
        }
        super.onDismiss(dialog);
    }


}
