/*
 * Wraps one lazily built Paho async client and reports each outcome through OnRespons on the main
 * thread. publishMessage always goes through connectIfNeeded. That method connects with a clean
 * session when the client is not connected; after that, the message bytes are published to the
 * topic. Success or failure from either step reaches the caller's callback.
 */
package com.seldelio.dapirpi;

import Interfaces.OnRespons;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The app's MQTT client, on Paho, for the broker named by the string resource mqtt_broker.
 * Callbacks arrive on the main thread.
 */
public class MQTT {
    private static final String TAG = "MQTT";
    /**
     * Created on the first connectIfNeeded and reused after that. It gets a generated client id
     * and in-memory persistence, so nothing survives the process.
     */
    private MqttAsyncClient client;

    private void onMain(final OnRespons onRespons, final boolean success, final String value) {
        // Paho calls its listeners on its own threads, and posting to the main looper lets
        // callbacks touch views. A null callback is dropped only after the post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onRespons == null) return;
                if (success) onRespons.onSuccess(value);
                else onRespons.onError(value);
            }
        });
    }

    private IMqttActionListener listener(final OnRespons onRespons) {
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                // Success always carries an empty string as its value.
                onMain(onRespons, true, "");
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.e(TAG, "MQTT failure", exception);
                onMain(onRespons, false, String.valueOf(exception));
            }
        };
    }

    public void connectIfNeeded(OnRespons onRespons) {
        try {
            if (client == null) {
                client = new MqttAsyncClient(App.context.getString(R.string.mqtt_broker),
                        MqttAsyncClient.generateClientId(), new MemoryPersistence());
            }
            // When already connected, success is reported without a new connect.
            if (client.isConnected()) {
                onMain(onRespons, true, "");
                return;
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            client.connect(options, null, listener(onRespons));
        } catch (MqttException e) {
            onMain(onRespons, false, e.toString());
        }
    }

    public void publishMessage(final String message, final String topic, final OnRespons onRespons) {
        connectIfNeeded(new OnRespons() {
            @Override
            public void onSuccess(Object result) {
                try {
                    // This runs on the main thread once connected, and the message bytes use the
                    // platform default charset.
                    client.publish(topic, new MqttMessage(message.getBytes()), null, listener(onRespons));
                } catch (MqttException e) {
                    onMain(onRespons, false, e.toString());
                }
            }

            @Override
            public void onError(String msg) {
                // A connect failure has already been posted to the main thread, so it is passed on
                // directly without another post.
                if (onRespons != null) onRespons.onError(msg);
            }
        });
    }
}
