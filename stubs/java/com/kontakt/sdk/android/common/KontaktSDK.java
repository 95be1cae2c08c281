/*
 * Stand-in for the Kontakt.io BLE SDK, which cannot be had here: only what App.initScan calls. The
 * API key is kept and nothing else happens.
 */
package com.kontakt.sdk.android.common;

public final class KontaktSDK {

    private static String apiKey;

    private KontaktSDK() {
    }

    public static void initialize(String key) {
        apiKey = key;
    }
}
