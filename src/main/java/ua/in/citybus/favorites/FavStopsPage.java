/*
 * Builds the favorite-stops page from the stops loaded into the stops field, which both the
 * adapter and onStopAction work on. A remove click deletes the stop from the database and from the
 * list. Any other click dismisses the parent FavoritesDialog at once, loads the full stop and
 * opens a stop fragment for it in fragment_container, using the dialog's fragment manager.
 */
package ua.in.citybus.favorites;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;
import ua.in.citybus.stops.SmartStopFragment;
import ua.in.citybus.stops.StopsSmartFragment;
import ua.in.citybus.utils.SwipeCallback;

public class FavStopsPage extends Fragment {
    private List<FavStop> stops;

    private static void showFragment(FragmentManager fm, BaseFragment fragment, String tag) {
        // Nothing is shown when there is no fragment manager or when fm.g() is true. The
        // transaction goes on the back stack under the same tag as the fragment.
        if (fm == null || fm.g())
            return;
        fm.beginTransaction()
                .b(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .c();
    }

    private void onStopAction(View listContainer, View warningContainer, RecyclerView favList, View view,
                              int position) {
        if (view.getId() == R.id.remove) {
            // The stop is deleted from the database before it leaves the list, and the adapter is
            // notified only after the removal so its count matches. Removing the last stop
            // switches to the warning view instead.
            FavStop favStop = stops.get(position);
            CityBusApplication.getInstance().getDbHelper().deleteFavStop(favStop);
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("stops_delete", null);
            stops.remove(position);
            if (stops.size() == 0) {
                showWarning(listContainer, warningContainer);
            } else {
                favList.getAdapter().notifyItemRemoved(position);
            }
        } else {
            FavStop favStop = stops.get(position);
            FavoritesDialog dialog = (FavoritesDialog) getParentFragment();
            // The method returns without dismissing anything when the entry or the parent dialog
            // is null.
            if (favStop == null || dialog == null)
                return;
            dialog.dismissImmediately();
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("stops_apply", null);
            Stop stop = CityBusApplication.getInstance().getDbHelper().getStop(favStop.getStopId());
            // By this point the dialog is already dismissed, so a stop missing from the database
            // closes the dialog but opens nothing.
            if (stop == null)
                return;
            Bundle args = new Bundle();
            args.putLong("args_stops_id", favStop.getStopId());
            BaseFragment fragment;
            String tag;
            // Non-native stops open StopsSmartFragment and native ones open SmartStopFragment.
            // Each uses its own tag, which also names the back-stack entry.
            if (!stop.isNative()) {
                fragment = new StopsSmartFragment();
                tag = "stops_smart_fragment";
            } else {
                fragment = new SmartStopFragment();
                tag = "stops_smart_native_fragment";
            }
            fragment.setArguments(args);
            // The manager is read into a local so the posted call uses it. Handler.post runs
            // showFragment on a later pass of this thread's message loop, after the current click
            // handling and the dismissal have returned.
            FragmentManager fm = dialog.getFragmentManager();
            new Handler().post(() -> showFragment(fm, fragment, tag));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stops = CityBusApplication.getInstance().getDbHelper().getFavStops();
        View view = inflater.inflate(R.layout.dialog_fav_page, container, false);
        ((TextView) view.findViewById(R.id.fav_warning)).setText(R.string.fav_stops_warning);
        final View listContainer = view.findViewById(R.id.fav_list_container);
        final View warningContainer = view.findViewById(R.id.fav_warning_container);
        final RecyclerView favList = (RecyclerView) view.findViewById(R.id.fav_list);
        // The ItemTouchHelper is passed to the adapter before the adapter is attached, so a handle
        // cannot be touched while it is still unset.
        if (stops.size() > 0) {
            FavStopsAdapter adapter = new FavStopsAdapter(stops,
                    (view2, position) -> onStopAction(listContainer, warningContainer, favList, view2, position));
            favList.addItemDecoration(new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL));
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeCallback(adapter, false, true));
            itemTouchHelper.attachToRecyclerView(favList);
            adapter.setItemTouchHelper(itemTouchHelper);
            favList.setAdapter(adapter);
        } else {
            showWarning(listContainer, warningContainer);
        }
        return view;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    public void showWarning(View listContainer, View warningContainer) {
        listContainer.setVisibility(View.GONE);
        warningContainer.setVisibility(View.VISIBLE);
    }
}
