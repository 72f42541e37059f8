/*
 * Receives push messages and drops those addressed to another city. For the rest it posts a
 * notification whose tap reopens MainActivity with every data field as a string extra, which
 * MainActivity.handleIntent reads. Optional action buttons open the store page or a URL taken from
 * the payload. New registration tokens are stored through Settings.
 */
package ua.in.citybus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.settings.Settings;

import ua.in.citybus.lviv.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Assigned in onMessageReceived before createNotificationChannel reads it.
     */
    private NotificationManager notificationManager;

    /**
     * Builds the broadcast sent to NotificationDismissedReceiver when the notification is swiped
     * away. It is immutable from API 23.
     */
    private PendingIntent createDismissIntent(Context context, int cancelId) {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context.getApplicationContext(), cancelId, intent, flags);
    }

    /**
     * Needs API 26 for NotificationChannel, which the caller checks. Creating a channel whose id
     * already exists does not duplicate it.
     */
    private void createNotificationChannel() {
        CharSequence channelName = getString(R.string.notifications_admin_channel_name);
        String channelDescription = getString(R.string.notifications_admin_channel_description);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel adminChannel = new NotificationChannel("admin_channel", channelName, importance);
        adminChannel.setDescription(channelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);

        if (null != notificationManager) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FirebaseAnalytics.getInstance(this).logEvent("notification_received", null);
        Map<String, String> data = remoteMessage.getData();

        String pushCityId = data.get("city_id");
        // A message without "city_id" is shown in every city.
        if (pushCityId != null) {
            long cityId = Long.parseLong(pushCityId);
            if (Settings.getCityId() != cityId) {
                return;
            }
        }

        Intent intent = new Intent(this, MainActivity.class);
        // Reuses an existing MainActivity at the top through onNewIntent instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle bundle = new Bundle();
        // Every value is a string, including "page_id", which is why MainActivity parses it with
        // getIntExtra.
        for (String key : data.keySet()) {
            bundle.putString(key, data.get(key));
        }

        intent.putExtras(bundle);
        // ONE_SHOT: the tap intent can fire only once. UPDATE_CURRENT: it carries this message's
        // extras, not those of an earlier message's tap intent that is still alive.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "admin_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("message"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(createDismissIntent(this, 1206));

        PendingIntent linkIntent;
        int linkFlags = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= 23) {
            linkFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Google Play button
        if ("true".equals(data.get("play_button"))) {
            linkIntent = PendingIntent.getActivity(this, 1206,
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + CityBusApplication.getInstance().getPackageName())),
                    linkFlags);
            notificationBuilder.addAction(R.drawable.ic_google_play_notification, getString(R.string.notifications_google_play_button), linkIntent);
        }
        // Custom button
        if (data.get("button_name") != null && data.get("button_url") != null) {
            linkIntent = PendingIntent.getActivity(this, 1206,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("button_url"))), linkFlags);
            notificationBuilder.addAction(R.drawable.ic_open_in_new, data.get("button_name"), linkIntent);
        }

        // The fixed id 1206 makes each new push replace the previous notification.
        notificationManager.notify(1206, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        // The stored token is saved before the superclass call.
        Settings.setToken(token);
        super.onNewToken(token);
    }
}
