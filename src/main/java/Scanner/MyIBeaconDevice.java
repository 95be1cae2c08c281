/*
 * One iBeacon sighting made by ForegroundScanService's own BLE scan. The iBeacon fields are parsed
 * from the raw advertisement: a manufacturer-specific AD structure (type 0xFF) with Apple's
 * company id 0x004C (little endian), the bytes 0x02 0x15, a 16-byte proximity UUID, a big-endian
 * 2-byte major and minor, and a signed tx power byte. Besides the iBeacon fields it carries the
 * time it was last seen and a short history of RSSI readings, whose mean is its getRssi().
 */
package Scanner;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.kontakt.sdk.android.common.Proximity;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MyIBeaconDevice implements IBeaconDevice {

    /**
     * Readings kept in the history; the oldest is dropped first. It must not be below
     * ForegroundScanService.rssiAvarageCount, or the service never gets enough readings.
     */
    public static final int MAX_RSSI_READINGS = 5;

    private static final int APPLE_COMPANY_ID = 0x004C;

    /**
     * Null when the advertisement holds no iBeacon record; major, minor and txPower are then 0.
     */
    private UUID proximityUUID;
    private int major;
    private int minor;
    private int txPower;
    private String address;
    private List<Integer> rssiList = new ArrayList<>();
    private long lastSeen;

    public MyIBeaconDevice(ScanResult result) {
        this(recordBytes(result.getScanRecord()), result.getRssi(),
                result.getDevice() == null ? null : result.getDevice().getAddress());
    }

    public MyIBeaconDevice(byte[] scanRecord, int rssi, String address) {
        this.address = address;
        rssiList.add(rssi);
        parse(scanRecord);
    }

    /**
     * Copies the iBeacon fields, address and RSSI of another device. A MyIBeaconDevice also gives
     * its RSSI history and lastSeen; any other device counts as seen now, with one reading.
     */
    public MyIBeaconDevice(IBeaconDevice other) {
        proximityUUID = other.getProximityUUID();
        major = other.getMajor();
        minor = other.getMinor();
        txPower = other.getTxPower();
        address = other.getAddress();
        if (other instanceof MyIBeaconDevice) {
            rssiList.addAll(((MyIBeaconDevice) other).getRssiList());
            lastSeen = ((MyIBeaconDevice) other).getLastSeen();
        } else {
            rssiList.add(other.getRssi());
            lastSeen = System.currentTimeMillis();
        }
    }

    private static byte[] recordBytes(ScanRecord record) {
        return record == null ? null : record.getBytes();
    }

    /**
     * Walks the AD structures (length byte, type byte, data) and takes the first iBeacon record.
     */
    private void parse(byte[] record) {
        if (record == null) {
            return;
        }
        int i = 0;
        while (i < record.length) {
            int length = record[i] & 0xFF;
            if (length == 0 || i + 1 + length > record.length) {
                return;
            }
            int type = record[i + 1] & 0xFF;
            int data = i + 2;
            if (type == 0xFF && length >= 26
                    && ((record[data] & 0xFF) | (record[data + 1] & 0xFF) << 8) == APPLE_COMPANY_ID
                    && record[data + 2] == 0x02 && record[data + 3] == 0x15) {
                int p = data + 4;
                proximityUUID = new UUID(readLong(record, p), readLong(record, p + 8));
                major = (record[p + 16] & 0xFF) << 8 | (record[p + 17] & 0xFF);
                minor = (record[p + 18] & 0xFF) << 8 | (record[p + 19] & 0xFF);
                txPower = record[p + 20];
                return;
            }
            i += 1 + length;
        }
    }

    private static long readLong(byte[] bytes, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    @Override
    public UUID getProximityUUID() {
        return proximityUUID;
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    @Override
    public int getTxPower() {
        return txPower;
    }

    @Override
    public String getAddress() {
        return address;
    }

    /**
     * Mean of the readings in the history, rounded; 0 when there are none.
     */
    @Override
    public int getRssi() {
        return getRssi(true);
    }

    /**
     * The rounded mean of the history when average is true, otherwise the latest reading; 0 when
     * there are none.
     */
    public int getRssi(boolean average) {
        if (rssiList.isEmpty()) {
            return 0;
        }
        if (!average) {
            return rssiList.get(rssiList.size() - 1);
        }
        long sum = 0;
        for (int rssi : rssiList) {
            sum += rssi;
        }
        return Math.round((float) sum / rssiList.size());
    }

    /**
     * Appends a reading, dropping the oldest ones beyond MAX_RSSI_READINGS.
     */
    public void addRssi(int rssi) {
        rssiList.add(rssi);
        while (rssiList.size() > MAX_RSSI_READINGS) {
            rssiList.remove(0);
        }
    }

    /**
     * The live history, not a copy: the service hands it from one sighting to the next.
     */
    public List<Integer> getRssiList() {
        return rssiList;
    }

    public void setRssiList(List<Integer> rssiList) {
        this.rssiList = rssiList;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * Rough distance class from the log-distance path loss estimate, 10 ^ ((txPower - rssi) / 20)
     * metres: under 0.5 m is IMMEDIATE, under 3 m NEAR, further FAR. Without a tx power or a
     * reading it is UNKNOWN.
     */
    @Override
    public Proximity getProximity() {
        int rssi = getRssi();
        if (txPower == 0 || rssi == 0) {
            return Proximity.UNKNOWN;
        }
        double distance = Math.pow(10, (txPower - rssi) / 20.0);
        if (distance < 0.5) {
            return Proximity.IMMEDIATE;
        }
        if (distance < 3) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }

    @Override
    public String toString() {
        return "MyIBeaconDevice{uuid=" + proximityUUID + ", major=" + major + ", minor=" + minor
                + ", txPower=" + txPower + ", address=" + address + ", rssi=" + getRssi() + "}";
    }
}
