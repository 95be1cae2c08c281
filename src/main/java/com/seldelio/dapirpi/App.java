/*
 * Sets up process-wide state when the app process starts and provides static helpers that
 * activities call for dialogs, network and GPS checks, the soft keyboard, slide animations,
 * toasts, sharing and beacon scanning. onCreate fills the shared static fields: context, the app
 * instance, the view manager, the GPIO pin table and the preferences store. It then initializes
 * the data API and Firebase. If proximity is enabled, it runs initScan, which configures the
 * Kontakt proximity manager and starts a foreground scan service. Many helpers read App.context or
 * App.app, so they work only after onCreate has run. The no-internet dialogs store their retry
 * callback in onResponsNoInternet before they open the Wi-Fi picker.
 */
package com.seldelio.dapirpi;

import Interfaces.OnRespons;

import Model.Pin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import privaTor.ForegroundScanService;

import com.google.firebase.FirebaseApp;
import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.rssi.RssiCalculators;
import com.kontakt.sdk.android.ble.spec.EddystoneFrameType;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.profile.RemoteBluetoothDevice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;


/**
 * Each field below is static and shared across the process. app and context are assigned once in
 * onCreate and read by the helpers that follow.
 */
public class App extends Application {
    private static final String TAG = "myApp";
    /**
     * Used for startActivity, startService, registerReceiver and toasts outside any Activity, so
     * it must not be read before onCreate.
     */
    public static App app;
    /**
     * 10000 ms, that is 10 seconds.
     */
    public static final long EXIT_BEACON_MILLISECOND = 10000;
    private SwipeRefreshLayout swipe;
    /**
     * Replaced with a new manager on each initScan pass that gets past the Bluetooth check.
     */
    public static ProximityManager proximityManager;
    public static Context context;
    public static boolean isDebug;
    /**
     * Request code for the Wi-Fi picker that the settings button of the yes/no internet dialogs
     * launches.
     */
    public static final int NO_INTERNET = 10;
    /**
     * Holds a pending retry callback while the user is in the Wi-Fi picker. checWifi's settings
     * button sets it to a one-shot wrapper, and the settings buttons of the yes/no internet
     * dialogs set it to the caller's callback.
     */
    public static OnRespons onResponsNoInternet;
    public static final long INTERVAL = 2000;
    static float density;
    /**
     * Filled in onCreate with sixteen pins in port order, so index 0 holds port 1. getGPIO depends
     * on that order.
     */
    static ArrayList<Pin> GPIOConvertMap=new ArrayList<>();
    /**
     * Null until initScan builds it. stopScan checks for null, but startBackgroundService does
     * not.
     */
    public static Intent serviceIntent;

    /**
     * Returns the instance created in onCreate. alertOnError's registration-error branch navigates
     * through it.
     */
    public static ViewManager getViewManager() {
        return viewManager;
    }

    static ViewManager viewManager;

    /**
     * Returns the shared application context, not this instance.
     */
    public Context getContext()
    {
        return App.context;
    }
    public static void setViewManager(ViewManager viewManager) {
        App.viewManager = viewManager;
    }

    public static void setContext(Context context) {
        App.context = context;
    }

    /**
     * Example: 10 dp at density 2.625 gives 26.25, which is returned as 26.
     */
    public static int dpiToPixels(int dp) {
        // The result is truncated, not rounded. context must already be set by onCreate.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Resolves the colour through the application context stored in onCreate.
     */
    public static int getMyColor(int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Opens navigation to the given coordinates through the app registered for this URL scheme.
     * NEW_TASK is required because the activity is started from the Application context, not from
     * an Activity.
     */
    public static void openWaze(double latitude, double longitude) {
        String url = "waze://?ll=" + latitude + "," + longitude + "&navigate=yes";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no installed app handles the scheme, startActivity throws. The user then sees a
        // short toast, and the exception is only logged.
        try {
            app.startActivity(intent);
        } catch (Exception e) {
            toast("\u05d0\u05e4\u05dc\u05d9\u05e7\u05e6\u05d9\u05d9\u05ea \u05d5\u05d5\u05d9\u05d6 \u05dc\u05d0 \u05de\u05d5\u05ea\u05e7\u05e0\u05ea \u05d1\u05de\u05db\u05e9\u05d9\u05e8..");
            e.printStackTrace();
        }
    }

    /**
     * Returns the zone's current offset from UTC in hours, adding the DST saving while daylight
     * time is in effect. Example: raw +2 h (7,200,000 ms) plus 1 h DST gives 10,800,000 ms, which
     * returns 3.
     */
    public static long getTimeZoneOffset() {
        Calendar myCalendar = new GregorianCalendar();
        TimeZone myTimeZone = myCalendar.getTimeZone();
        int offset = myTimeZone.getRawOffset();
        // inDaylightTime is evaluated for the current moment, so the same zone can return
        // different values across a DST switch.
        if (myTimeZone.inDaylightTime(new Date())){
            offset = offset + myTimeZone.getDSTSavings();
        }
        // Returns whole hours only, because TimeUnit.convert truncates toward zero.
        return TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true only when the active network is Wi-Fi. Otherwise it shows a dialog and returns
     * false at once. The caller's onRespons is not called here; it runs later only if something
     * invokes onResponsNoInternet after the picker returns.
     */
    public static boolean checWifi(Activity mContext, OnRespons onRespons) {

        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null check comes first because getActiveNetworkInfo returns null when no network is
        // connected, and reading its type would then throw.
        if (connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        else {
            App.alertUserWithTitleAndMessageAndClick(mContext, mContext.getString(R.string.no_wifi),
                    mContext.getString(R.string.wifi_needed), mContext.getString(R.string.settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Uses request code 11, not NO_INTERNET, so the result arrives under a
                            // different code than the yes/no dialogs use.
                            mContext.startActivityForResult(new Intent(android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK), 11);
                            // The callback clears App.onResponsNoInternet after it runs, so a
                            // second result does not reach the caller again.
                            onResponsNoInternet = new OnRespons() {
                                @Override
                                public void onSuccess(Object o) {
                                    // onRespons may be null; the stored callback then only clears
                                    // itself.
                                    if (onRespons != null)
                                        onRespons.onSuccess("");
                                    App.onResponsNoInternet = null;
                                }

                                @Override
                                public void onError(String string) {

                                }
                            };
                        }
                    });
        }
        return false;
    }


    @Override
    public void onCreate() {
        viewManager = new ViewManager();
        App.context = getApplicationContext();
        app = App.this;
        Log.d(TAG, "serviceTest App onCreate:");
        float density = getResources().getDisplayMetrics().density;
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        try {
            // The detection is requested only on API 18 and above. Any exception from the builder
            // is logged, and startup continues.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                builder.detectFileUriExposure();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Maps ports 1 to 16 to the strings shown, in port order, so getGPIO can index by port
        // minus one. Application.onCreate runs once per process, so the list is filled only once.
        GPIOConvertMap.add(new Pin(1,"14","First port"));
        GPIOConvertMap.add(new Pin(2,"15","Second port"));
        GPIOConvertMap.add(new Pin(3,"18","Third port"));
        GPIOConvertMap.add(new Pin(4,"23","Fourth port"));
        GPIOConvertMap.add(new Pin(5,"24","Fifth port"));
        GPIOConvertMap.add(new Pin(6,"25","Sixth port"));
        GPIOConvertMap.add(new Pin(7,"08","Seventh port"));
        GPIOConvertMap.add(new Pin(8,"03","Eighth port"));
        GPIOConvertMap.add(new Pin(9,"04","Ninth port"));
        GPIOConvertMap.add(new Pin(10,"17","Tenth port"));
        GPIOConvertMap.add(new Pin(11,"27","Eleventh port"));
        GPIOConvertMap.add(new Pin(12,"22","Twelvth port"));
        GPIOConvertMap.add(new Pin(13,"10","Thirteenth port"));
        GPIOConvertMap.add(new Pin(14,"09","Fourteenth port"));
        GPIOConvertMap.add(new Pin(15,"11","Fifteenth port"));
        GPIOConvertMap.add(new Pin(16,"05","Sixteenth port"));

        // Installs the policy built above, with file-URI exposure detection only if that call
        // succeeded.
        StrictMode.setVmPolicy(builder.build());
        // Preferences are stored under the package name in private mode (0).
        LocalData.setSP(getSharedPreferences(context.getPackageName(), 0));
        DataApi.init(this);
        try {
            // A Firebase start-up failure is logged and does not stop the app from launching.
            FirebaseApp.initializeApp(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Scanning starts at launch only when the stored flag is on. initScan checks the flag
        // again.
        if(LocalData.getProximityEnabled())
            initScan();

        super.onCreate();


    }

    /**
     * Stops the scan service started by startBackgroundService. It does nothing if initScan never
     * built serviceIntent. Receivers registered by initScan stay registered.
     */
    public static void stopScan(){
        if(serviceIntent!=null)
            app.stopService(serviceIntent);
    }
    /**
     * Precondition: initScan has set serviceIntent. On API 26 and above, a service started from
     * the background must be started as a foreground service, hence the split.
     */
    public static void startBackgroundService() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            app.startForegroundService(serviceIntent);
        } else {
            app.startService(serviceIntent);
        }
    }

    /**
     * Has a side effect. When Bluetooth is off, it asks the adapter to turn it on and reports
     * false for this call, because enabling happens asynchronously. The next call may return true.
     */
    public static boolean isBluetoothEnabled(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(!bluetoothAdapter.isEnabled()){
            bluetoothAdapter.enable();
            return false;
        }
        return true;
    }

    static BroadcastReceiver mBluetoothStateReceiver;
    /**
     * Gate sequence: the proximity flag, the registration flag, the background-permission check,
     * and then Bluetooth. Any failed gate returns without scanning. Once every gate passes, it
     * watches Bluetooth state, initializes the SDK, creates and configures the manager, registers
     * the scan receiver, and starts the foreground service.
     */
    public static void initScan(){
        if(!LocalData.getProximityEnabled())
            return;
        if(!LocalData.getIsRegister()){
            return ;
        }
       // Returns early whenever askPermissionBackground returns true, so scanning waits for a
       // later initScan call.
       if(MainActivity.askPermissionBackground(app))
            return;
        if(!LocalData.getProximityEnabled())
            return;

        if(!isBluetoothEnabled()){
            Log.d(TAG, "beaconTest initScan isBluetoothEnabled = FALSE  to-->postDelayed");
            // Retries every 1000 ms on the calling thread's looper until Bluetooth reports
            // enabled. Each retry runs every gate again, so turning the proximity flag off ends
            // the loop.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initScan();
                }
            },1000);
            return;
        }else{
            // When Bluetooth later turns off, this receiver restarts initScan. That re-enters the
            // enable-and-retry loop above. Each pass through this branch replaces the receiver
            // of the pass before.
            if (mBluetoothStateReceiver != null) app.unregisterReceiver(mBluetoothStateReceiver);
            // A state change to STATE_OFF calls initScan again, which asks to re-enable Bluetooth
            // and retries. Other states, including turning on, are ignored.
            mBluetoothStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                        // A missing EXTRA_STATE defaults to -1, which matches no state and is
                        // ignored.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        if (state == BluetoothAdapter.STATE_OFF) {
                            Log.d(TAG, "beaconTest initScan  BluetoothAdapter STATE_OFF to-->initScan");
                            initScan();
                        }
                    }
                }
            };
            app.registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }


        Log.d(TAG, "beaconTest initScan  DO");
        // The SDK is initialized before the factory call below creates the manager from it.
        KontaktSDK.initialize("1");

        proximityManager = ProximityManagerFactory.create(App.app);

        // The scan receiver accepts broadcasts under either action string.
        IntentFilter intentFilter = new IntentFilter("DEVICE_DISCOVERED_ACTION");
        intentFilter.addAction("DeviceDiscoveredAction");

        // The intent built here is used by startBackgroundService at the end of this method and
        // later by stopScan.
        serviceIntent = ForegroundScanService.createIntent(app);
        app.registerReceiver(scanningBroadcastReceiver, intentFilter);
        // The device update callback interval is 5 seconds, passed as 5000 ms. Monitoring is
        // enabled, and all four listed Eddystone frame types are requested.
        proximityManager.configuration()
                //Using ScanMode.BALANCED for scans in background.
                .scanMode(ScanMode.BALANCED)
                //Using ScanPeriod.RANGING to remain in sync with the beacons.
                .scanPeriod(ScanPeriod.RANGING)
                .activityCheckConfiguration(ActivityCheckConfiguration.DISABLED)
                .forceScanConfiguration(ForceScanConfiguration.DISABLED)
                .deviceUpdateCallbackInterval(TimeUnit.SECONDS.toMillis(5))
                .rssiCalculator(RssiCalculators.DEFAULT)
                .cacheFileName("Example")
                .resolveShuffledInterval(3)

                // Enabling monitoring capabilities.
                .monitoringEnabled(true)
                .monitoringSyncInterval(10)
                .eddystoneFrameTypes(Arrays.asList(EddystoneFrameType.UID, EddystoneFrameType.URL, EddystoneFrameType.EID, EddystoneFrameType.TLM));

        startBackgroundService();
    }

    /**
     * Port numbers are 1-based. Example: getGPIO(3) reads index 2 and returns the pin created as
     * Pin(3, "18", "Third port"). A port of 0 or above 16 throws IndexOutOfBoundsException.
     */
    public static Pin getGPIO(int i) {
        return GPIOConvertMap.get(i-1);
    }

    /**
     * Only logs. The count defaults to 0 when the extra is absent, and the device is logged only
     * when DeviceExtra is present.
     */
    public static final BroadcastReceiver scanningBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int devicesCount = intent.getIntExtra("DevicesCountExtra", 0);

            if (intent.hasExtra("DeviceExtra")) {
                RemoteBluetoothDevice device = intent.getParcelableExtra("DeviceExtra");
                Log.d(TAG, "beaconTest scanningBroadcastReceiver " + String.format("Total discovered devices: %d\n\nLast scanned device:\n%s", devicesCount, device.toString()));
            }
        }
    };

    /**
     * checkGPS keeps the builder and its dialog here so that repeated calls do not stack GPS
     * dialogs.
     */
    static AlertDialog.Builder gpsAlert;
    static AlertDialog gpsAlertDialog;
    /**
     * Waits 300 ms on the main looper before focusing and showing the keyboard. If viewIn is null,
     * it uses the current focus, which requires the context to be an Activity. The delay gives the
     * view time to become focusable after a layout change.
     */
    static public void keyboardUpDelay(final View viewIn, final Context context) {
        Log.d(TAG, "keyboardTest  keyboardUp");
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                View view = viewIn;
                if (viewIn == null)
                    view = ((Activity) context).getCurrentFocus();
                Log.i("logo", "keyboardUp. view= " + view);
                if (view != null) {

                    view.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, 0);
                }
                // Moves the cursor to the end only for an EditText passed in, not for the fallback
                // focused view.
                if(viewIn instanceof EditText)
                    ((EditText)viewIn).setSelection(((EditText)viewIn).length());
            }
        }, 300);
    }

    /**
     * Same as keyboardUpDelay but immediate and without moving the cursor. A null view with no
     * focused view does nothing.
     */
    public static void keyboardUp(View view, Context context) {
        if (view == null)
            view = ((Activity) context).getCurrentFocus();
        Log.i("logo", "keyboardUp. view= " + view);
        if (view != null) {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Hides the keyboard for whatever view currently has focus in the Activity.
     */
    static public void keyboardDown(Context context) {
        keyboardDown(null, context);
    }

    /**
     * The keyboard is hidden through the view's window token. If the view is null and nothing has
     * focus, nothing happens. A non-Activity context with a null view fails on the cast.
     */
    public static void keyboardDown(View view, Context context) {
        if (view == null)
            view = ((Activity) context).getCurrentFocus();
        Log.i("logo", "keyboardDown. view= " + view);
        if (view != null) {
            InputMethodManager in = (InputMethodManager)
                    context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Posts to the main looper, so callers on any thread can use it. The OK button has no listener
     * and only dismisses the dialog.
     */
    static public void alertUserWithTitleAndMessage(final Context context, final String title, final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(context.getString(R.string.ok), null)
                        .show();
            }
        });
    }

    /**
     * Shows the dialog on the calling thread, unlike the posting variant above. The button only
     * dismisses the dialog.
     */
    static public void alertUserWithTitleAndMessageAndClick(final Context context, String title, String message, String str_buttonOnOk) {

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(str_buttonOnOk, null)
                .show();
    }

    /**
     * An empty button text is replaced by the OK string. The text must not be null because its
     * length is read.
     */
    static public void alertUserWithTitleAndMessageAndClick(final Context context, String title, String message, String str_buttonOnOk, DialogInterface.OnClickListener dialogInterface_OnClicklistener_yes) {

        if (str_buttonOnOk.length() == 0)
            str_buttonOnOk = context.getString(R.string.ok);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(str_buttonOnOk, dialogInterface_OnClicklistener_yes)
                .show();
    }

    /**
     * The positive and negative buttons each run their own listener. The dialog keeps the default
     * cancelable behaviour.
     */
    static public void alertUserWithTitleAndMessageAndClickYN(final Context context, String title, String message, String str_buttonOnOk, String str_buttonNo, DialogInterface.OnClickListener dialogInterface_OnClicklistener_yes, DialogInterface.OnClickListener dialogInterface_OnClicklistener_no) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(str_buttonOnOk, dialogInterface_OnClicklistener_yes)
                .setNegativeButton(str_buttonNo, dialogInterface_OnClicklistener_no)
                .show();


    }

    /**
     * cancel=false makes back and outside taps do nothing, so the user must pick a button.
     * cancel=true keeps the default cancelable dialog. In both branches the negative button only
     * dismisses the dialog.
     */
    static public void alertUserWithTitleAndMessageAndClick(final Context context, String title, String message, String str_buttonOnOk, String str_buttonCancel, DialogInterface.OnClickListener dialogInterface_OnClicklistener_yes,boolean cancel) {
        AlertDialog alertDialog;

        if(!cancel)
            alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(str_buttonOnOk, dialogInterface_OnClicklistener_yes)
                .setNegativeButton(str_buttonCancel, null)
                .setCancelable(false)
                .show();
        else alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(str_buttonOnOk, dialogInterface_OnClicklistener_yes)
                .setNegativeButton(str_buttonCancel, null)
                .show();
    }
    /**
     * Holds the most recent dialog shown by the Wi-Fi variants, so the next one can replace it.
     */
    static AlertDialog alertWifi;
    static public void alertWifiDismiss(){
        if(alertWifi!=null && alertWifi.isShowing()){
            alertWifi.dismiss();
        }
    }
    /**
     * Dismisses any Wi-Fi dialog still showing before creating a new one, so these methods keep at
     * most one on screen. cancel follows the same rule as the non-Wi-Fi variant above.
     */
    static public void alertUserWithTitleAndMessageAndClickWifi(final Context context, String title, String message, String str_buttonOnOk, String str_buttonCancel, DialogInterface.OnClickListener dialogInterface_OnClicklistener_yes,boolean cancel) {
        alertWifiDismiss();
        if(!cancel)
            alertWifi = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(str_buttonOnOk, dialogInterface_OnClicklistener_yes)
                    .setNegativeButton(str_buttonCancel, null)
                    .setCancelable(false)
                    .show();
                    else alertWifi = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(str_buttonOnOk, dialogInterface_OnClicklistener_yes)
                    .setNegativeButton(str_buttonCancel, null)
                    .show();
    }
    /**
     * Adds a neutral button with its own listener. The negative button still only dismisses the
     * dialog.
     */
    static public void alertUserWithTitleAndMessageAndClickWifi(final Context context, String title, String message, String str_buttonOnOk, String str_buttonNeutral, String str_buttonCancel, DialogInterface.OnClickListener dialogInterface_OnClicklistener_yes, DialogInterface.OnClickListener dialogInterface_OnClicklistener_neutral,boolean cancel) {
        AlertDialog alertDialog;
        // Same single-dialog rule as the shorter Wi-Fi overload.
        alertWifiDismiss();
        if(!cancel)
            alertWifi = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(str_buttonOnOk, dialogInterface_OnClicklistener_yes)
                    .setNeutralButton(str_buttonNeutral,dialogInterface_OnClicklistener_neutral)
                    .setNegativeButton(str_buttonCancel, null)
                    .setCancelable(false)
                    .show();
        else alertWifi = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(str_buttonNeutral,dialogInterface_OnClicklistener_neutral)
                .setPositiveButton(str_buttonOnOk, dialogInterface_OnClicklistener_yes)
                .setNegativeButton(str_buttonCancel, null)
                .show();
    }

    /**
     * Posts to the context's main looper and hides the keyboard first, so the context must be an
     * Activity. The dialog body is html_str. link is compiled as a regex, and each match becomes a
     * tappable link. Cancelling the dialog triggers the Activity's back action.
     */
    static public void alertUserWithTitleAndMessageAndClicks3(final Context context, final Spanned html_str, final String link, final String title, final String message, final String btnYesText, final String btnNoText, final String btnNeutralText, final DialogInterface.OnClickListener onClickListener_yes, final DialogInterface.OnClickListener onClickListener_no, final DialogInterface.OnClickListener onClickListener_Neutral) {

        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                App.keyboardDown(context);
                Pattern pattern = Pattern.compile(link);
                final String denoteMore = "\n\n";
                String messageWithPlace = message + denoteMore + html_str;
                final AlertDialog fAlertDialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(html_str)
                        .setNegativeButton(btnNoText, onClickListener_no)
                        .setNeutralButton(btnNeutralText, onClickListener_Neutral)
                        .setPositiveButton(btnYesText, onClickListener_yes)
                        .show();
                // The cancel listener can be attached after show() because cancellation happens
                // only on a later user action.
                fAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ((Activity) context).onBackPressed();
                    }
                });
                // The framework's message TextView exists only once show() has built the dialog,
                // so the lookup must come after it.
                TextView textView = (TextView) fAlertDialog.findViewById(android.R.id.message);

                Linkify.addLinks(textView, pattern, "http://");
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

    }

    /**
     * Same three-button dialog as above, but with plain text, no link handling and no cancel
     * listener.
     */
    static public void alertUserWithTitleAndMessageAndClicks3EventOrPost(final Context context, final String title, final String message, final String btnYesText, final String btnNoText, final String btnNeutralText, final DialogInterface.OnClickListener onClickListener_yes, final DialogInterface.OnClickListener onClickListener_no, final DialogInterface.OnClickListener onClickListener_Neutral) {

        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                App.keyboardDown(context);
                final AlertDialog fAlertDialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(btnNoText, onClickListener_no)
                        .setNeutralButton(btnNeutralText, onClickListener_Neutral)
                        .setPositiveButton(btnYesText, onClickListener_yes)
                        .show();
            }
        });

    }

    /**
     * Visibility is checked at call time, not after the 100 ms delay. On API levels above 19,
     * slide_out_up plays and the view becomes GONE when it ends. Older versions set GONE at once.
     */
    static public void hideAnimaton(final View view) {
        Log.e(TAG, "hideAnimaton view.getId(): " + view.getId());
        if (view.getVisibility() == View.VISIBLE) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                        Animation animation = AnimationUtils.loadAnimation(app, R.anim.slide_out_up);

                        animation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                view.setVisibility(View.GONE);
                            }
                        });
                        view.startAnimation(animation);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            }, 100);
        }
    }

    /**
     * Visibility is checked inside the delayed task, so a view already made visible is left alone.
     * VISIBLE is set before the animation starts so that it is drawn. Failures are only logged.
     */
    static public void shownAnimaton(final View view) {
        Log.e(TAG, "shownAnimaton view.getId(): " + view.getId());

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {

                try {
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);


                        Animation animation = AnimationUtils.loadAnimation(app, R.anim.slide_in_up);
                        view.startAnimation(animation);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);


    }

    /**
     * Defaults to a cancelable dialog.
     */
    static public void alertUserWithTitleAndMessageAndClicks(final Context context, String title, String message, String str_buttonOnOk, String str_buttonCancel, DialogInterface.OnClickListener dialogInterface_OnClicklistener_yes, DialogInterface.OnClickListener dialogInterface_OnClicklistener_no) {
        alertUserWithTitleAndMessageAndClicks(context, title, message, str_buttonOnOk, str_buttonCancel, dialogInterface_OnClicklistener_yes, dialogInterface_OnClicklistener_no, true);
    }

    /**
     * Defaults to the cancelable form, in which cancelling does not call the negative listener.
     */
    static public void alertUserWithTitleAndMessageAndClicksNotOnDissmiss(final Context context, String title, String message, String str_buttonOnOk, String str_buttonCancel, DialogInterface.OnClickListener dialogInterface_OnClicklistener_yes, DialogInterface.OnClickListener dialogInterface_OnClicklistener_no) {
        alertUserWithTitleAndMessageAndClicksNotOnDissmiss(context, title, message, str_buttonOnOk, str_buttonCancel, dialogInterface_OnClicklistener_yes, dialogInterface_OnClicklistener_no, true);
    }


    /**
     * With cancel=true, back or an outside tap forwards to the negative listener with which=0. A
     * listener can tell this apart from a real negative press, whose value is BUTTON_NEGATIVE
     * (-2). With cancel=false, the dialog is not cancelable. The negative listener must be
     * non-null for the cancel path.
     */
    static public void alertUserWithTitleAndMessageAndClicks(final Context context, String title, String message, String str_buttonOnOk, String str_buttonCancel, DialogInterface.OnClickListener dialogInterface_OnClicklistener_yes, DialogInterface.OnClickListener dialogInterface_OnClicklistener_no, boolean cancel) {


        AlertDialog alertDialog;
        if (!cancel)
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(str_buttonOnOk, dialogInterface_OnClicklistener_yes)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                             @Override
                                             public void onCancel(DialogInterface dialogInterface) {
                                                 dialogInterface_OnClicklistener_no.onClick(dialogInterface, 0);
                                             }
                                         }
                    )
                    .setNegativeButton(str_buttonCancel, dialogInterface_OnClicklistener_no)
                    .setCancelable(false)
                    .show();
        else alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(str_buttonOnOk, dialogInterface_OnClicklistener_yes)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialogInterface) {
                                             dialogInterface_OnClicklistener_no.onClick(dialogInterface, 0);
                                         }
                                     }
                )
                .setNegativeButton(str_buttonCancel, dialogInterface_OnClicklistener_no)
                .show();
    }

    /**
     * Identical to the method above except in its cancelable branch, where cancelling runs an
     * empty listener. A back press or outside tap there just closes the dialog without calling
     * either listener.
     */
    static public void alertUserWithTitleAndMessageAndClicksNotOnDissmiss(final Context context, String title, String message, String str_buttonOnOk, String str_buttonCancel, DialogInterface.OnClickListener dialogInterface_OnClicklistener_yes, DialogInterface.OnClickListener dialogInterface_OnClicklistener_no, boolean cancel) {


        AlertDialog alertDialog;
        if (!cancel)
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(str_buttonOnOk, dialogInterface_OnClicklistener_yes)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                             @Override
                                             public void onCancel(DialogInterface dialogInterface) {
                                                 dialogInterface_OnClicklistener_no.onClick(dialogInterface, 0);
                                             }
                                         }
                    )
                    .setNegativeButton(str_buttonCancel, dialogInterface_OnClicklistener_no)
                    .setCancelable(false)
                    .show();
        else alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(str_buttonOnOk, dialogInterface_OnClicklistener_yes)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialogInterface) {
                                         }
                                     }
                )
                .setNegativeButton(str_buttonCancel, dialogInterface_OnClicklistener_no)
                .show();

    }

    /**
     * The OK button runs the listener. Cancelling a dialog built here does not call it.
     */
    public static void alertUserWithTitleAndMessage(final Context context, String title, String message, DialogInterface.OnClickListener DialogInterface_OnClickListener_yes) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), DialogInterface_OnClickListener_yes)
                .show();
    }

    /**
     * When the dialog is cancelled, the OK listener also runs, with a null dialog and which=0.
     * Listeners must therefore tolerate a null DialogInterface.
     */
    public static void alertUserWithTitleAndMessage(final Context context, String title, String message, DialogInterface.OnClickListener DialogInterface_OnClickListener_yes, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(context.getString(R.string.ok), DialogInterface_OnClickListener_yes)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        DialogInterface_OnClickListener_yes.onClick(null, 0);
                    }
                }).show();
    }


    /**
     * Posts to the main looper, so any thread may call it. It uses the application instance, so it
     * works without an Activity. Failures are only logged.
     */
    static public void toast(final String str) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(app, str, Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    Log.e(TAG, "App toast error", e);
                }
            }
        });
    }

    /**
     * Defaults to a cancelable dialog.
     */
    static public void alertOnError(String response, final Context mContext2, final OnRespons onRespons) {
        alertOnError(response, mContext2, onRespons, true);
    }

    /**
     * Acts only when the response contains "UnknownHostException", ignoring case. Any other
     * response shows nothing. With Wi-Fi connected, it shows the no-internet message without a
     * title; otherwise it shows the Wi-Fi-needed message. Both offer retry, settings and go-local.
     */
    static public void alertOnErrorGoLocal(String response, final Context mContext2, final OnRespons onRespons,final OnRespons onResponsGoLocal) {

        if (response.toLowerCase().contains("UnknownHostException".toLowerCase())) {
            ConnectivityManager connManager = (ConnectivityManager) mContext2.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
                alertUserWithTitleAndMessageYesNoInternetGoLocal(mContext2, "",
                        context.getString(R.string.no_internet_msg),
                        context.getString(R.string.error_server_yes_try_again),
                        context.getString(R.string.settings),
                        context.getString(R.string.error_server_go_local),
                        onRespons ,onResponsGoLocal, true);
            } else {
                alertUserWithTitleAndMessageYesNoInternetGoLocal(mContext2, context.getString(R.string.no_wifi),
                        context.getString(R.string.wifi_needed_connect),
                        context.getString(R.string.error_server_yes_try_again),
                        context.getString(R.string.settings),
                        context.getString(R.string.error_server_go_local),
                        onRespons ,onResponsGoLocal, true);
            }
        }
    }
    /**
     * Classifies the response by substring, and the order of checks matters. A response containing
     * both "NoConnectionError" and "UnknownHostException" takes the first branch. In local mode,
     * that branch reports the device as not found instead of no internet.
     */
    static public void alertOnError(String response, final Context mContext2, final OnRespons onRespons, boolean cancelable) {

        if (response.toLowerCase().contains("NoConnectionError".toLowerCase())) {
            if(LocalData.getIsLocalMode()){
                ConnectivityManager connManager = (ConnectivityManager) mContext2.getSystemService(Context.CONNECTIVITY_SERVICE);
                alertUserWithTitleAndMessageYesNo(mContext2, "",
                        context.getString(R.string.device_not_found),
                        context.getString(R.string.error_server_yes_try_again),
                        context.getString(R.string.settings),
                        onRespons ,cancelable);

            }
            else
            alertUserWithTitleAndMessageYesNo(mContext2, "",
                    context.getString(R.string.no_internet_msg),
                    context.getString(R.string.error_server_yes_try_again),
                    context.getString(R.string.settings),
                    onRespons ,cancelable);
        }
        else if (response.toLowerCase().contains("UnknownHostException".toLowerCase())) {
            alertUserWithTitleAndMessageYesNo(mContext2, "",
                    context.getString(R.string.no_internet_msg),
                    context.getString(R.string.error_server_yes_try_again),
                    context.getString(R.string.settings),
                    onRespons ,cancelable);
        }
        else if (response.contains("8208")) {
            alertUserWithTitleAndMessage(mContext2, mContext2.getString(R.string.error)
                    , mContext2.getString(R.string.not_register)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Clearing local data before navigating sends the user back to
                            // registration in a reset state.
                            LocalData.reset();
                            getViewManager().goToRegisterFragment();
                        }
                    });

        }
        else {
            // This error text is replaced by a fixed string. Any other unmatched response is shown
            // verbatim.
            if(response.contains("AuthFailureError"))
                response=mContext2.getString(R.string.not_trusstee);
            alertUserWithTitleAndMessage(mContext2, mContext2.getString(R.string.error)
                    , response);
        }

    }

    /**
     * Copies as plain text with an empty label.
     */
    static public void copyText(String string, Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", string);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * The text goes in both EXTRA_TEXT and the sms_body extra, so messaging targets receive it as
     * well. The progress indicator is hidden once the chooser has been launched.
     */
    public static void share(String subject, String text, Activity activity) {

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.putExtra(android.content.Intent.EXTRA_TEXT, text);
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        try {
            i.setType("text/plain");
        } catch (Exception e) {
            e.printStackTrace();
        }
        i.putExtra("sms_body", text);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(i, activity.getString(R.string.share)));
        MainActivity.hideProgress();
    }

    /**
     * Form-encodes the whole string. Example: "a b/c" becomes "a+b%2Fc". It returns the input
     * unchanged only if the encoding is unsupported, which does not happen for UTF-8.
     */
    public static String encodeUrl(String url) {
        try {
            return URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        return url;
    }

    /**
     * Reacts only to responses containing "noconnection", ignoring case. It uses the
     * non-cancelable yes/no dialog.
     */
    public static void alertOnErrorIfNoInernet(String response, Context mContext2, final OnRespons onRespons) {
        if (response.toLowerCase().contains("noconnection".toLowerCase())) {
            alertUserWithTitleAndMessageYesNo(mContext2, "",
                    context.getString(R.string.no_internet_msg),
                    context.getString(R.string.error_server_yes_try_again),
                    context.getString(R.string.settings),
                    onRespons);
        }
    }

    /**
     * Returns true when the GPS provider is on and dismisses any earlier GPS dialog. Otherwise it
     * returns false and shows one dialog, unless one is already showing. activity must be non-null
     * because runOnUiThread is called on it.
     */
    public static boolean checkGPS(Activity activity) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);


        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (gpsAlertDialog != null && gpsAlertDialog.isShowing())
                return false;
            gpsAlert = new AlertDialog.Builder(activity);
            gpsAlert.setTitle("Location Manager");
            gpsAlert.setMessage("You must enable GPS in order to proximity");

            gpsAlert.setPositiveButton("Go to GPS settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    if (activity != null) {
                        // Request code 11 lets the Activity recognise the return from location
                        // settings.
                        activity.startActivityForResult(intent, 11);
                    } else
                        app.startActivity(intent);
                }
            });

            gpsAlert.setCancelable(true); // the user may dismiss the dialog

            gpsAlertDialog =gpsAlert.create();

            // Showing goes through runOnUiThread, so checkGPS can be called from a background
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gpsAlertDialog.show();
                }
            });
            return false;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gpsAlertDialog != null)
                    gpsAlertDialog.dismiss();
            }
        });
        return true;
    }

    /**
     * Cached after the first lookup, so later alerts skip the query.
     */
    static Uri notification = null;

    /**
     * Plays the default notification sound once. Lookup or playback errors are logged and ignored.
     */
    public static void alert() {
        try {
            if (notification == null)
                notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(app, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("", "alert error " + e);
        }
    }

    /**
     * Shared by the two yes/no internet dialogs, so only one of them is on screen at a time.
     */
    static AlertDialog alertDialog;

    /**
     * Used by callers that want a non-cancelable dialog.
     */
    private static void alertUserWithTitleAndMessageYesNo(final Context mContext, String title, String message, String strYes, String strNo, final OnRespons onRespons) {

        alertUserWithTitleAndMessageYesNo(mContext, title, message, strYes, strNo, onRespons, false);
    }

    /**
     * Returns at once while an earlier dialog from these methods is showing, so the new caller's
     * onRespons is never called. Yes calls onSuccess(""). The negative button stores onRespons for
     * later and opens the Wi-Fi picker. mContext must be an Activity.
     */
    public static void alertUserWithTitleAndMessageYesNo(final Context mContext, String title, String message, String strYes, String strNo, final OnRespons onRespons, boolean cancelable) {

        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        DialogInterface.OnClickListener dialogClickListener_yes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (onRespons != null) {
                    onRespons.onSuccess("");
                }
            }
        };
        DialogInterface.OnClickListener dialogClickListener_settings = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.d(TAG," InternetCheck  onClick dialogClickListener_settings ");
                // Stored before the picker starts, so the callback is already in place when the
                // Activity result arrives.
                App.onResponsNoInternet = onRespons;

                ((Activity) mContext).startActivityForResult( new Intent(android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK), NO_INTERNET);


            }
        };

        App.alertDialog = new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(strNo, dialogClickListener_settings)
                .setPositiveButton(strYes, dialogClickListener_yes)
                .setCancelable(cancelable)
                .show();


    }

    /**
     * Same as the yes/no dialog, plus a neutral button that calls onResponsGoLocal.onSuccess("").
     * onResponsGoLocal must therefore be non-null whenever that button can be pressed.
     */
    private static void alertUserWithTitleAndMessageYesNoInternetGoLocal(final Context mContext, String title, String message, String strYes, String strNo,String StrGoLocal, final OnRespons onRespons, final OnRespons onResponsGoLocal, boolean cancelable) {

        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        DialogInterface.OnClickListener dialogClickListener_yes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (onRespons != null) {
                    onRespons.onSuccess("");
                }
            }
        };
        DialogInterface.OnClickListener dialogClickListener_settings = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.d(TAG," InternetCheck  onClick dialogClickListener_settings ");
                App.onResponsNoInternet = onRespons;

                ((Activity) mContext).startActivityForResult( new Intent(android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK), NO_INTERNET);


            }
        };

        App.alertDialog = new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(strNo, dialogClickListener_settings)
                .setNeutralButton(StrGoLocal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onResponsGoLocal.onSuccess("");
                    }
                })
                .setPositiveButton(strYes, dialogClickListener_yes)
                .setCancelable(cancelable)
                .show();


    }

}
