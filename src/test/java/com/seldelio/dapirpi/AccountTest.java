/*
 * Drives the app from launch through AppTest's helpers and checks both the screen and the server
 * side, using the server's request log and stored user record. The tests cover registration and
 * its input checks, the device list and pull-to-refresh, an unreachable server, log out, and a
 * push token that arrives after sign-in. Answers come back asynchronously, so steps wait with
 * waitUntil instead of asserting right away.
 */
package com.seldelio.dapirpi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, the device list, log out and the push token, run from the app's start. */
public class AccountTest extends AppTest {

    @Before
    public void clearStatics() {
        // These statics outlive a single test. Clearing them keeps a dialog, callback or parked
        // registration from one test from leaking into the next.
        App.alertDialog = null;
        App.onResponsNoInternet = null;
        GcmIntentService.onResponsCallBackRegster = null;
    }

    @Test
    public void registersAndGreetsTheUserByName() {
        launch();
        signIn(true, DANA, "1234");
        // The greeting appears only after the asynchronous register call returns.
        waitUntil(() -> shown(R.id.main_user_hello_tv));
        assertEquals("Hello\nDana Levi", text(R.id.main_user_hello_tv));
        assertTrue(LocalData.getIsRegister());
        // The token the server holds must be the same one stored on the phone.
        assertEquals(LocalData.getRegistrationId(), servers.api().user(DANA).optString("token"));
    }

    @Test
    public void registerRefusesMissingTermsShortPhoneEmptyAndWrongCode() {
        launch();
        // With the terms box unticked, sign-in stops with a cannot-proceed title before the phone
        // or code are checked.
        signIn(false, DANA, "1234");
        assertEquals(activity.getString(R.string.cannot_proceed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A four-digit phone number is rejected on the phone as not valid.
        signIn(true, "0521", "1234");
        assertEquals(activity.getString(R.string.phone_not_valid), dialogMessage());
        // The box is still ticked from the previous call, so this attempt and the next fail on the
        // code and not on the terms. Passing true here would untick the box.
        signIn(false, DANA, "");
        assertEquals(activity.getString(R.string.auth_code_not_valid), dialogMessage());
        // 9999 passes the checks on the phone, but the server refuses it, so the not-registered
        // message arrives asynchronously.
        signIn(false, DANA, "9999");
        waitUntil(() -> activity.getString(R.string.not_register).equals(dialogMessage()));
        assertTrue(shown(R.id.register_next_btn));
        assertFalse(LocalData.getIsRegister());
        // Only the last attempt reached the server, because the three before it were refused on
        // the phone.
        assertEquals(1, count("checkAuth"));
    }

    @Test
    public void listShowsOneHeaderPerControllerAndReloadsOnPull() throws Exception {
        registered();
        launch();
        waitUntil(() -> rows().size() == 3);
        // A second controller is added on the server, as another user would add it, so the phone
        // sees it only after a reload.
        serverPost("initRpi", "{\"hardware_id\":\"rpi-0002\",\"cellular\":\"" + DANA
                + "\",\"qr_code\":\"MH-0002-K8P4\",\"gpio_pins\":[{\"pin\":7,\"name\":\"Porch\"}]}");
        pull();
        waitUntil(() -> rows().size() == 4);
        // The controller's name appears only on its first row. Rows 1 and 2 belong to it without
        // repeating the name, and the new controller with its Porch pin makes up row 3.
        assertTrue(rows().get(0).contains("Home gate|") && rows().get(0).contains("Main gate|"));
        assertFalse(rows().get(1).contains("Home gate|") || rows().get(2).contains("Home gate|"));
        assertTrue(rows().get(3).contains("New unit|") && rows().get(3).contains("Porch|"));
        // Two list requests are expected: one at launch and one from the pull.
        assertEquals(2, count("devicesbyuser"));
    }

    @Test
    public void aListEmptiedOnReloadShowsTheNoDevicesText() throws Exception {
        registered();
        launch();
        waitUntil(() -> rows().size() == 3);
        assertFalse(shown(R.id.no_devices_tv));
        // Removing the user from the controller empties the server's list, and the empty-list text
        // must also appear after a reload, not only at launch.
        serverPost("removeUserFromDevice?hardware_id=rpi-0001&user_id=1", "");
        pull();
        waitUntil(() -> rows().isEmpty());
        assertTrue(shown(R.id.no_devices_tv));
    }

    @Test
    public void theListLeavesTheWifiPasswordsOutOfTheLog() {
        registered();
        launch();
        waitUntil(() -> rows().size() == 3);
        // Every log line written while the list loads is checked for the stored network password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("gate-0001-pass"));
    }

    @Test
    public void anErrorAnswerToTheListIsReported() {
        // The server answers an unknown id with an error body, and that answer must reach onError,
        // not onSuccess.
        LocalData.setUserId(99); // unknown to the server
        String[] error = new String[1];
        DataApi.devicesByUser(new DataApi.OnResponsCallBack() {
            public void onSuccess(Object result) {
            }

            public void onError(String message) {
                error[0] = message;
            }
        });
        waitUntil(() -> error[0] != null);
        assertTrue(error[0], error[0].contains("User not found"));
    }

    @Test
    public void unreachableServerOffersGoLocalAndSettingsRetriesOnReturn() {
        registered();
        // The phone cannot resolve the API's host name (as without internet).
        DataApi.queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication(),
                new HurlStack(url -> url.replace("//api.example/", "//offline.invalid/")));
        // The queue is swapped before launch, so the launch's first list request already fails.
        launch();
        String goLocal = activity.getString(R.string.error_server_go_local);
        // Waits for the error dialog whose neutral button offers going local.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && goLocal.contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText()));
        // The negative button opens the Wi-Fi settings, and the loop drains the started intents to
        // find the network picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent picker = null;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (WifiManager.ACTION_PICK_WIFI_NETWORK.equals(i.getAction())) picker = i;
        }
        // The working queue is restored before the picker returns, so the retry that follows the
        // result succeeds and the list fills.
        DataApi.queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        // A cancelled result is used to check that the list reloads on any return from the picker.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        waitUntil(() -> rows().size() == 3);
    }

    @Test
    public void logOutResetsDataStoresANewTokenAndShowsRegister() {
        registered();
        launch();
        // Waits until a first token is stored, so that the new one can be told apart from it.
        waitUntil(() -> !LocalData.getRegistrationId().isEmpty());
        String oldToken = LocalData.getRegistrationId();
        activity.findViewById(R.id.menu_logout_tv).performClick();
        idle();
        // Confirms the log-out dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil(() -> !LocalData.getRegistrationId().isEmpty());
        // Log out must store a new token that differs from the old one.
        assertNotEquals(oldToken, LocalData.getRegistrationId());
        assertFalse(LocalData.getIsRegister());
        assertEquals("", LocalData.getUserName());
        assertTrue(shown(R.id.register_next_btn));
    }

    @Test
    public void aLateTokenFinishesTheParkedRegistrationAndPushesShowAsNotifications() {
        // With the token service unreachable, sign-in has no token and parks the registration in
        // GcmIntentService instead of calling registerMobile.
        FirebaseInstanceId.getInstance().setReachable(false);
        launch();
        signIn(true, DANA, "1234");
        waitUntil(() -> GcmIntentService.onResponsCallBackRegster != null);
        assertEquals(0, count("registerMobile"));
        FirebaseInstanceId.getInstance().setReachable(true);
        GcmIntentService service = Robolectric.setupService(GcmIntentService.class);
        // Delivering the token by hand acts as the service's refresh. It must finish the parked
        // registration and bring up the main screen.
        service.onNewToken(FirebaseInstanceId.getInstance().getToken());
        waitUntil(() -> shown(R.id.main_user_hello_tv));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), servers.api().user(DANA).optString("token"));

        // The message has empty data, so the shown notification's title and body can only come
        // from its notification part.
        service.onMessageReceived(new RemoteMessage(Collections.emptyMap(), "Home gate", "The gate was opened"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Home gate", shadowOf(shown).getContentTitle().toString());
        assertEquals("The gate was opened", shadowOf(shown).getContentText().toString());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** On the register screen: ticks the terms box if asked, types phone and code, taps next. */
    private void signIn(boolean tickTerms, String phone, String code) {
        // performClick toggles the box, so passing true when the box is already ticked unticks it.
        if (tickTerms) activity.findViewById(R.id.register_terms_cb).performClick();
        ((EditText) activity.findViewById(R.id.register_phone_ed)).setText(phone);
        ((EditText) activity.findViewById(R.id.register_auth_code_ed)).setText(code);
        activity.findViewById(R.id.register_next_btn).performClick();
        // Runs the main looper, so dialogs and work posted by the click are in place before the
        // caller checks them.
        idle();
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown yet.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private boolean shown(int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private long count(String endpoint) {
        // Counts logged requests whose text contains /api/ followed by the endpoint, so a name
        // that is a prefix of another endpoint's name counts both.
        return servers.api().requests().stream().filter(r -> r.contains("/api/" + endpoint)).count();
    }

    /** Pulls the screen down by a finger drag on the pull-to-refresh layout. */
    private void pull() throws Exception {
        View swipe = activity.findViewById(R.id.swipe);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // Touches down near the top, moves down in 30-pixel steps up to 390, and lifts at 400.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 400; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
        // Robolectric draws no frames, so the spinner's animation, whose end starts the refresh,
        // is ended here.
        ViewGroup layout = (ViewGroup) swipe;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getAnimation() != null) {
                // onAnimationEnd is protected on View, so reflection is used to call it.
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(layout.getChildAt(i));
            }
        }
        idle();
    }

    /** A change made on the server by someone else (another phone or the web site). */
    private static void serverPost(String endpoint, String json) throws Exception {
        // Posts over plain HTTP outside the app's request queue, so the app learns of the change
        // only through its own later requests.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/api/" + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Fails the test unless the server's answer contains success.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("success"));
    }
}
