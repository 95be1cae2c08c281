/*
 * Drives the controller jobs of the app under Robolectric: setting up a new controller through the
 * hidden two-spot gesture and its password dialog, assigning an already set-up controller from the
 * menu, and leaving a controller from the dialog's remove list. Most tests store a registered user
 * in LocalData, launch MainActivity, then feed it touches, a simulated GPS fix and barcodes handed
 * straight to the activity. They then check the alert text, the request log of the API server and
 * the state of the controller servers. Two tests call DataApi.RaspberryLocal.discoverService
 * directly, to see which thread answers and how a host that answers with no JSON is treated.
 */
package com.seldelio.dapirpi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import Scanner.BarcodeGraphic;
import Scanner.BarcodeTrackerFactory;
import Scanner.camera.GraphicOverlay;
import stubs.Broker;
import stubs.Controller;
import stubs.Servers;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: set up a new controller, assign one to the user, leave one. */
public class ControllerJobsTest extends AppTest {
    /**
     * Cellular number stored for user id 2; the tests look it up as a trustee on controllers and
     * among the API server's device names.
     */
    static final String AVI = "0547654321";

    @Before
    public void device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the network type, subtype 0, available, and the
        // connected state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Seed user Avi (id 2, no controllers) stored as registered. */
    private void avi() {
        // Sets the same LocalData fields as AppTest.registered. Code 5678 is the password that the
        // setup dialog accepts for this user in the tests below.
        LocalData.setIsRegister(true);
        LocalData.setIsReadTerms(true);
        LocalData.setUserId(2);
        LocalData.setUserCell(AVI);
        LocalData.setUserName("Avi Cohen");
        LocalData.setUserPassword("5678");
    }

    /**
     * Dispatches a single-pointer event at (1,1) straight to the view. It then idles the main
     * looper, so any dialog the touch opens is shown before the caller looks for it.
     */
    private void touch(int id, int action) {
        long t = SystemClock.uptimeMillis();
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        idle();
    }

    /** The hidden gesture: one finger down on each of the two top-bar spots. */
    private Dialog passwordDialog() {
        // No UP is sent between the two DOWNs, so the first spot is still held when the second is
        // touched. leavesAController shows that DOWN then UP on the first spot, before the second,
        // opens nothing.
        touch(R.id.vEditMode1, MotionEvent.ACTION_DOWN);
        touch(R.id.vEditMode2, MotionEvent.ACTION_DOWN);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The fix carries the current time. simulateLocation hands it to the listeners on the
     * activity's LocationManager, and idle delivers it on the main looper.
     */
    private void fixLocation() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.08);
        here.setLongitude(34.78);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
    }

    /**
     * Feeds the code to the activity's barcode callback as the scanner would, using the same
     * string for the raw and the display value.
     */
    private void scan(String code) {
        Barcode barcode = new Barcode();
        barcode.rawValue = code;
        barcode.displayValue = code;
        activity.onBarcodeDetected(barcode);
    }

    /**
     * Gives an empty string, never null, when there is no alert or the latest one is dismissed.
     * Callers can then call toString and contains without a null check, and a dismissed alert
     * never matches.
     */
    private static CharSequence alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? "" : shadowOf(d).getMessage();
    }

    /**
     * Resolves the resource text once, then polls. The alert only comes after server round trips
     * that a single idle may not finish, and the wait fails after AppTest's 10 s limit.
     */
    private void waitForAlert(int message) {
        String text = activity.getString(message);
        waitUntil(() -> alertMessage().toString().contains(text));
    }

    /**
     * Matches substrings in the printed request log, so neither order nor count is checked. The
     * failure message carries the whole log.
     */
    private void requests(String... endpoints) {
        String all = servers.api().requests().toString();
        for (String e : endpoints) assertTrue(e + " in " + all, all.contains(e));
    }

    /**
     * Clicks the positive button of the latest alert; if no alert was ever shown,
     * getLatestAlertDialog gives null and this throws.
     */
    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the set-up screen (Setup in the password dialog) with a location fix, ready to scan. */
    private void setupScreen(String password) {
        // Opens the password dialog, types the password and presses its Setup button.
        Dialog dialog = passwordDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.findViewById(R.id.btnSetup).performClick();
        idle();
        fixLocation();
    }

    /** Scans the new controller's code and saves it with two ports. */
    private void saveTwoPorts() {
        // Waits for the details panel, which only shows after the scanned code has been checked.
        // The save click is not idled, so callers wait for its outcome themselves.
        scan("MH-0002-K8P4");
        waitUntil(activity.findViewById(R.id.setup_new_device_details_rel)::isShown);
        ((EditText) activity.findViewById(R.id.setup_new_device_number_of_ports_ed)).setText("2");
        activity.findViewById(R.id.rsetup_new_device_save_btn).performClick();
    }

    /**
     * A wrong password alerts and creates no setup fragment. With the right one, the scanned code
     * opens the details panel with 8 ports filled in. An empty count and 9 are refused, and 2 is
     * accepted. The API must then have seen the init checks, and controller rpi-0002 must be
     * initialized and trust the AVI number on 14 and 15. After OK, the main list shows two rows
     * headed by the new unit.
     */
    @Test
    public void setsUpANewController() {
        avi();
        launch();
        Dialog password = passwordDialog();
        ((EditText) password.findViewById(R.id.etPassword)).setText("0000");
        password.findViewById(R.id.btnSetup).performClick();
        idle();
        // The user's code is 5678, so 0000 must be refused before any screen opens.
        assertEquals(activity.getString(R.string.password_not_match), alertMessage().toString());
        assertNull(App.getViewManager().setupNewDeviceFragment);
        setupScreen("5678");
        scan("MH-0002-K8P4");
        View details = activity.findViewById(R.id.setup_new_device_details_rel);
        waitUntil(details::isShown);
        EditText ports = activity.findViewById(R.id.setup_new_device_number_of_ports_ed);
        assertEquals("8", ports.getText().toString());
        View save = activity.findViewById(R.id.rsetup_new_device_save_btn);
        ports.setText("");
        save.performClick();
        idle();
        assertEquals(activity.getString(R.string.device_number_of_ports_not_valid), alertMessage().toString());
        ports.setText("9");
        save.performClick();
        idle();
        // 9 is above the 8 filled in, and it gets the alert that begins with
        // device_number_of_ports_less_then.
        assertTrue(alertMessage().toString().startsWith(activity.getString(R.string.device_number_of_ports_less_then)));
        ports.setText("2");
        save.performClick();
        waitForAlert(R.string.setup_new_device_success);
        requests("isRpiInit", "isSameNetwork", "initRpi");
        Controller rpi = servers.controller("rpi-0002");
        assertTrue(rpi.isInitialized());
        assertTrue(rpi.log().toString(), rpi.log().toString().contains("GET /gate_control/is_initialized") && rpi.log().toString().contains("POST /initialize"));
        // Waited on because the trustee writes can land after the success alert shows.
        waitUntil(() -> rpi.isTrustee(AVI, 14) && rpi.isTrustee(AVI, 15));
        assertEquals("[New unit]", servers.api().deviceNamesOf(AVI).toString());
        ok();
        waitUntil(() -> rows().size() == 2 && rows().get(0).contains("New unit|"));
    }

    /**
     * Backing out of the panel and then the screen removes the fragment, yet the save that was
     * already started still completes: its success alert shows and the trustee is written.
     */
    @Test
    public void setUpCarriesOnWhenTheUserLeavesTheScreen() {
        avi();
        launch();
        setupScreen("5678");
        saveTwoPorts();
        activity.onBackPressed(); // the details panel
        activity.onBackPressed(); // the screen
        assertFalse(App.getViewManager().setupNewDeviceFragment.isAdded());
        waitForAlert(R.string.setup_new_device_success);
        waitUntil(() -> servers.controller("rpi-0002").isTrustee(AVI, 15));
    }

    /**
     * Registers a back-facing camera so that the scanner has one to open. Robolectric's
     * SurfaceView only has a fake holder, so surfaceCreated is fired on its callbacks by hand. The
     * test then leaves for the subscribe screen and comes back, sends a fix, and requires that
     * MainFragment logged no error meanwhile.
     */
    @Test
    public void theScannerStartsAgainWhenTheScreenComesBack() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        avi();
        launch();
        setupScreen("5678");
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(surface.getHolder());
        App.getViewManager().goToSubscribeFragment(); // the screen's view is left, then back
        idle();
        activity.onBackPressed();
        idle();
        fixLocation();
        // Collects the messages of ERROR entries under tag MainFragment; an empty list prints as
        // [].
        assertEquals("[]", ShadowLog.getLogsForTag("MainFragment").stream().filter(l -> l.type == Log.ERROR).map(l -> l.msg).collect(Collectors.toList()).toString());
    }

    /**
     * The broker's stop method is not public, so it is reached by reflection and called before
     * saving. The expected message is matched as a literal, not through a string resource.
     */
    @Test
    public void setUpTellsWhenTheBrokerCannotBeReached() throws Exception {
        avi();
        launch();
        setupScreen("5678");
        Method stop = Broker.class.getDeclaredMethod("stop");
        stop.setAccessible(true);
        stop.invoke(servers.broker());
        try {
            saveTwoPorts();
            waitUntil(() -> alertMessage().toString().contains("Unable to connect to server"));
        } finally {
            Servers.stop(); // the next test starts them anew
        }
    }

    /**
     * MH-0001 is already set up and alerts device_initialized. The unknown MH-9999, scanned
     * straight after, is dropped, so no request mentions it. Scanned again 3 s later, it is
     * checked and refused, with no details panel and no isSameNetwork request.
     */
    @Test
    public void scansRefuseSetUpOrUnknownCodesAndDropRepeats() throws InterruptedException {
        registered();
        launch();
        setupScreen("1234");
        scan("MH-0001-7Q3X");
        waitForAlert(R.string.device_initialized);
        ok();
        scan("MH-9999-XXXX");
        idle();
        assertFalse(servers.api().requests().toString().contains("MH-9999"));
        Thread.sleep(3000); // the window is on the wall clock
        scan("MH-9999-XXXX");
        waitUntil(() -> alertMessage().toString().contains("qr code is invalid"));
        assertFalse(activity.findViewById(R.id.setup_new_device_details_rel).isShown());
        assertFalse(servers.api().requests().toString().contains("isSameNetwork"));
    }

    /**
     * Builds the tracker the decoder would, so that the overlay holds a graphic for the code with
     * corners (10,10) to (60,60). A tap at the overlay's screen origin plus (30,30) falls inside
     * it. DOWN and UP go to the decor view 50 ms apart. idleFor(500 ms) advances the looper clock
     * so delayed work runs, and the picked code then reaches the isRpiInit check.
     */
    @Test
    public void tapOnTheScannerPicksTheBarcodeUnderTheFinger() {
        avi();
        launch();
        setupScreen("5678");
        View overlay = activity.findViewById(R.id.graphicOverlay);
        Barcode code = new Barcode();
        code.rawValue = code.displayValue = "MH-0002-K8P4";
        code.cornerPoints = new Point[]{new Point(10, 10), new Point(60, 10), new Point(60, 60), new Point(10, 60)};
        // the decoder's part: the tracker keeps the code's graphic on the overlay
        new BarcodeTrackerFactory((GraphicOverlay<BarcodeGraphic>) overlay, activity).create(code).onUpdate(null, code);
        int[] at = new int[2];
        overlay.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 30, at[1] + 30, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 30, at[1] + 30, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitUntil(() -> activity.findViewById(R.id.setup_new_device_details_rel).isShown());
        requests("isRpiInit");
    }

    /**
     * Passes the application and a null callback. The test passes if nothing throws while the
     * looper idles.
     */
    @Test
    public void aOneShotLocationRequestNeedsNoCallback() {
        Application app = RuntimeEnvironment.getApplication();
        MyLocationManager.getLocationOneTime(app, null); // the network provider is off: told to a context that is no screen
        idle();
    }

    /**
     * From the main menu's assign entry, a fix and a scan of the set-up MH-0001 assign it to the
     * AVI user. After OK, the list grows to three rows headed by Home gate.
     */
    @Test
    public void assignsASetUpControllerFromTheMenu() {
        avi();
        launch();
        activity.findViewById(R.id.main_menu_ib).performClick();
        idle();
        activity.findViewById(R.id.menu_assign_device_to_user_tv).performClick();
        idle();
        fixLocation();
        scan("MH-0001-7Q3X");
        waitForAlert(R.string.assigned_new_device_success);
        requests("assignDeviceToUser");
        ok();
        waitUntil(() -> rows().size() == 3 && rows().get(0).contains("Home gate|"));
    }

    /**
     * Proves first that the gesture needs both spots held at once. The remove list then shows one
     * controller row; tapping it asks for confirmation, and the first OK sends the removal. After
     * the user_removed alert's OK, the dialog is closed, the list is empty, the no-devices text
     * shows, and the API holds no device for DANA.
     */
    @Test
    public void leavesAController() {
        registered();
        launch();
        waitUntil(() -> rows().size() == 3);
        touch(R.id.vEditMode1, MotionEvent.ACTION_DOWN); // one finger, lifted, then the other: no dialog
        touch(R.id.vEditMode1, MotionEvent.ACTION_UP);
        touch(R.id.vEditMode2, MotionEvent.ACTION_DOWN);
        assertNull(ShadowDialog.getLatestDialog());
        touch(R.id.vEditMode2, MotionEvent.ACTION_UP);
        Dialog dialog = passwordDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText("1234");
        dialog.findViewById(R.id.btnRemove).performClick();
        idle();
        ListView list = dialog.findViewById(R.id.device_list);
        View row = list.getChildAt(0);
        // texts() joins each visible TextView's text with a trailing |, so the row holds the name
        // and then the id.
        assertEquals("Home gate|rpi-0001|", texts(row));
        row.performClick();
        idle();
        ok();
        waitForAlert(R.string.user_removed);
        requests("removeUserFromDevice");
        ok();
        assertFalse(dialog.isShowing());
        waitUntil(() -> activity.findViewById(R.id.no_devices_tv).isShown());
        assertTrue(rows().isEmpty());
        assertTrue(servers.api().deviceNamesOf(DANA).isEmpty());
    }

    @Test
    public void theControllerIsAskedOffTheCallersThread() {
        Thread[] answeredOn = new Thread[1];
        // The callback stores its thread in a one-element array, which the anonymous class may
        // write to because the array reference itself is effectively final.
        DataApi.RaspberryLocal.discoverService("127.0.0.1", new DataApi.OnResponsCallBack() {
            public void onSuccess(Object result) {
                answeredOn[0] = Thread.currentThread();
            }

            public void onError(String error) {
            }
        });
        waitUntil(() -> answeredOn[0] != null);
        // The answer must come on another thread than the test thread that made the call.
        assertNotEquals(Thread.currentThread(), answeredOn[0]);
    }

    @Test
    public void aHostAnsweringNoJsonIsPassedOverByTheLanScan() throws Exception {
        HttpServer router = HttpServer.create(new InetSocketAddress("127.0.1.1", Servers.CONTROLLER_PORT), 0);
        router.createContext("/", ex -> {
            byte[] page = "<html>router</html>".getBytes();
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        router.start();
        try {
            onWifi("home", "127.0.1.20");
            String[] error = new String[1];
            DataApi.RaspberryLocal.discoverService("127.0.1.1", new DataApi.OnResponsCallBack() {
                public void onSuccess(Object result) {
                }

                public void onError(String message) {
                    error[0] = message;
                }
            });
            waitUntil(() -> error[0] != null);
        } finally {
            // Stopped in finally so that the port is free for later tests, even when the wait
            // times out.
            router.stop(0);
        }
    }
}
