/*
 * Stand-in for the Kontakt.io BLE SDK, which cannot be had here: an IBeaconListener whose
 * callbacks do nothing, so subclasses override only what they need and may call super.
 */
package com.kontakt.sdk.android.ble.manager.listeners.simple;

import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.List;

public abstract class SimpleIBeaconListener implements IBeaconListener {

    @Override
    public void onIBeaconDiscovered(IBeaconDevice ibeacon, IBeaconRegion region) {
    }

    @Override
    public void onIBeaconsUpdated(List<IBeaconDevice> ibeacons, IBeaconRegion region) {
    }

    @Override
    public void onIBeaconLost(IBeaconDevice ibeacon, IBeaconRegion region) {
    }
}
