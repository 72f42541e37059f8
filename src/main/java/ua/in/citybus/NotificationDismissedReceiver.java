/*
 * Records a notification_dismissed event with no parameters through Firebase Analytics each time
 * this broadcast arrives. The intent's contents are never read.
 */
package ua.in.citybus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Receives the delete intent of the push notification (swiped away or cleared) and logs it.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FirebaseAnalytics.getInstance(context.getApplicationContext()).logEvent("notification_dismissed", null);
    }
}
