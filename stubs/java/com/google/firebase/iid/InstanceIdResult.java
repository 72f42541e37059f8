// Stand-in for Firebase's InstanceIdResult (Google's servers can't be reached here): the push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    /**
     * Lacks Firebase's getId().
     */
    String getToken();
}
