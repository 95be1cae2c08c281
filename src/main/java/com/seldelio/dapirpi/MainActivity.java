/*
 * Runs the app's main screen. It inflates the layout and sends the fragment container to the
 * register fragment or the main fragment, based on LocalData.getIsRegister(). It passes back
 * presses, swipe-to-refresh and barcode hits to whichever fragments App.getViewManager() currently
 * holds. Each permission helper first calls askBatteryIgnore, then builds a list of missing
 * runtime permissions and requests them under its own request code. onRequestPermissionsResult
 * uses that code to pick a toast or a follow-up action. The static fields progressRel, swipe,
 * density and isOnTop are shared with other classes, so the progress helpers do nothing until
 * onCreate has assigned the views.
 */
package com.seldelio.dapirpi;

import Fragments.MainFragment;

import Scanner.BarcodeGraphicTracker;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.vision.barcode.Barcode;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity  implements BarcodeGraphicTracker.BarcodeUpdateListener {
    private static final String TAG = "MainActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The screen density is kept in a static field so it can be read later without holding a
        // Context or Resources.
        density = metrics.density;

        // Registered users are asked for permissions at once. Unregistered users go to the
        // register fragment further down, with no permission request from here.
        if ( LocalData.getIsRegister() )
        {
            askPermission();
        }

        // progressRel and swipe are static, so every later call to showProgress, hideProgress or
        // isProgressVisible acts on the views of the most recently created activity.
        progressRel = (RelativeLayout) findViewById(R.id.progressRel);
        // The permit-all thread policy switches off StrictMode detection for this thread, so disk
        // or network calls made on the main thread are no longer reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        if (App.isDebug)
        {
            findViewById(R.id.debug_tv).setVisibility(View.VISIBLE);

        }


        // isOnTop is set here as well as in onResume, so it already reads true between creation
        // and the first resume.
        isOnTop = true;
        // The view manager must receive the fragment manager before either goTo call below can
        // switch fragments.
        App.getViewManager().init(getSupportFragmentManager());
        if ( !LocalData.getIsRegister() )
        {
            App.getViewManager().goToRegisterFragment();
        }
        else
        {
            App.getViewManager().goToMainFragment();

        }
        Log.d("getTimeZoneOffset", "getTimeZoneOffset= " + App.getTimeZoneOffset());

        swipe = (SwipeRefreshLayout) this.findViewById(R.id.swipe);
        // A pull-to-refresh reloads user data through the main fragment. When that fragment is
        // null, for example while the register fragment is showing, the spinner is stopped at once
        // so it does not stay on screen.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (App.getViewManager().mainFragment!= null)
                {
                    App.getViewManager().mainFragment.getUserData();
                }
                else
                {
                    swipe.setRefreshing(false);
                }
            }
        });

            }

    /**
     * Opens the system screen that asks the user to enable KnoxAdminReceiver as a device admin.
     * The answer comes back to onActivityResult under request code 4, where it is only logged.
     */
    private void ActivateAdmin()
    {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        final ComponentName demoDeviceAdmin = new ComponentName(this, KnoxAdminReceiver.class);

            //activate device administration

            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, demoDeviceAdmin);
            Log.d("KnoxTest", "ActivateAdmin startActivityForResult");
            startActivityForResult(intent, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("KnoxTest", "onActivityResult requestCode:" +requestCode +"  resultCode: " +resultCode);
        // Back from the Wi-Fi picker (11 from App.checWifi, NO_INTERNET from App's yes/no
        // dialogs): the retry parked in App.onResponsNoInternet runs.
        if (requestCode == 11 || requestCode == App.NO_INTERNET) {
            // The retry callback can be null; in that case returning from the picker does nothing
            // further.
            if(App.onResponsNoInternet!=null)
            {
                App.onResponsNoInternet.onSuccess("");
            }
        }
        else if (requestCode == 4) {
            // For the device-admin request, both a cancel and an OK are only logged; neither
            // changes any state.
            if(resultCode == RESULT_CANCELED){
                Log.d("KnoxTest", "onActivityResult RESULT_CANCELED");

            }else if(resultCode == RESULT_OK){
                Log.d("KnoxTest", "onActivityResult RESULT_OK");
            }
        }
    }



    /**
     * Runs up to four steps on every call: the auto-start helper, the overlay-permission screen, a
     * Knox battery whitelist attempt, and the system battery-optimization request. The first two
     * are independent of each other. Every permission helper in this class calls it first, so
     * those system screens can reappear each time a helper runs.
     */
    public void askBatteryIgnore()
    {
        AutoStartHelper.getInstance().getAutoStartPermission(this);

        if (!Settings.canDrawOverlays(this)) {
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            // Request code 0 has no branch in onActivityResult, so the result of the overlay
            // screen is only logged there.
            startActivityForResult(myIntent, 0);
        }

        Intent intent = new Intent();
        String packageName = getPackageName();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        try {

            // Any exception from the Knox calls is dropped by the empty catch. Whether or not the
            // whitelist call works, the standard battery-optimization check below still runs.
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(this);
            AppIdentity appIdentity = new AppIdentity();
            boolean whitelistResult = edm.getApplicationPolicy().addPackageToBatteryOptimizationWhiteList(appIdentity);

            Log.d("KnoxTest", "askBatteryIgnore addPackageToBatteryOptimizationWhiteList result: " + whitelistResult);
        } catch (Exception e) {}
        // The system dialog opens only while the package is still subject to battery optimization.
        // It is started with startActivity, so its outcome never reaches onActivityResult.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        }
    }


    /**
     * Returns true only on API 23 and later when ACCESS_FINE_LOCATION is not granted. It returns
     * false below API 23 or once that permission is granted. Both version branches run the same
     * fine-location check.
     */
    public static boolean askPermissionBackground(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        } else {
            if  ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            {
                int permissionForegroundLocation = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionForegroundLocation != PackageManager.PERMISSION_GRANTED) return true;

            }

            else
            {
                int permissionForegroundLocation = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionForegroundLocation != PackageManager.PERMISSION_GRANTED) return true;
            }
        }
        return false;
    }


    /**
     * justAssign holds the flag from askPermissionLocationQR until onRequestPermissionsResult
     * hands it to setupNewDevice after a grant.
     */
    boolean  justAssign;
    /**
     * Returns true when a consent dialog was shown; the caller should then wait for
     * onRequestPermissionsResult with code PERMISSION_LOCATION_QR. Returns false when fine and
     * coarse location are already granted or the API is below 23, and in that case nothing is
     * pending.
     */
    public boolean askPermissionLocationQR(boolean justAssign)
    {
        askBatteryIgnore();
        this.justAssign = justAssign;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int permissionLocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            // permissionForegroundService is read but never added to the request list.
            int permissionForegroundService = checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE);
            int permissionCoarseLocation = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

            // The dialog listener captures this list, so the variable must stay effectively final.
            List<String> permissions = new ArrayList<String>();
            if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }


            if (!permissions.isEmpty())
            {
                // requestPermissions runs only inside this listener, which is after the user
                // answers the dialog. The method has already returned true by then, so a true
                // result means "asked", not "granted".
                App.alertUserWithTitleAndMessageAndClickYN(MainActivity.this, getString(R.string.permission_title), getString(R.string.permission_msg), getString(R.string.agree), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {

                        requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSION_LOCATION_QR);
                    }
                }, null);


                return true;
            }
        }
        return false;
    }


    /**
     * Follows the same flow as askPermissionLocationQR but uses the background title and code
     * PERMISSION_LOCATION_BACKGROUND. It requests fine and coarse location only, not
     * ACCESS_BACKGROUND_LOCATION. A full grant makes onRequestPermissionsResult start scanning and
     * turn on the proximity switch.
     */
    public boolean askPermissionLocationBackground()
    {
        askBatteryIgnore();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {

            int permissionLocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionForegroundService = checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE);
            int permissionCoarseLocation = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

            List<String> permissions = new ArrayList<String>();
            if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }



            if (!permissions.isEmpty() )
            {

                App.alertUserWithTitleAndMessageAndClickYN(MainActivity.this, getString(R.string.permission_title_background), getString(R.string.permission_msg), getString(R.string.agree), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {

                        requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSION_LOCATION_BACKGROUND);
                    }
                }, null);


                return true;
            }
        }
        return false;
    }


    /**
     * onRequestPermissionsResult branches on these two codes. Any other code, such as 1 from
     * askPermission, falls into the generic branches, so new codes must not reuse 1, 193 or 194.
     */
    static final private int PERMISSION_LOCATION_BACKGROUND = 193;
    private static final int PERMISSION_LOCATION_QR = 194;



    /**
     * Calls requestPermissions directly, with no consent dialog, under request code 1. Only the
     * four permissions added below can enter the request. Returns true when a request was sent and
     * false when none was needed or the API is below 23.
     */
    public boolean  askPermission()  {
        askBatteryIgnore();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int permissionLocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionCamera = checkSelfPermission(Manifest.permission.CAMERA);
            int permissionForegroundService = checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE);
            int permissionBackgroundLocation = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            int permissionChangeNetworkState = checkSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE);
            int permissionCoarseLocation = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int permissionChangeWifiState = checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE);
            int permissionBluetoothAdmin = checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);

            List<String> permissions = new ArrayList<String>();


            if (permissionBluetoothAdmin != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            }

            if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (permissionChangeNetworkState != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
            }
            if (permissionChangeWifiState != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
            }



            if (!permissions.isEmpty() )
            {


                // Code 1 gets the generic toast on denial and no follow-up on a full grant.
                requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        // Ends true only if every entry was granted; one denial turns it false for good. An empty
        // result, such as a cancelled request, counts as not granted.
        boolean allGranted = grantResults.length > 0;
        // The loop bound is permissions.length, so it relies on grantResults having the same
        // length. Example: {GRANTED, DENIED, GRANTED} gives true, false, false, because once
        // allGranted is false the && keeps it false.
        for (int i=0; i<permissions.length; i++)
        {
            if (allGranted && grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
                allGranted = true;
            }
            else
            {
                allGranted = false;
            }

        }

        // The toast text on denial is picked by request code; code 1 and any unknown code get the
        // generic message.
        if (!allGranted)
        {
            if ( requestCode == PERMISSION_LOCATION_BACKGROUND)
            {
                Toast.makeText(this, "You need to accept the background location request in order to use the proximity option", Toast.LENGTH_LONG).show();
            }
            else if ( requestCode == PERMISSION_LOCATION_QR)
            {
                Toast.makeText(this, "You need to accept the location request in order to setup new device", Toast.LENGTH_LONG).show();

            }
            else {
                Toast.makeText(this, "You need to accept the request in order to use the app", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            if ( requestCode == PERMISSION_LOCATION_BACKGROUND)
            {
                // After a background-location grant, scanning is started and a
                // "PERMISSION_GRANTED" broadcast goes to any registered receivers. The proximity
                // switch is checked only when the main fragment exists.
                App.initScan();
                sendBroadcast(new Intent("PERMISSION_GRANTED"));
                if (App.getViewManager().mainFragment != null)
                {
                    App.getViewManager().mainFragment.menu_proxsimity_switch.setChecked(true);
                }
            }
            else if ( requestCode == PERMISSION_LOCATION_QR)
            {
                if (App.getViewManager().mainFragment != null)
                {
                    // The flag saved by askPermissionLocationQR is used here. A second QR request
                    // made before this result arrives would overwrite it.
                    App.getViewManager().mainFragment.setupNewDevice(justAssign);
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



    /**
     * These views are static so other classes can toggle progress without a reference to the
     * activity. They stay null until onCreate runs.
     */
    public static RelativeLayout progressRel;
    public static SwipeRefreshLayout swipe;

    /**
     * swipe.setRefreshing runs directly on the calling thread, while the overlay's visibility
     * change is posted to the view's message queue. The overlay therefore disappears slightly
     * after this method returns.
     */
    public  static void  hideProgress()
    {
        Log.d(TAG, "hideProgress ");
        if (swipe != null) swipe.setRefreshing(false);
        if (progressRel != null )
        {
            progressRel.post(new Runnable() {
                @Override
                public void run() {
                    progressRel.setVisibility(View.GONE);

                }
            });
        }
    }
    /**
     * The visibility check runs on the calling thread before the post. Two quick calls can
     * therefore both post, but each runnable applies the same state. bringToFront lifts the
     * overlay above its siblings, and setClickable makes it take touches so the views beneath get
     * no taps.
     */
    public  static void  showProgress()
    {
        Log.d(TAG, "showProgress ");
        if  (  progressRel != null && progressRel.getVisibility() != View.VISIBLE)
        {
                     new Handler(Looper.getMainLooper()).post(new Runnable() {
                         @Override
                         public void run() {
                             progressRel.bringToFront();
                             progressRel.setVisibility(View.VISIBLE);
                             progressRel.setClickable(true);

                         }
                     });
        }
    }


    /**
     * Reads visibility directly, so a showProgress post that has not yet run still reports false.
     */
    public  static   boolean  isProgressVisible()
    {
        Log.d(TAG, "showProgress ");
        if  (  progressRel != null && progressRel.getVisibility() == View.VISIBLE)
        {
            return true;
        }
        return false;

    }

    /**
     * The View argument is ignored; only the activity is passed to App.keyboardDown.
     */
    public  void keyboardDown(View view)
    {
        App.keyboardDown(this);
    }

    /**
     * Offers the back press in a fixed order to each visible fragment: main, then setupNewDevice,
     * then subscribe. The first one returning true consumes it. If none does, the default back
     * handling runs.
     */
    @Override
    public void onBackPressed()
    {
        if ( App.getViewManager().mainFragment!= null && App.getViewManager().mainFragment.isVisible())
        {
            if (App.getViewManager().mainFragment.onBackPressedFragment()) return;
        }
        if ( App.getViewManager().setupNewDeviceFragment!= null  && App.getViewManager().setupNewDeviceFragment.isVisible())
        {
            if (App.getViewManager().setupNewDeviceFragment.onBackPressedFragment()) return;
        }
        if ( App.getViewManager().subscribeFragment!= null  && App.getViewManager().subscribeFragment.isVisible())
        {
            if (App.getViewManager().subscribeFragment.onBackPressedFragment()) return;
        }
        super.onBackPressed();

    }

    public static float density;
    /**
     * Becomes true in onCreate and onResume and false only in onStop. A paused but still partly
     * visible activity keeps it true.
     */
    public static boolean isOnTop = false;
    @Override
    protected void onResume() {
        super.onResume();
        isOnTop = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isOnTop = false;
    }

    /**
     * Barcodes go only to setupNewDeviceFragment. They are dropped while that fragment is null.
     */
    @Override
    public void onBarcodeDetected( final Barcode barcode)
    {
        if (App.getViewManager().setupNewDeviceFragment != null) {
            App.getViewManager().setupNewDeviceFragment.onBarcodeDetected(barcode);

        }
    }
}
