/*
 * Stand-in for the Kontakt.io BLE SDK, which cannot be had here: the one RSSI calculator choice
 * App passes to the proximity manager configuration.
 */
package com.kontakt.sdk.android.ble.rssi;

public enum RssiCalculators {
    DEFAULT
}
