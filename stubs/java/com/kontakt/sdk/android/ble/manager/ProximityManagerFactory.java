/*
 * Stand-in for the Kontakt.io BLE SDK, which cannot be had here: makes a new, non-scanning
 * ProximityManager; the context is not needed.
 */
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;

public final class ProximityManagerFactory {

    private ProximityManagerFactory() {
    }

    public static ProximityManager create(Context context) {
        return new ProximityManager();
    }
}
