/*
 * Loads favourite stops into a draggable list, or shows an empty-state message when there are
 * none. A tap on a remove icon deletes the stop from the database and from the shared list. Any
 * other tap opens the stop in the tracking map when the main activity is on page 1 and that
 * fragment exists, and otherwise in a stop screen. A long press always opens the stop screen,
 * which closes the dialog first and commits the fragment replacement 100 ms later on the dialog's
 * parent fragment manager.
 */
package favourites;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import stops.StopSmartFragment;

import app.map.TrackingMapFragment;

import app.settings.DragSwipeCallback;
import app.settings.ItemClickListener;

import ui.DividerItemDecoration;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;

//Fragment for displaying tab with list of Stops in Favourites dialog
public class FavStopsFragment extends Fragment {
    /**
     * Kept as a field so the click callbacks built inside onCreateView read from and remove from
     * the same list the adapter displays.
     */
    private List<FavStop> stops;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        stops = CityBusApplication.getDatabase().getFavStops();
        View v = inflater.inflate(R.layout.dialog_fav_page, container, false);
        ((TextView)v.findViewById(R.id.fav_warning)).setText(R.string.fav_stops_warning);

        View noStops = v.findViewById(R.id.fav_warning_container);
        View favContainer = v.findViewById(R.id.fav_list_container);

        RecyclerView list = v.findViewById(R.id.fav_list);

        if(stops.size() > 0) {
            FavStopsAdapter adapter = new FavStopsAdapter(stops, new ItemClickListener() {
                //Remove the stop or start tracking with it
                @Override
                public void onItemClick(View itemView, int position) {
                    if(itemView.getId() == R.id.remove){
                        // Fetched before removal so the database call receives the object being
                        // deleted.
                        FavStop fs = stops.get(position);
                        CityBusApplication.getDatabase().removeFavStop(fs);

                        //Log to analytics event
                        FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("stops_delete", null);

                        stops.remove(position);

                        // Removing the last stop switches to the empty state instead of notifying
                        // the adapter.
                        if(stops.size() == 0)
                            showEmptyState(favContainer, noStops);
                        else
                            list.getAdapter().notifyItemRemoved(position);
                    }
                    else{
                        FavStop fs = stops.get(position);
                        FavoritesDialog fd = ((FavoritesDialog)getParentFragment());

                        // The parent must be the dialog and this fragment must be attached;
                        // otherwise the tap does nothing.
                        if(fs != null && fd != null && isAdded()){
                            Stop stop = CityBusApplication.getDatabase().getStop(fs.getStopId());

                            // A favourite whose stop is no longer in the database is ignored.
                            if(stop == null)
                                return;

                            // The dialog's parent fragment manager holds the screen fragments,
                            // including the tracking map tagged tracking_fragment.
                            FragmentManager fm = fd.getParentFragmentManager();

                            //Start tracking for selected stop
                            TrackingMapFragment tfm = (TrackingMapFragment) fm.findFragmentByTag("tracking_fragment");

                            MainActivity mainActivity = (MainActivity)getActivity();

                            // When the activity is on page 1 and a tracking map is present, the
                            // stop is marked favourite and pushed into the map's view model, so no
                            // fragment transaction is needed.
                            if(tfm != null && mainActivity != null && mainActivity.getCurrentPage() == 1){
                                stop.setFavourite(true);
                                tfm.getViewModel().selectedStop.setValue(stop);
                            }
                            else{  //Switch to stops fragment
                                openStop(fs,fm,fd);
                            }

                            // Closes the dialog on both branches; on the openStop branch it has
                            // already been called once inside openStop.
                            fd.dismissImmediately();
                        }
                    }
                }

                //Switch to stops fragment with selected stop
                @Override
                public void onItemLongClick(View itemView, int position) {
                    FavStop fs = stops.get(position);
                    FavoritesDialog fd = ((FavoritesDialog)getParentFragment());

                    if(fs != null && fd != null && isAdded()) {
                        // The stop object is not used further here; the lookup only keeps stops
                        // missing from the database from opening.
                        Stop stop = CityBusApplication.getDatabase().getStop(fs.getStopId());

                        if(stop == null)
                            return;

                        FragmentManager fm = fd.getParentFragmentManager();

                        //Switch to stops fragment
                        openStop(fs,fm,fd);
                    }
                }
            });

            list.addItemDecoration(new DividerItemDecoration(list.getContext(),0, 0));

            //Register drag & drop
            androidx.recyclerview.widget.ItemTouchHelper mItemTouchHelper = new androidx.recyclerview.widget.ItemTouchHelper(new DragSwipeCallback(adapter, false, true));
            mItemTouchHelper.attachToRecyclerView(list);
            adapter.setTouchHelper(mItemTouchHelper);

            list.setAdapter(adapter);
        }
        else
            showEmptyState(favContainer, noStops);


        return v;
    }

    private void openStop(FavStop s, FragmentManager fm, FavoritesDialog fd){
            StopSmartFragment newFragment = new StopSmartFragment();

        Bundle args = new Bundle();
        // StopSmartFragment receives the stop id under the stop_id key.
        args.putLong("stop_id", s.getStopId());
        newFragment.setArguments(args);

        // fm was taken from the dialog before this call, so the delayed transaction still has a
        // manager after the dialog is gone.
        fd.dismissImmediately(); //Close fav dialog

        // The transaction runs 100 ms after dismissImmediately(), on the looper of the thread that created the
        // Handler.
        new Handler().postDelayed(() -> {
            showStopsFragment(fm, newFragment); //Show stop fragment
        }, 100);
    }

    private static void showStopsFragment(FragmentManager fragmentManager, StopSmartFragment targetFragment) {
        // When the state is saved, nothing is committed and the stop screen does not open.
        if(fragmentManager.isStateSaved())
            return;

        // The fragment is added to the back stack under stops_smart_fragment, so Back returns to
        // the previous screen.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, targetFragment,"stops_smart_fragment")
                .addToBackStack("stops_smart_fragment")
                .commit();
    }

    public void showEmptyState(View favContainer, View noStops){
        favContainer.setVisibility(View.GONE);
        noStops.setVisibility(View.VISIBLE);
    }
}
