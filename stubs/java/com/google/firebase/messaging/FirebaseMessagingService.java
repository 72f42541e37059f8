// Stand-in for Firebase Messaging's FirebaseMessagingService (Google's servers can't be reached here): a plain Service whose callbacks a test may call.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /**
     * Firebase calls this when a message arrives; nothing in this stub does.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
