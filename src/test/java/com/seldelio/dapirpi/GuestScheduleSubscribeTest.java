/*
 * Drives the add-guest, notification schedule and subscribe jobs under Robolectric. The guest
 * tests open the form from the first row of DANA's list through a port chooser, fill it with
 * TextViews and picker dialogs, and send it. They then read the invitation link from the success
 * alert and check the guest's device entry on the API server and the trustee on rpi-0001. The
 * subscribe tests decide what the billing library owns through the static
 * BillingClient.ownedPurchases list, which unpaid() clears before and after each test so that no
 * purchase carries over.
 */
package com.seldelio.dapirpi;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of issue 9: add a guest, the notification schedule, subscribe. */
public class GuestScheduleSubscribeTest extends AppTest {
    /**
     * Guest cellular number; the invitation link must end with it.
     */
    static final String GUEST = "0531112222";

    @Before
    @After
    public void unpaid() {
        BillingClient.ownedPurchases.clear();
    }

    /**
     * Goes to the subscribe screen and back before filling the form, so the form used is one whose
     * view was rebuilt. Days 1 and 3 and the range from tomorrow to 8 days on are sent. The
     * negative button of the success alert must open a chooser whose text is the link.
     */
    @Test
    public void adminAddsAGuestAndSharesTheInvitation() throws Exception {
        openGuestForm();
        App.getViewManager().goToSubscribeFragment(); // the form's view is made anew on the way back
        idle();
        activity.onBackPressed();
        idle();
        type(R.id.add_guest_phone_ed, GUEST);
        type(R.id.add_guest_name_ed, "Ron Guest");
        Calendar from = daysFromNow(1), to = daysFromNow(8);
        pickDate(R.id.add_guest_from_date_lin, from);
        pickDate(R.id.add_guest_to_date_lin, to);
        click(R.id.add_guest_day_1_tv);
        click(R.id.add_guest_day_3_tv);
        String link = sendGuest();

        JSONObject home = servers.api().devicesOf(GUEST).getJSONObject(0);
        // Seven-character day mask: characters 1 and 3 are set, matching the two tapped day views.
        assertEquals("1010000", home.getString("weekDays"));
        assertEquals(day(from, "yyyy-MM-dd") + ".." + day(to, "yyyy-MM-dd"), home.getString("fromDate") + ".." + home.getString("toDate"));
        // One port, because only the first row was checked in the chooser.
        assertEquals(1, home.getJSONArray("arrPorts").length());
        assertTrue(servers.controller("rpi-0001").isTrustee(GUEST, 14));

        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Errors come in the form's order: phone, name, missing end date, missing end time. The end
     * picker is bounded from the start date to one month on, and that maximum is accepted. With no
     * day tapped, all seven days are stored, and times are stored zero-padded (9:05 gives 09:05).
     * The neutral button copies the link to the clipboard.
     */
    @Test
    public void guestFormChecksEachFieldAndKeepsTheEndWithinAMonth() throws Exception {
        openGuestForm();
        // One digit short of GUEST, so the phone is refused.
        type(R.id.add_guest_phone_ed, "053111222");
        assertEquals(activity.getString(R.string.phone_not_valid), alertAfterSend());
        type(R.id.add_guest_phone_ed, GUEST);
        // A two-letter name is refused; three letters pass on the next line.
        type(R.id.add_guest_name_ed, "Ro");
        assertEquals(activity.getString(R.string.name_not_valid), alertAfterSend());
        type(R.id.add_guest_name_ed, "Ron");
        Calendar from = daysFromNow(1);
        pickDate(R.id.add_guest_from_date_lin, from);
        assertEquals(activity.getString(R.string.all_date_fields), alertAfterSend());
        click(R.id.add_guest_to_date_lin);
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar monthOn = (Calendar) from.clone();
        // Calendar keeps the day of the month where it can, so 15 March becomes 15 April; a day
        // missing in the next month is clamped to its last day.
        monthOn.add(Calendar.MONTH, 1);
        // Compared at day precision, since the picker bounds may carry a different time of day.
        assertEquals(day(from, "dd/MM/yyyy") + ".." + day(monthOn, "dd/MM/yyyy"),
                day(end.getDatePicker().getMinDate(), "dd/MM/yyyy") + ".." + day(end.getDatePicker().getMaxDate(), "dd/MM/yyyy"));
        pick(end, monthOn);
        pickTime(R.id.add_guest_from_time_lin, 9, 5);
        assertEquals(activity.getString(R.string.all_time_fields), alertAfterSend());
        pickTime(R.id.add_guest_to_time_lin, 17, 30);
        String link = sendGuest();

        JSONObject home = servers.api().devicesOf(GUEST).getJSONObject(0);
        assertEquals(day(monthOn, "yyyy-MM-dd"), home.getString("toDate"));
        assertEquals("09:05-17:30 1111111", home.getString("fromHour") + "-" + home.getString("toHour") + " " + home.getString("weekDays"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEUTRAL).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Back is pressed straight after Next, before the server answers. The alert with the invite
     * link must still show, and its OK must not finish the activity.
     */
    @Test
    public void leavingTheFormBeforeTheServerAnswersStillShowsTheLink() {
        openGuestForm();
        type(R.id.add_guest_phone_ed, GUEST);
        type(R.id.add_guest_name_ed, "Ron Guest");
        pickDate(R.id.add_guest_from_date_lin, daysFromNow(1));
        pickDate(R.id.add_guest_to_date_lin, daysFromNow(2));
        find(R.id.add_guest_next_btn).performClick();
        activity.onBackPressed();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("invite?code="));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.isFinishing()); // OK leaves the form, not the main screen that shows now
    }

    /**
     * Starts unregistered but paid, and registers DANA with code 1234. The menu then shows the
     * notification block instead of unlock, with 07:00 to 22:00. Moving the start to 08:30,
     * switching notifications off and saving must reach the server as send_from 08:30, send_to
     * 22:00, send_notify 0 and is_subscribed 1.
     */
    @Test
    public void paidUserSeesTheLoginTimesAndSavesTheSchedule() throws Exception {
        paid();
        launch();
        click(R.id.register_terms_cb);
        type(R.id.register_phone_ed, DANA);
        type(R.id.register_auth_code_ed, "1234");
        click(R.id.register_next_btn);
        waitUntil(() -> App.getViewManager().mainFragment != null && App.getViewManager().mainFragment.isVisible());
        click(R.id.main_menu_ib);
        waitUntil(() -> find(R.id.menu_notification_on_rel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, find(R.id.menu_unlock_btn).getVisibility());
        assertEquals("07:00", this.<TextView>find(R.id.menu_notification_from_time_tv).getText().toString());
        assertEquals("22:00", this.<TextView>find(R.id.menu_notification_to_time_tv).getText().toString());

        pickTime(R.id.menu_notification_from_time_tv, 8, 30);
        assertTrue(this.<Switch>find(R.id.menu_lnotification_switch).isChecked());
        click(R.id.menu_lnotification_switch);
        click(R.id.menu_notification_save_tv);
        // Waited on because the save reaches the server asynchronously; the other fields are read
        // only after send_from has changed.
        waitUntil(() -> "08:30".equals(servers.api().user(DANA).optString("send_from")));
        JSONObject dana = servers.api().user(DANA);
        assertEquals("22:00 0 1", dana.getString("send_to") + " " + dana.getInt("send_notify") + " " + dana.getInt("is_subscribed"));
    }

    /**
     * Even with notifications stored as active, an unpaid user sees unlock instead of the
     * schedule, and unlock opens the subscribe screen at $1.99. Both document links load the same
     * WebView, and back hides it while staying on the subscribe screen. Subscribing with no owned
     * purchase changes nothing here or on the server. After paid(), a second tap sets
     * is_subscribed 1, and the alert's OK returns to the main screen with the schedule shown.
     */
    @Test
    public void unlockOpensTheSubscribeScreenAndOnlyAPaidPurchaseUnlocks() throws Exception {
        registered();
        LocalData.setIsNotificationActive(true);
        launch();
        waitUntil(() -> servers.api().user(DANA).optInt("is_subscribed") == 0);
        click(R.id.main_menu_ib);
        assertEquals(View.GONE, find(R.id.menu_notification_on_rel).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.menu_unlock_btn).getVisibility());
        click(R.id.menu_unlock_btn);
        waitUntil(() -> App.getViewManager().subscribeFragment != null && App.getViewManager().subscribeFragment.isVisible());
        assertEquals("$1.99", this.<TextView>find(R.id.subscribe_price_tv).getText().toString());
        WebView document = find(R.id.approve_terms_webview);
        for (int link : new int[]{R.id.subscribe_tems_tv, R.id.subscribe_privecy_tv}) {
            click(link);
            assertEquals(View.VISIBLE, document.getVisibility());
            assertTrue(shadowOf(document).getLastLoadedUrl().endsWith("privacy-policy.pdf"));
            activity.onBackPressed();
            idle();
            assertEquals(View.GONE, document.getVisibility());
            assertTrue(App.getViewManager().subscribeFragment.isVisible());
        }
        click(R.id.rsubscribe_btn);
        assertFalse(LocalData.getIsSubscribed());
        assertEquals(0, servers.api().user(DANA).getInt("is_subscribed"));

        paid();
        click(R.id.rsubscribe_btn);
        waitUntil(() -> servers.api().user(DANA).optInt("is_subscribed") == 1);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(App.getViewManager().mainFragment.isVisible());
        assertEquals(View.VISIBLE, find(R.id.menu_notification_on_rel).getVisibility());
        assertEquals(View.GONE, find(R.id.menu_unlock_btn).getVisibility());
    }

    /**
     * Adds an owned purchase with purchaseState 0 to the list that BillingClient holds; unpaid()
     * clears it.
     */
    private static void paid() throws Exception {
        BillingClient.ownedPurchases.add(new Purchase("{\"productId\":\"minihome_monthly\",\"purchaseState\":0}", "sig"));
    }

    /** Dana's list, the first row's add-guest button, Main gate in the port chooser. */
    private void openGuestForm() {
        // The chooser lists three ports. Checking the first and then rebinding its row to port 1
        // and back must show the box unchecked and then checked, so the check follows the port and
        // not the recycled view. Next closes the chooser with only the first port picked.
        registered();
        launch();
        waitUntil(() -> rows().size() == 3);
        ListView list = find(R.id.main_device_port_listview);
        list.getChildAt(0).findViewById(R.id.adapter_add_guest_btn).performClick();
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView ports = chooser.findViewById(R.id.choose_device_port_listview);
        assertEquals(3, ports.getChildCount());
        View row = ports.getChildAt(0);
        CheckBox box = row.findViewById(R.id.device_port_cell_cb);
        box.performClick();
        ports.getAdapter().getView(1, row, ports); // the row recycled for another port
        assertFalse(box.isChecked());
        ports.getAdapter().getView(0, row, ports);
        assertTrue(box.isChecked());
        chooser.findViewById(R.id.add_guest_next_btn).performClick();
        idle();
        assertFalse(chooser.isShowing());
    }

    /** Sends the form; returns the invitation link of the success dialog. */
    private String sendGuest() {
        // The alert's message carries the link as a URLSpan. The link must hold a four-digit code
        // and the guest's cellular number, and must also appear in the plain text.
        click(R.id.add_guest_next_btn);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        Spanned text = (Spanned) message.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        String link = links[0].getURL();
        assertTrue(link, link.matches("http://api\\.example/minihome/invite\\?code=\\d{4}&cellular=" + GUEST));
        assertTrue(text.toString().contains(link));
        return link;
    }

    /**
     * Expects a validation alert to show at once after Next, with no waiting. Its OK dismisses it,
     * so the next attempt starts with no alert showing.
     */
    private String alertAfterSend() {
        click(R.id.add_guest_next_btn);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        alert.getButton(BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    private void pickDate(int field, Calendar day) {
        click(field);
        pick((DatePickerDialog) ShadowDialog.getLatestDialog(), day);
    }

    private static void pick(DatePickerDialog dialog, Calendar day) {
        // Calendar months are 0-based, as DatePicker expects, so they pass unchanged.
        dialog.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    private void pickTime(int field, int hour, int minute) {
        click(field);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour in 24-hour form, so 17 means 5 pm.
        dialog.updateTime(hour, minute);
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Keeps the current time of day; for example, 1 gives the same time tomorrow.
     */
    private static Calendar daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    private static String day(Calendar c, String format) {
        return day(c.getTimeInMillis(), format);
    }

    private static String day(long millis, String format) {
        // Locale.US keeps ASCII digits whatever the default locale is, so the text compares with
        // the server's dates.
        return new SimpleDateFormat(format, Locale.US).format(millis);
    }

    /**
     * The generic return lets a caller assign to any View subtype without a cast; a wrong type
     * fails with ClassCastException at the caller.
     */
    private <V extends View> V find(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        // Sets the text without idling; the form reads it only when Next is pressed.
        this.<TextView>find(id).setText(text);
    }
}
