package favourites;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import dialogs.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

import androidx.collection.ArrayMap;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.Route;

//Class for saving favourites routes
public class SaveFavouriteFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Both fields are filled when the fragment is constructed, so they reflect the selection at
     * that moment. Save narrows selectedRouteIds to the routes still toggled on in the list.
     */
    private ArrayList<Long> selectedRouteIds = CityBusApplication.getInstance().getSelectedRouteIds();
    private List<Route> routes = CityBusApplication.getDatabase().findSortedRoutes(selectedRouteIds, null, true);

    @Override
    public void onClick(View v) {
        // Only button1 saves. Every other click goes straight to dismiss().
        if(v.getId() == android.R.id.button1){//Save (button 1)
            String name = ((EditText) getDialog().findViewById(R.id.name)).getText().toString();
            // The summary and ids come from the routes still toggled on in the list, while the name
            // is read at click time. An empty name is stored as is and later shown as fav_no_name.
            List<Route> chosen = new ArrayList<>();
            selectedRouteIds = new ArrayList<>();
            for (Route route : routes) {
                if (route.isSelected()) {
                    chosen.add(route);
                    selectedRouteIds.add(route.getId());
                }
            }
            ArrayMap<Integer, List<String>> typesAndNumbers =  FavRoute.summarize(chosen);
            FavRoute fav = new FavRoute(name, selectedRouteIds, typesAndNumbers);
            CityBusApplication.getDatabase().addFavRoute(fav);

            //Log to Firebase event
            logFavouriteSaved(name);
        }

        dismiss();
    }

    private void logFavouriteSaved(String name) {
        Bundle params = new Bundle();
        // Ids are joined with commas, for example 12,15.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, TextUtils.join(",", selectedRouteIds));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        FirebaseAnalytics.getInstance(getContext()).logEvent("favourites_save", params);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.dialog_fav_routes_save, container, false);

        v.findViewById(android.R.id.button1).setOnClickListener(this);
        v.findViewById(android.R.id.button2).setOnClickListener(this);

        RecyclerView routesView = v.findViewById(R.id.routes_list);

        routesView.setItemAnimator(null);
        // The adapter shares the routes list, so toggles here change the same Route objects used
        // by FavRoute.summarize.
        routesView.setAdapter( new RouteListAdapter(routes));//Get list of selected routes

        return v;
    }

}
