/*
 * Checks the permission requests and settings screens MainActivity opens, at launch and when
 * proximity or device assignment is switched on, by answering them through
 * onRequestPermissionsResult. screens() drains the activities started so far, so each assertion
 * sees only the screens opened since the previous call. agree() accepts the explaining dialog and
 * replies to the location request it starts. A request left unanswered can still be answered later
 * with new results, which the second test relies on.
 */
package com.seldelio.dapirpi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedList;
import java.util.List;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PermissionPromptsTest extends AppTest {
    /**
     * Order matters: the arrays are compared with assertArrayEquals against what the activity
     * requested. FIRST is what launch asks for with request code 1.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            FIRST = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA, Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.CHANGE_WIFI_STATE};
    /**
     * Each entry is an intent's action, a space and its data string; ASK carries no data, so
     * concatenation renders it as "null".
     */
    static final String OVERLAY = "android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.seldelio.dapirpi",
            BATTERY = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:com.seldelio.dapirpi",
            ASK = "android.content.pm.action.REQUEST_PERMISSIONS null";
    final Application app = RuntimeEnvironment.getApplication();

    /** The screens the activity opened since last asked, first to last, as "action data". */
    List<String> screens() {
        LinkedList<String> screens = new LinkedList<>();
        // Robolectric hands back started activities newest first, so addFirst restores the order
        // in which they were started.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) screens.addFirst(i.getAction() + " " + i.getDataString());
        return screens;
    }

    /** Checks the explaining dialog's title, agrees, and answers the location request it makes with these results. */
    void agree(int title, int code, int... results) {
        assertEquals(activity.getString(title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The positive button is what makes the activity request location permission; idle() lets
        // that request happen before it is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // Results pair with LOCATION by position: the first is fine location and the second is
        // coarse.
        activity.onRequestPermissionsResult(code, LOCATION, results);
    }

    @Test
    public void startAsksForThePermissionsAndOpensTheOverlayAndBatteryScreens() {
        ShadowBuild.setManufacturer("Xiaomi"); // a maker with an auto-start screen, which this phone lacks
        registered();
        launch();
        assertEquals(List.of(OVERLAY, BATTERY, ASK), screens()); // no auto-start screen; Knox's refusal swallowed
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(FIRST, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // One denial among the four is enough to raise the toast.
        activity.onRequestPermissionsResult(1, FIRST, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("You need to accept the request in order to use the app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationIsAskedForProximityAndForAssigningAndADenialIsToldOf() {
        // Turns the GPS provider on before launch, ahead of the proximity and assignment steps.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        registered();
        launch();
        // Drains the launch screens, so the next call shows only what proximity opened.
        screens();
        Switch proximity = activity.findViewById(R.id.menu_proxsimity_switch);
        proximity.performClick();
        idle();
        assertEquals(List.of(OVERLAY, BATTERY), screens());
        // Request code 193 belongs to proximity; denying fine location leaves the switch off and
        // the stored flag false.
        agree(R.string.permission_title_background, 193, PERMISSION_DENIED, PERMISSION_GRANTED);
        assertEquals("You need to accept the background location request in order to use the proximity option", ShadowToast.getTextOfLatestToast());
        assertFalse(proximity.isChecked() || LocalData.getProximityEnabled());

        activity.findViewById(R.id.menu_assign_device_to_user_tv).performClick();
        idle();
        // Request code 194 belongs to device assignment; a denial leaves no setup fragment.
        agree(R.string.permission_title, 194, PERMISSION_GRANTED, PERMISSION_DENIED);
        assertEquals("You need to accept the location request in order to setup new device", ShadowToast.getTextOfLatestToast());
        assertNull(App.getViewManager().setupNewDeviceFragment);

        shadowOf(app).grantPermissions(LOCATION);
        // The proximity request is answered again, now granted; after a second on the looper the
        // switch is on and the scan service has been started.
        activity.onRequestPermissionsResult(193, LOCATION, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(proximity.isChecked() && LocalData.getProximityEnabled());
        assertEquals("privaTor.ForegroundScanService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        activity.onRequestPermissionsResult(194, LOCATION, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        idle();
        assertTrue(App.getViewManager().setupNewDeviceFragment.isVisible());
    }
}
