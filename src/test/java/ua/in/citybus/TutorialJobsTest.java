/*
 * Runs the first-run tutorial on the main activity and checks its steps. Steps are overlay views
 * added to the window's decor view; each test waits for a new overlay by identity and presses its
 * button or a skip control. The tests check the order of titles, the map state that some steps
 * need, skipping one chapter or the whole tutorial, dialogs held back until the end, and that the
 * preferences screen turns the tutorial back on.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import app.map.StopMapViewModel;
import routes.RoutesFragment;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseView;

public class TutorialJobsTest extends ShellTestBase {

    /**
     * Looks only at the decor view's direct children and returns the first overlay it finds, or
     * null when no step is on screen.
     */
    private static MaterialShowcaseView shown(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                return (MaterialShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits for a step other than the given one and returns it. */
    private static MaterialShowcaseView nextStep(MainActivity activity, MaterialShowcaseView previous) throws InterruptedException {
        // Compares by identity, so the same overlay still showing after a button press is not
        // mistaken for the next step.
        await(() -> shown(activity) != null && shown(activity) != previous);
        return shown(activity);
    }

    private static String title(MaterialShowcaseView step) {
        return ((TextView) step.findViewById(R.id.showcase_title)).getText().toString();
    }

    /**
     * Unlike launchMain, this does not mark the tutorial done, so the tutorial starts with the
     * activity.
     */
    private ActivityController<MainActivity> firstRun() throws InterruptedException {
        loadCity();
        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        idle(500);
        return controller;
    }

    @Test
    public void firstRunTutorialGoesStepByStepThroughTheChaptersThenShowsTheQueuedDialog() throws Exception {
        MainActivity main = firstRun().get();
        // While the tutorial runs, back presses do not close the activity.
        main.onBackPressed();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // The view model is scoped to the tracking fragment, so this is the instance whose state
        // the tutorial changes.
        StopMapViewModel map = new ViewModelProvider(main.getSupportFragmentManager().findFragmentByTag("tracking_fragment")).get(StopMapViewModel.class);
        int[] expected = {R.string.tutorial_start_title, R.string.tutorial_tracking_map_title, R.string.tutorial_tracking_info_title,
                R.string.tutorial_tracking_routes_list_title, R.string.tutorial_tracking_stop_smart_title, R.string.tutorial_tracking_menu_button_title,
                R.string.tutorial_routes_title, R.string.tutorial_search_title, R.string.tutorial_search_results_title,
                R.string.tutorial_stops_title, R.string.tutorial_stops_smart_title, R.string.tutorial_alerts_title, R.string.tutorial_last_title};
        List<String> titles = new ArrayList<>();
        MaterialShowcaseView step = null;
        // Loops once per expected title; each pass waits for a new step, records its title and
        // presses its button to advance.
        for (int ignored : expected) {
            step = nextStep(main, step);
            titles.add(title(step));
            // The third step, tracking info, needs the vehicle filter on, and the fifth, smart
            // stop, needs the city's default stop selected.
            if (titles.size() == 3) {
                assertTrue(map.vehicleFilterActive.getValue());
            } else if (titles.size() == 5) {
                assertEquals(CityBusApplication.getCity().getDefaultStopId(), map.selectedStop.getValue().getId());
            }
            step.findViewById(R.id.showcase_button).performClick();
        }
        List<String> want = new ArrayList<>();
        for (int id : expected) {
            want.add(main.getString(id));
        }
        assertEquals(want, titles);

        // After the last step the routes selection dialog that was held back appears, the tutorial
        // counts as done, and the map page is current.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("routes_select_dialog") != null);
        assertTrue(MaterialShowcaseTutorial.isTutorialSkipped());
        assertEquals(1, main.getCurrentPage());
    }

    @Test
    public void skipChapterMovesOnToTheRoutesChapter() throws Exception {
        MainActivity main = firstRun().get();
        MaterialShowcaseView start = nextStep(main, null);
        start.findViewById(R.id.showcase_button).performClick();
        MaterialShowcaseView mapStep = nextStep(main, start);
        StopMapViewModel map = new ViewModelProvider(main.getSupportFragmentManager().findFragmentByTag("tracking_fragment")).get(StopMapViewModel.class);
        assertTrue(map.vehicleFilterActive.getValue()); // switched on for the queued tracking info step
        // Skipping a chapter from its map step jumps to the routes chapter, which opens the routes
        // page.
        mapStep.findViewById(R.id.showcase_skip).performClick();
        MaterialShowcaseView routes = nextStep(main, mapStep);
        assertEquals(main.getString(R.string.tutorial_routes_title), title(routes));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoutesFragment);
        // A chapter skip does not end the tutorial as a whole.
        assertFalse(MaterialShowcaseTutorial.isTutorialSkipped());
        // Leaving the tracking chapter turns off the vehicle filter it had switched on.
        assertFalse(map.vehicleFilterActive.getValue());
    }

    @Test
    public void skipAllShowsTheDialogsQueuedMeanwhileAndPreferencesResetBringsItBack() throws Exception {
        ActivityController<MainActivity> controller = firstRun();
        MainActivity main = controller.get();
        MaterialShowcaseView start = nextStep(main, null);
        // A push message arriving during the tutorial must be held back, so no info dialog shows
        // yet.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("title", "Detour").putExtra("message", "Route 101 goes round"));
        idle(1500);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("info_dialog"));

        // Skipping everything removes the overlay, marks the tutorial done and then shows the
        // held-back info dialog followed by the routes selection dialog.
        start.findViewById(R.id.showcase_skip).performClick();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("info_dialog") != null);
        assertNull(shown(main));
        assertTrue(MaterialShowcaseTutorial.isTutorialSkipped());
        dialog(main, "info_dialog").dismiss();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("routes_select_dialog") != null);
        // Destroyed here so the preferences start with no main activity; the teardown's state
        // checks then skip this controller.
        controller.pause().stop().destroy();

        PreferencesActivity preferences = start(PreferencesActivity.class, null).get();
        idle(100);
        ((androidx.preference.PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("tutorial").performClick();
        preferences.onBackPressed();
        MainActivity again = start(MainActivity.class, next(preferences, MainActivity.class)).get();
        assertEquals(again.getString(R.string.tutorial_start_title), title(nextStep(again, null)));
    }
}
