/*
 * Checks how ShowcaseSequence walks MaterialShowcaseView steps on a plain themed Activity, using
 * the preferences from getPrefs as each step's record. The int status_<id> there reads 0 for a
 * pending step and -1 for one that has been shown, and a -1 step is skipped. The step on screen is
 * found among the decor view's direct children, and each step's listener appends its id to
 * dismissed so a test can count how many dismissals were reported.
 */
package ua.in.citybus.materialshowcaseview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.lviv.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShowcaseSequenceTest {

    private Activity activity;
    private final List<String> dismissed = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its window and decor
        // view exist before any step is attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set after setup but before any step view is built.
        activity.setTheme(R.style.AppTheme);
    }

    /**
     * Builds a step with no target whose listener appends id to dismissed on dismissal and ignores
     * display.
     */
    private MaterialShowcaseView step(String id) {
        return new MaterialShowcaseView.Builder(activity)
                .withoutTarget()
                .setTitleText(R.string.tutorial_start_title)
                .setDismissText(R.string.tutorial_button_next)
                .setId(id)
                .setListener(new ShowcaseListener() {
                    @Override
                    public void onDisplayed(MaterialShowcaseView showcase) {
                    }

                    @Override
                    public void onDismissed(MaterialShowcaseView showcase) {
                        dismissed.add(id);
                    }
                })
                .build();
    }

    /**
     * Returns the first showcase attached directly to the decor view, or null when none is there.
     */
    private MaterialShowcaseView shown() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                return (MaterialShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private int status(String id) {
        // Defaults to 0, so a step that was never touched counts as pending.
        return MaterialShowcaseView.getPrefs(activity).getInt("status_" + id, 0);
    }

    @Test
    public void sequenceSkipsDoneStepsAndShowsTheNextWhenOneGoes() {
        // Marking a as -1 beforehand makes the sequence skip it, so b is the first step shown.
        MaterialShowcaseView.getPrefs(activity).edit().putInt("status_a", -1).apply();
        MaterialShowcaseView b = step("b");
        MaterialShowcaseView c = step("c");
        ShowcaseSequence sequence = new ShowcaseSequence(activity).addShowcase(step("a")).addShowcase(b).addShowcase(c);

        sequence.start();
        assertEquals(b, shown());
        // Showing b writes -1 for it at once.
        assertEquals(-1, status("b"));

        // Detaching b alone is enough for the sequence to move on to c, and by then the listener
        // has reported one dismissal.
        b.detach();
        assertEquals(c, shown());
        assertEquals(1, dismissed.size());
    }

    @Test
    public void stepTornDownWithoutDismissalIsPendingAgain() {
        MaterialShowcaseView a = step("a");
        new ShowcaseSequence(activity).addShowcase(a).start();
        // Torn down with no hide first: a goes back to 0, so it counts as pending again, and
        // nothing follows it.
        a.detach();
        assertEquals(0, status("a"));
        assertNull(shown());
    }

    @Test
    public void stopShowsNothingMore() {
        MaterialShowcaseView a = step("a");
        ShowcaseSequence sequence = new ShowcaseSequence(activity).addShowcase(a).addShowcase(step("b"));
        sequence.start();
        assertNotNull(shown());
        // After stop, a's removal shows nothing further: b stays unshown and keeps status 0.
        sequence.stop();
        // Hiding before detaching leaves a at -1, unlike the bare detach in
        // stepTornDownWithoutDismissalIsPendingAgain.
        a.hide();
        a.detach();
        assertNull(shown());
        assertEquals(-1, status("a"));
        assertEquals(0, status("b"));
    }
}
