/*
 * Drives the add-device screen: a camera barcode scanner reads a device QR code, and the scanned
 * value either links an existing device to the account or starts a local setup of a new device.
 * The camera source is built in createCameraSource and started only after a one-shot location fix
 * in startCameraSource. A detection or tap reaches onBarcodeDetected, which assigns the device in
 * justAssign mode, or else asks the server whether the device is initialized and, if not, opens
 * the details panel through initRpiScreen. Pressing save runs a chain of async calls:
 * isSameNetwork, discoverService, initialize, initRpi, then addTrustee. Fields such as qr_code,
 * deviceIp, hardware_id, myLocation and isDiffarentNetwork carry values from one callback to the
 * next, so the order of these calls matters.
 */
package Fragments;

import Interfaces.OnBackPressedFragment;
import Interfaces.OnRespons;

import Model.Pin;

import Scanner.BarcodeGraphic;
import Scanner.BarcodeGraphicTracker;
import Scanner.BarcodeTrackerFactory;
import Scanner.camera.CameraSource;
import Scanner.camera.CameraSourcePreview;
import Scanner.camera.GraphicOverlay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.seldelio.dapirpi.App;
import com.seldelio.dapirpi.DataApi;
import com.seldelio.dapirpi.LocalData;
import com.seldelio.dapirpi.MainActivity;
import com.seldelio.dapirpi.MyLocationManager;
import com.seldelio.dapirpi.R;
import com.seldelio.dapirpi.WifiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own touch listener, which feeds the two gesture detectors; its own back
 * handler, which closes the details panel; and the listener whose onBarcodeDetected handles scans
 * and taps.
 */
public class SetupNewDeviceFragment extends Fragment implements View.OnTouchListener, OnBackPressedFragment, BarcodeGraphicTracker.BarcodeUpdateListener {
    /**
     * Set true in onResume and false in onPause, so other code can check statically whether this
     * screen is in the foreground.
     */
    public static boolean isOnTop;
    private static final String TAG = "MainFragment";
    /**
     * Request code passed to the Play services error dialog in startCameraSourceDo.
     */
    private static final int RC_HANDLE_GMS = 9001;
    private static final float DISTANCE_RANGE_METERS = 500;
    public static boolean started = false;
    /**
     * Built by createCameraSource and started through mPreview in startCameraSourceDo; set to null
     * if starting fails, and zoomed by the pinch listener in onScaleEnd.
     */
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    /**
     * Holds one BarcodeGraphic for each barcode being tracked; onTap reads these graphics to find
     * the barcode under or nearest a tap.
     */
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    // helper objects for detecting taps and pinches.
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
    /**
     * Inflated once and kept, so later onCreateView calls return the same view with its field
     * contents and panel state intact.
     */
    View view;
    /**
     * Captured on first inflation and used for dialogs, toasts and runOnUiThread from network and
     * detector callbacks, which may not run on the main thread.
     */
    Activity mContext;
    TextView main_name_tv;
    TextView main_out_of_range_tv;
    TextView setup_new_device_android_wifi;
    TextView setup_new_device_rastbarry_ip;
    /**
     * Null means no address was typed; initRpiScreen sets it from the manual field, and
     * startRaspberryLocalSetup overwrites it with any non-null isSameNetwork response before
     * discovery.
     */
    String deviceIp;
    TextView main_user_hello_tv;
    TextView setup_scan_tv;
    RelativeLayout setup_new_device_details_rel;
    LinearLayout main_scanner_top_lin;
    EditText setup_scan_ip_ed;
    EditText setup_new_device_tz_ed, setup_new_device_number_of_ports_ed;
    /**
     * Allows at most one fallback connection to the device's own wifi for each save press;
     * connectToRaspberryLocal resets it, while a retry started from the fallback leaves it set.
     */
    boolean tryRastbarryWifiDone = false;
    /**
     * Device ID from the initialize response; it is kept across retries, so a later response whose
     * rpi_id reads "null" can still go on with an ID received earlier.
     */
    String hardware_id;
    /**
     * Read from the "justAssign" argument; when true, a scan only assigns the device to the user,
     * and the wifi, IP and manual-IP controls are hidden.
     */
    boolean justAssign = false;
    /**
     * Set by the location callback just before the preview starts, then passed to DataApi.initRpi.
     */
    Location myLocation;
    /**
     * Last scanned QR value, used as the device key by isSameNetwork and initRpi; it stays empty
     * until a scan, so the no-scan button path sends an empty or earlier value.
     */
    String qr_code = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across recreations, so returning to this fragment reuses the existing
        // scanner and field values instead of inflating again; onDestroyView released the camera
        // source, so a new one is built for onResume to start.
        if (view != null) {
            createCameraSource(true, false);
            return view;
        }
        // First-time setup only: finds the views, reads the arguments and starts the scanner; the
        // reuse branch above skips all of this.
        view = inflater.inflate(R.layout.setup_new_device_fragment, container, false);
        mContext = getActivity();
        hardware_id = null;
        mPreview = view.findViewById(R.id.preview);
        mGraphicOverlay = view.findViewById(R.id.graphicOverlay);
        setup_new_device_android_wifi = view.findViewById(R.id.setup_new_device_android_wifi);
        setup_new_device_rastbarry_ip = view.findViewById(R.id.setup_new_device_rastbarry_ip);
        main_out_of_range_tv = view.findViewById(R.id.main_out_of_range_tv);
        setup_new_device_details_rel = view.findViewById(R.id.setup_new_device_details_rel);
        setup_new_device_tz_ed = view.findViewById(R.id.setup_new_device_tz_ed);
        setup_new_device_number_of_ports_ed = view.findViewById(R.id.setup_new_device_number_of_ports_ed);
        main_scanner_top_lin = view.findViewById(R.id.main_scanner_top_lin);
        setup_scan_tv = view.findViewById(R.id.setup_scan_tv);
        // Prefills the time zone field; initRpi later parses this text with Long.parseLong and
        // treats it as milliseconds, so the field must hold a whole number.
        setup_new_device_tz_ed.setText(App.getTimeZoneOffset() + "");

        // Turns off MainActivity.swipe while this screen is created.
        MainActivity.swipe.setEnabled(false);

        setup_scan_ip_ed = view.findViewById(R.id.setup_scan_ip_ed);
        // Skips scanning and opens the details panel directly, going through the same manual-IP
        // check as a scan.
        view.findViewById(R.id.setup_scan_no_scan_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initRpiScreen();
            }
        });
        // The visibility of the manual IP field is the switch that initRpiScreen uses to decide
        // whether a typed address is checked and used.
        view.findViewById(R.id.setup_scan_ip_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setup_scan_ip_ed.getVisibility() == View.VISIBLE)
                    setup_scan_ip_ed.setVisibility(View.GONE);
                else setup_scan_ip_ed.setVisibility(View.VISIBLE);
            }
        });

        // Both detectors are fed from onTouch: a confirmed single tap selects a barcode, and the
        // end of a pinch zooms the camera.
        gestureDetector = new GestureDetector(mContext, new CaptureGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(mContext, new ScaleListener());
        view.setOnTouchListener(this);

        // Arguments are read only on first inflation; reusing the view keeps the mode chosen the
        // first time.
        if (getArguments() != null && getArguments().containsKey("justAssign")) {
            justAssign = getArguments().getBoolean("justAssign");
        }
        if (justAssign) {
            setup_new_device_android_wifi.setVisibility(View.GONE);
            setup_new_device_rastbarry_ip.setVisibility(View.GONE);
            view.findViewById(R.id.setup_scan_ip_btn).setVisibility(View.GONE);
        }


        // The camera source must exist before startCameraSource, because the location callback
        // starts the preview with mCameraSource and does nothing if it is null.
        createCameraSource(true, false);
        // Checked before the location request that startCameraSource makes next.
        App.checkGPS(mContext);
        startCameraSource();
        return view;
    }

    /**
     * Fetches the current location once and, when it arrives, starts the camera source.
     */
    private void startCameraSource() throws SecurityException {

        // The progress indicator stays up until the location request succeeds or fails.
        MainActivity.showProgress();
        main_out_of_range_tv.setVisibility(View.GONE);

        // If the location request fails, the camera is not started; a tap while the preview is
        // hidden calls this method again from onTap.
        MyLocationManager.getLocationOneTime(mContext, new MyLocationManager.OnLocationCallBack() {
            @Override
            public void onLocationSuccess(Location location) {
                myLocation = location;
                Log.d(TAG, "onLocationSuccess  LAT: " + location.getLatitude() + " LON: " + location.getLongitude());
                main_out_of_range_tv.setVisibility(View.GONE);
                mPreview.setVisibility(View.VISIBLE);
                // Because the preview starts only here, scans normally arrive after myLocation has
                // been set.
                startCameraSourceDo();
                MainActivity.hideProgress();
            }

            @Override
            public void onError(String message) {
                MainActivity.hideProgress();
                App.alertOnError(message, mContext, null);
            }
        });

    }

    /**
     * Warns with the Play services error dialog when the services are unavailable but still goes
     * on; it then starts the preview, and on an IOException it releases and clears the camera
     * source, so later calls do nothing until onCreateView builds a new one.
     */
    private void startCameraSourceDo() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(mContext, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Time in milliseconds of the last detection that passed the 3 second check in
     * onBarcodeDetected.
     */
    long lastScannedTS = 0;

    /**
     * Called when a barcode is first detected in front of the graphic overlay.
     */
    @Override
    public void onBarcodeDetected(final Barcode barcode) {
        // Detections at 1000 ms and 2500 ms: the second is dropped because 1500 < 3000, and one at
        // 4200 ms is accepted. The timestamp is updated before the progress check, so a scan
        // dropped while busy still restarts the window.
        if ((System.currentTimeMillis() - lastScannedTS) < 3000) return;
        lastScannedTS = System.currentTimeMillis();
        // A visible progress indicator means a request is running, so new scans are ignored until
        // it finishes.
        if (MainActivity.isProgressVisible()) return;
        Log.d(TAG, "scanTest " + "onBarcodeDetected: " + barcode.displayValue);
        App.alert();
        // Kept for the later setup calls, isSameNetwork and initRpi, which identify the device by
        // this value.
        qr_code = barcode.displayValue;
        if (justAssign) {
            MainActivity.showProgress();
            DataApi.assignDeviceToUser(barcode.displayValue, new DataApi.OnResponsCallBack() {
                @Override
                public void onSuccess(Object respond) {
                    // On confirm this brings the scanner panel back if it was hidden, pops this
                    // screen with a back press, and asks the main fragment to close its menu and
                    // reload the user data.
                    App.alertUserWithTitleAndMessage(mContext, mContext.getString(R.string.success), mContext.getString(R.string.assigned_new_device_success), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (main_scanner_top_lin.getVisibility() == View.GONE) {
                                main_scanner_top_lin.setVisibility(View.VISIBLE);
                                setup_new_device_details_rel.setVisibility(View.GONE);
                            }
                            mContext.onBackPressed();
                            if (App.getViewManager().mainFragment != null) {
                                App.getViewManager().mainFragment.closeMenu();
                                App.getViewManager().mainFragment.getUserData(true);
                            }
                        }
                    }, true);
                    MainActivity.hideProgress();
                }

                @Override
                public void onError(String message) {
                    MainActivity.hideProgress();
                    App.alertOnError(message, mContext, null);
                }
            });
        } else {


            // Detections may arrive off the main thread, so the label and progress updates are
            // posted to the main looper, while the isRpiInit request below starts without waiting
            // for them.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setup_scan_tv.setText(barcode.displayValue);
                    MainActivity.showProgress();
                }
            });
            // The server says whether this QR code's device is already set up: true keeps the user
            // on the scanner with an error, and false opens the details panel.
            DataApi.isRpiInit(barcode.displayValue, new DataApi.OnResponsCallBack() {
                @Override
                public void onSuccess(Object respond) {
                    // The response is cast straight to boolean, so the callback must deliver a
                    // Boolean.
                    if ((boolean) respond) {
                        App.toast(mContext.getString(R.string.device_initialized));
                        App.alertUserWithTitleAndMessage(mContext, mContext.getString(R.string.error), mContext.getString(R.string.device_initialized));
                        MainActivity.hideProgress();
                    } else {
                        MainActivity.hideProgress();
                        initRpiScreen();
                    }
                }

                @Override
                public void onError(String message) {
                    MainActivity.hideProgress();
                    App.alertOnError(message, mContext, null);
                }
            });
        }

    }

    /**
     * Suffix added to the shown device IP when the isSameNetwork response marks a different
     * network; it is cleared at the start of each setup attempt.
     */
    String isDiffarentNetwork = "";

    private void initRpiScreen() {
        if (setup_scan_ip_ed.getVisibility() == View.VISIBLE) {
            deviceIp = setup_scan_ip_ed.getText().toString().trim();
            if (deviceIp.equals("")) {
                App.alertUserWithTitleAndMessage(mContext, "error", "Device Ip is empty");
                return;
            }
            // The dot is escaped because split takes a regex; split also drops trailing empty
            // parts, so "1.2.3." gives three parts and is rejected.
            String[] split = deviceIp.split("\\.");
            Log.d(TAG, "initRpiScreen deviceIp split: " + split.length + "  " + split + "  deviceIp: " + deviceIp);
            if (split.length != 4) {
                App.alertUserWithTitleAndMessage(mContext, "error", "Device Ip must contain 3 dots");
                return;
            } else {
                try {
                    // an out-of-range part is forced into the same error path as a non-number
                    for (int i = 0; i < split.length; i++)
                        if (Integer.parseInt(split[i]) > 254) "fd".substring(9);
                } catch (Exception e) {
                    App.alertUserWithTitleAndMessage(mContext, "error", "Device Ip must contain 4 sets of numbers 0-254");
                    return;
                }
            }
        } else deviceIp = null;
        // Reached from detector callbacks as well as from button clicks, so the panel switch runs
        // on the UI thread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                main_scanner_top_lin.setVisibility(View.GONE);
                setup_new_device_details_rel.setVisibility(View.VISIBLE);
                // Prefilled with the maximum; startRaspberryLocalSetup rejects any value above it.
                setup_new_device_number_of_ports_ed.setText(LocalData.getMaxPort() + "");
                // The save listener is attached again each time the panel opens and replaces the
                // previous one.
                view.findViewById(R.id.rsetup_new_device_save_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectToRaspberryLocal();
                    }
                });
            }
        });
    }

    /**
     * Resets the fallback flag so each save press allows one device-wifi attempt, then starts step
     * 1.
     */
    private void connectToRaspberryLocal() {
        tryRastbarryWifiDone = false;


        startRaspberryLocalSetup();


    }

    /**
     * Step 1 in setup process for raspberry local
     */
    private void startRaspberryLocalSetup() {
        // Cleared so that a marker from an earlier attempt does not show on this one.
        isDiffarentNetwork = "";

        // An empty field stops here; any other text is parsed as an int on the next line.
        if (setup_new_device_number_of_ports_ed.length() == 0) {
            App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_wrong), getString(R.string.device_number_of_ports_not_valid));
            return;
        }
        final int number_of_ports = Integer.parseInt(setup_new_device_number_of_ports_ed.getText().toString());
        // With a maximum of 8, an entry of 10 is rejected; an entry of 3 builds pins from
        // App.getGPIO(1) to App.getGPIO(3).
        if (number_of_ports > LocalData.getMaxPort()) {
            App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_wrong), getString(R.string.device_number_of_ports_less_then) + " " + LocalData.getMaxPort());
            return;
        }
        final ArrayList<Pin> pins = new ArrayList<>();
        // Port numbers start at 1, so i = 0 asks for GPIO 1; a count of 0 gives an empty pin list.
        for (int i = 0; i < number_of_ports; i++) pins.add(App.getGPIO(i + 1));

        MainActivity.showProgress();

        // The phone's wifi address and subnet let the server judge whether the phone and the
        // device share a network.
        String localIp = WifiUtils.getConnectedWifiIp(mContext);
        String subnetMask = WifiUtils.getConnectedWifiSubnet(mContext);
        DataApi.isSameNetwork(qr_code, localIp, subnetMask, new DataApi.OnResponsCallBack() {
            @Override
            public void onSuccess(Object respond) {
                if (respond != null) {
                    deviceIp = (String) respond;
                    if (deviceIp.contains("network:no")) isDiffarentNetwork = " not in the same network";
                    deviceIp = deviceIp.replace("network:no", "");
                }
                if (deviceIp != null) App.toast("sending  is_initialized to ip: " + deviceIp);
                // Discovery runs with deviceIp, which may still be null when nothing was typed and
                // the server returned nothing.
                DataApi.RaspberryLocal.discoverService(deviceIp, new DataApi.OnResponsCallBack() {
                    @Override
                    public void onSuccess(Object respond) {
                        boolean is_initialized = false;
                        String ip = "";
                        // The discovery reply must be JSON with is_initialized and ip; if parsing
                        // fails, an alert is shown but the chain still goes on with false and an
                        // empty ip.
                        try {
                            JSONObject response = new JSONObject((String) respond);
                            is_initialized = response.getBoolean("is_initialized");
                            ip = response.getString("ip");
                            App.toast("discoverService and is_initialized  onSuccess  is_initialized = " + is_initialized);
                        } catch (JSONException e) {
                            App.alertUserWithTitleAndMessage(mContext, "is_initialized 0 try" + mContext.getString(R.string.error), e.getMessage());
                            e.printStackTrace();
                        }
                        // Copied into a final local so the nested callbacks can use it in their
                        // error messages.
                        final String finalIp = ip;
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                setup_new_device_android_wifi.setText("Connected Wifi: " + WifiUtils.getConnectedWifiName(mContext) +
                                        " ip:" + WifiUtils.getConnectedWifiIpPrint(mContext));
                                setup_new_device_rastbarry_ip.setText("Raspberry ip: " + finalIp + isDiffarentNetwork);
                                setInternetText();
                            }
                        });
                        // The device is given its init state, address and the pin list built from
                        // the port count.
                        DataApi.RaspberryLocal.initialize(is_initialized, ip, pins, new DataApi.OnResponsCallBack() {
                            @Override
                            public void onSuccess(Object respond) {
                                try {
                                    JSONObject response = new JSONObject((String) respond);
                                    // The device reports a missing ID as the text "null"; setup
                                    // stops only when no ID is known from an earlier attempt
                                    // either.
                                    if (!response.getString("rpi_id").equals("null")) {
                                        hardware_id = response.getString("rpi_id");
                                    } else if (hardware_id == null) {
                                        App.alertUserWithTitleAndMessage(mContext, mContext.getString(R.string.error), "rpi_id==null " + "response:" + respond);
                                        MainActivity.hideProgress();
                                        return;
                                    }
                                    final String device_ip = response.getString("ip");

                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The device address is appended only when the label
                                            // does not already contain it, so repeated attempts do
                                            // not stack it.
                                            if (!setup_new_device_rastbarry_ip.getText().toString().contains(device_ip))
                                                setup_new_device_rastbarry_ip.setText(setup_new_device_rastbarry_ip.getText().toString() +
                                                        "  device_ip: " + device_ip);
                                            setInternetText();
                                        }
                                    });
                                    // The progress indicator stays visible here; initRpi hides it
                                    // when the server call ends.
                                    initRpi(hardware_id, device_ip, number_of_ports, pins);


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    MainActivity.hideProgress();
                                    App.alertUserWithTitleAndMessage(mContext, "initialize 1 to ip: " + finalIp + " " + mContext.getString(R.string.error), e.getMessage());
                                }
                            }

                            @Override
                            public void onError(String message) {
                                MainActivity.hideProgress();
                                App.toast(" initialize  onError ");
                                App.alertUserWithTitleAndMessage(mContext, "initialize to ip: " + finalIp + " " + mContext.getString(R.string.error), message);
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        // On the first discovery failure, and only when
                        // MainFragment.tryLocalIfNotFound is set, the phone joins the device's own
                        // wifi by name and the whole of step 1 reruns; a failure after that shows
                        // the error.
                        if (!tryRastbarryWifiDone && MainFragment.tryLocalIfNotFound) {
                            tryRastbarryWifiDone = true;
                            MainActivity.showProgress();
                            App.toast("Connecting to device wifi..");
                            WifiUtils.findWifi(mContext, null, "minihome", new OnRespons() {
                                @Override
                                public void onSuccess(Object responce) {
                                    App.alertWifiDismiss();
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            setup_new_device_android_wifi.setText("Connected Wifi: " + WifiUtils.getConnectedWifiName(mContext) +
                                                    " ip:" + WifiUtils.getConnectedWifiIpPrint(mContext));
                                            setInternetText();
                                        }
                                    });
                                    // Below Android Q the retry waits 4000 ms after the wifi
                                    // switch; on Q and above it retries at once.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                        // A Handler built with no looper posts to the looper of
                                        // the thread that runs this callback.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startRaspberryLocalSetup();
                                            }
                                        }, 4000);
                                    } else {

                                        startRaspberryLocalSetup();
                                    }


                                }

                                @Override
                                public void onError(String message) {
                                    MainActivity.hideProgress();
                                    App.alertWifiDismiss();
                                    App.alertUserWithTitleAndMessage(mContext, mContext.getString(R.string.error), message);
                                }
                            });
                        } else {
                            MainActivity.hideProgress();
                            App.alertUserWithTitleAndMessage(mContext, mContext.getString(R.string.error), message);
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                MainActivity.hideProgress();
                App.alertUserWithTitleAndMessage(mContext, mContext.getString(R.string.error), message);
            }
        });

    }

    /**
     * Checks connectivity asynchronously and prefixes the wifi label with InternetOn or
     * InternetOff. Any old prefix is removed first, so "InternetOff Connected Wifi: X" becomes
     * "InternetOn Connected Wifi: X" rather than gaining a second prefix.
     */
    private void setInternetText() {
        WifiUtils.isOnlineTask(new OnRespons() {
            @Override
            public void onSuccess(Object responce) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setup_new_device_android_wifi.setText("InternetOn " + setup_new_device_android_wifi.getText().toString().replace("InternetOn ", "").replace("InternetOff ", ""));
                    }
                });
            }

            @Override
            public void onError(String message) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setup_new_device_android_wifi.setText("InternetOff " + setup_new_device_android_wifi.getText().toString().replace("InternetOn ", "").replace("InternetOff ", ""));
                    }
                });
            }
        });
    }

    /**
     * Serializes the pins into a JSON array of {pin, name} objects and sends the QR code,
     * location, device ID, address, pins, offset and port count to the server; on success it goes
     * on to addTrustee.
     */
    private void initRpi(final String hardware_id, final String device_ip, final int number_of_ports, final ArrayList<Pin> pins) {
        long tz = Long.parseLong(setup_new_device_tz_ed.getText().toString());
        // The offset is read as milliseconds and truncated to whole hours: 7200000 logs 2 and
        // 19800000 logs 5.
        Log.d("GMT offset is %s hours", TimeUnit.HOURS.convert(tz, TimeUnit.MILLISECONDS) + " ");
        JSONArray jsonPins = new JSONArray();
        try {
            for (int i = 0; i < pins.size(); i++) {
                JSONObject pin = new JSONObject();
                pin.put("pin", pins.get(i).getPin());
                pin.put("name", pins.get(i).getName());
                jsonPins.put(pin);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DataApi.initRpi(qr_code, myLocation, hardware_id, device_ip, jsonPins, tz, number_of_ports, new DataApi.OnResponsCallBack() {
            @Override
            public void onSuccess(Object respond) {
                MainActivity.hideProgress();
                addTrustee(device_ip, hardware_id, pins);
            }

            @Override
            public void onError(String message) {
                MainActivity.hideProgress();
                App.alertOnError(message, mContext, null);
            }
        });
    }

    /**
     * Makes sure the MQTT client is connected, then registers the device's pins for this user; the
     * success dialog closes this screen the same way the assign flow does.
     */
    private void addTrustee(final String ip, final String RPi_ID, final ArrayList<Pin> GPIO) {
        // Shown again because initRpi hid the progress indicator just before calling this method.
        MainActivity.showProgress();
        DataApi.RaspberryLocal.mqtt.connectIfNeeded(new OnRespons() {
            @Override
            public void onSuccess(Object responce) {
                DataApi.RaspberryLocal.addTrustees(ip, RPi_ID, GPIO, new DataApi.OnResponsCallBack() {
                    @Override
                    public void onSuccess(Object respond) {
                        App.alertUserWithTitleAndMessage(mContext, mContext.getString(R.string.success), mContext.getString(R.string.setup_new_device_success), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (main_scanner_top_lin.getVisibility() == View.GONE) {
                                    main_scanner_top_lin.setVisibility(View.VISIBLE);
                                    setup_new_device_details_rel.setVisibility(View.GONE);
                                }
                                mContext.onBackPressed();
                                if (App.getViewManager().mainFragment != null) {
                                    App.getViewManager().mainFragment.closeMenu();
                                    App.getViewManager().mainFragment.getUserData(true);
                                }
                            }
                        }, true);
                    }

                    @Override
                    public void onError(String message) {
                        MainActivity.hideProgress();
                        App.alertOnError(message, mContext, null);
                    }
                });
            }

            @Override
            public void onError(String message) {
                MainActivity.hideProgress();
                App.alertOnError(message, mContext, null);
            }
        });
    }

    /**
     * Both calls in this class pass autoFocus true and useFlash false, so the source uses
     * continuous-picture focus and no torch.
     */
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(mContext).build();
        // Trackers made by this factory draw on the overlay, and scans reach this fragment through
        // onBarcodeDetected.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this.mContext);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Queries the sticky low-storage broadcast; the result is not used.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            this.mContext.registerReceiver(null, lowstorageFilter);
        }


        // Creates the camera.  Note that this uses a higher resolution in comparison
        // to other detection examples to enable the barcode detector to detect small barcodes
        // at long distances.

        CameraSource.Builder builder = new CameraSource.Builder(this.mContext, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);

        // continuous picture focus mode needs API 14 or newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // With autoFocus false the focus mode passed is null.
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // With useFlash false the flash mode passed is null.
        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Returns from the device details panel to the scanner.
     *
     * @return true if the details panel was open and has been closed.
     */
    @Override
    public boolean onBackPressedFragment() {
        boolean handled = false;
        if (main_scanner_top_lin.getVisibility() == View.GONE) {
            main_scanner_top_lin.setVisibility(View.VISIBLE);
            setup_new_device_details_rel.setVisibility(View.GONE);
            handled = true;
        }
        // The progress indicator is hidden even when the back press is not handled, but any
        // request still running carries on.
        MainActivity.hideProgress();
        return handled;
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    public void onDestroyView() {
        // The view is kept, but the camera source is released here, which is why onCreateView
        // builds a new source on reuse.
        super.onDestroyView();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    @Override
    public void onPause() {
        // The preview is stopped here; onResume starts it again through startCameraSource.
        isOnTop = false;
        super.onPause();
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        isOnTop = true;
        // Refreshes the wifi label on each resume; setInternetText then adds the online prefix.
        setup_new_device_android_wifi.setText("Connected Wifi: " + WifiUtils.getConnectedWifiName(mContext) +
                "  ip:" + WifiUtils.getConnectedWifiIpPrint(mContext));
        setInternetText();
        super.onResume();
        // Each resume asks for a new location fix before the camera preview starts again.
        startCameraSource();
    }

    /**
     * Picks the barcode under the tap, or else the one nearest to it, and handles it
     * as a detected barcode.
     *
     * @param rawX - the raw position of the tap
     * @param rawY - the raw position of the tap.
     * @return true if a barcode was found.
     */
    private boolean onTap(float rawX, float rawY) {
        // A tap while the preview is hidden restarts the location and camera flow, and the search
        // below still runs.
        if (mPreview.getVisibility() == View.GONE) startCameraSource();

        // Find tap point in preview frame coordinates.
        int[] location = new int[2];
        mGraphicOverlay.getLocationOnScreen(location);
        // Maps screen pixels to preview-frame coordinates: with the overlay at screen (0, 200), a
        // scale of 0.5 and a tap at (300, 600), the result is (600, 800).
        float x = (rawX - location[0]) / mGraphicOverlay.getWidthScaleFactor();
        float y = (rawY - location[1]) / mGraphicOverlay.getHeightScaleFactor();

        // Find the barcode whose center is closest to the tapped point.
        Barcode best = null;
        float bestDistance = Float.MAX_VALUE;
        for (BarcodeGraphic graphic : mGraphicOverlay.getGraphics()) {
            Barcode barcode = graphic.getBarcode();
            if (barcode.getBoundingBox().contains((int) x, (int) y)) {
                // Exact hit, no need to keep looking.
                best = barcode;
                break;
            }
            float dx = x - barcode.getBoundingBox().centerX();
            float dy = y - barcode.getBoundingBox().centerY();
            // Squared distance is enough for choosing the nearest center and avoids a square root.
            float distance = (dx * dx) + (dy * dy);
            if (distance < bestDistance) {
                best = barcode;
                bestDistance = distance;
            }
        }

        if (best != null) {
            // The chosen barcode goes through the same handler as a live detection, so the 3
            // second check and the busy check still apply.
            onBarcodeDetected(best);
            return true;
        }
        return false;
    }


    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Both detectors see every event, since neither call is skipped, so tap and pinch tracking
        // stay in step; if neither handles the event, it goes to the activity.
        boolean b = scaleGestureDetector.onTouchEvent(e);

        boolean c = gestureDetector.onTouchEvent(e);

        return b || c || mContext.onTouchEvent(e);
    }

    private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // When no barcode is found, the result falls back to the default listener.
            return onTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector
         * will continue to accumulate movement until an event is
         * handled. This can be useful if an application, for example,
         * only wants to update scaling factors if the change is
         * greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Because this never reports the event as handled, the detector's scale factor keeps
            // measuring from the start of the pinch.
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture. For example, if a gesture is beginning
         * with a focal point outside of a region where it makes
         * sense, onScaleBegin() may return false to ignore the
         * rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The zoom is applied once when the pinch ends, using the total ratio; spreading the
            // fingers to twice their starting distance passes about 2.0.
            mCameraSource.doZoom(detector.getScaleFactor());
        }
    }
}
