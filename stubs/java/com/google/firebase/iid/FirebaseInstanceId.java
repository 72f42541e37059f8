// Stand-in for Firebase's FirebaseInstanceId (Google's servers can't be reached here): answers a token made on this device once per run.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = "local-" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Completes at once with a random token made in this process; Firebase's comes from its
        // servers.
        return Tasks.forResult(() -> token);
    }
}
