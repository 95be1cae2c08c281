/*
 * Stand-in for the Samsung Knox SDK, which cannot be had here: Knox policies need an activated
 * licence, which cannot be had, so the one call the app makes always throws SecurityException.
 */
package com.samsung.android.knox;

public class ApplicationPolicy {

    ApplicationPolicy() {
    }

    public boolean addPackageToBatteryOptimizationWhiteList(AppIdentity appIdentity) {
        throw new SecurityException("No Knox licence is activated");
    }
}
