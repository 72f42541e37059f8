// Stand-in for Play services' OnFailureListener (Google Play services can't run here): told why a task failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
