/*
 * Shows a dialog with a tab per vehicle type, where each page lists that type's routes to tick,
 * plus three buttons. The selection is the selectedIds value of a RoutesViewModel. The dialog's
 * buttons, the long press and the pages all edit that one list. The first button passes the list
 * to the application before closing. The tab index is also stored in the view model, and a warning
 * appears when more than four routes are picked while the remote network strategy flag is on. When
 * dismissed, the dialog asks the host MainActivity to show its database update dialog.
 */
package ua.in.citybus.routeselect;

import android.arch.lifecycle.t;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.dialog.RevealDialogFragment;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.routes.RoutesViewModel;

public class RoutesSelectDialog extends RevealDialogFragment implements View.OnClickListener, View.OnLongClickListener {

    private RoutesViewModel viewModel;

    /**
     * The limit of 4 here and the 4 formatted into the warning text are separate literals, so both
     * must change together.
     */
    private static void updateWarningVisibility(TextView warningView, ArrayList<Long> selectedIds) {
        boolean shouldWarn = selectedIds.size() > 4 && RemoteConfig.isNetworkStrategyEnabled();
        warningView.setVisibility(shouldWarn ? View.VISIBLE : View.GONE);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = t.a(this).a(RoutesViewModel.class);

        View root = inflater.inflate(R.layout.dialog_routes_select, container, false);

        root.findViewById(android.R.id.button1).setOnClickListener(this);
        root.findViewById(android.R.id.button2).setOnClickListener(this);
        Button selectAll = (Button)root.findViewById(android.R.id.button3);
        selectAll.setText(R.string.routes_all);
        selectAll.setVisibility(View.VISIBLE);
        selectAll.setOnClickListener(this);
        selectAll.setOnLongClickListener(this);

        ViewPager pager = (ViewPager)root.findViewById(R.id.dialog_pager);
        RoutesPagerAdapter adapter = new RoutesPagerAdapter(v(), viewModel.vehicleTypes);
        pager.setAdapter(adapter);
        // Restores the last tab, or falls back to 0 (and saves it) when the saved index is not
        // below the current number of types.
        viewModel.selectedIndex = viewModel.selectedIndex < adapter.b() ? viewModel.selectedIndex : 0;
        pager.setCurrentItem(viewModel.selectedIndex);
        pager.a(new ViewPager.f() {
            @Override
            public void a(int state) {

            }

            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void b(int position) {
                // Keeps the stored index in step with the visible tab, which is what the restore
                // step above reads back.
                viewModel.selectedIndex = position;
            }
        });

        TextView warningView = (TextView)root.findViewById(R.id.text);
        warningView.setText(String.format(a(R.string.routes_max_count_warning), 4));
        // The callback recomputes the warning visibility for each new id list it receives.
        viewModel.selectedIds.a(l(), selectedIds -> {
            updateWarningVisibility(warningView, selectedIds);
        });

        TabLayout tabs = (TabLayout)root.findViewById(R.id.dialog_tabs);
        tabs.setupWithViewPager(pager);

        g().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The first button saves the selection and then falls through into the second button's
            // case, so both reach the same f() call.
            case android.R.id.button1:
                CityBusApplication.getInstance().updateSelectedRoutes(viewModel.selectedIds.a());
            case android.R.id.button2:
            default:
                f();
                break;
            case android.R.id.button3:
                ArrayList<Long> selectedIds = viewModel.selectedIds.a();
                // Select all works as a toggle. With any route selected it clears the whole list,
                // across every type. With none selected it adds each route of the current tab's
                // type only. For example, 2 picks become 0, and a second tap selects the visible
                // type.
                if (selectedIds.size() > 0)
                    selectedIds.clear();
                else {
                    List<Route> routes = viewModel.getRoutesForType(viewModel.getSelectedType());
                    selectedIds.clear();
                    for (int i = 0; i < routes.size(); i++)
                        selectedIds.add(routes.get(i).getId());
                }
                // The shared list is edited in place and then written back with a(selectedIds),
                // the same way setRouteSelected and onLongClick publish theirs.
                viewModel.selectedIds.a(selectedIds);
                break;
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // The host is cast to MainActivity, and the null check skips the follow-up dialog when s()
        // gives none.
        MainActivity activity = (MainActivity) s();
        if (activity != null)
            activity.showDbUpdateDialog();
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press replaces the selection with a new list holding the id of each route that
        // findRoutes returns for two null arguments.
        List<Route> routes = CityBusApplication.getInstance().getDbHelper().findRoutes(null, null);
        ArrayList<Long> sel = new ArrayList<>(routes.size());
        for (Route route : routes)
            sel.add(route.getId());

        viewModel.selectedIds.a(sel);

        // Returning true consumes the long press, so the plain click handler does not also run for
        // it.
        return true;
    }
}
