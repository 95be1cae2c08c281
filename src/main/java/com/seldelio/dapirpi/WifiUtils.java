/*
 * Connects the device to a Wi-Fi network and reports the resulting IPv4 address through one
 * OnRespons callback. The target is either a named SSID or, after a scan, the strongest-signal
 * known device network or a fallback network. findWifi stores the target SSID, password, callback
 * and context in static fields. It then registers WifiScanReceiver for Wi-Fi and network state
 * changes, plus scan results when no SSID is given, and posts a timeout. connect then requests the
 * network with a WifiNetworkSpecifier on Android Q and later, or adds a WifiConfiguration on older
 * versions. Whichever path first sees the outcome (the immediate check, the receiver, the timeout,
 * cancelRequest or the scan) calls the callback and sets onRespons to null, so later paths stay
 * silent. The remaining helpers read the current SSID, IP and subnet as display text, and
 * isOnlineTask checks internet reachability off the main thread.
 */
package com.seldelio.dapirpi;

import Interfaces.OnRespons;

import Model.Device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PatternMatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class WifiUtils {
    public static String TAG = "WifiUtils";
    /**
     * Callback of the pending request. Every success and error path calls it and then sets it to
     * null, so a non-null value means the request is still unanswered.
     */
    public static OnRespons onRespons;
    /**
     * Target SSID and passphrase from the last findWifi call. A null wifi_id selects scan mode,
     * and the scan fallback overwrites wifi_id with the network it picks.
     */
    public static String wifi_id, wifi_password;
    /**
     * Handler and runnable of the pending timeout. The receiver's success path and cancelRequest
     * remove the runnable before answering, so the timeout cannot answer a second time.
     */
    public static Handler wifiTimeOutHandler;
    /**
     * Context from the last findWifi call. The receiver and the timeout use it instead of the
     * context passed to them.
     */
    public static Context context;

    public static Runnable wifiTimeOutRunnable;
    /**
     * Callback of the latest Q-and-later network request, kept so the next connect can unregister
     * it.
     */
    static ConnectivityManager.NetworkCallback lastNetworkCallback;

    /**
     * Starts one connection attempt and answers onRespons once, with the IP on success or an error
     * text. A non-null wifi_id connects to that SSID under a timeout, while a null wifi_id scans
     * and lets the receiver choose a network.
     */
    public static void findWifi(final Context context, final String wifi_id, String wifi_password, OnRespons onRespons) {

        WifiUtils.context = context;
        wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Wi-Fi is switched on before anything else, because both the connection check and the
        // scan read WifiManager state.
        if (!wifimanager.isWifiEnabled()) {
            Toast.makeText(WifiUtils.context, "wifi is disabled..making it enabled",
                    Toast.LENGTH_LONG).show();
            wifimanager.setWifiEnabled(true);
        }

        // Only one receiver is kept registered. The old one is dropped first, and the exception
        // thrown when it was not registered is ignored.
        if (receiverWifi != null) {
            try {
                context.unregisterReceiver(receiverWifi);
            } catch (Exception e) {
            }
        }
        // Reloads the known devices, which the scan and the null-SSID IP check match SSIDs
        // against.
        DataApi.devices = LocalData.getDevices();
        WifiUtils.wifi_id = wifi_id;
        WifiUtils.wifi_password = wifi_password;
        WifiUtils.onRespons = onRespons;
        receiverWifi = new WifiScanReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        Log.d(TAG, "findWifi: " + wifi_id);

        // If the device is already on the target, the caller is answered at once, and no receiver
        // or timeout is set up.
        String ip = isConnectedToThisWifiGetIp(context, wifi_id);
        if (ip != null) {
            WifiUtils.onRespons.onSuccess(ip);
            WifiUtils.onRespons = null;
            return;
        }

        if (wifi_id != null) {
            // Runs on the handler's looper after timeoutMs, unless it was removed first.
            wifiTimeOutRunnable = new Runnable() {

                @Override
                public void run() {

                    // The result is not used here; the timeout only reports an error if no success
                    // has cleared onRespons first, and clears it so the request is answered once.
                    isConnectedToThisWifiGetIp(WifiUtils.context, wifi_id);
                    if (WifiUtils.onRespons != null) {
                        WifiUtils.onRespons.onError("TimeOut");
                        WifiUtils.onRespons = null;
                    }

                }
            };

            // The timeout is 20 s on Android Q and later and 7 s before it. It is posted only for
            // a named SSID, so scan mode has no timeout. new Handler() binds to the calling
            // thread's looper, so the calling thread must have one.
            int timeoutMs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 20000 : 7000;
            wifiTimeOutHandler = new Handler();
            wifiTimeOutHandler.postDelayed(wifiTimeOutRunnable, timeoutMs);
        }

        // Scan-result broadcasts are wanted only in scan mode; with a named SSID the receiver
        // waits for state changes alone.
        if (wifi_id == null) {
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        }

        // The receiver is registered before connect or startScan, so broadcasts caused by either
        // are not missed.
        context.registerReceiver(receiverWifi, intentFilter);
        if (wifi_id != null) {
            connect(context, WifiUtils.wifi_id, WifiUtils.wifi_password);
        } else {
            wifimanager.startScan();
        }


    }


    /**
     * Disconnects from, and forgets, the first known device network that is currently connected.
     * Returns true when one was found.
     */
    public static boolean disconnectIfConnectedTo(Context context) {

        boolean ret = false;
        int networkId = 0;
        // 0 is the no-match value of isConnectedToThisWifiGetId, so the loop keeps going until it
        // gets a non-zero network id.
        for (Device d : DataApi.devices) {
            networkId = isConnectedToThisWifiGetId(context, d.getWifi_id());
            if (networkId != 0) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                wifiManager.disconnect();
                // Remove the currently connected SSID
                wifiManager.removeNetwork(networkId);
                break;
            }
        }
        if (networkId != 0) {
            ret = true;
        }


        return ret;
    }


    /**
     * Returns the network ID when the current SSID, without quotes and trimmed, equals wifiSsid in
     * any case, and 0 otherwise.
     */
    public static int isConnectedToThisWifiGetId(Context context, String wifiSsid) {

        // On Q and later a match also needs Wi-Fi switched on and a network id other than -1.
        // Below Q, only a non-null WifiInfo is checked before the SSID compare.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

                if (wifiInfo.getNetworkId() != -1) { // Connected to an access point
                    if (wifiInfo.getSSID().replace("\"", "").trim().equalsIgnoreCase((wifiSsid))) { // Connected to the correct network
                        Log.d(TAG, "isConnectedToThisWifiGetId connected to devicehub: " + wifiSsid + "  id: " + wifiInfo.getNetworkId());
                        return wifiInfo.getNetworkId();
                    }

                }
            }
        } else
        {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo != null) {
                // The quotes Android puts around the SSID are stripped before the case-insensitive
                // compare, so "\"Hub\"" matches "hub".
                if (wifiInfo.getSSID().replace("\"", "").trim().toLowerCase().equals((wifiSsid.toLowerCase()))) { // Connected to the correct network
                    Log.d(TAG, "isConnectedToThisWifiGetId connected to devicehub: " + wifiSsid + "  id: " + wifiInfo.getNetworkId());
                    return wifiInfo.getNetworkId();
                }
            }


        }
        return 0;
    }

    /**
     * Returns the dotted IPv4 address when connected to wifiSsid, or to any known device SSID when
     * wifiSsid is null, and null otherwise. The receiver and findWifi use a non-null result to
     * report success.
     */
    public static String isConnectedToThisWifiGetIp(Context context, String wifiSsid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                // Treated as connected unless an active network reports otherwise
                boolean hasConnectivity = true;
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = connManager.getActiveNetworkInfo();
                // Without an active network the connection is still assumed, and the WifiInfo
                // network id decides alone.
                if (network != null) {
                    if (wifiInfo == null || !network.isConnectedOrConnecting()) {
                        hasConnectivity = false;
                    }
                }

                if (wifiInfo.getNetworkId() != -1 && hasConnectivity) { // Connected to an access point
                    if (wifiSsid == null) {
                        for (int i = 0; i < DataApi.devices.size(); i++) {
                            // The device id is compared exactly against the lowercased, unquoted
                            // SSID, so only device ids stored in lowercase can match here.
                            if ((DataApi.devices.get(i).getWifi_id().equals(wifiInfo.getSSID().replace("\"", "").trim().toLowerCase()))) { // Connected to a known device
                                String ipString = null;
                                try {
                                    ipString = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(wifiInfo.getIpAddress()).array()).getHostAddress();
                                } catch (UnknownHostException e) {
                                    e.printStackTrace();
                                }
                                Log.d(TAG, "isConnectedToThisWifiGetIp connected to devicehub: " + wifiSsid + "  ip: " + ipString);
                                return ipString;
                            }
                        }

                    } else {
                        if (wifiInfo.getSSID().replace("\"", "").trim().toLowerCase().equals((wifiSsid.toLowerCase()))) { // Connected to the correct network
                            String ipString = null;
                            try {
                                ipString = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(wifiInfo.getIpAddress()).array()).getHostAddress();
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "isConnectedToThisWifiGetIp connected to devicehub: " + wifiSsid + "  ip: " + ipString);
                            return ipString;
                        }
                    }
                }
            }
        } else {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo != null) {
                if (wifiSsid == null) {
                    for (int i = 0; i < DataApi.devices.size(); i++) {
                        if ((DataApi.devices.get(i).getWifi_id().equals(wifiInfo.getSSID().replace("\"", "").trim().toLowerCase()))) { // Connected to a known device
                            // Below Q, Formatter.formatIpAddress gives the same dotted text from
                            // the same int.
                            Log.d(TAG, "isConnectedToThisWifiGetIp connected to devicehub: " + wifiSsid + "  ip: " + Formatter.formatIpAddress(wifiInfo.getIpAddress()));
                            return Formatter.formatIpAddress(wifiInfo.getIpAddress());
                        }
                    }
                } else if (wifiInfo.getSSID().replace("\"", "").trim().toLowerCase().equals((wifiSsid.toLowerCase()))) { // Connected to the correct network
                    Log.d(TAG, "isConnectedToThisWifiGetIp connected to devicehub: " + wifiSsid + "  ip: " + Formatter.formatIpAddress(wifiInfo.getIpAddress()));
                    return Formatter.formatIpAddress(wifiInfo.getIpAddress());
                }
            }
        }
        return null;
    }

    /**
     * Aborts the pending request: stops the timeout and reports "<wifi_id> Not Available" once. A
     * request that was already answered is left alone.
     */
    public static void cancelRequest() {
        if (wifiTimeOutHandler != null)
            wifiTimeOutHandler.removeCallbacks(wifiTimeOutRunnable);
        if (onRespons != null) {
            onRespons.onError(WifiUtils.wifi_id + " Not Available");
            onRespons = null;
        }

    }

    /**
     * Returns the lowercased, unquoted SSID, or "Not connected to WIFI" when there is no network
     * id (Q and later), when Wi-Fi is off (Q and later) or when WifiInfo is null (below Q).
     */
    public static String getConnectedWifiName(Context context) {
        String ssid = "Not connected to WIFI";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                if (wifiInfo.getNetworkId() == -1) {
                    ssid = "Not connected to WIFI";
                } else {
                    ssid = wifiInfo.getSSID().replace("\"", "").trim().toLowerCase();
                }

            }
        } else {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo == null) {
                ssid = "Not connected to WIFI";
            } else {
                ssid = wifiInfo.getSSID().replace("\"", "").trim().toLowerCase();
            }


        }
        return ssid;
    }

    public static String intToIp(int ipAddress) {

        return (ipAddress & 0xFF) + "." +
                ((ipAddress >>>= 8) & 0xFF) + "." +
                ((ipAddress >>>= 8) & 0xFF) + "." +
                (ipAddress >>> 8 & 0xFF);

    }

    /**
     * Builds the text "IP Subnet: …". On Q and later the subnet is the bare prefix length from
     * getConnectedWifiSubnet; below Q it is a dotted mask. Without a connection the method returns
     * "Not connected to WIFI".
     */
    public static String getConnectedWifiIpPrint(Context context) {
        String ip = "Not connected to WIFI";
        String subnet = " Subnet Mask: null";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                // A failing local-host lookup is caught, so the subnet text keeps its default and
                // the IP is still returned.
                try {
                    NetworkInterface n = NetworkInterface.getByInetAddress(Inet4Address.getLocalHost());
                    subnet = " Subnet: " + getConnectedWifiSubnet(context);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (wifiInfo.getNetworkId() == -1) {
                    ip = "Not connected to WIFI";
                } else {
                    ip = Formatter.formatIpAddress(wifiInfo.getIpAddress());

                    return ip + subnet;
                }

            }
        } else {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo == null) {
                ip = "Not connected to WIFI";
            } else {
                try {

                    NetworkInterface n = NetworkInterface.getByInetAddress(Inet4Address.getLocalHost());

                    List<InterfaceAddress> li = n.getInterfaceAddresses();
                    // Entry 1 of the interface address list is taken as the IPv4 one; with fewer
                    // than two entries get(1) throws and the subnet text stays at its default.
                    int bitmask = 0xffffffff << 32 - li.get(1).getNetworkPrefixLength();
                    byte[] netmask = {
                            (byte) ((bitmask & 0xff000000) >> 24),
                            (byte) ((bitmask & 0x00ff0000) >> 16),
                            (byte) ((bitmask & 0x0000ff00) >> 8),
                            (byte) (bitmask & 0x000000ff)
                    };
                    subnet = "  Subnet: " + (netmask[0] & 0xff) + "." + (netmask[1] & 0xff) + "." + (netmask[2] & 0xff) + "." + (netmask[3] & 0xff);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // An address that cannot be built gives an empty string instead of the default
                    // text.
                    ip = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(wifiInfo.getIpAddress()).array()).getHostAddress();
                    return ip + subnet;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return "";
                }

            }

        }
        // This is reached on Q and later when Wi-Fi is off or there is no network id.
        return ip;
    }

    /**
     * Returns the prefix length of the second address on the interface that holds the local host
     * address, as decimal text such as "24". Any exception, including a null interface or fewer
     * than two entries, leaves "Not connected to WIFI".
     */
    public static String getConnectedWifiSubnet(Context context) {
        String subnet = "Not connected to WIFI";

        try {
            List<InterfaceAddress> l = NetworkInterface.getByInetAddress(Inet4Address.getLocalHost()).getInterfaceAddresses();
            subnet = "" + l.get(1).getNetworkPrefixLength();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return subnet;
    }

    /**
     * On Q and later, returns the first and second interface prefixes labelled ipv6 and ipv4. If
     * that fails it returns the first prefix alone as a bare number. Below Q it returns the first
     * prefix. Without a connection it returns "Not connected to WIFI".
     */
    public static String getConnectedWifiSubnet_(Context context) {
        String subnet = " Subnet Mask: null";
        InetAddress address = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();


                try {
                    address = Inet4Address.getLocalHost();
                    NetworkInterface n = NetworkInterface.getByInetAddress(address);
                    subnet = " Subnet ipv6: " + n.getInterfaceAddresses().get(0).getNetworkPrefixLength() + "  ipv4: " + n.getInterfaceAddresses().get(1).getNetworkPrefixLength();

                } catch (Exception e) {
                    // The fallback needs only one address entry. If the fallback also fails, the
                    // text from before is kept.
                    try {
                        subnet = "" + NetworkInterface.getByInetAddress(address).getInterfaceAddresses().get(0).getNetworkPrefixLength();

                    } catch (Exception ee) {

                    }
                    e.printStackTrace();
                }
                // The network-id check comes after the subnet lookup, so a missing connection
                // overrides whatever subnet text was built.
                if (wifiInfo.getNetworkId() == -1) {
                    return "Not connected to WIFI";
                } else {
                    String ip = Formatter.formatIpAddress(wifiInfo.getIpAddress());

                    return subnet;
                }

            }
        } else {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo == null) {
                return "Not connected to WIFI";
            } else {
                try {
                    address = Inet4Address.getLocalHost();
                    subnet = "" + NetworkInterface.getByInetAddress(address).getInterfaceAddresses().get(0).getNetworkPrefixLength();

                } catch (Exception e) {
                    try {
                        subnet = "" + NetworkInterface.getByInetAddress(address).getInterfaceAddresses().get(0).getNetworkPrefixLength();

                    } catch (Exception ee) {

                    }
                    e.printStackTrace();
                }
                return subnet;
            }

        }
        return "Not connected to WIFI";
    }

    /**
     * Returns the dotted IP of the current Wi-Fi connection. It returns "Not connected to WIFI"
     * when there is no connection, and an empty string below Q when the address cannot be built.
     */
    public static String getConnectedWifiIp(Context context) {
        String ip = "Not connected to WIFI";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                if (wifiInfo.getNetworkId() == -1) {
                    ip = "Not connected to WIFI";
                } else {
                    ip = Formatter.formatIpAddress(wifiInfo.getIpAddress());
                }

            }
        } else {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo == null) {
                ip = "Not connected to WIFI";
            } else {
                try {
                    ip = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(wifiInfo.getIpAddress()).array()).getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    ip = "";
                }

            }

        }
        return ip;
    }

    /**
     * Same as the four-argument form with a null BSSID.
     */
    public static void connect(Context context, String ssid, String passphrase) {
        connect(context, ssid, passphrase, null);

    }

    /**
     * Starts joining ssid but does not answer success itself, except when already connected. The
     * receiver answers once the connection and address appear, and on Q and later a lost or
     * unavailable network ends the request through cancelRequest.
     */
    public static void connect(Context context, String ssid, String passphrase, String bssid) {

        Log.d(TAG, "connect");
        // onRespons is called here without a null check, so callers must set it before calling
        // connect.
        String ip = isConnectedToThisWifiGetIp(context, ssid);
        if (ip != null) {
            onRespons.onSuccess(ip);
            onRespons = null;
            return;
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // The literal pattern matches only that exact SSID, and the passphrase is given as
            // WPA2.
            WifiNetworkSpecifier specifier =
                    new WifiNetworkSpecifier.Builder()
                            .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_LITERAL))
                            .setWpa2Passphrase(passphrase)
                            .build();


            NetworkRequest request =
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .setNetworkSpecifier(specifier)
                            .build();

            final ConnectivityManager.NetworkCallback networkcallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Binding the process routes this app's sockets through the requested network.
                    cm.bindProcessToNetwork(network);


                }

                @Override
                public void onBlockedStatusChanged(Network network, boolean blocked) {
                    super.onBlockedStatusChanged(network, blocked);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();

                    // Unavailable or lost both abort the request. If a success was already
                    // reported, cancelRequest only stops the timer.
                    cancelRequest();

                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);

                    cancelRequest();
                }
            };
            // The previous request is released first, so its callbacks cannot answer this one.
            if (lastNetworkCallback != null) {
                try {
                    cm.unregisterNetworkCallback(lastNetworkCallback);
                } catch (Exception e) {
                }
            }
            lastNetworkCallback = networkcallback;
            cm.requestNetwork(request, networkcallback);


            WifiNetworkSpecifier.Builder b = new WifiNetworkSpecifier.Builder();
            b.setSsid(ssid);
            b.setWpa2Passphrase(passphrase);
            NetworkRequest.Builder bb = new NetworkRequest.Builder();

            bb.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            bb.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
            bb.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
            bb.setNetworkSpecifier(b.build());
            bb.build();


        } else {
            // Below Q the SSID and key must be wrapped in double quotes, for example "\"Hub\"",
            // for WifiConfiguration to treat them as text.
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = String.format("\"%s\"", ssid);
            conf.preSharedKey = String.format("\"%s\"", passphrase);
            conf.priority = 40;

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);

            // The network is added, the current one is dropped, and after a 1 s sleep on the
            // calling thread the new one is enabled with every other network disabled.
            int networkId = wifiManager.addNetwork(conf);
            wifiManager.disconnect();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        }

    }

    /**
     * Runs canHit on an AsyncTask worker thread. The given callback is separate from the static
     * onRespons and is called from that worker thread, not the main thread.
     */
    public static void isOnlineTask(OnRespons onRespons) {
        new IsOnlineTaskOnce(onRespons).execute();
    }

    /**
     * Makes a GET request to a fixed public URL with 10 s connect and read timeouts. It returns
     * true only for HTTP 200, and false for any other status or any exception. It must run off the
     * main thread, because there Android throws on network use, which would also return false.
     */
    public static boolean canHit() {
        String urls = "https://www.google.co.il";
        Log.d("internet", "InternetCheck canHit start");
        HttpURLConnection urlc = null;

        try {
            URL url = new URL(urls);

            urlc = (HttpURLConnection) url.openConnection();
            urlc.setConnectTimeout(10 * 1000);
            urlc.setReadTimeout(10 * 1000);
            Log.d("internet", "InternetCheck canHit in urlc.connect() url: " + urls);
            urlc.connect();
            boolean response = urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
            urlc.disconnect();
            Log.e("internet", "InternetCheck checking internet connection rsponse: " + response);
            return response;
        } catch (Exception e) {
            Log.e("internet", "Error InternetCheck checking internet connection error return false");
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Checks internet reachability once. The result goes to its own callback as onSuccess("") or
     * onError("").
     */
    static class IsOnlineTaskOnce extends AsyncTask<Void, Void, Void> {

        OnRespons onRespons;

        public IsOnlineTaskOnce(OnRespons onRespons) {
            this.onRespons = onRespons;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            if (canHit()) {
                onRespons.onSuccess("");
            } else {
                onRespons.onError("");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

        }


    }

    /**
     * The receiver currently registered by findWifi, kept so the next call can unregister it.
     */
    static WifiScanReceiver receiverWifi;

    /**
     * Handles two kinds of broadcast. State changes check whether the target, or any known device
     * when wifi_id is null, is now connected, and answer with its IP. Scan results choose a
     * network and hand it to connect.
     */
    public static class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "onReceive intent.getAction(): " + intent.getAction());
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    WifiManager wifiMgr = (WifiManager) WifiUtils.context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

                        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                        // With no network id there is nothing to match yet, and a later broadcast
                        // is awaited.
                        if (wifiInfo.getNetworkId() != -1) {
                            String ip = isConnectedToThisWifiGetIp(WifiUtils.context, WifiUtils.wifi_id);
                            if (ip != null) {
                                Log.d(TAG, "onReceive onSuccess unregisterReceiver connected to devicehub: " + WifiUtils.wifi_id);

                                if (onRespons != null) {
                                    if (ip.startsWith("0.0.0."))
                                        return;
                                    // The timeout is stopped before success is reported, so it
                                    // cannot then report "TimeOut". Unregistering means no further
                                    // broadcasts reach this receiver.
                                    if (wifiTimeOutHandler != null)
                                        wifiTimeOutHandler.removeCallbacks(wifiTimeOutRunnable);
                                    onRespons.onSuccess(ip);
                                    WifiUtils.context.unregisterReceiver(this);
                                    onRespons = null;


                                }

                            }
                        }


                    }
                } else {
                    // Only network-state broadcasts carry this extra. A Wi-Fi on/off broadcast
                    // yields null and is ignored.
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);


                    if (networkInfo != null && networkInfo.isConnected()) {
                        WifiManager wifiMgr = (WifiManager) WifiUtils.context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

                        String ip = isConnectedToThisWifiGetIp(WifiUtils.context, WifiUtils.wifi_id);
                        if (ip != null) {
                            Log.d(TAG, "onReceive onSuccess unregisterReceiver connected to devicehub: " + WifiUtils.wifi_id);

                            if (onRespons != null) {
                                // An address starting with "0.0.0." means no address has been
                                // assigned yet, so the callback and the timeout are held until a
                                // later broadcast carries a usable one.
                                if (ip.startsWith("0.0.0."))
                                    return;
                                if (wifiTimeOutHandler != null)
                                    wifiTimeOutHandler.removeCallbacks(wifiTimeOutRunnable);
                                onRespons.onSuccess(ip);
                                try {
                                    WifiUtils.context.unregisterReceiver(this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                onRespons = null;


                            }
                        }
                    }
                }

            }

            // Reached only in scan mode, because only then is this action in the filter.
            if (intent.getAction().equals((WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))) {
                List<ScanResult> wifiScanList = wifimanager.getScanResults();

                // The start value is below any real signal level, so the first matching network
                // always wins at first. For example, levels of -70 and then -55 end with -55
                // chosen.
                int bestRSSI = -1000;
                String connectSSID = "";
                String fallbackSSID = "";
                String fallbackBSSID = "";
                String bssid = "";
                String connectPassword = wifi_password;


                for (ScanResult scanResult : wifiScanList) {
                    Log.d(TAG, "scanResult.BSSID: " + scanResult.SSID);


                    // Any SSID containing this text is kept as a fallback. When several match, the
                    // last one in the scan list wins.
                    if (scanResult.SSID.contains("rozcom")) {
                        fallbackSSID = scanResult.SSID;
                        fallbackBSSID = scanResult.BSSID;
                    }


                    // Known devices are matched only when findWifi got no password. The SSID
                    // compare is exact and case-sensitive, and the device's own password replaces
                    // the default unless it is null or the text "null".
                    if (wifi_password == null)
                        for (int i = 0; i < DataApi.devices.size(); i++) {
                            if (DataApi.devices.get(i).getWifi_id().equals(scanResult.SSID)) {
                                Log.d(TAG, "scanResult found: " + i + " : " + scanResult.SSID + "  bestRSSI: " + bestRSSI);

                                if (bestRSSI < scanResult.level) {

                                    connectSSID = scanResult.SSID;
                                    bssid = scanResult.BSSID;
                                    if (DataApi.devices.get(i).getWifi_password() != null && !DataApi.devices.get(i).getWifi_password().equals("null"))
                                        connectPassword = DataApi.devices.get(i).getWifi_password();
                                    bestRSSI = scanResult.level;

                                }
                            }

                        }

                }
                // With neither a known device nor a fallback, the request ends with "Not found".
                if (connectSSID.equals("") && fallbackSSID.equals("")) {
                    if (onRespons != null) {
                        onRespons.onError("Not found");
                        onRespons = null;
                    }
                } else {
                    // The fallback network becomes wifi_id, so later state broadcasts check for
                    // that SSID, and it uses the password given to findWifi.
                    if (connectSSID.equals("")) {
                        WifiUtils.wifi_id = fallbackSSID;
                        connectPassword = WifiUtils.wifi_password;
                        connectSSID = fallbackSSID;
                        bssid = fallbackBSSID;
                    }
                    Log.d(TAG, "scanResult to-->connect connectSSID: " + connectSSID);

                    // With no password, connect is skipped, but the receiver is still switched to
                    // state-change listening.
                    if (connectPassword != null)
                        connect(WifiUtils.context, connectSSID, connectPassword, bssid);

                    // The receiver is re-registered without the scan action, so later scan
                    // broadcasts no longer start new connects while connection changes can still
                    // answer onRespons.
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    WifiUtils.context.unregisterReceiver(this);
                    WifiUtils.context.registerReceiver(receiverWifi, intentFilter);
                }
            }
        }
    }

    /**
     * WifiManager fetched by the last findWifi call. The receiver reads scan results from it.
     */
    static WifiManager wifimanager;


}
