/*
 * Stand-in for the Kontakt.io BLE SDK, which cannot be had here: the proximity manager holds its
 * configuration and iBeacon listener but never scans, so the listener is never called. The app's
 * own ForegroundScanService scans through Android's BluetoothLeScanner instead.
 */
package com.kontakt.sdk.android.ble.manager;

import com.kontakt.sdk.android.ble.configuration.ScanConfiguration;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;

public class ProximityManager {

    private final ScanConfiguration configuration = new ScanConfiguration();
    private IBeaconListener iBeaconListener;

    ProximityManager() {
    }

    public ScanConfiguration configuration() {
        return configuration;
    }

    public void setIBeaconListener(IBeaconListener listener) {
        this.iBeaconListener = listener;
    }

    /**
     * Drops the listener; there is no scan to stop.
     */
    public void disconnect() {
        iBeaconListener = null;
    }
}
