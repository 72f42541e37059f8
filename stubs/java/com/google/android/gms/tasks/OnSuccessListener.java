// Stand-in for Play services' OnSuccessListener (Google Play services can't run here): told a task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
