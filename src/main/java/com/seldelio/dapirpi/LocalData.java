/*
 * Keeps the user's account, settings and device list as static getters and setters over one
 * SharedPreferences, with a fixed default for each unset key. setSP must run before any other
 * call, because every method reads that field. Devices are stored as one JSON array string and
 * rebuilt into Device objects on each read. The beacon helpers match scanned iBeacons against
 * those devices, or against each other, by UUID, major and minor.
 */
package com.seldelio.dapirpi;

import Model.Device;
import Scanner.MyIBeaconDevice;

import android.content.SharedPreferences;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored state, all static, over the SharedPreferences that App.onCreate hands to setSP.
 */
public class LocalData {
    /**
     * Null until setSP runs, so any earlier call throws NullPointerException.
     */
    private static SharedPreferences sp;

    public static void setSP(SharedPreferences sharedPreferences) {
        sp = sharedPreferences;
    }

    /**
     * Forgets the user and everything stored for them.
     */
    public static void reset() {
        // Clears every key, so each getter falls back to its default: for example, getMaxPort
        // gives 16 and getIsRegister gives false.
        sp.edit().clear().apply();
    }

    /**
     * Each put commits its own edit with apply, which writes to disk in the background; getters
     * see the new value at once.
     */
    private static void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    private static void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    private static void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public static boolean getIsRegister() { return sp.getBoolean("isRegister", false); }
    public static void setIsRegister(boolean value) { put("isRegister", value); }

    public static void setIsRegisterGCM(boolean value) { put("isRegisterGCM", value); }

    public static boolean getIsReadTerms() { return sp.getBoolean("isReadTerms", false); }
    public static void setIsReadTerms(boolean value) { put("isReadTerms", value); }

    public static boolean getProximityEnabled() { return sp.getBoolean("proximityEnabled", false); }
    public static void setProximityEnabled(boolean value) { put("proximityEnabled", value); }

    public static boolean getIsLocalMode() { return sp.getBoolean("isLocalMode", false); }
    public static void setIsLocalMode(boolean value) { put("isLocalMode", value); }

    public static boolean getIsNotificationActive() { return sp.getBoolean("isNotificationActive", false); }
    public static void setIsNotificationActive(boolean value) { put("isNotificationActive", value); }

    public static String getNotificationStartTime() { return sp.getString("notificationStartTime", ""); }
    public static void setNotificationStartTime(String value) { put("notificationStartTime", value); }

    public static String getNotificationEndTime() { return sp.getString("notificationEndTime", ""); }
    public static void setNotificationEndTime(String value) { put("notificationEndTime", value); }

    public static boolean getIsSubscribed() { return sp.getBoolean("isSubscribed", false); }
    public static void setIsSubscribed(boolean value) { put("isSubscribed", value); }

    public static boolean getIsFirstRunSubscribed() { return sp.getBoolean("isFirstRunSubscribed", false); }
    public static void setIsFirstRunSubscribed(boolean value) { put("isFirstRunSubscribed", value); }

    /**
     * An unset maxPort reads as 16. The other int keys read as 0 when unset.
     */
    public static int getMaxPort() { return sp.getInt("maxPort", 16); }
    public static void setMaxPort(int value) { put("maxPort", value); }

    public static int getRSSI() { return sp.getInt("rssi", 0); }
    public static void setRSSI(int value) { put("rssi", value); }

    public static String getRegistrationId() { return sp.getString("registrationId", ""); }
    public static void storeRegistrationId(String value) { put("registrationId", value); }

    public static String getUserCell() { return sp.getString("userCell", ""); }
    public static void setUserCell(String value) { put("userCell", value); }

    public static int getUserId() { return sp.getInt("userId", 0); }
    public static void setUserId(int value) { put("userId", value); }

    public static String getUserName() { return sp.getString("userName", ""); }
    public static void setUserName(String value) { put("userName", value); }

    public static String getUserPassword() { return sp.getString("userPassword", ""); }
    public static void setUserPassword(String value) { put("userPassword", value); }

    public static boolean getIsGuest() { return sp.getBoolean("isGuest", false); }
    public static void setIsGuest(boolean value) { put("isGuest", value); }

    /**
     * These keys are written here, but no getter in this class reads them back.
     */
    public static void setId(int value) { put("id", value); }
    public static void setRasberryId(int value) { put("rasberryId", value); }
    public static void setAdminUserId(int value) { put("adminUserId", value); }
    public static void setIsAdmin(boolean value) { put("isAdmin", value); }
    public static void setAllowGuest(boolean value) { put("allowGuest", value); }
    public static void setCreated(String value) { put("created", value); }
    public static void setFromDate(String value) { put("fromDate", value); }
    public static void setToDate(String value) { put("toDate", value); }
    public static void setWeekDays(String value) { put("weekDays", value); }
    public static void setFromHour(String value) { put("fromHour", value); }
    public static void setToHour(String value) { put("toHour", value); }

    /**
     * Stored as the array's JSON text, which replaces any earlier list.
     */
    public static void setDevices(JSONArray devices) { put("devices", devices.toString()); }

    public static ArrayList<Device> getDevices() {
        ArrayList<Device> devices = new ArrayList<>();
        try {
            // An unset key reads as an empty array, which gives an empty list. A malformed stored
            // string ends the loop at the bad entry and returns the devices parsed up to that
            // point.
            JSONArray array = new JSONArray(sp.getString("devices", "[]"));
            for (int i = 0; i < array.length(); i++) {
                devices.add(new Device().getFromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return devices;
    }

    /**
     * Matches when the UUID texts are equal ignoring case and the major and minor values are
     * equal. A beacon with no UUID never matches, and a null uuid argument makes equalsIgnoreCase
     * return false.
     */
    private static boolean sameBeacon(IBeaconDevice a, String uuid, int major, int minor) {
        return a.getProximityUUID() != null && a.getProximityUUID().toString().equalsIgnoreCase(uuid)
                && a.getMajor() == major && a.getMinor() == minor;
    }

    /**
     * The stored device whose iBeacon is this one, or null.
     */
    public static Device getDeviceByIBeaconDevice(IBeaconDevice iBeaconDevice) {
        // Parses the whole stored list on every call and returns the first match in stored order.
        for (Device device : getDevices()) {
            if (sameBeacon(iBeaconDevice, device.getUuid(), device.getMajor(), device.getMinor())) {
                return device;
            }
        }
        return null;
    }

    /**
     * The index of the same beacon in the list, or -1.
     */
    public static int getDeviceByIBeaconPosition(MyIBeaconDevice iBeaconDevice, List<MyIBeaconDevice> list) {
        for (int i = 0; i < list.size(); i++) {
            MyIBeaconDevice other = list.get(i);
            // String.valueOf turns a missing UUID in the list entry into the text null, which no
            // UUID string equals. The loop returns the first index, so the earliest of several
            // duplicates wins.
            if (sameBeacon(iBeaconDevice, String.valueOf(other.getProximityUUID()), other.getMajor(), other.getMinor())) {
                return i;
            }
        }
        return -1;
    }

    public static List<MyIBeaconDevice> getDevicesAsMyIBeacon(List<IBeaconDevice> iBeaconDevices) {
        List<MyIBeaconDevice> list = new ArrayList<>();
        for (IBeaconDevice iBeaconDevice : iBeaconDevices) {
            // Wraps each beacon in input order, so index i of the result refers to index i of the
            // input.
            list.add(new MyIBeaconDevice(iBeaconDevice));
        }
        return list;
    }
}
