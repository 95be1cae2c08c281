/*
 * Stand-in for the Kontakt.io BLE SDK, which cannot be had here: the rough distance class an
 * IBeaconDevice reports from getProximity. Callers only print it.
 */
package com.kontakt.sdk.android.common;

public enum Proximity {
    IMMEDIATE,
    NEAR,
    FAR,
    UNKNOWN
}
