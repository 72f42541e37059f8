/*
 * Delivers push messages straight into the messaging service and follows what the app does with
 * them. Each push is posted as a notification with a fixed id. Tapping it opens the main activity
 * with the message in an info dialog, and dismissing it is logged to analytics. Pushes aimed at
 * another city are dropped. A final test posts a city-update event and checks that the
 * remote-config broadcast alert and then the city's own alert are each shown once.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import events.CitiesUpdatedEvent;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.model.City;

public class PushAlertsJobsTest extends ShellTestBase {

    /**
     * Holds the system notification service, which Robolectric's shadow lets the tests read back.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) CityBusApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Takes alternating keys and values, so an odd number of arguments fails on keyValues[i + 1].
     * The built message goes straight to a freshly set-up service's onMessageReceived, with no
     * transport in between.
     */
    private static void push(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("broadcast");
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    /**
     * Reads the text of the message view of the dialog tagged info_dialog; dialog() idles briefly
     * first so a pending show has been committed.
     */
    private static String message(MainActivity main) {
        return ((TextView) dialog(main, "info_dialog").getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pushForThisCityPostsANotificationWhoseTapShowsTheMessage() throws Exception {
        loadCity();
        // Marks the tutorial as done, since a running tutorial holds dialogs back and the info
        // dialog below would never appear.
        MaterialShowcaseTutorial.resetTutorial(false);
        push("city_id", "4", "title", "Detour", "message", "Route 101 goes round",
                "play_button", "true", "button_name", "Map", "button_url", "https://example.org/map");
        // Every push in these tests is read back under the same id 1206, so a later push replaces
        // an earlier one.
        Notification notification = shadowOf(notifications()).getNotification(1206);
        assertEquals("Detour", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The push asked for a button, so a second action is added next to the first, titled with
        // button_name.
        assertEquals(2, notification.actions.length);
        assertEquals("Map", notification.actions[1].title.toString());

        // The saved intent behind the content PendingIntent is started as a real activity, which
        // reproduces a tap on the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = start(MainActivity.class, tap).get();
        idle(1500);
        assertEquals("Route 101 goes round", message(main));
        AlertDialog dialog = (AlertDialog) dialog(main, "info_dialog").getDialog();
        assertEquals("Map", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The message dialog is shown over the tracking map, so that fragment must be present as
        // well.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tracking_fragment") != null);

        // The delete intent names a broadcast receiver class; the test creates it by reflection
        // and calls onReceive itself with the same intent.
        Intent dismissed = shadowOf(notification.deleteIntent).getSavedIntent();
        ((BroadcastReceiver) Class.forName(dismissed.getComponent().getClassName()).newInstance())
                .onReceive(CityBusApplication.getInstance(), dismissed);
        // Analytics writes its events to the log under this tag, so the dismissal is checked
        // through the logged event name.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals("event notification_dismissed")));
    }

    @Test
    public void tappingTheNewestOfTwoPushesShowsItsOwnMessage() throws Exception {
        loadCity();
        MaterialShowcaseTutorial.resetTutorial(false);
        push("city_id", "4", "title", "A", "message", "First");
        push("city_id", "4", "title", "B", "message", "Second");
        // Both pushes share id 1206, so this is the second notification; its tap intent must carry
        // Second rather than the text of the first push.
        Intent tap = shadowOf(shadowOf(notifications()).getNotification(1206).contentIntent).getSavedIntent();
        MainActivity main = start(MainActivity.class, tap).get();
        idle(1500);
        assertEquals("Second", message(main));
    }

    @Test
    public void pushForAnotherCityIsDroppedAndOneWithoutCityReachesEveryone() {
        // The default city is 4, so a push for city 7 must not post anything.
        push("city_id", "7", "title", "Rivne", "message", "Only for Rivne");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // A push with no city_id is not filtered out and is posted for any city.
        push("title", "All", "message", "For every city");
        assertEquals("For every city", shadowOf(notifications()).getNotification(1206).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void citiesUpdatedShowsTheGlobalThenTheCityAlertOnceEach() throws Exception {
        MainActivity main = launchMain(null).get();
        // The global alert comes from remote config as JSON with an id, a timeout and the message
        // text.
        FirebaseRemoteConfig.getInstance().setTestValue("broadcast_message", "{\"id\": 3, \"timeout\": 86400, \"message\": \"Strike today\"}");
        // Turns the current City into a JSON tree, adds an alert object and converts it back, so
        // the alert is set without a setter; the result is saved and reloaded so getCity sees it.
        JsonObject city = new Gson().toJsonTree(CityBusApplication.getCity()).getAsJsonObject();
        city.add("alert", new Gson().fromJson("{\"id\": 12, \"timeout\": 86400, \"message\": \"Trams replaced by buses\"}", JsonObject.class));
        CityBusApplication.getDatabase().saveCity(new Gson().fromJson(city, City.class));
        CityBusApplication.reloadData();

        org.greenrobot.eventbus.EventBus.getDefault().post(new CitiesUpdatedEvent());
        // The global broadcast is shown first.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("info_dialog") != null);
        assertEquals("Strike today", message(main));
        DialogFragment global = dialog(main, "info_dialog");
        global.dismiss();
        // Waits for a new info_dialog instance; the old one may still be found under the tag until
        // its removal commits, so the identity check is needed.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("info_dialog") != null
                && main.getSupportFragmentManager().findFragmentByTag("info_dialog") != global);
        assertEquals("Trams replaced by buses", message(main));
        dialog(main, "info_dialog").dismiss();

        // Both alerts were shown once already, so a second update event must show nothing; the
        // idle gives any dialog time to appear before the null check.
        org.greenrobot.eventbus.EventBus.getDefault().post(new CitiesUpdatedEvent());
        idle(3000);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("info_dialog"));
    }
}
