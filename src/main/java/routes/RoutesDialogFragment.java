/*
 * A dialog that holds the route pages. It creates the RoutesViewModel shared by its child pages
 * and shows progress until the model's loaded flag is true. It then builds one pager page and one
 * icon tab per vehicle type. Watching selectedIds, it switches the third button between select-all
 * and clear, and badges each tab with the number of selected routes of that type. The first button
 * stores the selection through the application and closes the dialog. The second closes it. The
 * third clears the selection or selects all routes of the current type. Long-pressing the third
 * button with nothing selected loads the routes of every favourite group.
 */
package routes;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.core.math.MathUtils;

import com.google.android.material.tabs.TabLayout;

import dialogs.BaseDialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import app.settings.UiUtils;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.Route;

import com.google.android.material.badge.BadgeDrawable;

public class RoutesDialogFragment extends BaseDialogFragment
                                  implements View.OnClickListener, View.OnLongClickListener {

    private RoutesViewModel viewModel;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view model is scoped to this dialog; child pages reach the same instance by asking
        // with their parent fragment.
        viewModel = new ViewModelProvider(this).get(RoutesViewModel.class);
        View view = inflater.inflate(R.layout.dialog_with_pager, container, false);
        view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        view.findViewById(android.R.id.button1).setOnClickListener(this);
        view.findViewById(android.R.id.button2).setOnClickListener(this);
        Button selectionButton = view.findViewById(android.R.id.button3);
        selectionButton.setText(R.string.routes_all);
        selectionButton.setVisibility(View.VISIBLE);
        selectionButton.setOnClickListener(this);
        selectionButton.setOnLongClickListener(this);
        ViewPager pager = view.findViewById(R.id.dialog_pager);
        tabLayout = view.findViewById(R.id.dialog_tabs);
        // The observer can run while loading is still false, so setupPager must ignore that case.
        viewModel.loaded.observe(getViewLifecycleOwner(),
                loaded -> setupPager(view, pager, selectionButton, loaded));

        return view;
    }

    private void setupPager(View view, ViewPager pager, Button selectedButton, Boolean loaded) {
        if (!loaded) {
            return;
        }

        view.findViewById(R.id.progress).setVisibility(View.GONE);
        RoutesDialogPagerAdapter adapter = new RoutesDialogPagerAdapter(getChildFragmentManager(), viewModel.vehicleTypes);
        pager.setAdapter(adapter);

        // The saved page index is the default; a non-negative "page_id" argument overrides it.
        // With three pages, a page_id of 5 ends up as index 2 after clamping.
        int index = viewModel.pageIndex;
        if (getArguments() != null) {
            int pageId = getArguments().getInt("page_id", -1);
            if (pageId >= 0) {
                index = pageId;
            }
        }
        // Clamp to the range of available pages
        index = MathUtils.clamp(index, 0, adapter.getCount() - 1);
        // Writing the result back keeps the chosen page in the view model, which outlives this
        // view.
        viewModel.pageIndex = index;
        pager.setCurrentItem(index);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // Remember the selected page
            @Override
            public void onPageSelected(int position) {
                viewModel.pageIndex = position;
            }
        });

        tabLayout.setupWithViewPager(pager);
        // Tab i takes its icon from vehicleTypes entry i, so the tabs must follow that list's
        // order. Type 3 looks up the drawable "ic_vehicle_type_3"; Locale.US keeps the digits
        // ASCII.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                String drawableName = String.format(Locale.US, "ic_vehicle_type_%d",
                        viewModel.vehicleTypes.get(i));
                tab.setIcon(
                        UiUtils.getResourceId(getContext(), drawableName,
                                "drawable"));
            }
        }

        // The observer is registered only after the tabs exist, so the badges have tabs to attach
        // to.
        viewModel.selectedIds.observe(getViewLifecycleOwner(),
                selectedIds -> updateCounts(selectedButton, selectedIds));
    }

    private void updateCounts(Button selectedButton, ArrayList<Long> selectedIds) {
        selectedButton.setText(selectedIds.size() > 0
                ? R.string.routes_clear : R.string.routes_all);
        // Selected ids with no vehicle-type mapping are skipped. If the ids map to types 1, 1 and
        // 3, the type-1 tab shows 2, the type-3 tab shows 1, and all other badges are hidden.
        SparseIntArray vehicleCounts = new SparseIntArray();
        for (Long id : selectedIds) {
            Integer vehicleType =
                    viewModel.vehicleTypeByRoute.get(id);
            if (vehicleType != null) {
                vehicleCounts.put(vehicleType, vehicleCounts.get(vehicleType, 0) + 1);
            }
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) {
                continue;
            }
            int count = vehicleCounts.get(viewModel.vehicleTypes.get(i), 0);
            BadgeDrawable badge = tab.getOrCreateBadge();
            badge.setNumber(count);
            badge.setVisible(count > 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case android.R.id.button1:
            // An empty selection shows a toast and returns, which keeps the dialog open.
            if (viewModel.selectedIds.getValue().size() == 0) {
                UiUtils.showToast(getContext(),
                        getString(R.string.routes_not_selected),
                        Toast.LENGTH_SHORT);
                return;
            }
            // Falls through the break to dismiss(); the second button has no case and goes
            // straight to dismiss().
            CityBusApplication.getInstance().setSelectedRoutes(viewModel.selectedIds.getValue());
            break;
        case android.R.id.button3:
            // The LiveData list is changed in place and republished. Select-all covers only the
            // current vehicle type's routes. The return keeps the dialog open.
            ArrayList<Long> selectedIds = viewModel.selectedIds.getValue();
            if (selectedIds.size() > 0) {
                selectedIds.clear();
            } else {
                List<Route> routes = viewModel.getRoutes(viewModel.currentVehicleType());
                selectedIds.clear();
                for (int index = 0; index < routes.size(); index++) {
                    selectedIds.add(routes.get(index).getId());
                }
            }
            viewModel.selectedIds.setValue(selectedIds);
            return;
        }
        dismiss();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so with a selection present it acts
        // like a tap and clears.
        if (viewModel.selectedIds.getValue().size() > 0) {
            return false;
        }

        ArrayList<Long> favouriteIds =
                favouriteRouteIds();
        viewModel.selectedIds.setValue(favouriteIds);
        return true;
    }

    /**
     * The routes of all favourite groups, each once, in a fresh list the dialog may change.
     */
    private static ArrayList<Long> favouriteRouteIds() {
        // Keeps the first-seen order across groups: groups [5, 7] and [7, 9] give [5, 7, 9].
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        for (FavRoute favRoute : CityBusApplication.getDatabase().getFavRoutes()) {
            ids.addAll(favRoute.getRouteIDs());
        }
        return new ArrayList<>(ids);
    }
}
