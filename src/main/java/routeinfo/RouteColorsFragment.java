/*
 * Builds the colour-picker page: a three-column grid whose first row is a full-width default
 * header, backed by ColorsAdapter, with each pick written back into the parent RouteInfoDialog's
 * colorIndex.
 */
package routeinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ua.in.citybus.lviv.R;

public class RouteColorsFragment extends Fragment {

    public static RouteColorsFragment newInstance() {
        return new RouteColorsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_routes_info_colors_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);

        GridLayoutManager layoutManager = new GridLayoutManager(recyclerView.getContext(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The header spans all three columns, so the twelve swatches fill four rows of
                // three.
                return position == 0 ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        RouteInfoDialog dialog = (RouteInfoDialog) getParentFragment();
        // Adapter positions are shifted by one for the header, so colorIndex 3 selects position 4;
        // without a parent dialog position 0 is selected and picks are not stored. The listener
        // undoes the shift, so picking the header stores -1.
        int selected = dialog != null ? dialog.colorIndex + 1 : 0;
        recyclerView.setAdapter(new ColorsAdapter(selected, (clickedView, position) -> {
            if (dialog != null) {
                dialog.colorIndex = position - 1;
            }
        }));

        return view;
    }
}
