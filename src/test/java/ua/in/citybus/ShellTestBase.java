package ua.in.citybus;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;

/**
 * The app shell's tests: the city loaded, the map started with the tutorial done, started activities.
 */
public abstract class ShellTestBase extends AppTestBase {

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    /** The map screen of city 4, after the tutorial (which holds back and dialogs while it runs). */
    protected ActivityController<MainActivity> launchMain(Intent intent) throws InterruptedException {
        MaterialShowcaseTutorial.resetTutorial(false);
        loadCity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(500);
        return controller;
    }

    /** The next started activity with that component or action; others (e.g. permission requests) are skipped. */
    public static Intent next(Activity activity, String name) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !name.equals(intent.getAction())
                && (intent.getComponent() == null || !name.equals(intent.getComponent().getClassName())));
        assertNotNull(name, intent);
        return intent;
    }

    public static Intent next(Activity activity, Class<?> expected) {
        return next(activity, expected.getName());
    }

    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        idle(100);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
