/*
 * Stand-in for the Kontakt.io BLE SDK, which cannot be had here: the Eddystone frame types App
 * lists in the proximity manager configuration.
 */
package com.kontakt.sdk.android.ble.spec;

public enum EddystoneFrameType {
    UID,
    URL,
    EID,
    TLM
}
