package com.seldelio.dapirpi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Servers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from its start, under Robolectric, against the stand-ins in stubs/ (seeded anew for
 * each test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String DANA = "0521234567";
    protected Servers servers;
    protected MainActivity activity;

    @Before
    public void startServers() {
        Servers.start();
        servers = Servers.reset();
    }

    /** Stores the seed's user Dana (id 1) as registered, as the register job leaves her. */
    protected void registered() {
        registered(1, DANA, "Dana Levi", "1234");
    }

    /** Stores a seed user (id, cellular, name, auth code) as registered. */
    protected void registered(int id, String cellular, String name, String code) {
        LocalData.setIsRegister(true);
        LocalData.setIsReadTerms(true);
        LocalData.setUserId(id);
        LocalData.setUserCell(cellular);
        LocalData.setUserName(name);
        LocalData.setUserPassword(code);
    }

    protected MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The texts of the main list's rows, one string a row. */
    protected List<String> rows() {
        ListView list = activity.findViewById(R.id.main_device_port_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    protected static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) text.append(texts(group.getChildAt(i)));
        }
        return text.toString();
    }

    /** Puts the phone on the Wi-Fi network ssid with the address ip, as Robolectric's Wi-Fi state. */
    protected static void onWifi(String ssid, String ip) throws UnknownHostException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setNetworkId(1);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }
}
