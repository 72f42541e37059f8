/*
 * Drives the feedback screen against the test server that ShellTestBase exposes as server,
 * checking both what the screen shows and what the server recorded through getFeedback. Each test
 * opens the form, fills and submits it, then waits on a visible change, because sending and its
 * answer arrive asynchronously. The send button is the readiness signal: it turns on only once the
 * screen has what it needs from the server, so open waits for it before any field is touched. The
 * paths covered are a good submission from the drawer, refusals by local validation and by the
 * server's captcha check, and a stopped server.
 */
package ua.in.citybus.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.navigation.NavigationView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ua.in.citybus.MainActivity;
import ua.in.citybus.ShellTestBase;
import ua.in.citybus.lviv.R;

public class FeedbackJobsTest extends ShellTestBase {

    /**
     * Starts the activity with intent (null for none) and blocks until send is enabled; the last
     * test shows send stays disabled without a server, so this helper suits only a running one.
     */
    private FeedbackActivity open(Intent intent) throws InterruptedException {
        FeedbackActivity activity = start(FeedbackActivity.class, intent).get();
        View send = activity.findViewById(R.id.send);
        await(send::isEnabled);
        return activity;
    }

    /**
     * Overwrites all three fields and clicks send at once; the second test reads field errors
     * right after this returns, so validation takes effect during the click itself.
     */
    private static void fill(FeedbackActivity activity, String name, String email, String text) {
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.text)).setText(text);
        activity.findViewById(R.id.send).performClick();
    }

    @Test
    public void feedbackFromTheDrawerIsSentWithTheCaptchaAndTheAnswerShown() throws Exception {
        MainActivity main = launchMain(null).get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        // The drawer item starts FeedbackActivity, and the intent that next returns for it is what
        // open starts here.
        FeedbackActivity activity = open(next(main, FeedbackActivity.class));
        fill(activity, "Olena", "olena@example.org", "Route 101 is late");
        // A successful send swaps the screens: done becomes visible and the form is set to GONE.
        await(() -> activity.findViewById(R.id.done).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.form).getVisibility());
        Map<String, String> sent = server.getFeedback().get(0);
        assertEquals("Olena", sent.get("name"));
        assertEquals("Route 101 is late", sent.get("text"));
        // The city id is sent as the string "4", the id that BackendTest finds for lviv.
        assertEquals("4", sent.get("city"));
    }

    @Test
    public void emptyOrWrongFieldsAreRefusedBeforeSendingAndAWrongCaptchaByTheServer() throws Exception {
        FeedbackActivity activity = open(null);
        EditText name = activity.findViewById(R.id.name);
        EditText email = activity.findViewById(R.id.email);
        fill(activity, "", "olena@example.org", "text");
        // String.valueOf turns a missing error (null) into "null", so a field without an error
        // fails this assertion instead of throwing.
        assertEquals(activity.getString(R.string.feedback_required), String.valueOf(name.getError()));
        fill(activity, "Olena", "olena", "text");
        assertEquals(activity.getString(R.string.feedback_incorrect_email), String.valueOf(email.getError()));
        // Gives a request sent despite the errors time to reach the server before checking that
        // nothing arrived.
        idle(100);
        assertTrue(server.getFeedback().isEmpty());

        // The activity gets this same view model from ViewModelProvider, so overwriting its
        // captcha makes the next otherwise valid send carry a value the server rejects.
        new ViewModelProvider(activity).get(FeedbackViewModel.class).captcha.setValue("00000x");
        fill(activity, "Olena", "olena@example.org", "text");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("captcha does not match", ShadowToast.getTextOfLatestToast());
        // A refused captcha leaves the form on screen and nothing recorded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form).getVisibility());
        assertTrue(server.getFeedback().isEmpty());
    }

    @Test
    public void withoutTheServerSendingStaysOffAndTheErrorIsShown() throws Exception {
        // With the server down, the activity's startup request fails, so open cannot be used; the
        // test waits for the error toast instead.
        server.stop();
        FeedbackActivity activity = start(FeedbackActivity.class, null).get();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.feedback_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.send).isEnabled());
    }
}
