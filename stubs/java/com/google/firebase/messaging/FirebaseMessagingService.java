/*
 * Stand-in for Firebase's FirebaseMessagingService (Google's servers cannot be reached here, so
 * nothing is pushed): the base the app's push service extends; both callbacks do nothing.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
