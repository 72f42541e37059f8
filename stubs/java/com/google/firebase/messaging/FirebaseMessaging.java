// Stand-in for Firebase Messaging (Google's servers can't be reached here): topic subscriptions are logged and succeed.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribed to topic " + topic);
        // Logs and succeeds at once; Firebase's task waits on its servers and can fail.
        return Tasks.forResult(null);
    }
}
