/*
 * Handles push token refreshes and push messages. A new token is stored first. Then any
 * registration callback that DataApi parked in the static field is taken out and registration is
 * run again with it. A message is shown as an alert, and the notification part's title and body
 * take the place of the data keys.
 */
package com.seldelio.dapirpi;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The app's push service: stores a new token, finishes a registration that DataApi parked while it
 * had no token, and shows pushed messages.
 */
public class GcmIntentService extends FirebaseMessagingService {
    private static final String TAG = "GcmIntentService";
    public static DataApi.OnResponsCallBack onResponsCallBackRegster;

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "pushTest onNewToken");
        LocalData.storeRegistrationId(token);
        if (onResponsCallBackRegster != null) {
            // The field is cleared before registering, so a second token that arrives during
            // registration does not register again.
            DataApi.OnResponsCallBack callBack = onResponsCallBackRegster;
            onResponsCallBackRegster = null;
            DataApi.registerDevice(callBack);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String body = data.get("body");
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }
        MyNotificationManager.ShowAlert(this, title, body);
    }
}
