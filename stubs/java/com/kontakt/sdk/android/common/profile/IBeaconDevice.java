/*
 * Stand-in for the Kontakt.io BLE SDK, which cannot be had here: the getters the app reads from
 * an iBeacon sighting. Scanner.MyIBeaconDevice is the only implementation.
 */
package com.kontakt.sdk.android.common.profile;

import com.kontakt.sdk.android.common.Proximity;

import java.util.UUID;

public interface IBeaconDevice {

    UUID getProximityUUID();

    int getMajor();

    int getMinor();

    int getRssi();

    int getTxPower();

    String getAddress();

    Proximity getProximity();
}
