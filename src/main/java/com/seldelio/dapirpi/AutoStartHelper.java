/*
 * Looks up the phone's manufacturer in a fixed table and, when one row matches and its activity
 * resolves on this phone, opens that settings screen; in every other case it does nothing. The
 * class is used through one lazily created shared instance.
 */
package com.seldelio.dapirpi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Opens the phone maker's auto-start settings screen, on phones that have one.
 */
public class AutoStartHelper {
    private static AutoStartHelper instance;

    /**
     * Each row holds the lower-case manufacturer, then the package, then the activity class. The
     * whole lower-cased manufacturer string must equal column 0, so a value with extra words
     * matches no row.
     */
    private static final String[][] SCREENS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"asus", "com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"},
    };

    public static AutoStartHelper getInstance() {
        if (instance == null) instance = new AutoStartHelper();
        return instance;
    }

    public void getAutoStartPermission(Context context) {
        String maker = String.valueOf(Build.MANUFACTURER).toLowerCase();
        for (String[] screen : SCREENS) {
            if (!maker.equals(screen[0])) continue;
            Intent intent = new Intent().setComponent(new ComponentName(screen[1], screen[2]));
            // Returning when nothing resolves keeps startActivity from throwing for a screen this
            // phone lacks. Only the first matching row is ever tried.
            if (context.getPackageManager().resolveActivity(intent, 0) == null) return;
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("AutoStartHelper", "auto-start screen failed", e);
            }
            return;
        }
    }
}
