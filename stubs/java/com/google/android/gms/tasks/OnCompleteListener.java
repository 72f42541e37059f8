// Stand-in for Play services' OnCompleteListener (Google Play services can't run here): told when a task ends.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
