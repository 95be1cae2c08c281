/*
 * Stand-in for the Kontakt.io BLE SDK, which cannot be had here: the three iBeacon callbacks
 * ForegroundScanService overrides.
 */
package com.kontakt.sdk.android.ble.manager.listeners;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.List;

public interface IBeaconListener {

    void onIBeaconDiscovered(IBeaconDevice ibeacon, IBeaconRegion region);

    void onIBeaconsUpdated(List<IBeaconDevice> ibeacons, IBeaconRegion region);

    void onIBeaconLost(IBeaconDevice ibeacon, IBeaconRegion region);
}
