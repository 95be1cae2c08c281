/*
 * Stand-in for the Kontakt.io BLE SDK, which cannot be had here: the region passed to the
 * iBeacon listener callbacks, of which only the identifier is read.
 */
package com.kontakt.sdk.android.common.profile;

public interface IBeaconRegion {

    String getIdentifier();
}
