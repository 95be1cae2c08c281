/*
 * Stand-in for the Kontakt.io BLE SDK, which cannot be had here: App's scanning receiver reads one
 * with getParcelableExtra and only prints it, so it is just a Parcelable.
 */
package com.kontakt.sdk.android.common.profile;

import android.os.Parcelable;

public interface RemoteBluetoothDevice extends Parcelable {
}
