/*
 * Stand-in for Firebase's InstanceIdResult (Google's servers cannot be reached here).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
