/*
 * Shared setup for tests that drive whole activities. Every activity started through start is
 * remembered and walked down its lifecycle after each test, or earlier when a test calls
 * tearDownActivities itself. launchMain combines marking the tutorial done, loading the city and
 * starting the main activity. next and dialog read back what an activity started or showed.
 */
package ua.in.citybus;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;

/**
 * The app shell's tests: the city loaded, the map started with the tutorial done, started activities.
 */
public abstract class ShellTestBase extends AppTestBase {

    private final List<ActivityController<? extends AppCompatActivity>> started = new ArrayList<>();

    /** Started and resumed like a user's launch; taken down after the test, as the system would. */
    protected <T extends AppCompatActivity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() runs the create, start and resume steps, leaving the activity resumed as after a
        // user's launch.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    @After
    public void tearDownActivities() {
        // Resets RxJava's global hooks before the activities go down.
        RxJavaPlugins.reset();
        for (ActivityController<? extends AppCompatActivity> controller : started) {
            // The state is read once, and each later step runs only if it still applies. This
            // keeps controllers a test already destroyed, or a second teardown call, from being
            // moved through invalid transitions.
            Lifecycle.State state = controller.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                controller.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                controller.stop();
            }
            if (state != Lifecycle.State.DESTROYED) {
                controller.destroy();
            }
        }
    }

    /** The map screen of city 4, after the tutorial (which holds back and dialogs while it runs). */
    protected ActivityController<MainActivity> launchMain(Intent intent) throws InterruptedException {
        // The tutorial is marked done before the activity starts; otherwise it would run and hold
        // back back presses and dialogs.
        MaterialShowcaseTutorial.resetTutorial(false);
        loadCity();
        ActivityController<MainActivity> controller = start(MainActivity.class, intent);
        idle(500);
        return controller;
    }

    /** The next started activity with that component or action; others (e.g. permission requests) are skipped. */
    public static Intent next(Activity activity, String name) {
        Intent intent;
        // Started intents are consumed as they are read, so any that do not match, whether by
        // action or by component class, are discarded for good.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !name.equals(intent.getAction())
                && (intent.getComponent() == null || !name.equals(intent.getComponent().getClassName())));
        // A null intent means the queue ran out without a match, and the assertion fails with the
        // name that was wanted.
        assertNotNull(name, intent);
        return intent;
    }

    public static Intent next(Activity activity, Class<?> expected) {
        // Matches by the class's full name against the component class name.
        return next(activity, expected.getName());
    }

    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Idles first so a pending dialog transaction is committed; the result is null when no
        // fragment has the tag, which some tests assert.
        idle(100);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
