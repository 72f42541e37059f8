/*
 * Drives the app's first-run tutorial by building tip overlays (ShowcaseView) and appending them
 * to one ShowcaseQueue, which each show* method then starts. Whether a tip is built depends on an
 * integer status per tip, kept in the private "material_showcaseview_prefs" file: 0 or a missing
 * key means the tip is still due, and "status_skip" set to -1 turns off every show* method. Hide
 * listeners move the UI on, for example by switching MainActivity pages or changing
 * TrackingViewModel fields, and they return early while the activity is finishing or changing
 * configuration. Both the skip button and the closing tip end with a 250 ms delayed chain that
 * calls the OnFinishListener.
 */
package ua.in.citybus.tutorial;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.b.f_2;

import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.Utils;
import ua.in.citybus.lviv.R;
import ua.in.citybus.routessearch.SearchMapFragment;
import ua.in.citybus.stops.StopsMapFragment;
import ua.in.citybus.tracking.TrackingFragment;
import ua.in.citybus.tracking.TrackingViewModel;

/**
 * One instance is tied to one activity. The queue and disposables it holds live as long as the
 * instance, so tips queued by separate show* calls share one queue.
 */
public class TutorialManager {
    /**
     * May be null; notifyFinished checks for that before calling it.
     */
    private final OnFinishListener listener;
    /**
     * Passed to every builder and queried in each hide listener. Several listeners cast it to
     * MainActivity, so callers need to pass a MainActivity when those tips are queued.
     */
    private final android.support.v4.app.h activity;
    /**
     * Cached at construction from getPrefs(); the static helpers call getPrefs() again rather than
     * using this field.
     */
    private SharedPreferences prefs;
    /**
     * Shared by all show* methods, so tips added by one call stay queued in front of tips added by
     * the next call.
     */
    private ShowcaseQueue queue;
    /**
     * Collects the delayed chains started by onSkipClicked and the closing tip; cancel() passes
     * them to its c() call.
     */
    private io.b.b.a_2 disposables = new io.b.b.a_2();

    /**
     * The queue is built from the activity before the listener is stored. Neither step shows a
     * tip; a show* call is needed for that.
     */
    public TutorialManager(android.support.v4.app.h activity, OnFinishListener listener) {
        this.activity = activity;
        prefs = getPrefs();
        queue = new ShowcaseQueue(activity);
        this.listener = listener;
    }

    /**
     * Static so that setAllStatus and isSkipped work without an instance. It goes through the
     * application instance, so the same prefs file is reached from any activity.
     */
    public static SharedPreferences getPrefs() {
        return CityBusApplication.getInstance().getSharedPreferences(
                "material_showcaseview_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Runs from the skip button on the opening tracking tip. It marks every tip done, empties the
     * queue so no queued tip follows, then hides the tip on screen. The view argument is not used.
     */
    private void onSkipClicked(ShowcaseView showcaseView,
                               TrackingViewModel trackingViewModel, View view) {
        skipAll();
        queue.clear();
        showcaseView.hide();

        // The info tip in showTrackingTips passes true to followMode when it is queued. Skipping
        // clears the queue, so that tip's hide listener never runs, and this call passes false in
        // its place.
        trackingViewModel.followMode.a(false);
        FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                .logEvent("tutorial_skipped", null);

        // The finish callback is not called directly. It waits 250 ms on the chain below, which
        // ends in onDelayElapsed, and the chain is added to disposables so that cancel() can reach
        // it.
        long delay = 250;
        disposables.a(f_2.b(delay, TimeUnit.MILLISECONDS)
                .b(io.b.h.a_2.a())
                .a(io.b.a.b.a_2.a())
                .c(this::onDelayElapsed));
    }

    /**
     * Takes the Long that the delayed chain emits and ignores it; it only forwards to
     * notifyFinished.
     */
    private void onDelayElapsed(Long l) {
        notifyFinished();
    }

    // 0 makes every tip show again, -1 marks every tip as done
    public static void setAllStatus(boolean yes) {
        // Example: setAllStatus(false) gives -1 for all fifteen keys, which makes isSkipped()
        // return true, while setAllStatus(true) gives 0, so every show* method builds its tips
        // again.
        int status = yes ? 0 : -1;

        // Writes all fifteen status keys in one editor and commits them with apply(), so the write
        // is asynchronous. Any new tip key has to be added here too, or skipping and resetting
        // will not reach it.
        getPrefs().edit()
                .putInt("status_skip", status)
                .putInt("status_tracking_start", status)
                .putInt("status_tracking_map", status)
                .putInt("status_tracking_routes_list", status)
                .putInt("status_tracking_menu_button", status)
                .putInt("status_tracking_info", status)
                .putInt("status_tracking_fav_save", status)
                .putInt("status_routes", status)
                .putInt("status_search_start", status)
                .putInt("status_search_find", status)
                .putInt("status_search_list_start", status)
                .putInt("status_search_list_show", status)
                .putInt("status_stops", status)
                .putInt("status_stops_smart", status)
                .putInt("status_errors", status)
                .apply();
    }

    /**
     * Only -1 counts as skipped. A missing key reads as 0 and returns false, and so does any other
     * value such as 1.
     */
    public static boolean isSkipped() {
        return getPrefs().getInt("status_skip", 0) == -1;
    }

    /**
     * Null-safe, so a manager built without a listener still runs the skip and finish paths
     * without a crash.
     */
    private void notifyFinished() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * Static and not tied to any queue. onSkipClicked clears the queue itself afterwards.
     */
    private static void skipAll() {
        setAllStatus(false);
        Settings.setTutorialShown(false);
    }

    /**
     * queue.show() is called even when the tip was already seen, so tips queued by earlier calls
     * still get started.
     */
    public void showRoutesTip(View view) {
        if (isSkipped()) return;

        // A tip is due only when its status is exactly 0. The default of 0 makes a fresh install
        // show it.
        boolean isFirstRun = prefs.getInt("status_routes", 0) == 0;

        if (isFirstRun) {
            ShowcaseView showcaseView =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .setTarget(view)
                            .withCircle()
                            .setRadius(0)
                            .setTitle(R.string.tutorial_routes_title)
                            .setDescription(R.string.tutorial_routes_text)
                            .setButtonText(R.string.tutorial_button_next)
                            .setTag("routes")
                            .setListener(new ShowcaseListener() {
                                @Override
                                public void onShow(ShowcaseView showcaseView) {
                                }

                                @Override
                                public void onHide(ShowcaseView showcaseView) {
                                    // During rotation or finishing the hide comes from teardown
                                    // and not from the user, so the page switch is skipped. The
                                    // same guard appears in every hide listener below.
                                    if (activity.isChangingConfigurations()
                                            || activity.isFinishing()) {
                                        return;
                                    }
                                    ((MainActivity) activity).showPage(3);
                                }
                            })
                            .build();

            // The tag "routes" matches the suffix of the "status_routes" key read above. The same
            // pairing of tag and key holds for every tip in this class.
            queue.add(showcaseView);
        }

        queue.show();
    }

    /**
     * Queues up to two tips in fixed order, start then find. Each is checked on its own, so a user
     * who has seen only the first gets only the second.
     */
    public void showSearchTips(View targetStart, View targetFind,
                               SearchMapFragment searchMapFragment) {
        if (isSkipped()) return;

        // Both statuses are read before anything is queued, so the order of the reads does not
        // depend on the first tip being built.
        boolean isFirstRun1 = prefs.getInt("status_search_start", 0) == 0;
        boolean isFirstRun2 = prefs.getInt("status_search_find", 0) == 0;

        if (isFirstRun1) {
            ShowcaseView showcaseView =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .setTarget(targetStart)
                            .withCircle()
                            .setRadius(0)
                            .setTitle(R.string.tutorial_search_start_title)
                            .setDescription(R.string.tutorial_search_start_text)
                            .setButtonText(R.string.tutorial_button_next)
                            .setTag("search_start")
                            .build();

            queue.add(showcaseView);
        }

        if (isFirstRun2) {
            ShowcaseView showcaseView =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .setTarget(targetFind)
                            .withCircle()
                            .setRadius(0)
                            .setTitle(R.string.tutorial_search_find_title)
                            .setDescription(R.string.tutorial_search_find_text)
                            .setButtonText(R.string.tutorial_button_next)
                            .setTag("search_find")
                            .setListener(new ShowcaseListener() {
                                @Override
                                public void onShow(ShowcaseView showcaseView) {
                                }

                                @Override
                                public void onHide(ShowcaseView showcaseView) {
                                    if (activity.isChangingConfigurations()
                                            || activity.isFinishing()) {
                                        return;
                                    }
                                    // Runs only after the find tip, so the routes list opens once
                                    // the user has read it and not when only the start tip was
                                    // shown.
                                    searchMapFragment.openRoutesList();
                                }
                            })
                            .build();

            queue.add(showcaseView);
        }

        queue.show();
    }

    /**
     * Unlike most tips, this one does not use withCircle and sizes its radius from screen density.
     * For example, a density of 2.0 gives (int)(2.0 * 72) = 144.
     */
    public void showSmartStopsTip(ViewGroup view) {
        if (isSkipped()) return;

        boolean isFirstRun = prefs.getInt("status_stops_smart", 0) == 0;

        if (isFirstRun) {
            // The offset of 10, 10 and the density-scaled radius are the only sizing here, so a
            // change in screen density changes the highlight size with it.
            ShowcaseView showcaseView =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .setTarget(view)
                            .setOffset(10, 10)
                            .setRadius((int) (Utils.getScreenDensity() * 72))
                            .setTitle(R.string.tutorial_stops_smart_title)
                            .setDescription(R.string.tutorial_stops_smart_text)
                            .setButtonText(R.string.tutorial_button_next)
                            .setTag("stops_smart")
                            .setListener(new ShowcaseListener() {
                                @Override
                                public void onShow(ShowcaseView showcaseView) {
                                }

                                @Override
                                public void onHide(ShowcaseView showcaseView) {
                                    if (activity.isChangingConfigurations()
                                            || activity.isFinishing()) {
                                        return;
                                    }
                                    ((MainActivity) activity).showPage(1);
                                }
                            })
                            .build();

            queue.add(showcaseView);
        }

        queue.show();
    }

    /**
     * Queues the stops tip; when it hides, the listener asks stopsMapFragment to show details for
     * a fixed stop id.
     */
    public void showStopsTip(ViewGroup view, StopsMapFragment stopsMapFragment) {
        if (isSkipped()) return;

        boolean isFirstRun = prefs.getInt("status_stops", 0) == 0;

        if (isFirstRun) {
            ShowcaseView showcaseView =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .setTarget(view)
                            .withCircle()
                            .setRadius(0)
                            .setTitle(R.string.tutorial_stops_title)
                            .setDescription(R.string.tutorial_stops_text)
                            .setButtonText(R.string.tutorial_button_next)
                            .setTag("stops")
                            .setListener(new ShowcaseListener() {
                                @Override
                                public void onShow(ShowcaseView showcaseView) {
                                }

                                @Override
                                public void onHide(ShowcaseView showcaseView) {
                                    if (activity.isChangingConfigurations()
                                            || activity.isFinishing()) {
                                        return;
                                    }
                                    // The id is passed as a long literal. The fragment reference
                                    // is captured when the tip is built, so it has to be the
                                    // fragment still on screen when the tip hides.
                                    stopsMapFragment.showStopDetails(29L);
                                }
                            })
                            .build();

            queue.add(showcaseView);
        }

        queue.show();
    }

    /**
     * The errors tip is optional, but the closing tip tagged "skip" is appended on every call that
     * gets past the isSkipped check. This makes the method the end of the tutorial flow.
     */
    public void showErrorsTip(TrackingFragment trackingFragment, View errorView) {
        if (isSkipped()) return;

        boolean isFirstRun = prefs.getInt("status_errors", 0) == 0;

        // The view model is fetched before the status test because both the refreshing call and
        // the hide listener below use this one instance.
        TrackingViewModel viewModel =
                ViewModelProviders.of(trackingFragment)
                        .get(TrackingViewModel.class);

        if (isFirstRun) {
            // Passes true to refreshing while the errors tip is queued, and the hide listener
            // passes false again. Because of the guard, a hide during rotation leaves the true
            // value in place.
            viewModel.refreshing.a(true);

            ShowcaseView showcaseView =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .setTarget(errorView)
                            .setRadius(30)
                            .setTitle(R.string.tutorial_errors_title)
                            .setDescription(R.string.tutorial_errors_text)
                            .setButtonText(R.string.tutorial_button_next)
                            .setTag("errors")
                            .setListener(new ShowcaseListener() {
                                @Override
                                public void onShow(ShowcaseView showcaseView) {
                                }

                                @Override
                                public void onHide(ShowcaseView showcaseView) {
                                    if (activity.isChangingConfigurations()
                                            || activity.isFinishing()) {
                                        return;
                                    }
                                    viewModel.refreshing.a(false);
                                }
                            })
                            .build();

            queue.add(showcaseView);
        }

        // The plain text is the default. The limited text replaces it only when the remote flag is
        // on.
        String description = activity.getString(R.string.tutorial_last_text);
        int refreshInterval = 4;

        boolean isStrategyEnabled = RemoteConfig.isNetworkStrategyEnabled();
        if (isStrategyEnabled) {
            description = activity.getString(R.string.tutorial_last_text_limited);
            // The limited string is formatted with refreshInterval, so it must have exactly one
            // integer placeholder. For example, a "%d" in the resource becomes "4".
            description = String.format(description, refreshInterval);
        }

        // Has no target, so it covers the whole screen. Its tag "skip" matches "status_skip", the
        // same key isSkipped reads.
        ShowcaseView showcaseView =
                new ShowcaseView.ShowcaseViewBuilder(activity)
                        .withoutTarget()
                        .setTitle(R.string.tutorial_last_title)
                        .setDescription(description)
                        .setButtonText(R.string.tutorial_button_complete)
                        .setTag("skip")
                        .setListener(new ShowcaseListener() {
                            @Override
                            public void onShow(ShowcaseView showcaseView) {
                            }

                            @Override
                            public void onHide(ShowcaseView showcaseView) {
                                // Unlike the other hide listeners, this one has no rotation or
                                // finishing guard, so the finish steps run whenever the tip hides.
                                Settings.setTutorialShown(false);
                                FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                                        .logEvent("tutorial_finished", null);

                                // Repeats the 250 ms delayed finish from onSkipClicked. Here it is
                                // written as a lambda, but it still goes through onDelayElapsed to
                                // notifyFinished.
                                long delay = 250;
                                disposables.a(f_2.b(delay, TimeUnit.MILLISECONDS)
                                        .b(io.b.h.a_2.a())
                                        .a(io.b.a.b.a_2.a())
                                        .c(time -> onDelayElapsed(time)));
                            }
                        })
                        .build();

        queue.add(showcaseView);
        queue.show();
    }

    /**
     * Queues up to six tracking tips in the fixed order start, map, info, routes list, menu
     * button, fav save. All six statuses are read first, and each tip is added only if its own
     * status is 0.
     */
    public void showTrackingTips(TrackingFragment trackingFragment, View menuButton,
                                 View routesList, View info) {
        if (isSkipped()) return;

        boolean isFirstRun1 = prefs.getInt("status_tracking_start", 0) == 0;
        boolean isFirstRun2 = prefs.getInt("status_tracking_map", 0) == 0;
        boolean isFirstRun3 = prefs.getInt("status_tracking_info", 0) == 0;
        boolean isFirstRun4 = prefs.getInt("status_tracking_routes_list", 0) == 0;
        boolean isFirstRun5 = prefs.getInt("status_tracking_menu_button", 0) == 0;
        boolean isFirstRun6 = prefs.getInt("status_tracking_fav_save", 0) == 0;

        // Reused for each tip after the start tip. The start tip uses its own final local because
        // the skip lambda has to capture it.
        ShowcaseView showcaseView;
        if (isFirstRun1) {
            TrackingViewModel viewModel =
                    ViewModelProviders.of(trackingFragment)
                            .get(TrackingViewModel.class);

            // The only tip with a skip button. Without it, the user has no way to leave the
            // tutorial early from this flow.
            ShowcaseView startShowcase =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .withoutTarget()
                            .setTitle(R.string.tutorial_start_title)
                            .setDescription(R.string.tutorial_start_text)
                            .setButtonText(R.string.tutorial_button_start)
                            .setSkipButtonText(R.string.tutorial_button_skip)
                            .setTag("tracking_start")
                            .build();

            // Set after build() because the lambda refers to startShowcase itself. It passes the
            // view model through so that onSkipClicked can reset followMode.
            startShowcase.setSkipListener(v -> onSkipClicked(startShowcase, viewModel, v));

            queue.add(startShowcase);
        }

        if (isFirstRun2) {
            showcaseView =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .withoutTarget()
                            .setTitle(R.string.tutorial_tracking_map_title)
                            .setDescription(R.string.tutorial_tracking_map_text)
                            .setButtonText(R.string.tutorial_button_next)
                            .setTag("tracking_map")
                            .build();

            queue.add(showcaseView);
        }

        if (isFirstRun3) {
            TrackingViewModel viewModel =
                    ViewModelProviders.of(trackingFragment)
                            .get(TrackingViewModel.class);

            // This runs when the tip is queued, not when it is shown, so followMode is passed true
            // even while earlier tips are still on screen.
            viewModel.followMode.a(true);

            showcaseView =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .setOffset(10, 10)
                            .setTarget(info)
                            .setTitle(R.string.tutorial_tracking_info_title)
                            .setDescription(R.string.tutorial_tracking_info_text)
                            .setButtonText(R.string.tutorial_button_next)
                            .setTag("tracking_info")
                            .setListener(new ShowcaseListener() {
                                @Override
                                public void onShow(ShowcaseView showcaseView) {
                                }

                                @Override
                                public void onHide(ShowcaseView showcaseView) {
                                    if (activity.isChangingConfigurations()
                                            || activity.isFinishing()) {
                                        return;
                                    }
                                    viewModel.followMode.a(false);
                                }
                            })
                            .build();

            queue.add(showcaseView);
        }

        if (isFirstRun4) {
            TrackingViewModel viewModel =
                    ViewModelProviders.of(trackingFragment)
                            .get(TrackingViewModel.class);

            // Passes true to visible at queue time so the routes list target exists. No hide
            // listener passes false back.
            viewModel.visible.a(true);

            showcaseView =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .setOffset(10, 10)
                            .setTarget(routesList)
                            .setTitle(R.string.tutorial_tracking_routes_list_title)
                            .setDescription(R.string.tutorial_tracking_routes_list_text)
                            .setButtonText(R.string.tutorial_button_next)
                            .setTag("tracking_routes_list")
                            .build();

            queue.add(showcaseView);
        }

        // Once this tip hides, the listener calls the drawer layout's a method with
        // GravityCompat.START and false. Its radius of 30 is given in raw pixels, unlike the
        // density-scaled radius of the smart stops tip.
        if (isFirstRun5) {
            showcaseView =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .setTarget(menuButton)
                            .setTitle(R.string.tutorial_tracking_menu_button_title)
                            .setDescription(R.string.tutorial_tracking_menu_button_text)
                            .setButtonText(R.string.tutorial_button_next)
                            .setRadius(30)
                            .setTag("tracking_menu_button")
                            .setListener(new ShowcaseListener() {
                                @Override
                                public void onShow(ShowcaseView showcaseView) {
                                }

                                @Override
                                public void onHide(ShowcaseView showcaseView) {
                                    if (activity.isChangingConfigurations()
                                            || activity.isFinishing()) {
                                        return;
                                    }
                                    ((MainActivity) activity).getDrawerLayout()
                                            .a(GravityCompat.START, false);
                                }
                            })
                            .build();

            queue.add(showcaseView);
        }

        // The favourites view is looked up from MainActivity when the tip is built, so it must
        // already exist at that moment.
        if (isFirstRun6) {
            showcaseView =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .setTarget(((MainActivity) activity).getFavouritesView())
                            .setTitle(R.string.tutorial_tracking_fav_save_title)
                            .setDescription(R.string.tutorial_tracking_fav_save_text)
                            .setButtonText(R.string.tutorial_button_next)
                            .setRadius(30)
                            .setTag("tracking_fav_save")
                            .setListener(new ShowcaseListener() {
                                @Override
                                public void onShow(ShowcaseView showcaseView) {
                                }

                                @Override
                                public void onHide(ShowcaseView showcaseView) {
                                    // The cast runs before the guard, so a non-MainActivity
                                    // activity throws even during teardown.
                                    MainActivity mainActivity = (MainActivity) activity;

                                    if (activity.isChangingConfigurations()
                                            || activity.isFinishing()) {
                                        return;
                                    }
                                    // The drawer state is set to false before the page switch to
                                    // 2, so the next page opens with the drawer state already set.
                                    mainActivity.setDrawerOpen(false);
                                    mainActivity.showPage(2);
                                }
                            })
                            .build();

            queue.add(showcaseView);
        }

        queue.show();
    }

    /**
     * Queues a full-screen intro and then a targeted tip. The second tip's hide listener switches
     * MainActivity to page 5.
     */
    public void showSearchListTips(View view) {
        if (isSkipped()) return;

        boolean isFirstRun1 = prefs.getInt("status_search_list_start", 0) == 0;
        boolean isFirstRun2 = prefs.getInt("status_search_list_show", 0) == 0;

        ShowcaseView showcaseView;
        if (isFirstRun1) {
            showcaseView =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .withoutTarget()
                            .setTitle(R.string.tutorial_search_list_start_title)
                            .setDescription(R.string.tutorial_search_list_start_text)
                            .setButtonText(R.string.tutorial_button_next)
                            .setTag("search_list_start")
                            .build();

            queue.add(showcaseView);
        }

        if (isFirstRun2) {
            showcaseView =
                    new ShowcaseView.ShowcaseViewBuilder(activity)
                            .setTarget(view)
                            .setTitle(R.string.tutorial_search_list_show_title)
                            .setDescription(R.string.tutorial_search_list_show_text)
                            .setButtonText(R.string.tutorial_button_next)
                            .setTag("search_list_show")
                            .setRadius(30)
                            .setListener(new ShowcaseListener() {
                                @Override
                                public void onShow(ShowcaseView showcaseView) {
                                }

                                @Override
                                public void onHide(ShowcaseView showcaseView) {
                                    if (activity.isChangingConfigurations()
                                            || activity.isFinishing()) {
                                        return;
                                    }
                                    ((MainActivity) activity).showPage(5);
                                }
                            })
                            .build();

            queue.add(showcaseView);
        }

        queue.show();
    }

    /**
     * Each shouldShow method below repeats the test its show method uses, so callers can decide
     * whether to prepare targets before calling show. They read the same keys, so each answer
     * matches what show would do at that moment.
     */
    public boolean shouldShowFavSaveTip() {
        return !isSkipped() &&
                prefs.getInt("status_tracking_fav_save", 0) == 0;
    }

    /**
     * Returns false once skipped, even if "status_routes" is still 0.
     */
    public boolean shouldShowRoutesTip() {
        return !isSkipped() &&
                prefs.getInt("status_routes", 0) == 0;
    }

    public boolean shouldShowSearchFindTip() {
        return !isSkipped() &&
                prefs.getInt("status_search_find", 0) == 0;
    }

    public boolean shouldShowSearchListShowTip() {
        return !isSkipped() &&
                prefs.getInt("status_search_list_show", 0) == 0;
    }

    public boolean shouldShowStopsTip() {
        return !isSkipped() &&
                prefs.getInt("status_stops", 0) == 0;
    }

    public boolean shouldShowSmartStopsTip() {
        return !isSkipped() &&
                prefs.getInt("status_stops_smart", 0) == 0;
    }

    /**
     * Reaches only the delayed finish chains held in disposables. It leaves the queue and any
     * visible tip alone, so after this call a pending finish callback may not run.
     */
    public void cancel() {
        disposables.c();
    }

    /**
     * Called after the 250 ms delay, once the user skips or hides the closing tip.
     */
    public interface OnFinishListener {
        void onFinish();
    }
}
