// Stand-in for Play services' Tasks (Google Play services can't run here): makes finished tasks and reads them.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    /** The stand-in's tasks are finished when made, so this never blocks. */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        // Unlike Play services, calling this on the main thread does not throw.
        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }
}
