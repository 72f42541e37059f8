/*
 * Shows the arrival list for one stop and lets the user add or remove that stop as a favourite.
 * The stop is read from the local database by the id in "args_stops_id". a(Bundle) loads the stop,
 * its FavStop record and the updater, and onCreateView reads all three, so that call must come
 * first. j() asks the updater for arrivals. The updater's status codes go to onUpdateStatus, which
 * drives the spinning status icon, the swipe-refresh spinner, the empty view and updateList.
 * Tapping an arrival row opens a RouteTabsDialog.
 */
package ua.in.citybus.stops;

import android.arch.lifecycle.t;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.l;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.am;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.List;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.tutorial.TutorialManager;
import ua.in.citybus.routeinfo.RouteTabsDialog;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;
import ua.in.citybus.networking.StopsSmartUpdater;
import ua.in.citybus.networking.StopsSmartUpdaterImpl;

public class SmartStopFragment extends BaseFragment {

  private ImageView statusIcon;
  private Stop stop;
  private StopsSmartUpdater updater;
  /**
   * Holds the FavStop row for this stop, or null when it is not a favourite. It must be non-null
   * whenever stop.isFavourite() is true, because toggleFavourite deletes by its id.
   */
  private FavStop favStop;

  /**
   * Declared with the general adapter type but built as a StopsSmartNativeAdapter in onCreateView,
   * so onRouteClick and updateList cast it back.
   */
  private RecyclerView.a_2 adapter;
  private SwipeRefreshLayout refreshLayout;
  private View emptyView;

  /**
   * Orders arrivals by ascending minutes with an explicit -1/0/1 result. For example, 3 against 7
   * gives -1, so the 3-minute arrival is listed first.
   */
  private static int compareArrivals(StopsSmartUpdater.ArrivalItem first, StopsSmartUpdater.ArrivalItem second) {
    return (first.minutes < second.minutes) ? -1 : ((first.minutes == second.minutes) ? 0 : 1);
  }

  private void onRouteClick(View v, int position) {
    // The position comes from the adapter's click callback, so it indexes the list the adapter
    // currently shows, not updater.arrivals.
    StopsSmartUpdater.ArrivalItem arrival = ((StopsSmartNativeAdapter)adapter).getItems().get(position);
    if (arrival != null) {
      showRoutesInfo(v, arrival.time);
    }
  }

  private void showRoutesInfo(View view, long routeId) {
    Bundle args = RouteTabsDialog.createArguments(view);
    args.putLong("route_id", routeId);
    args.putBoolean("show_neutral_button", true);
    RouteTabsDialog newFragment = new RouteTabsDialog();
    newFragment.g(args);
    l fm = u();
    // The dialog is shown only when fm is non-null and fm.g() returns false; otherwise the tap
    // does nothing.
    if (fm != null && !fm.g()) {
      newFragment.a(fm, "routes_info_dialog");
    }
  }

  // Reacts to the status codes published by the updater
  private void onUpdateStatus(Integer integer) {
    // Code 1 starts the icon spinning. Code 200 refreshes the list before stopping the spinners.
    // Code 400 stops them and shows the empty view without touching the list. Codes 0 and 500 only
    // stop them, and any other code is ignored.
    switch (integer) {
      case 0:
      case 500: {
        stopRefreshAnimation();
        break;
      }
      case 400: {
        stopRefreshAnimation();
        emptyView.setVisibility(View.VISIBLE);
        break;
      }
      case 200: {
        updateList();
        stopRefreshAnimation();
        break;
      }
      case 1:
        startLoading();
        break;
    }
  }

  private void showHintIfNeeded() {
    // Returns without a hint when s() is null; otherwise s() is cast to MainActivity, so the
    // fragment must be hosted by that activity.
    if (s() == null) {
      return;
    }
    TutorialManager manager = ((MainActivity)s()).getTutorialManager();
    if (manager.isHintPending()) {
      // The hint is attached to the status icon's parent, which is why onCreateView calls this
      // only after statusIcon is assigned.
      manager.showHint((ViewGroup)statusIcon.getParent());
    }
  }

  private void stopRefreshAnimation() {
    Animation animation = statusIcon.getAnimation();
    if (animation != null) {
      // Setting the repeat count to 0 lets the endless rotation from startLoading end after its
      // current turn instead of being cut off mid-turn.
      animation.setRepeatCount(0);
    }
    // refreshLayout is only assigned in onCreateView, hence the null check.
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(false);
    }
  }

  private void refreshStops() {
    // A swipe during a running fetch is ignored, so requests don't overlap. Otherwise the
    // updater's previous state is cleared and the same stop is fetched again.
    if (!updater.isLoading()) {
      updater.reset();
      updater.fetchArrivals(stop);
    }
  }

  private void toggleFavourite(View v) {
    // The database row, favStop, the stop's flag and the button icon are changed together so they
    // stay in step. Removal uses favStop's id, while adding stores a new FavStop built from the
    // stop's name and id.
    if (stop.isFavourite()) {
      CityBusApplication.getInstance().getDbHelper().deleteFavStop(favStop.getId());
      logEvent("stops_delete", stop.getName());
      favStop = null;
      stop.setFavourite(false);
      ((ImageView)v).setImageResource(R.drawable.ic_fav_add);
      Toast.makeText(q(), R.string.fav_removed, Toast.LENGTH_SHORT).show();
    } else {
      favStop = new FavStop(stop.getName(), stop.getId());
      CityBusApplication.getInstance().getDbHelper().addFavStop(favStop);
      logEvent("stops_save", stop.getName());
      stop.setFavourite(true);
      ((ImageView)v).setImageResource(R.drawable.ic_fav);
      Toast.makeText(q(), R.string.fav_added, Toast.LENGTH_SHORT).show();
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    RemoteConfig.logScreen(q(), "stops_smart");
    View v = inflater.inflate(R.layout.fragment_stops_smart_native, container, false);
    RecyclerView list = (RecyclerView)v.findViewById(R.id.list);

    TextView name = (TextView)v.findViewById(R.id.name);
    name.setText(stop.getName());

    statusIcon = (ImageView)v.findViewById(R.id.status);

    emptyView = v.findViewById(R.id.empty);
    refreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.refresh_list);

    refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
    refreshLayout.setOnRefreshListener(() -> refreshStops());

    ImageView favouriteButton = (ImageView)v.findViewById(R.id.add_favourite);
    favouriteButton.setImageResource(stop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);
    favouriteButton.setOnClickListener(view -> toggleFavourite(view));

    // The list starts empty; rows arrive only through updateList when status 200 is reported.
    adapter = new StopsSmartNativeAdapter(Collections.emptyList(), (view, position) -> onRouteClick(view, position));

    LinearLayoutManager layoutManager = new LinearLayoutManager(q());
    layoutManager.b(LinearLayoutManager.VERTICAL);
    list.setLayoutManager(layoutManager);
    list.setAdapter(adapter);
    list.a(new am(q(), LinearLayoutManager.VERTICAL));

    // The status callback is registered after all views above exist, because onUpdateStatus
    // touches statusIcon, refreshLayout and emptyView.
    updater.loadingState.a(l(), status -> onUpdateStatus(status));

    showHintIfNeeded();

    return v;
  }

  @Override public void a(Bundle savedInstanceState) {
    super.a(savedInstanceState);
    // The move transition is set up only on Lollipop and newer, since the android.transition
    // classes exist only from that API level.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      final Transition transition = TransitionInflater.from(q()).
          inflateTransition(android.R.transition.move);
      c(transition);
      d(transition);
    }
    long id = n().getLong("args_stops_id");
    stop = CityBusApplication.getInstance().getDbHelper().getStop(id);
    favStop = CityBusApplication.getInstance().getDbHelper().getFavStop(id);
    // The favourite flag is derived from whether a FavStop row exists for the same id, which keeps
    // favStop non-null for favourite stops.
    stop.setFavourite(favStop != null);
    updater = t.a(this)
                                   .a(StopsSmartUpdaterImpl.class);
  }

  public void logEvent(String item, String name) {
    Bundle bundle = new Bundle();
    // The stop name goes in as the item-name parameter, and item becomes the Firebase event name,
    // such as "stops_save" or "stops_delete".
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
    FirebaseAnalytics.getInstance(q()).logEvent(item, bundle);
  }

  public void startLoading() {
    // Each turn is 180 degrees around the icon's centre (pivot at 0.5 of its own width and height)
    // and takes 500 ms. It restarts forever with a linear interpolator so the speed is even;
    // clearAnimation drops any earlier rotation first.
    RotateAnimation rotation = new RotateAnimation(0f, 180f,
                                                   Animation.RELATIVE_TO_SELF, 0.5f,
                                                   Animation.RELATIVE_TO_SELF, 0.5f);
    rotation.setRepeatCount(Animation.INFINITE);
    rotation.setRepeatMode(Animation.RESTART);
    rotation.setDuration(500);
    rotation.setInterpolator(new LinearInterpolator());
    statusIcon.clearAnimation();
    statusIcon.startAnimation(rotation);
  }

  @Override public void d() {
    // The updater's state is reset before the superclass call.
    updater.reset();
    super.d();
  }

  @Override public int getMenuItemId() {
    return 6;
  }

  public void updateList() {
    // This is the same list object as updater.arrivals, so the sort below reorders the updater's
    // list in place.
    List<StopsSmartUpdater.ArrivalItem> items = updater.arrivals;

    // INVISIBLE rather than GONE hides the empty view while keeping its space in the layout.
    emptyView.setVisibility((items.size() == 0) ? View.VISIBLE : View.INVISIBLE);
    Collections.sort(items, (first, second) -> compareArrivals(first, second));

    StopsSmartNativeAdapter adapter = (StopsSmartNativeAdapter)this.adapter;
    // The diff is computed between the items the adapter still holds and the new sorted list, so
    // it must run before setItems replaces the old list.
    android.support.v7.f.c_2.b_2 result =
        android.support.v7.f.c_2.a(new StopsSmartNativeAdapter.NativeDiffCallback(adapter.getItems(),
                                                                                           items));
    adapter.setItems(items);
    result.a(adapter);
  }

  @Override public void j() {
    super.j();
    // Each time j() runs, arrivals for the stop are requested again, without the reset and loading
    // check that refreshStops does.
    updater.fetchArrivals(stop);
  }
}
