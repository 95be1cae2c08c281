package com.seldelio.dapirpi;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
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
import stubs.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Proximity auto-open; privaTor is instrumented so that its wall clock is Robolectric's clock. */
@Config(instrumentedPackages = "privaTor")
public class ProximityTest extends AppTest {
    static final String BEACON = "4d494e49-484f-4d45-8001-000000000001";
    Application app;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock: now, not 1970
        ForegroundScanService.nearestIBeaconDevice = null;
        ForegroundScanService.lastOpenTime = 0;
        MainFragment.tryLocalIfNotFound = true;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The seeded controller's iBeacon advert (flags, then Apple's iBeacon record), heard at rssi. */
    static ScanResult advert(int minor, int rssi) {
        UUID uuid = UUID.fromString(BEACON);
        ByteBuffer b = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        b.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        b.putShort((short) 100).putShort((short) minor).put((byte) -59);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(b.array()), rssi, 0);
    }

    /** Hands the advert to every running scan whose filters take it, as the BLE stack does. */
    static void hear(ScanResult advert) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanFilters().stream().anyMatch(f -> f.matches(advert))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
            }
        }
        idle();
    }

    /** Switches proximity on in the menu and runs the service the app starts. */
    ServiceController<ForegroundScanService> switchOn() {
        registered();
        launch();
        waitUntil(() -> rows().size() == 3);
        activity.findViewById(R.id.menu_proxsimity_switch).performClick();
        idle();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Bluetooth was off: the app turns it on, retries
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundScanService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(ForegroundScanService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void nearBeaconOpensPort14OnceTheRssiIsCalibrated() {
        ServiceController<ForegroundScanService> service = switchOn();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title.toString());

        for (int i = 0; i < 3; i++) hear(advert(1, -60));
        TextView rssi = activity.findViewById(R.id.menu_proxsimity_rssi_tv);
        assertEquals("-60", rssi.getText().toString());
        assertTrue(servers.api().commands().isEmpty()); // below the saved threshold (none yet)

        activity.findViewById(R.id.menu_rssi_btn).performClick();
        assertEquals(-60, LocalData.getRSSI());
        waitUntil(() -> !servers.api().commands().isEmpty());
        Api.Command open = servers.api().commands().get(0);
        assertEquals("open port 14 of rpi-0001 by " + DANA + " close_after=3 -> state 1", open.toString());

        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("-60", rssi.getText().toString());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("-", rssi.getText().toString()); // not heard for more than 5 s: dropped

        activity.findViewById(R.id.menu_proxsimity_switch).performClick();
        idle();
        assertEquals(ForegroundScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serverFailureOpensThroughTheControllerItself() {
        switchOn();
        servers.api().setDown(true);
        for (int i = 0; i < 3; i++) hear(advert(1, -60));
        activity.findViewById(R.id.menu_rssi_btn).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("OPEN Error server: try local"));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(20)); // the controller's Wi-Fi is not found
        waitUntil(() -> servers.controller("rpi-0001").portState(14) == 1);
        assertTrue(servers.api().commands().isEmpty());
    }

    @Test
    public void onlyTheKnownBeaconOpensAtMostOnceIn5sAndStopEndsTheScan() throws Exception {
        ServiceController<ForegroundScanService> service = switchOn();
        LocalData.setRSSI(-70);
        for (int i = 0; i < 3; i++) hear(advert(2, -40)); // controller 2's beacon: not in Dana's list
        assertEquals("-", ((TextView) activity.findViewById(R.id.menu_proxsimity_rssi_tv)).getText().toString());
        for (int i = 0; i < 4; i++) hear(advert(1, -65));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(4));
        hear(advert(1, -65));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        hear(advert(1, -65));
        waitUntil(() -> servers.api().commands().size() == 2);
        Thread.sleep(300); // a real wait: a second open would have reached the server by now
        assertEquals(2, servers.api().commands().size());

        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
