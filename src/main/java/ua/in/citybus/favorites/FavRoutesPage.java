/*
 * Builds the favorite-routes page from the route sets loaded through the database helper, or shows
 * the warning container when there are none. The loaded list is shared by reference with
 * FavRoutesAdapter, so removals made here are what the adapter displays. A click either deletes
 * that entry or applies it. Applying makes the ids of its selected routes the application's
 * selected routes and then dismisses the parent FavoritesDialog.
 */
package ua.in.citybus.favorites;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.Route;
import ua.in.citybus.utils.SwipeCallback;

public class FavRoutesPage extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<FavRoute> favRoutes = CityBusApplication.getInstance().getDbHelper().getFavRoutes();
        View view = inflater.inflate(R.layout.dialog_fav_page, container, false);
        ((TextView) view.findViewById(R.id.fav_warning)).setText(R.string.fav_routes_warning);
        final View listContainer = view.findViewById(R.id.fav_list_container);
        final View warningContainer = view.findViewById(R.id.fav_warning_container);
        final RecyclerView favList = (RecyclerView) view.findViewById(R.id.fav_list);
        // Drag support is wired up only when there is something to show. The ItemTouchHelper
        // reaches the adapter before the adapter is attached, so no row can be touched without it.
        if (favRoutes.size() > 0) {
            FavRoutesAdapter adapter = new FavRoutesAdapter(favRoutes,
                    new FavRoutesAdapter.OnRouteClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (view.getId() == R.id.remove) {
                        // The order here matters. The database row is deleted first, then the
                        // entry leaves the shared list, and only then is the adapter told, so its
                        // item count already matches. Removing the last entry hides the list
                        // instead of notifying the adapter.
                        FavRoute favRoute = favRoutes.get(position);
                        CityBusApplication.getInstance().getDbHelper().deleteFavRoute(favRoute);
                        FirebaseAnalytics.getInstance(FavRoutesPage.this.q()).logEvent("favourites_delete", null);
                        favRoutes.remove(position);
                        if (favRoutes.size() == 0) {
                            showWarning(listContainer, warningContainer);
                        } else {
                            favList.getAdapter().notifyItemRemoved(position);
                        }
                    } else {
                        FirebaseAnalytics.getInstance(FavRoutesPage.this.q()).logEvent("favourites_apply", null);
                        // Only routes currently marked selected in this entry are applied. An
                        // entry with none selected passes an empty list.
                        ArrayList<Long> selectedIds = new ArrayList<>();
                        for (Route route : favRoutes.get(position).getRoutesList())
                            if (route.isSelected())
                                selectedIds.add(route.getId());
                        // The parent fragment is cast to FavoritesDialog, so this page must be
                        // hosted by one.
                        CityBusApplication.getInstance().updateSelectedRoutes(selectedIds);
                        ((FavoritesDialog) FavRoutesPage.this.getParentFragment()).dismiss();
                    }
                }
            });
            favList.addItemDecoration(new DividerItemDecoration(q(), DividerItemDecoration.VERTICAL));
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                    new SwipeCallback(adapter, false, true));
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
