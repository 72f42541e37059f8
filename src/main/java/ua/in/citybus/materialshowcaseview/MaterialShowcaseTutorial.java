/*
 * Runs a multi-screen onboarding tutorial made of showcase overlays and stores each step's
 * progress as an int under "status_<step>" in a private SharedPreferences file. Every show* method
 * first returns if the global skip status is set, then queues only the steps that are still
 * pending into a ShowcaseSequence and starts it. Dismiss listeners get the next screen ready by
 * switching tabs or setting LiveData on the fragment's StopMapViewModel. Skipping the whole
 * tutorial marks every step done, while skipping a chapter marks only the tracking steps. Both the
 * skip-all and the final-step paths wait 250 ms on an Rx timer before resuming the EventBus and
 * calling the callback, and dispose() cancels a timer that has not fired yet.
 */
package ua.in.citybus.materialshowcaseview;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.map.StopMapViewModel;
import app.map.TrackingMapFragment;
import app.settings.EventBus;
import app.settings.Settings;
import app.settings.UiUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import search.SearchFragment;
import stops.StopsMapFragment;

import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Stop;

/**
 * Holds one activity, so it is expected to live no longer than that activity; the density and
 * prefs fields are read once, in the constructor.
 */
public class MaterialShowcaseTutorial {

    private final FragmentActivity activity;
    /**
     * Collects the 250 ms timers from skipping and finishing, so that dispose() can cancel one
     * that has not fired yet.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Multiplier from dp to px, used throughout as (int) (dp * density); for example, 4 dp at
     * density 2.75 gives (int) 11.0 = 11 px.
     */
    private final float density;
    /**
     * The same file that the static getPrefs() returns, cached here so the instance methods such
     * as isPending do not look it up each time.
     */
    private final SharedPreferences prefs;
    /**
     * May be null; dismissTutorial checks it before calling.
     */
    private final TutorialCallback callback;

    public MaterialShowcaseTutorial(FragmentActivity activity, TutorialCallback callback) {
        this.activity = activity;
        this.density = UiUtils.getDensity(activity);
        this.prefs = getPrefs();
        this.callback = callback;
    }

    /**
     * Runs on the main thread after the 250 ms delay of a skip or a finish. It posts a delayed
     * event with the arguments 80, null and 2, clears the bus's paused flag and dispatches, then
     * notifies the callback if there is one.
     */
    private void dismissTutorial() {
        EventBus bus = EventBus.getInstance();
        bus.postDelayed(80, null, 2);
        bus.setPaused(false);
        bus.dispatch();
        if (callback != null) {
            callback.onTutorialFinished();
        }
    }

    public static SharedPreferences getPrefs() {
        // The method is static so status checks work without a tutorial instance.
        return CityBusApplication.getInstance().getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Only an explicit -1 counts as skipped; a missing key reads as 0, so a fresh install is not
     * skipped. resetTutorial(false) and disableAll write this -1.
     */
    public static boolean isTutorialSkipped() {
        return getPrefs().getInt("status_skip", 0) == -1;
    }

    /**
     * Adapter that lets the timer subscribe with a method reference; Observable.timer emits a
     * single 0L, which is ignored.
     */
    private void onDelayElapsed(Long tick) {
        dismissTutorial();
    }

    /**
     * disableAll runs first, so every status is -1 and every canShow* check returns false before
     * the overlay is torn down. The vehicle filter is then turned off, because the tracking_info
     * step switches it on as soon as it is queued.
     */
    private void onSkipTutorial(ShowcaseSequence sequence, MaterialShowcaseView showcase, StopMapViewModel viewModel, View skipView) {
        disableAll();
        sequence.stop();
        showcase.hide();
        showcase.detach();
        viewModel.vehicleFilterActive.setValue(Boolean.FALSE);
        FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("tutorial_skipped", null);

        // The timer runs on the computation scheduler and is observed on the main thread, so
        // dismissTutorial and the callback run on the UI thread; it is kept in disposables so that
        // dispose() can cancel it.
        disposables.add(Observable.timer(250L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDelayElapsed));
    }

    /**
     * Ends only the tracking chapter. The "skip" key and the other chapters stay pending, so their
     * tutorials still appear on the other screens.
     */
    private void onSkipChapter(ShowcaseSequence sequence, MaterialShowcaseView showcase, StopMapViewModel viewModel, View skipView) {
        sequence.stop();
        showcase.detach();
        showcase.hide();
        // This must be checked before setStatuses, because apply() makes the -1 visible at once
        // and isPending("tracking_info") would then be false, leaving the filter on.
        if (isPending("tracking_info")) viewModel.vehicleFilterActive.setValue(Boolean.FALSE);
        setStatuses(new String[]{"tracking_start", "tracking_map", "tracking_info", "tracking_routes_list", "tracking_stop_smart", "tracking_menu_button"}, -1, prefs);
        returnToMainTab();
    }

    /**
     * Dismiss callbacks can fire while the activity is being recreated or is finishing; in that
     * case no tab switch is made. The cast requires the activity to be a MainActivity.
     */
    private void navigateToTab(int tabIndex) {
        if (activity.isChangingConfigurations() || activity.isFinishing()) {
            return;
        }
        ((MainActivity) activity).showPage(tabIndex);
    }

    /**
     * The cast comes before the guard, so a host that is not a MainActivity throws even while it
     * is finishing. Otherwise it closes the drawer and shows page 2.
     */
    private void returnToMainTab() {
        MainActivity mainActivity = (MainActivity) activity;
        if (activity.isChangingConfigurations() || activity.isFinishing()) {
            return;
        }
        mainActivity.setDrawerOpen(false);
        mainActivity.showPage(2);
    }

    /**
     * true writes 0 to all 13 keys, so every step is pending again and the skip flag is cleared;
     * false writes -1, which marks every step done and makes isTutorialSkipped() return true.
     */
    public static void resetTutorial(boolean isReset) {
        setStatuses(new String[]{"skip", "tracking_start", "tracking_map", "tracking_routes_list", "tracking_menu_button", "tracking_stop_smart", "tracking_info",
                        "routes", "search_start", "search_list_start", "stops", "stops_smart", "errors"},
                isReset ? 0 : -1, getPrefs());
    }

    // A status of 0 means the step is still pending, -1 means it was shown or skipped.
    private static void setStatuses(String[] keys, int value, SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.putInt("status_" + key, value);
        }
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // isPending calls made right after this see the new values.
        editor.apply();
    }

    /**
     * Marks every step and the skip flag as -1, then clears the shown flag in Settings.
     */
    private static void disableAll() {
        resetTutorial(false);
        Settings.setTutorialShown(false);
    }

    /**
     * A key that was never written counts as pending, because the default is 0.
     */
    private boolean isPending(String stepId) {
        return prefs.getInt("status_" + stepId, 0) == 0;
    }

    /**
     * A single step, with 4 dp padding and a 124 dp offset. If the step is already done, the
     * sequence is started with nothing queued. Dismissing it switches to tab 1.
     */
    public void showStopsSmartTutorial(ViewGroup targetView) {
        if (isTutorialSkipped()) return;
        int sizeInPx = (int) (4 * density);
        ShowcaseSequence sequence = new ShowcaseSequence(activity);

        if (isPending("stops_smart")) {
            sequence.addShowcase(new MaterialShowcaseView.Builder(activity)
                    .setTarget(targetView)
                    .setPadding(sizeInPx, sizeInPx)
                    .setOffset((int) (124 * density))
                    .setTitleText(R.string.tutorial_stops_smart_title)
                    .setContentText(R.string.tutorial_stops_smart_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setId("stops_smart")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showcase) {
                            navigateToTab(1);
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showcase) {
                        }
                    })
                    .build());
        }
        sequence.start();
    }

    /**
     * Queues up to six tracking steps in a fixed order, each only while it is still pending, so a
     * chapter that was left partly done resumes at its first pending step. Padding is 50 dp for
     * app style 1 and 4 dp otherwise; for example, 50 × 3.0 = 150 px.
     */
    public void showTrackingTutorial(TrackingMapFragment fragment, View menuButton, View routesListButton, View vehicleFilterButton, ViewGroup nearestStopButton) {
        if (isTutorialSkipped()) return;

        int sizeInPx = (int) ((Settings.getAppStyle() == 1 ? 50 : 4) * density);
        ShowcaseSequence sequence = new ShowcaseSequence(activity);

        if (isPending("tracking_start")) {
            // ViewModelProvider with the same fragment returns the same StopMapViewModel instance,
            // so every block below sets LiveData on one shared model.
            StopMapViewModel viewModel = new ViewModelProvider(fragment).get(StopMapViewModel.class);
            MaterialShowcaseView showcase = new MaterialShowcaseView.Builder(activity)
                    .withoutTarget()
                    .setTitleText(R.string.tutorial_start_title)
                    .setContentText(R.string.tutorial_start_text)
                    .setDismissText(R.string.tutorial_button_start)
                    .setSkipText(R.string.tutorial_button_skip)
                    .setId("tracking_start")
                    .build();
            // The skip listener is attached after build() because the lambda needs the built
            // showcase. Skipping at this first step ends the whole tutorial.
            showcase.setSkipListener(clickedView -> onSkipTutorial(sequence, showcase, viewModel, clickedView));
            sequence.addShowcase(showcase);
        }

        if (isPending("tracking_map")) {
            StopMapViewModel viewModel = new ViewModelProvider(fragment).get(StopMapViewModel.class);
            MaterialShowcaseView showcase = new MaterialShowcaseView.Builder(activity)
                    .withoutTarget()
                    .setTitleText(R.string.tutorial_tracking_map_title)
                    .setContentText(R.string.tutorial_tracking_map_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setSkipText(R.string.tutorial_button_skip_chapter)
                    .setId("tracking_map")
                    .build();
            sequence.addShowcase(showcase);
            // Skipping at this step ends only the tracking chapter, through onSkipChapter.
            showcase.setSkipListener(clickedView -> onSkipChapter(sequence, showcase, viewModel, clickedView));
        }

        if (isPending("tracking_info")) {
            StopMapViewModel viewModel = new ViewModelProvider(fragment).get(StopMapViewModel.class);
            // The filter is switched on when the step is queued, not when it is displayed. It is
            // switched back off when this step is dismissed or when the tutorial or chapter is skipped.
            viewModel.vehicleFilterActive.setValue(Boolean.TRUE);

            sequence.addShowcase(new MaterialShowcaseView.Builder(activity)
                    .setPadding(sizeInPx, sizeInPx)
                    .setTarget(vehicleFilterButton)
                    .setTitleText(R.string.tutorial_tracking_info_title)
                    .setContentText(R.string.tutorial_tracking_info_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setId("tracking_info")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showcase) {
                            // While the activity is being recreated or is finishing, the filter
                            // value is left as it is.
                            if (activity.isChangingConfigurations() || activity.isFinishing()) {
                                return;
                            }
                            viewModel.vehicleFilterActive.setValue(Boolean.FALSE);
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showcase) {
                        }
                    })
                    .build());
        }

        if (isPending("tracking_routes_list")) {
            StopMapViewModel viewModel = new ViewModelProvider(fragment).get(StopMapViewModel.class);
            // Set when the step is queued, not when it is displayed; dismissing this step does not
            // reset it.
            viewModel.isRouteListVisible.setValue(Boolean.TRUE);

            sequence.addShowcase(new MaterialShowcaseView.Builder(activity)
                    .setPadding(sizeInPx, sizeInPx)
                    .setTarget(routesListButton)
                    .setTitleText(R.string.tutorial_tracking_routes_list_title)
                    .setContentText(R.string.tutorial_tracking_routes_list_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setId("tracking_routes_list")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showcase) {
                            // Selects the city's default stop from the database. That selection is
                            // still in place when the tracking_stop_smart step is shown, and its
                            // dismiss clears it to null; if that step is already done, the stop
                            // stays selected.
                            Stop stop = CityBusApplication.getDatabase().getStop(CityBusApplication.getCity().getDefaultStopId());
                            viewModel.selectedStop.setValue(stop);
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showcase) {
                        }
                    })
                    .build());
        }

        if (isPending("tracking_stop_smart")) {
            StopMapViewModel viewModel = new ViewModelProvider(fragment).get(StopMapViewModel.class);
            // Reassigns the padding to 20 dp for style 1 or 4 dp otherwise; only this step uses
            // it, because the menu step below sets no padding.
            sizeInPx = (int) ((Settings.getAppStyle() == 1 ? 20 : 4) * density);

            sequence.addShowcase(new MaterialShowcaseView.Builder(activity)
                    .setPadding(sizeInPx, sizeInPx)
                    .setTarget(nearestStopButton)
                    .setTitleText(R.string.tutorial_tracking_stop_smart_title)
                    .setContentText(R.string.tutorial_tracking_stop_smart_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setOffset(0)
                    .setId("tracking_stop_smart")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showcase) {
                            if (activity.isChangingConfigurations() || activity.isFinishing()) {
                                return;
                            }
                            viewModel.selectedStop.setValue(null);
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showcase) {
                        }
                    })
                    .build());
        }

        if (isPending("tracking_menu_button")) {
            StopMapViewModel viewModel = new ViewModelProvider(fragment).get(StopMapViewModel.class);
            // Sets the route list visible again when this step is queued, independent of the
            // routes-list step above.
            viewModel.isRouteListVisible.setValue(Boolean.TRUE);

            sequence.addShowcase(new MaterialShowcaseView.Builder(activity)
                    .setTarget(menuButton)
                    .setTitleText(R.string.tutorial_tracking_menu_button_title)
                    .setContentText(R.string.tutorial_tracking_menu_button_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setOffset((int) (56 * density))
                    .withRectangleShape()
                    .setId("tracking_menu_button")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showcase) {
                            // Closing step of the tracking chapter: it closes the drawer and goes
                            // back to page 2.
                            returnToMainTab();
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showcase) {
                        }
                    })
                    .build());
        }

        sequence.start();
    }

    /**
     * Each canShow* method combines the global skip flag with one step's pending status; all of
     * them return false after skip-all or resetTutorial(false).
     */
    public boolean canShowRoutes() {
        return !isTutorialSkipped() && isPending("routes");
    }

    public boolean canShowSearchList() {
        return !isTutorialSkipped() && isPending("search_list_start");
    }

    public boolean canShowSearchStart() {
        return !isTutorialSkipped() && isPending("search_start");
    }

    public boolean canShowStops() {
        return !isTutorialSkipped() && isPending("stops");
    }

    public boolean canShowStopsSmart() {
        return !isTutorialSkipped() && isPending("stops_smart");
    }

    public boolean canShowTrackingMenu() {
        return !isTutorialSkipped() && isPending("tracking_menu_button");
    }

    /**
     * Cancels a pending 250 ms timer. CompositeDisposable also disposes anything added to it after
     * this point at once, so a later skip or finish would not reach dismissTutorial.
     */
    public void dispose() {
        disposables.dispose();
    }

    /**
     * The errors step is queued only while it is pending, but the final "skip" step is queued
     * every time the tutorial has not been skipped. Padding is 40 dp for style 1 and 4 dp
     * otherwise.
     */
    public void showErrorsTutorial(TrackingMapFragment fragment, View errorsButton) {
        if (isTutorialSkipped()) return;

        int sizeInPx = (int) ((Settings.getAppStyle() == 1 ? 40 : 4) * density);
        ShowcaseSequence sequence = new ShowcaseSequence(activity);

        if (isPending("errors")) {
            StopMapViewModel viewModel = new ViewModelProvider(fragment).get(StopMapViewModel.class);
            // statusTutorialShown is set to true when the step is queued and back to false when it
            // is dismissed, unless the activity is being recreated or is finishing.
            viewModel.statusTutorialShown.setValue(Boolean.TRUE);

            sequence.addShowcase(new MaterialShowcaseView.Builder(activity)
                    .setTarget(errorsButton)
                    .setPadding(sizeInPx, sizeInPx)
                    .setOffset((int) (10 * density))
                    .setTitleText(R.string.tutorial_alerts_title)
                    .setContentText(R.string.tutorial_alerts_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setId("errors")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showcase) {
                            if (activity.isChangingConfigurations() || activity.isFinishing()) {
                                return;
                            }
                            viewModel.statusTutorialShown.setValue(Boolean.FALSE);
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showcase) {
                        }
                    })
                    .build());
        }

        // The closing step of the whole tutorial. Its id is the same "skip" key that
        // isTutorialSkipped() reads.
        sequence.addShowcase(new MaterialShowcaseView.Builder(activity)
                .withoutTarget()
                .setTitleText(R.string.tutorial_last_title)
                .setContentText(R.string.tutorial_last_text)
                .setDismissText(R.string.tutorial_button_complete)
                .setId("skip")
                .setListener(new ShowcaseListener() {
                    // Takes the single timer tick so that dismissTutorial can be used as a method
                    // reference.
                    private void finishTutorial(Long tick) {
                        dismissTutorial();
                    }

                    @Override
                    public void onDismissed(MaterialShowcaseView showcase) {
                        if (activity.isChangingConfigurations() || activity.isFinishing()) {
                            return;
                        }

                        // This runs only when the activity is not being recreated and is not
                        // finishing. It clears the shown flag, logs the finish, then schedules
                        // dismissTutorial 250 ms later on the main thread.
                        Settings.setTutorialShown(false);
                        FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("tutorial_finished", null);

                        disposables.add(Observable.timer(250L, TimeUnit.MILLISECONDS)
                                .subscribeOn(Schedulers.computation())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(this::finishTutorial));
                    }

                    @Override
                    public void onDisplayed(MaterialShowcaseView showcase) {
                    }
                })
                .build());

        sequence.start();
    }

    /**
     * The routes step is shown directly through show(activity) and is not added to the sequence.
     * Padding is 16 dp for style 1 and 4 dp otherwise, with a -4 dp offset; dismissing it switches
     * to tab 3.
     */
    public void showRoutesTutorial(View menuView) {
        if (isTutorialSkipped()) return;

        int sizeInPx = (int) ((Settings.getAppStyle() == 1 ? 16 : 4) * density);
        ShowcaseSequence sequence = new ShowcaseSequence(activity);

        if (isPending("routes")) {
            new MaterialShowcaseView.Builder(activity)
                    .setTarget(menuView)
                    .setPadding(sizeInPx, sizeInPx)
                    .setOffset((int) (-4 * density))
                    .setTitleText(R.string.tutorial_routes_title)
                    .setContentText(R.string.tutorial_routes_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setId("routes")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showcase) {
                            navigateToTab(3);
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showcase) {
                        }
                    })
                    .build()
                    .show(activity);
        }

        sequence.start();
    }

    public void showSearchListTutorial(View searchBar) {
        if (isTutorialSkipped()) return;

        // 6 dp, used as a negative offset, so the text sits 6 dp the other way; no padding is set
        // for this step.
        int offset = (int) (6 * density);
        ShowcaseSequence sequence = new ShowcaseSequence(activity);

        if (isPending("search_list_start")) {
            sequence.addShowcase(new MaterialShowcaseView.Builder(activity)
                    .setTarget(searchBar)
                    .setOffset(-offset)
                    .setTitleText(R.string.tutorial_search_results_title)
                    .setContentText(R.string.tutorial_search_results_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setId("search_list_start")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showcase) {
                            // Dismissing this step switches to tab 5.
                            navigateToTab(5);
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showcase) {
                        }
                    })
                    .build());
        }
        sequence.start();
    }

    /**
     * An oval highlight on the more button. Dismissing it asks the search fragment to open its
     * routes, unless the activity is being recreated or is finishing.
     */
    public void showSearchTutorial(View moreButton, SearchFragment searchFragment) {
        if (isTutorialSkipped()) return;

        int sizeInPx = (int) ((Settings.getAppStyle() == 1 ? 16 : 4) * density);
        ShowcaseSequence sequence = new ShowcaseSequence(activity);

        if (isPending("search_start")) {
            sequence.addShowcase(new MaterialShowcaseView.Builder(activity)
                    .setTarget(moreButton)
                    .withOvalShape()
                    .setPadding(sizeInPx, sizeInPx)
                    .setOffset((int) (-4 * density))
                    .setTitleText(R.string.tutorial_search_title)
                    .setContentText(R.string.tutorial_search_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setId("search_start")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showcase) {
                            if (activity.isChangingConfigurations() || activity.isFinishing()) {
                                return;
                            }
                            searchFragment.openRoutes();
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showcase) {
                        }
                    })
                    .build());
        }

        sequence.start();
    }

    /**
     * Dismissing this step looks up the city's default stop and opens the smart-stops view for
     * that stop's id.
     */
    public void showStopsTutorial(ViewGroup stopButton, StopsMapFragment stopsFragment) {
        if (isTutorialSkipped()) return;

        ShowcaseSequence sequence = new ShowcaseSequence(activity);
        int sizeInPx = (int) ((Settings.getAppStyle() == 1 ? 16 : 4) * density);

        if (isPending("stops")) {
            sequence.addShowcase(new MaterialShowcaseView.Builder(activity)
                    .setTarget(stopButton)
                    .setPadding(sizeInPx, sizeInPx)
                    .setOffset((int) (-4 * density))
                    .setTitleText(R.string.tutorial_stops_title)
                    .setContentText(R.string.tutorial_stops_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setId("stops")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showcase) {
                            if (activity.isChangingConfigurations() || activity.isFinishing()) {
                                return;
                            }
                            Stop stop = CityBusApplication.getDatabase().getStop(CityBusApplication.getCity().getDefaultStopId());
                            stopsFragment.openSmartStops(stop.getId());
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showcase) {
                        }
                    })
                    .build());
        }

        sequence.start();
    }

    /**
     * Called from dismissTutorial, after the tutorial is skipped or after the final step is
     * completed.
     */
    public interface TutorialCallback {
        void onTutorialFinished();
    }
}
