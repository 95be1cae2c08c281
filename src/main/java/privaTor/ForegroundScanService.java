/*
 * Runs a sticky foreground service that listens for iBeacon advertisements from the devices stored
 * in LocalData and tracks the strongest one in nearestIBeaconDevice. When that device's signal is
 * strong enough, the service sends it an open request. onStartCommand posts the notification and
 * calls startScanning, which starts a filtered BLE scan and the lost-beacon loop. Every scan
 * result flows through onScan, which builds up RSSI readings in the static iBeaconDevices list
 * before picking the nearest device again. A ProximityManager listener set up in onCreate updates
 * the same static state through its own callbacks. Every change ends in sendRefreshList, which
 * broadcasts the update, informs the main fragment and, at most once per 5000 ms, sends the open
 * command through the server with a local Wi-Fi fallback.
 */
package privaTor;

import Fragments.MainFragment;

import Interfaces.OnRespons;

import Model.Device;
import Model.Port;

import Scanner.MyIBeaconDevice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.seldelio.dapirpi.App;
import com.seldelio.dapirpi.DataApi;
import com.seldelio.dapirpi.LocalData;
import com.seldelio.dapirpi.MainActivity;
import com.seldelio.dapirpi.R;
import com.seldelio.dapirpi.WifiUtils;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;

public class ForegroundScanService extends Service implements BeaconConsumer {

    private static final String NOTIFICATION_CHANEL_ID = "scanning_service_channel_id";
    private static final String NOTIFICATION_CHANEL_NAME = "Kontakt SDK Samples";
    public static final String TAG = ForegroundScanService.class.getSimpleName();
    private static final String STOP_SERVICE_ACTION = "STOP_SERVICE_ACTION";

    public static final String ACTION_DEVICE_DISCOVERED = "DEVICE_DISCOVERED_ACTION";
    public static final String EXTRA_DEVICE = "DeviceExtra";
    public static final String EXTRA_DEVICES_COUNT = "DevicesCountExtra";
    public static final int LOST_BEACON_SECONDS = 12;
    /**
     * Number of RSSI readings a device's history must reach before onScan uses it to pick the
     * nearest device again. It is not final, so other code can change it at run time.
     */
    public static int rssiAvarageCount = 3;
    /**
     * Period in ms between runs of the lost-beacon check posted by runOnBeaconLostLoop.
     */
    public static final int lostTimeInterval = 5000;
    /**
     * A device whose lastSeen is more than this many ms old at a check is passed to onBeaconLost.
     */
    public static final int lostTime = 5000;

    private static int devicesCount;

    /**
     * Handler and runnable of the lost-beacon loop; runOnBeaconLostLoop replaces both on each call
     * and cancelOnBeaconLostLoop cancels them together.
     */
    Handler onBeaconLosHandler;
    Runnable onBeaconLosRunnable;
    /**
     * Stays null when the permission check in setupProximityManager aborts, so onDestroy must
     * null-check it before disconnecting.
     */
    private ProximityManager proximityManager;
    /**
     * Device currently judged closest, or null when none is known. It is shared by the BLE scan
     * callback, the SDK listener, the lost-beacon loop and the static sendRefreshList.
     */
    public static IBeaconDevice nearestIBeaconDevice = null;
    /**
     * Time in ms of the last open attempt made by sendRefreshList, used to allow at most one
     * attempt per 5000 ms.
     */
    public static long lastOpenTime = 0;
    /**
     * Known devices seen by the scan, one entry per device, each carrying its RSSI history and
     * lastSeen time; onIBeaconsUpdated replaces the whole list instead of editing it.
     */
    public static List<MyIBeaconDevice> iBeaconDevices = new ArrayList<>();

    /**
     * Guards onStartCommand so a repeated start posts no second notification and starts no second
     * scan; onTaskRemoved and onDestroy clear it.
     */
    private boolean isRunning;
    boolean alarmAllTest = false;


    /**
     * Explicit intent for this service; startInForeground adds STOP_SERVICE_ACTION to it to build
     * the Stop button of the notification.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ForegroundScanService.class);
    }

    public ForegroundScanService() {
    }

    public void onCreate() {
        super.onCreate();
        // Configures the SDK proximity manager once per service instance; its listener feeds the
        // same static state as the BLE scan callback.
        setupProximityManager();

        isRunning = false;
    }

    private void setupProximityManager() {

        // When MainActivity.askPermissionBackground returns true, the method returns with the
        // manager still null and no listener registered.
        if (MainActivity.askPermissionBackground(this)) {
            Log.e(TAG, "beaconTest startScanning askPermission return");
            return;
        }

        proximityManager = ProximityManagerFactory.create(this);

        proximityManager.configuration().scanPeriod(ScanPeriod.RANGING).scanMode(ScanMode.LOW_LATENCY);
        proximityManager.setIBeaconListener(createIBeaconListener());
    }


    /**
     * onStart is the older entry point; it forwards to onStartCommand with flags 0 so both paths
     * share the stop, guard and start logic.
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Log.d(TAG, "beaconTest ForegroundScanService onStart");

        onStartCommand(intent, 0, startId);

    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start intent carrying STOP_SERVICE_ACTION, sent by the notification's Stop button,
        // stops the service and asks the system not to recreate it.
        if (intent != null && intent.getAction() != null && STOP_SERVICE_ACTION.equals(intent.getAction())) {
            stopSelf();

            return START_NOT_STICKY;
        }
        // Already scanning: the service stays sticky but skips the foreground and scan setup, so
        // nothing is registered twice.
        if (isRunning) {
            Log.e(TAG, "beaconTest ForegroundScanService onStartCommand isRunning = true return");
            return START_STICKY;
        }
        Log.d(TAG, "beaconTest ForegroundScanService onStartCommand");
        // Only from API 26 does the service call startForeground; below that it runs as an
        // ordinary started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startInForeground();
        }

        startScanning();
        // Set even when startScanning returned early without starting a scan, so later starts are
        // ignored until the flag is cleared.
        isRunning = true;
        return START_STICKY;
    }

    /**
     * When the task is removed, the running flag is cleared. App.initScan is then called to scan
     * again, but only when the permission check returns false and proximity is enabled.
     */
    public void onTaskRemoved(Intent rootIntent) {
        isRunning = false;
        Log.e(TAG, "beaconTest ForegroundScanService onTaskRemoved");
        super.onTaskRemoved(rootIntent);


        if (MainActivity.askPermissionBackground(this)) {
            Log.e(TAG, "beaconTest startScanning askPermission return");
            return;
        }

        if (LocalData.getProximityEnabled()) {
            App.initScan();
        }
    }


    @Override
    public void onDestroy() {
        Log.e(TAG, "beaconTest ForegroundScanService onDestroy");
        isRunning = false;
        // All teardown sits in one try, so if one step throws, the later steps are skipped and the
        // exception is dropped, for example when the adapter has no LE scanner.
        try {
            if (proximityManager != null) {
                proximityManager.disconnect();
                proximityManager = null;
            }
            // Stops the lost-beacon loop so the handler receives no more posts once the service is
            // gone.
            cancelOnBeaconLostLoop();
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(mLeScanCallback);


        } catch (Exception e) {
        }


        Toast.makeText(this, "MiniHome Scanning service stopped.", Toast.LENGTH_SHORT).show();
        // Follows the same restart rule as onTaskRemoved. onDestroy is also called directly from
        // the scan callbacks, so this restart path runs there as well.
        if (!MainActivity.askPermissionBackground(this)) {
            Log.e(TAG, "beaconTest startScanning askPermission return");
            if (LocalData.getProximityEnabled()) {
                App.initScan();
            }
        }


        super.onDestroy();
    }




    @Override
    public void onBeaconServiceConnect() {
    }

    /**
     * Builds the persistent notification with a Stop action and promotes the service to the
     * foreground under notification id 1.
     */
    private void startInForeground() {
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent stopSelfIntent = createIntent(this); // tapping on stop action will stop the service
        stopSelfIntent.setAction(STOP_SERVICE_ACTION);
        // FLAG_CANCEL_CURRENT replaces any earlier stop PendingIntent, so the Stop button always
        // carries the intent built here.
        PendingIntent pendingStopSelfIntent = PendingIntent.getService(this, 0, stopSelfIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel();

        NotificationCompat.Action stopServiceAction =
                new NotificationCompat.Action(0, "Stop", pendingStopSelfIntent);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                NOTIFICATION_CHANEL_ID)
                .setContentTitle("MiniHome Scan service")
                .setContentText("Actively scanning iBeacons")
                .addAction(stopServiceAction)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent);


        // The notification id is fixed at 1, so each call updates the same notification instead of
        // adding another.
        startForeground(1, notificationBuilder.build());
    }

    /**
     * Creating a channel whose id already exists does not add a second channel, so calling this on
     * every start keeps a single channel.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // getSystemService can return null; then no channel is created and startInForeground still
        // goes on to startForeground.
        if (notificationManager == null) {
            return;
        }
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANEL_ID, NOTIFICATION_CHANEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);
    }


    /**
     * Kept as a field so onDestroy can pass the same callback instance to stopScan.
     */
    ScanCallback mLeScanCallback;

    private void startScanning() {

        // Unlike setupProximityManager, a failed permission check here also stops the service.
        if (MainActivity.askPermissionBackground(this)) {
            Log.e(TAG, "beaconTest startScanning askPermission return");
            stopSelf();
            return;
        }
        // Clearing the shared list makes every device start a fresh RSSI history with this scan.
        iBeaconDevices.clear();
        // Returns without scanning only when Bluetooth is off and proximity is also disabled; if
        // either one holds, scanning proceeds.
        if (!App.isBluetoothEnabled() && !LocalData.getProximityEnabled()) {
            Log.e(TAG, "beaconTest startScanning getProximityEnabled return");

            return;
        }


        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();

        Log.d(TAG, "beaconTest startScanning ScanCallback ");

        mLeScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);


                // If proximity is switched off while scanning, the service stops from inside the
                // callback; onDestroy is called directly so the scan and the lost-beacon loop end
                // at once.
                if (!LocalData.getProximityEnabled()) {
                    Log.e(TAG, "beaconTest startScanning scanning but getProximityEnabled = false return ");
                    stopSelf();
                    onDestroy();
                    stopSelf();
                    return;
                }

                onScan(result);

            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                Log.e("beaconTest", "error: " + errorCode);

                // Any scan failure turns off the Bluetooth adapter and shuts the service down.
                BluetoothAdapter.getDefaultAdapter().disable();
                stopSelf();
                onDestroy();
                stopSelf();
            }
        };

        BluetoothLeScanner scanner = bta.getBluetoothLeScanner();
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // One manufacturer-data filter (company id 76) per known device, matching only its proximity UUID bytes
        List<ScanFilter> filters = new ArrayList<>();
        List<Device> listDevs = LocalData.getDevices();
        for (Device elem : listDevs) {
            // Devices without a UUID, or with major 0, get no filter, so this scan cannot match
            // them.
            if (elem.getUuid() == null || elem.getMajor() == 0)
                continue;
            String uuid = elem.getUuid();
            byte[] filter = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            byte[] mask = {0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0,};
            try {
                // Removing the dashes turns the 36-character UUID into 32 hex digits, that is 16
                // bytes, copied into positions 2 to 17 where the mask is nonzero. A UUID that
                // cannot be converted throws here, and the filter is still added without the copy.
                System.arraycopy(hexStringToByteArray((uuid.replace("-", ""))), 0, filter, 2, 16);
            } catch (Exception e) {
            }
            ScanFilter myFilter = new ScanFilter.Builder().setManufacturerData(76, filter, mask).build();
            filters.add(myFilter);
        }
        // Without an LE scanner no scan starts, but the lost-beacon loop and the toast still run.
        if (scanner != null)
            scanner.startScan(filters, scanSettings, mLeScanCallback);


        runOnBeaconLostLoop();
        Toast.makeText(this, "MiniHome Scanning service started.", Toast.LENGTH_SHORT).show();
    }


    /**
     * Receiver for scan results delivered by broadcast; it reads the callback type, with -1
     * meaning the extra is absent, and the list of results.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int scanningCallbackType = intent.
                    getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);

            if (scanningCallbackType != -1) {
                Log.d(TAG, "beaconTest Passive background scan callback type: " + scanningCallbackType);
                ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);


            }
        }
    }



    /**
     * Converts the hex digits two at a time, high nibble first: "0aFF" gives {0x0A, (byte) 0xFF}.
     * The input must have even length, otherwise charAt(i + 1) throws on the last character.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Wraps a raw advertisement record with its RSSI and MAC address and sends it down the same
     * path as a ScanResult.
     */
    private void onScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        MyIBeaconDevice myIBeaconDevice = new MyIBeaconDevice(scanRecord, rssi, device.getAddress());
        onScan(myIBeaconDevice);


    }

    private void onScan(ScanResult result) {
        MyIBeaconDevice myIBeaconDevice = new MyIBeaconDevice(result);
        onScan(myIBeaconDevice);

    }

    private void onScan(MyIBeaconDevice myIBeaconDevice) {

        // Stamps the time of receipt; the lost-beacon loop compares it against lostTime.
        myIBeaconDevice.setLastSeen(System.currentTimeMillis());
        Log.i("beaconTest", "beaconTest "
                        + "onScanResult "
                        + "uuid: " + myIBeaconDevice.getProximityUUID()
                        + " major: " + myIBeaconDevice.getMajor()
                        + "  minor:" + myIBeaconDevice.getMinor()
                        + "  rssi: " + myIBeaconDevice.getRssi()
        );

        // Advertisements that do not map to a stored Device are dropped before any shared state is
        // touched.
        Device myDevice = LocalData.getDeviceByIBeaconDevice((myIBeaconDevice));
        if (myDevice == null) {
            return;
        }
        // A position of -1 means the device is new: it is appended in the else branch, and no
        // nearest-device update happens on this sighting.
        int position = LocalData.getDeviceByIBeaconPosition((myIBeaconDevice), iBeaconDevices);
        if (position != -1) {
            MyIBeaconDevice storedIBeaconDevice = iBeaconDevices.get(position);
            // The new reading joins the stored entry's history, the fresh object takes over that
            // history and then replaces the old entry. lastSeen and the latest values are updated
            // while the readings carry over.
            storedIBeaconDevice.addRssi(myIBeaconDevice.getRssi());
            myIBeaconDevice.setRssiList(storedIBeaconDevice.getRssiList());
            iBeaconDevices.set(position, myIBeaconDevice);

            // No nearest-device decision is made until the history holds rssiAvarageCount
            // readings, which is 3 by default.
            if (storedIBeaconDevice.getRssiList().size() < rssiAvarageCount) {
                Log.e("beaconTest", "rssiTest " + "onScan myIBeaconDeviceList.getRssiList().size()<" + 4 + " return  getRssi: " + myIBeaconDevice.getRssi(true));
                return;
            }
            Log.i("beaconTest", "rssiTest " + "onScan  getRssi: " + myIBeaconDevice.getRssi(true));
            if (nearestIBeaconDevice == null) {
                nearestIBeaconDevice = myIBeaconDevice;
            } else if (nearestIBeaconDevice.getRssi() < myIBeaconDevice.getRssi()) {
                nearestIBeaconDevice = myIBeaconDevice;
            }

            // Picks the nearest device again from the whole list. It starts from this reading and
            // moves to any known entry with a strictly higher getRssi; the result overrides the
            // assignment just above.
            IBeaconDevice localNearestIBeaconDevice = myIBeaconDevice;
            for (int i = 0; i < iBeaconDevices.size(); i++) {
                IBeaconDevice elem = iBeaconDevices.get(i);
                myDevice = LocalData.getDeviceByIBeaconDevice(elem);
                if (myDevice == null) {
                    continue;
                }
                if (localNearestIBeaconDevice.getRssi() < elem.getRssi()) {
                    localNearestIBeaconDevice = elem;
                }
            }
            myDevice = LocalData.getDeviceByIBeaconDevice((localNearestIBeaconDevice));
            if (myDevice == null) {
                Log.e(TAG, "beaconTest  onIBeaconsUpdated return myDevice == null minor: " + localNearestIBeaconDevice.getMinor());
                return;
            }
            Log.d(TAG, "beaconTest  onIBeaconsUpdated minor: " + localNearestIBeaconDevice.getMinor() + " rssi:" + localNearestIBeaconDevice.getRssi());
            nearestIBeaconDevice = localNearestIBeaconDevice;
            sendRefreshList();
        } else {
            Log.i("beaconTest", "rssiTest " + "onScan add return  getRssi: " + myIBeaconDevice.getRssi(true));
            // A first sighting only seeds the list and triggers no refresh.
            iBeaconDevices.add(myIBeaconDevice);
        }


    }




    /**
     * Does nothing when no loop has been started yet.
     */
    public void cancelOnBeaconLostLoop() {
        if (onBeaconLosHandler != null) {
            try {
                onBeaconLosHandler.removeCallbacks(onBeaconLosRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Any previous loop is cancelled first, so only one runnable is ever pending; the new Handler
     * binds to the looper of the calling thread.
     */
    public void runOnBeaconLostLoop() {
        cancelOnBeaconLostLoop();
        onBeaconLosHandler = new Handler();

        onBeaconLosRunnable = new Runnable() {
            @Override
            public void run() {

                // Iterates over a copy because onBeaconLost may remove entries from iBeaconDevices
                // during the loop.
                List<MyIBeaconDevice> iBeaconDevicesCopy = new ArrayList<>();
                iBeaconDevicesCopy.addAll(iBeaconDevices);
                for (int i = 0; i < iBeaconDevicesCopy.size(); i++) {
                    MyIBeaconDevice ibdev = iBeaconDevicesCopy.get(i);
                    // Strictly greater than lostTime, so a device seen exactly 5000 ms before a
                    // check is kept. With checks every 5000 ms, a silent device is reported within
                    // two checks, that is about 10 s after its last sighting.
                    if (System.currentTimeMillis() - ibdev.getLastSeen() > lostTime)
                        onBeaconLost(ibdev);
                }
                // Posts itself again, so the check repeats until cancelOnBeaconLostLoop removes
                // the pending runnable.
                onBeaconLosHandler.postDelayed(onBeaconLosRunnable, lostTimeInterval);
            }
        };
        onBeaconLosHandler.postDelayed(onBeaconLosRunnable, lostTimeInterval);
    }

    /**
     * Changes state only when the lost device is the current nearest: that device is removed from
     * iBeaconDevices and the strongest remaining known entry becomes nearest. The refresh is sent
     * in every case, and other stale entries stay in the list, so the loop reports them again on
     * each tick.
     */
    public void onBeaconLost(IBeaconDevice iBeaconDevice) {


        Device myDevice = LocalData.getDeviceByIBeaconDevice((iBeaconDevice));
        if (myDevice == null) {
            return;
        }
        // Devices are matched by MAC address, not by UUID, major or minor.
        if (nearestIBeaconDevice != null && nearestIBeaconDevice.getAddress().equals(iBeaconDevice.getAddress())) {
            nearestIBeaconDevice = null;

            for (int i = 0; i < iBeaconDevices.size(); i++) {
                if (iBeaconDevices.get(i).getAddress().equals(iBeaconDevice.getAddress())) {
                    iBeaconDevices.remove(i);
                    break;
                }
            }
            // When the list is empty, nearest stays null and a single refresh tells listeners that
            // nothing is near.
            if (iBeaconDevices.size() == 0) {
                sendRefreshList();
                return;
            }
            // The first entry is the starting candidate even if it is unknown; only a known entry
            // with a strictly higher getRssi replaces it.
            IBeaconDevice localNearestIBeaconDevice = iBeaconDevices.get(0);
            for (int i = 0; i < iBeaconDevices.size(); i++) {
                IBeaconDevice elem = iBeaconDevices.get(i);
                Log.d(TAG, "beaconTest  onIBeaconsUpdated minor: " + elem.getMinor() + " rssi:" + elem.getRssi() + " getProximity(): " + elem.getProximity());
                myDevice = LocalData.getDeviceByIBeaconDevice((elem));
                if (myDevice == null) {
                    continue;
                }

                if (localNearestIBeaconDevice.getRssi() < elem.getRssi()) {
                    localNearestIBeaconDevice = elem;
                }
            }

            nearestIBeaconDevice = localNearestIBeaconDevice;
        }

        sendRefreshList();


    }

    private boolean setRssiAvarage(MyIBeaconDevice ibeaconDeviceS) {

        return false;
    }

    /**
     * SDK listener that keeps nearestIBeaconDevice and iBeaconDevices in step with the proximity
     * manager's discover, update and lost events.
     */
    private IBeaconListener createIBeaconListener() {
        return new SimpleIBeaconListener() {
            @Override
            public void onIBeaconDiscovered(IBeaconDevice ibeacon, IBeaconRegion region) {
                Log.e(TAG, "beaconTest  onIBeaconDiscovered "
                        + " minor:  " + ibeacon.getMinor() + " rssi:" + ibeacon.getRssi()
                        + " getProximityUUID(): " + ibeacon.getProximityUUID()
                        + " minor: " + ibeacon.getMinor()
                        + "  region.getIdentifier: " + region.getIdentifier()
                );


                Device myDevice = LocalData.getDeviceByIBeaconDevice((ibeacon));
                if (myDevice == null) {
                    return;
                }

                if (nearestIBeaconDevice == null) {
                    nearestIBeaconDevice = ibeacon;
                } else if (nearestIBeaconDevice.getRssi() < ibeacon.getRssi()) {

                    nearestIBeaconDevice = ibeacon;
                }


                sendRefreshList();
            }
            @Override
            public void onIBeaconsUpdated(List<IBeaconDevice> ibeacons, IBeaconRegion region) {


                // The shared list is replaced wholesale by one built from this update instead of
                // being merged with the existing entries.
                iBeaconDevices = LocalData.getDevicesAsMyIBeacon(ibeacons);


                // Expects the update to hold at least one beacon, because get(0) seeds the search.
                // The seed is replaced only by a known beacon with a strictly higher RSSI; if the
                // winner is unknown, the method returns without changing the nearest device.
                IBeaconDevice localNearestIBeaconDevice = ibeacons.get(0);
                for (int i = 0; i < ibeacons.size(); i++) {
                    IBeaconDevice elem = ibeacons.get(i);
                    Device myDevice = LocalData.getDeviceByIBeaconDevice((elem));
                    if (myDevice == null) {
                        continue;
                    }

                    if (localNearestIBeaconDevice.getRssi() < elem.getRssi()) {
                        localNearestIBeaconDevice = elem;
                    }
                }

                Device myDevice = LocalData.getDeviceByIBeaconDevice((localNearestIBeaconDevice));
                if (myDevice == null) {
                    Log.e(TAG, "beaconTest  onIBeaconsUpdated return myDevice == null minor: " + localNearestIBeaconDevice.getMinor());
                    return;
                }
                Log.d(TAG, "beaconTest  onIBeaconsUpdated minor: " + localNearestIBeaconDevice.getMinor() + " rssi:" + localNearestIBeaconDevice.getRssi());
                nearestIBeaconDevice = localNearestIBeaconDevice;
                sendRefreshList();

            }


            @Override
            public void onIBeaconLost(IBeaconDevice ibeaconDevice, IBeaconRegion region) {
                super.onIBeaconLost(ibeaconDevice, region);
                Device myDevice = LocalData.getDeviceByIBeaconDevice(ibeaconDevice);
                if (myDevice == null) {
                    return;
                }


                // Unlike onBeaconLost, the lost device is not removed from iBeaconDevices, so it
                // can be chosen again as nearest from the remaining list.
                if (nearestIBeaconDevice != null && nearestIBeaconDevice.getAddress().equals(ibeaconDevice.getAddress())) {
                    nearestIBeaconDevice = null;
                    if (iBeaconDevices.size() == 0) {
                        sendRefreshList();
                        return;
                    }
                    IBeaconDevice localNearestIBeaconDevice = iBeaconDevices.get(0);
                    for (int i = 0; i < iBeaconDevices.size(); i++) {
                        IBeaconDevice elem = iBeaconDevices.get(i);
                        Log.d(TAG, "beaconTest  onIBeaconsUpdated minor: " + elem.getMinor() + " rssi:" + elem.getRssi() + " getProximity(): " + elem.getProximity());
                        myDevice = LocalData.getDeviceByIBeaconDevice((elem));
                        if (myDevice == null) {
                            continue;
                        }

                        if (localNearestIBeaconDevice.getRssi() < elem.getRssi()) {
                            localNearestIBeaconDevice = elem;
                        }
                    }

                    nearestIBeaconDevice = localNearestIBeaconDevice;
                }


                sendRefreshList();
                Log.e(TAG, "beaconTest " + "onIBeaconLost: " + ibeaconDevice.toString());


            }


        };
    }

    /**
     * Static so that both the instance callbacks and other code can call it; the broadcast goes
     * through App.app, so no service instance is needed.
     */
    public static void sendRefreshList() {

        Intent intent = new Intent();
        intent.setAction(ACTION_DEVICE_DISCOVERED);
        intent.putExtra(EXTRA_DEVICES_COUNT, devicesCount);
        App.app.sendBroadcast(intent);
        // The fragment receives the nearest device, or null, on every refresh, before any of the
        // gating below.
        if (App.getViewManager() != null && App.getViewManager().mainFragment != null)
            App.getViewManager().mainFragment.setProximityStateUpdate(nearestIBeaconDevice);
        if (nearestIBeaconDevice == null)
            return;


        // Opens only when the nearest device's RSSI reaches LocalData.getRSSI(): with a threshold
        // of -70, a reading of -65 passes and -75 returns.
        if (nearestIBeaconDevice.getRssi() < LocalData.getRSSI())
            return;
        // Throttle: at most one open attempt within 5000 ms of the previous one.
        if (System.currentTimeMillis() - lastOpenTime < 5000)
            return;

        // lastOpenTime is set before the device lookup, so a failed lookup also blocks further
        // attempts for 5000 ms.
        lastOpenTime = System.currentTimeMillis();
        final Device myDevice = LocalData.getDeviceByIBeaconDevice((nearestIBeaconDevice));
        if (myDevice == null) {
            Log.e(TAG, "beaconTest sendRefreshList OPEN null: ");
            return;
        }
        App.toast("SEND OPEN");
        Log.d(TAG, "beaconTest sendRefreshList OPEN DO: " + nearestIBeaconDevice.getRssi());
        // Uses the device's port 14 when it is defined; otherwise a new Port numbered 14 with
        // delay 10 is used.
        Port port = new Port();
        if (myDevice.getPort(14) != null)
            port = myDevice.getPort(14);
        else {
            port.setPortNo(14);
            port.setPortDelay(10);
        }
        final Port finalPort = port;
        // The server open is tried first; on error, the local Wi-Fi fallback runs only when
        // MainFragment.tryLocalIfNotFound is set.
        DataApi.broadcastMessageOpenPush(myDevice, finalPort, new DataApi.OnResponsCallBack() {
            @Override
            public void onSuccess(Object obj) {
                App.toast("OPEN Success");
                MainActivity.hideProgress();

            }

            @Override
            public void onError(String error) {
                if (MainFragment.tryLocalIfNotFound) {
                    App.toast("OPEN Error server: try local: " + error);
                    WifiUtils.findWifi(App.app, myDevice.getWifi_id(), myDevice.getWifi_password(), new OnRespons() {
                        @Override
                        public void onSuccess(Object obj) {
                            String ipAddres = (String) obj;
                            ipAddres = ipAddres.substring(0, ipAddres.lastIndexOf(".") + 1);
                            ipAddres += "1";
                            myDevice.setLastIp(ipAddres);
                            // The local open waits 200 ms after the Wi-Fi is found; this Handler
                            // uses the looper of the thread running the callback.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DataApi.RaspberryLocal.open(myDevice.getLastIp(), finalPort.getGPIO(), new DataApi.OnResponsCallBack() {
                                        @Override
                                        public void onSuccess(Object obj) {
                                            App.toast("OPEN Success local");
                                            MainActivity.hideProgress();
                                            // Disconnects from the device's Wi-Fi only when the
                                            // main fragment is not on top.
                                            if (!MainFragment.isOnTop)
                                                WifiUtils.disconnectIfConnectedTo(App.app);
                                        }

                                        @Override
                                        public void onError(String error) {
                                            App.toast("OPEN Error: " + error);
                                        }
                                    });
                                }
                            }, 200);

                        }

                        @Override
                        public void onError(String error) {
                            // When the Wi-Fi is not found, the local open still goes to the
                            // device's last stored IP, and on success the Wi-Fi is disconnected
                            // unconditionally.
                            DataApi.RaspberryLocal.open(myDevice.getLastIp(), finalPort.getGPIO(), new DataApi.OnResponsCallBack() {
                                @Override
                                public void onSuccess(Object obj) {
                                    App.toast("OPEN Success local");
                                    MainActivity.hideProgress();
                                    WifiUtils.disconnectIfConnectedTo(App.app);

                                }

                                @Override
                                public void onError(String error) {
                                    App.toast("OPEN Error: " + error);
                                }
                            });

                        }
                    });
                } else {
                    App.toast("OPEN Error: " + error);
                }

            }
        });

    }


}
