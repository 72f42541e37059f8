package ua.in.citybus.favorites;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialog.RevealDialogFragment;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.Route;

/**
 * Dialog that saves the currently selected routes as a named favourite. button1 saves and then
 * closes; button2 only closes.
 */
public class SaveFavoriteDialog extends RevealDialogFragment implements View.OnClickListener {
    /**
     * Both fields are read once, when the fragment is constructed, so the dialog works with the
     * selection as it was at that moment. Save narrows selectedIds to the routes still toggled on.
     */
    private ArrayList<Long> selectedIds = CityBusApplication.getInstance().getSelectedRouteIds();
    private List<Route> routes = CityBusApplication.getInstance().getDbHelper().getRoutes(selectedIds,
            null, true);

    private void logSave(String name) {
        Bundle params = new Bundle();
        // Ids are joined with commas; for example, [12, 40] becomes "12,40".
        String ids = TextUtils.join(",", selectedIds);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, ids);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        FirebaseAnalytics.getInstance(q()).logEvent("favourites_save", params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fav_routes_save, container, false);
        view.findViewById(android.R.id.button1).setOnClickListener(this);
        view.findViewById(android.R.id.button2).setOnClickListener(this);
        RecyclerView routesList = (RecyclerView) view.findViewById(R.id.routes_list);
        routesList.setAdapter(new RouteListAdapter(routes));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == android.R.id.button1) {
            // The name is taken as typed. An empty name is stored as is and later shown as
            // fav_no_name in the list. Only the routes still toggled on in the list are stored.
            String name = ((EditText) getDialog().findViewById(R.id.name)).getText().toString();
            List<Route> chosen = new ArrayList<>();
            selectedIds = new ArrayList<>();
            for (Route route : routes) {
                if (route.isSelected()) {
                    chosen.add(route);
                    selectedIds.add(route.getId());
                }
            }
            FavRoute favRoute = new FavRoute(name, selectedIds,
                    FavRoute.groupRouteNamesByType(chosen));
            CityBusApplication.getInstance().getDbHelper().addFavRoute(favRoute);
            logSave(name);
        }
        // Both buttons end here, closing with the reveal.
        this.dismiss();
    }
}
