/*
 * Runs the route picker screen: a pager with one tab per vehicle type, plus a menu row for
 * select-all, search and confirm. It creates a RoutesViewModel scoped to itself. Each
 * RoutesSelectFragment page looks that model up through its parent, so the pages and this fragment
 * share one selection list and one page index. The pager is built only when the model's loaded
 * flag becomes true. Only then does this fragment start observing selectedIds to update the
 * select-all label and the badges on each tab. Confirming hands the selection to the application
 * and pops this fragment off the parent back stack.
 */
package routes;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.core.math.MathUtils;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.badge.BadgeDrawable;

import app.resources.BackHandlingFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.Analytics;
import app.settings.UiUtils;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.model.Route;

/**
 * tabLayout and menuLayout are assigned in onCreateView and are used by the click and setup
 * methods after that.
 */
public class RoutesFragment extends BackHandlingFragment implements View.OnClickListener, View.OnLongClickListener {
    private RoutesViewModel viewModel;
    private TabLayout tabLayout;
    private LinearLayout menuLayout;

    /**
     * Counts the selected routes per vehicle type through vehicleTypeByRoute and shows each count
     * as a badge on the matching tab. Ids missing from that map are skipped. For example, a
     * selection of 10, 11 and 12, where 10 and 11 map to vehicleTypes.get(0) and 12 is unmapped,
     * puts a badge of 2 on tab 0 and hides every other badge. The label switches to clear-all as
     * soon as anything is selected.
     */
    private void updateSelectionState(TextView selectAllView, ArrayList<Long> selectedRoutes) {
        selectAllView.setText(selectedRoutes.size() > 0 ? R.string.routes_clear_all : R.string.routes_select_all);
        SparseIntArray typeCounters = new SparseIntArray();
        for (Long routeId : selectedRoutes) {
            Integer vehicleType = viewModel.vehicleTypeByRoute.get(routeId);
            if (vehicleType != null) {
                typeCounters.put(vehicleType, typeCounters.get(vehicleType, 0) + 1);
            }
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null)
                continue;

            // Tab i is matched to vehicleTypes.get(i). This holds because the pager adapter builds
            // exactly one page per entry of that same list, in the same order.
            int selectionCount = typeCounters.get(viewModel.vehicleTypes.get(i), 0);
            BadgeDrawable badge = tab.getOrCreateBadge();
            badge.setNumber(selectionCount);
            badge.setVisible(selectionCount > 0);
        }
    }

    /**
     * Runs on every change of the loaded flag and does nothing until that flag is true.
     */
    private void setupPager(View progress, ViewPager pager, TextView selectAllView, Boolean loaded) {
        if (!loaded) {
            return;
        }

        progress.setVisibility(View.GONE);
        RoutesPagerAdapter adapter = new RoutesPagerAdapter(getChildFragmentManager(), viewModel.vehicleTypes, getContext());
        pager.setAdapter(adapter);
        // The model's remembered page is used unless the arguments carry a non-negative page_id.
        int position = viewModel.pageIndex;
        if (getArguments() != null) {
            int pageId = getArguments().getInt("page_id", -1);
            if (pageId >= 0) {
                position = pageId;
            }
        }
        // The clamp keeps the index in range, so page_id 5 with three tabs becomes 2. The result
        // is written back so that currentVehicleType refers to the same page.
        viewModel.pageIndex = MathUtils.clamp(position, 0, adapter.getCount() - 1);
        pager.setCurrentItem(viewModel.pageIndex);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps pageIndex in step with the visible page, so select-all acts on that page's
                // vehicle type and onCleared saves the right index.
                viewModel.pageIndex = position;
            }
        });

        // setupWithViewPager rebuilds the tabs from the adapter's page titles, so icons and
        // margins can only be applied after this call.
        tabLayout.setupWithViewPager(pager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null)
                continue;

            // The icon drawable is looked up by a name built from the type number; for example,
            // type 3 becomes "ic_vehicle_type_3".
            tab.setIcon(UiUtils.getResourceId(getContext(), String.format(Locale.US, "ic_vehicle_type_%d", viewModel.vehicleTypes.get(i)), "drawable"));
            View tabView = tab.view.getChildAt(0);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            // Integer division: a bottom margin of 10 px becomes 3 px.
            layoutParams.bottomMargin /= 3;
            tabView.setLayoutParams(layoutParams);
        }

        // The observer is tied to the view lifecycle. Because it is registered only here, the
        // badges and the label stay unset until the pager exists.
        viewModel.selectedIds.observe(getViewLifecycleOwner(), (ArrayList<Long> selected) ->
                updateSelectionState(selectAllView, selected));
    }

    /**
     * Shows the routes tutorial anchored to the menu row when the tutorial allows it. The host
     * activity is cast to MainActivity.
     */
    private void setupMenu() {
        if (getActivity() == null) {
            return;
        }
        MaterialShowcaseTutorial tutorial = ((MainActivity) getActivity()).getTutorial();
        if (tutorial.canShowRoutes()) {
            tutorial.showRoutesTutorial(menuLayout);
        }
    }

    @Override
    public int getScreenId() {
        return 2;
    }

    /**
     * Does nothing when the fragment is detached or when state has already been saved. A
     * FragmentManager rejects back-stack changes after onSaveInstanceState.
     */
    void popBackStack() {
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            getParentFragmentManager().popBackStack();
        }
    }


    /**
     * Dispatches on the id of the tapped menu child.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.routes_select_all) {
            ArrayList<Long> selectedRoutes = viewModel.selectedIds.getValue();
            // Works as a toggle: a non-empty selection is cleared. Otherwise the selection is
            // filled with every route of the currently shown vehicle type only, not all types.
            if (selectedRoutes.size() > 0) {
                selectedRoutes.clear();
            } else {
                List<Route> routes = viewModel.getRoutes(viewModel.currentVehicleType());
                selectedRoutes.clear();
                for (int i = 0; i < routes.size(); i++) {
                    selectedRoutes.add(routes.get(i).getId());
                }
            }
            // The list was edited in place, so setting the same instance back is what notifies the
            // observers: the tab badges here and the row checkboxes in every page.
            viewModel.selectedIds.setValue(selectedRoutes);

        } else if (id == R.id.routes_search) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showPage(3);
            }

        } else if (id == R.id.routes_set) {
            // An empty selection only shows a toast. A non-empty one goes to the application and
            // the screen closes.
            if (viewModel.selectedIds.getValue().size() == 0) {
                UiUtils.showToast(getContext(), getString(R.string.routes_not_selected), Toast.LENGTH_SHORT);
            } else {
                CityBusApplication.getInstance().setSelectedRoutes(viewModel.selectedIds.getValue());
                popBackStack();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the child pages get the same instance through
        // getParentFragment().
        viewModel = new ViewModelProvider(this).get(RoutesViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Analytics.logScreen(getContext(), "routes");
        View view = inflater.inflate(R.layout.fragment_routes, container, false);

        TextView selectAllView = view.findViewById(R.id.routes_select_all_name);
        View progressView = view.findViewById(R.id.progress);
        ViewPager pager = view.findViewById(R.id.pager);
        tabLayout = view.findViewById(R.id.tabs);
        // setupPager runs from this observer, so the progress view stays visible and the pager
        // stays empty until the routes are loaded.
        viewModel.loaded.observe(getViewLifecycleOwner(), loaded ->
                setupPager(progressView, pager, selectAllView, loaded));

        menuLayout = view.findViewById(R.id.routes_menu);
        // Every menu child gets the click listener. Only the first child also gets the long-click
        // listener.
        for (int i = 0; i < menuLayout.getChildCount(); i++) {
            menuLayout.getChildAt(i).setOnClickListener(this);
        }
        menuLayout.getChildAt(0).setOnLongClickListener(this);
        setupMenu();

        return view;
    }

    /**
     * Only when nothing is selected does a long press load the route ids stored in Settings into
     * the selection and consume the event. Otherwise it returns false and the press is not
     * consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (viewModel.selectedIds.getValue().size() > 0) {
            return false;
        }
        ArrayList<Long> selectedRoutes = app.settings.Settings.getSelectedRouteIds();
        viewModel.selectedIds.setValue(selectedRoutes);
        return true;
    }
}
