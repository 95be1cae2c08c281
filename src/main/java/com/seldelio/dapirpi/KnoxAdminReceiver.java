package com.seldelio.dapirpi;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that MainActivity.ActivateAdmin asks the user to enable for Knox.
 */
public class KnoxAdminReceiver extends DeviceAdminReceiver {
}
