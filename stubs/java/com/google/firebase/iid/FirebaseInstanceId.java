/*
 * Stand-in for Firebase's FirebaseInstanceId (Google's servers cannot be reached here). The
 * instance id and the push token are made on this phone from random UUIDs and kept, in memory and
 * in the SharedPreferences "firebase-iid" of the context given to FirebaseApp.initializeApp, until
 * deleteInstanceId (both) or deleteToken (the token); the next request then makes new ones. No
 * service is told of a new token: the app's FirebaseMessagingService gets onNewToken only when the
 * platform delivers one. While Google's servers are out of reach (setReachable(false)) no token is
 * made: getToken answers null, as Firebase does before its token is fetched, and getInstanceId fails.
 */
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase-iid";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final FirebaseApp app;
    private final SharedPreferences prefs;
    private String id;
    private String token;
    private boolean reachable = true;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
        prefs = app.getApplicationContext().getSharedPreferences(PREFS, 0);
        id = prefs.getString(KEY_ID, null);
        token = prefs.getString(KEY_TOKEN, null);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    /** Whether Google's servers can be reached (true unless set otherwise). */
    public synchronized void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public synchronized String getToken() {
        if (token == null && reachable) {
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            }
            token = id + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ID, id).putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        final String token = getToken();
        final String id = this.id;
        if (token == null) return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
        prefs.edit().clear().apply();
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        token = null;
        prefs.edit().remove(KEY_TOKEN).apply();
    }
}
