/*
 * Loads the saved route groups and shows them in a draggable list, or shows an empty-state message
 * when there are none. One list instance is shared by the adapter and the click handler, so a
 * delete updates the database, then that list, then the adapter. Tapping a row instead collects
 * the ids of the routes toggled on inside it, makes them the application's selection and closes
 * the parent FavoritesDialog.
 */
package favourites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import app.settings.DragSwipeCallback;
import app.settings.OnColorClickListener;

import ui.DividerItemDecoration;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.Route;

//Fragment for displaying routes tab in Favourites dialog
public class FavRoutesFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Read once per view creation; after that, changes are made to this list directly.
        List<FavRoute> favRoutes = CityBusApplication.getDatabase().getFavRoutes();
        View v = inflater.inflate(R.layout.dialog_fav_page, container, false);
        ((TextView)v.findViewById(R.id.fav_warning)).setText(R.string.fav_routes_warning);

        View noRoutes = v.findViewById(R.id.fav_warning_container);
        View favContainer = v.findViewById(R.id.fav_list_container);

        RecyclerView list = v.findViewById(R.id.fav_list);

        // With no saved groups, the adapter and touch helper are never created.
        if(favRoutes.size() > 0) {
            //Register click listener
            OnColorClickListener clickListener = (view, position) -> handleItemAction(favRoutes, favContainer, noRoutes,list,view, position);

            FavRoutesAdapter adapter = new FavRoutesAdapter(favRoutes, clickListener);
            list.addItemDecoration(new DividerItemDecoration(list.getContext(),0, 0));

            //Register adapter for swipe/drag events
            androidx.recyclerview.widget.ItemTouchHelper mItemTouchHelper = new androidx.recyclerview.widget.ItemTouchHelper(new DragSwipeCallback(adapter, false, true));
            mItemTouchHelper.attachToRecyclerView(list);
            // The adapter starts drags from its reorder handle through this helper, so it gets the
            // helper once the helper is attached to the list.
            adapter.setTouchHelper(mItemTouchHelper);

            list.setAdapter(adapter);
        }
        else
        showEmptyState(favContainer, noRoutes);

        return v;
    }

    private void handleItemAction(List<FavRoute> routes,View favContainer,View noRoutes,RecyclerView list, View v, int itemPosition){
        if(v.getId() == R.id.remove){ //Delete item
            // Fetched before removal from the list so the database call receives the object being
            // deleted.
            FavRoute fr = routes.get(itemPosition);
            CityBusApplication.getDatabase().removeFavRoute(fr);

            //Log to analytics event
            FirebaseAnalytics.getInstance(getContext()).logEvent("favourites_delete", null);

            routes.remove(itemPosition);

            // When the last group is removed, the empty state replaces the list and the adapter is
            // not notified.
            if(routes.size() == 0)
                showEmptyState(favContainer, noRoutes);
            else
                list.getAdapter().notifyItemRemoved(itemPosition);
        }
        else{ //Apply selected routes
            //Log to analytics event
            FirebaseAnalytics.getInstance(getContext()).logEvent("favourites_apply", null);

            List<Route> r = routes.get(itemPosition).getRoutesList();
            ArrayList<Long> ids = new ArrayList<>();

            // Only routes with isSelected set are applied, and that flag is toggled in the nested
            // RouteListAdapter. If every route in a group was toggled off, an empty id list is
            // applied.
            for(Route dr : r)
                if(dr.isSelected())//If selected
                    ids.add(dr.getId());

            // The ids replace the current selection. The next line requires the parent fragment to
            // be a FavoritesDialog, which holds when the pages are created with that dialog's
            // child fragment manager.
            CityBusApplication.getInstance().setSelectedRoutes(ids); //Select the routes in the application
            ((FavoritesDialog)getParentFragment()).dismiss();
        }
    }

    public void showEmptyState(View favContainer, View noRoutes){
        favContainer.setVisibility(View.GONE);
        noRoutes.setVisibility(View.VISIBLE);
    }
}
