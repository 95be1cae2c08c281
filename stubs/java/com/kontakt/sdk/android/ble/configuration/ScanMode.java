/*
 * Stand-in for the Kontakt.io BLE SDK, which cannot be had here: the ScanMode
 * constants the app passes to the proximity manager configuration.
 */
package com.kontakt.sdk.android.ble.configuration;

public enum ScanMode {
    BALANCED,
    LOW_LATENCY
}
