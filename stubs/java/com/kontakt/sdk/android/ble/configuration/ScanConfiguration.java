/*
 * Stand-in for the Kontakt.io BLE SDK, which cannot be had here: the chainable settings returned
 * by ProximityManager.configuration(), with exactly the setters App.initScan and
 * ForegroundScanService use. Each setter stores its value and returns this; nothing reads them,
 * since the stand-in manager does not scan.
 */
package com.kontakt.sdk.android.ble.configuration;

import com.kontakt.sdk.android.ble.rssi.RssiCalculators;
import com.kontakt.sdk.android.ble.spec.EddystoneFrameType;

import java.util.ArrayList;
import java.util.List;

public class ScanConfiguration {

    private ScanMode scanMode = ScanMode.BALANCED;
    private ScanPeriod scanPeriod = ScanPeriod.RANGING;
    private ActivityCheckConfiguration activityCheckConfiguration = ActivityCheckConfiguration.DISABLED;
    private ForceScanConfiguration forceScanConfiguration = ForceScanConfiguration.DISABLED;
    private long deviceUpdateCallbackInterval;
    private RssiCalculators rssiCalculator = RssiCalculators.DEFAULT;
    private String cacheFileName;
    private int resolveShuffledInterval;
    private boolean monitoringEnabled;
    private int monitoringSyncInterval;
    private List<EddystoneFrameType> eddystoneFrameTypes = new ArrayList<>();

    public ScanConfiguration scanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
        return this;
    }

    public ScanConfiguration scanPeriod(ScanPeriod scanPeriod) {
        this.scanPeriod = scanPeriod;
        return this;
    }

    public ScanConfiguration activityCheckConfiguration(ActivityCheckConfiguration configuration) {
        this.activityCheckConfiguration = configuration;
        return this;
    }

    public ScanConfiguration forceScanConfiguration(ForceScanConfiguration configuration) {
        this.forceScanConfiguration = configuration;
        return this;
    }

    public ScanConfiguration deviceUpdateCallbackInterval(long intervalMillis) {
        this.deviceUpdateCallbackInterval = intervalMillis;
        return this;
    }

    public ScanConfiguration rssiCalculator(RssiCalculators rssiCalculator) {
        this.rssiCalculator = rssiCalculator;
        return this;
    }

    public ScanConfiguration cacheFileName(String cacheFileName) {
        this.cacheFileName = cacheFileName;
        return this;
    }

    public ScanConfiguration resolveShuffledInterval(int interval) {
        this.resolveShuffledInterval = interval;
        return this;
    }

    public ScanConfiguration monitoringEnabled(boolean enabled) {
        this.monitoringEnabled = enabled;
        return this;
    }

    public ScanConfiguration monitoringSyncInterval(int interval) {
        this.monitoringSyncInterval = interval;
        return this;
    }

    public ScanConfiguration eddystoneFrameTypes(List<EddystoneFrameType> frameTypes) {
        this.eddystoneFrameTypes = new ArrayList<>(frameTypes);
        return this;
    }
}
