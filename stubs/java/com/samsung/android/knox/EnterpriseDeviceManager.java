/*
 * Stand-in for the Samsung Knox SDK, which cannot be had here: gives MainActivity.askBatteryIgnore
 * an ApplicationPolicy, whose calls are refused because no Knox licence can be activated.
 */
package com.samsung.android.knox;

import android.content.Context;

public class EnterpriseDeviceManager {

    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();

    private EnterpriseDeviceManager() {
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager();
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }
}
