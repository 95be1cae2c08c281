package com.seldelio.dapirpi;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.UUID;

import Fragments.MainFragment;
import privaTor.ForegroundScanService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Proximity auto-open. privaTor is instrumented so that its wall clock is Robolectric's clock. */
@Config(instrumentedPackages = "privaTor")
public class ProximityTest extends AppTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock says now, not 1970
        ForegroundScanService.nearestIBeaconDevice = null;
        ForegroundScanService.lastOpenTime = 0;
        App.mBluetoothStateReceiver = null; // it belonged to the last test's application
        MainFragment.tryLocalIfNotFound = true;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** An advert (flags, then Apple's iBeacon record) of the beacon uuid 4d494e49-..., major 100, this minor, heard at rssi. */
    static ScanResult advert(int minor, int rssi) {
        UUID uuid = UUID.fromString("4d494e49-484f-4d45-8001-000000000001");
        ByteBuffer b = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        b.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).putShort((short) 100).putShort((short) minor).put((byte) -59);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(b.array()), rssi, 0);
    }

    /** Hands the advert to every running scan whose filters take it, as the BLE stack does. */
    static void hear(int times, ScanResult advert) {
        for (int i = 0; i < times; i++) {
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans()) {
                if (scan.scanFilters().stream().anyMatch(f -> f.matches(advert))) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
            }
            idle();
        }
    }

    static void later(int seconds) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    String rssi() {
        return ((TextView) activity.findViewById(R.id.menu_proxsimity_rssi_tv)).getText().toString();
    }

    /** Switches proximity on in the menu and runs the service the app starts. */
    ServiceController<ForegroundScanService> switchOn() {
        registered();
        launch();
        waitUntil(() -> rows().size() == 3);
        activity.findViewById(R.id.menu_proxsimity_switch).performClick();
        later(1); // Bluetooth was off: the app turns it on and tries again a second later
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundScanService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(ForegroundScanService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void nearBeaconOpensPort14OnceTheRssiIsCalibrated() {
        ServiceController<ForegroundScanService> service = switchOn();
        assertEquals("Stop", shadowOf(service.get()).getLastForegroundNotification().actions[0].title.toString());
        hear(3, advert(1, -60));
        assertEquals("-60", rssi());
        assertTrue(servers.api().commands().isEmpty()); // no threshold saved yet

        activity.findViewById(R.id.menu_rssi_btn).performClick();
        assertEquals(-60, LocalData.getRSSI());
        waitUntil(() -> !servers.api().commands().isEmpty());
        assertEquals("open port 14 of rpi-0001 by " + DANA + " close_after=3 -> state 1", servers.api().commands().get(0).toString());

        later(5);
        assertEquals("-60", rssi());
        later(5);
        assertEquals("-", rssi()); // not heard for more than 5 s: dropped

        activity.findViewById(R.id.menu_proxsimity_switch).performClick();
        idle();
        assertEquals(ForegroundScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serverFailureOpensThroughTheControllerItself() {
        switchOn();
        servers.api().setDown(true);
        hear(3, advert(1, -60));
        activity.findViewById(R.id.menu_rssi_btn).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("OPEN Error server: try local"));
        later(20); // the controller's Wi-Fi is not found: its stored address is used
        waitUntil(() -> servers.controller("rpi-0001").portState(14) == 1);
        assertTrue(servers.api().commands().isEmpty());
    }

    @Test
    public void onlyTheKnownBeaconOpensAtMostOnceIn5sAndStopEndsTheScan() throws Exception {
        ServiceController<ForegroundScanService> service = switchOn();
        LocalData.setRSSI(-70);
        hear(3, advert(2, -40)); // controller 2's beacon: not in Dana's list
        assertEquals("-", rssi());
        hear(4, advert(1, -65));
        later(4);
        hear(1, advert(1, -65));
        later(1);
        hear(1, advert(1, -65));
        waitUntil(() -> servers.api().commands().size() == 2);
        Thread.sleep(300); // a real wait: a third open would have reached the server by now
        assertEquals(2, servers.api().commands().size());

        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        App.initScan(); // again, as after Bluetooth went off and on
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).size());
    }
}
