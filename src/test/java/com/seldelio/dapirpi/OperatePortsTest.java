/*
 * Drives the main port list by tapping row switches, then checks the outcome in three places: the
 * Port items behind the list, the server's command log and the controller's own request log.
 * start() registers the user if needed and launches. tap() clicks a switch and drains the main
 * looper. later() advances Robolectric's clock so delayed closes run. commands(), local() and
 * dialog() read the results. The activity and the servers come from AppTest, and the static
 * MainFragment flag is set again before each test.
 */
package com.seldelio.dapirpi;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import Fragments.MainFragment;
import Interfaces.OnRespons;
import Model.Port;
import stubs.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Operating ports from the main list: through the server, in local mode, and the port status. */
public class OperatePortsTest extends AppTest {
    static final String NOA = "0501112233";
    /**
     * The middle of every expected server command; tests append the close_after value and the
     * outcome, as in "open port 15" + BY_DANA + "0 -> state 1".
     */
    static final String BY_DANA = " of rpi-0001 by " + DANA + " close_after=";
    Controller controller;

    @Before
    public void setUp() {
        // Static, so it is set before every test rather than left to whatever the previous test
        // did.
        MainFragment.tryLocalIfNotFound = true;
        // The controller whose ports 14, 15, 18 and 23 appear in the expected commands and local
        // requests.
        controller = servers.controller("rpi-0001");
    }

    @Test
    public void switchesPushesAndPairsPortsThroughTheServer() {
        // Row 1 is port 15: the first switch opens it and the second closes it, and each change
        // must reach the controller as ON or OFF.
        start();
        tap(1, 1);
        waitUntil(() -> port(1).getState() == Port.STATE_OPEN);
        assertEquals(Controller.ON, controller.portState(15));
        tap(1, 2);
        waitUntil(() -> port(1).getState() == Port.STATE_CLOSE);
        assertEquals(Controller.OFF, controller.portState(15));

        // Row 0 is port 14, sent with close_after=3: the row stays disabled for 2900 ms and is
        // back, closed, once 100 ms more makes 3000 ms.
        tap(0, 1);
        waitUntil(() -> !port(0).getEnabled());
        assertEquals(Port.STATE_OPEN, port(0).getState());
        later(2900);
        assertFalse(port(0).getEnabled());
        later(100);
        assertTrue(port(0).getEnabled() && port(0).getState() == Port.STATE_CLOSE);

        // Row 2 is a pair with close_after=2: its first switch opens port 18, then its second
        // opens port 23, and each disables its own switch for 2 s.
        tap(2, 1);
        waitUntil(() -> !port(2).getEnabled());
        later(2000);
        tap(2, 2);
        waitUntil(() -> !port(2).getEnabled2());
        later(2000);
        assertTrue(port(2).getEnabled2() && port(2).getState() == Port.STATE_CLOSE_2 && port(2).getPortNo() == 18);
        // Only the opens and the explicit close of port 15 reach the server; the timed closes of
        // ports 14, 18 and 23 add no command of their own.
        assertEquals(List.of("open port 15" + BY_DANA + "0 -> state 1", "close port 15" + BY_DANA + "0 -> state 0",
                "open port 14" + BY_DANA + "3 -> state 1", "open port 18" + BY_DANA + "2 -> state 1",
                "open port 23" + BY_DANA + "2 -> state 1"), commands());
    }

    @Test
    public void tappingThePortIconAsksTheServerForItsStatus() {
        start();
        ListView list = activity.findViewById(R.id.main_device_port_listview);
        // Builds a row view for port 15 and clicks its icon; the port was never opened, so the
        // server answers state 0.
        list.getAdapter().getView(1, null, list).findViewById(R.id.port_ic_iv).performClick();
        waitUntil(() -> commands().size() == 1);
        assertEquals("get_status port 15" + BY_DANA + "0 -> state 0", commands().get(0));
    }

    @Test
    public void aGuestOutsideHerDatesAndHoursGetsCantOpenNow() {
        // This guest is registered before start(), so start() skips the default registration; the
        // refusal happens in the app, and the server gets no command.
        registered(4, "0509998877", "Old Guest", "1357");
        start();
        tap(0, 1);
        assertEquals(activity.getString(R.string.cant_open_now), dialog());
        assertEquals(List.of(), commands());
    }

    @Test
    public void aGuestCannotOpenOnADayHerWeekDaysClose() {
        registered(3, NOA, "Noa Guest", "2468");
        start();
        tap(0, 1);
        waitUntil(() -> !port(0).getEnabled());
        // The guest's own identifier, not the default user's, appears after "by".
        assertEquals("open port 14 of rpi-0001 by " + NOA + " close_after=3 -> state 1", commands().get(0));
        // Waits out the 3-second close_after so that row 0 is enabled again before the second tap.
        later(3000);
        char[] days = "1111111".toCharArray();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the seven-character
        // string; on a Tuesday (3), index 2 becomes '0', giving "1101111".
        days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1] = '0';
        port(0).getDevice().setWeekDays(new String(days));
        tap(0, 1);
        assertEquals(activity.getString(R.string.cant_open_today), dialog());
        // The second tap is refused in the app, so the count stays at the first open.
        assertEquals(1, commands().size());
    }

    @Test
    public void localModeSendsTheCommandsStraightToTheController() throws Exception {
        // Puts the phone on the controller's network at this address so that local mode can reach
        // it.
        onWifi("minihome_0001", "127.0.0.5");
        start();
        localMode();
        tap(1, 1);
        later(200);
        waitUntil(() -> port(1).getState() == Port.STATE_OPEN);
        tap(1, 2);
        later(200);
        waitUntil(() -> port(1).getState() == Port.STATE_CLOSE);
        tap(0, 1);
        later(200);
        waitUntil(() -> !port(0).getEnabled());
        later(3000);
        waitUntil(() -> port(0).getEnabled());
        tap(2, 2);
        later(200);
        waitUntil(() -> !port(2).getEnabled2());
        later(2000);
        waitUntil(() -> port(2).getEnabled2());
        // In local mode nothing goes through the server; the timed closes of ports 14 and 23 are
        // sent by the phone itself as explicit close requests.
        assertEquals(List.of(), commands());
        assertEquals(List.of("GPIO15/open", "GPIO15/close", "GPIO14/open", "GPIO14/close", "GPIO23/open", "GPIO23/close"), local());
        assertEquals(Controller.OFF, controller.portState(23));
    }

    @Test
    public void aRefusedCommandIsShown() {
        start();
        // The server no longer lists the controller for the user, but the app's list still shows
        // it, so the server refuses the next command.
        leftOnTheServer();
        tap(1, 1);
        waitUntil(() -> dialog() != null);
        assertTrue(dialog(), dialog().contains("The device is not in this user's list"));
        assertEquals(List.of("open port 15" + BY_DANA + "0 rejected: The device is not in this user's list"), commands());
        // No request reaches the controller in this test.
        assertEquals(List.of(), local());
    }

    @Test
    public void afterAServerErrorTheCommandIsTriedOnceThroughTheController() throws Exception {
        onWifi("minihome_0001", "127.0.0.5");
        start();
        leftOnTheServer();
        // The controller accepts this user for port 15, so the retry through it succeeds.
        controller.trust(DANA, 15);
        tap(1, 1);
        waitUntil(() -> port(1).getState() == Port.STATE_OPEN);
        // The single entry is the refused server command; the open itself arrives as one request
        // to the controller.
        assertEquals(1, commands().size());
        assertEquals(List.of("GPIO15/open"), local());
    }

    @Test
    public void aFailedCloseLeavesThePairOnItsOpenPort() {
        start();
        leftOnTheServer();
        tap(2, 2);
        waitUntil(() -> dialog() != null);
        // After the refused command, the pair row still points at its open port, 18.
        assertEquals(18, port(2).getPortNo());
    }

    @Test
    public void aUserTheControllerDoesNotTrustIsToldSo() throws Exception {
        onWifi("minihome_0001", "127.0.0.5");
        start();
        controller.distrust(DANA, null);
        localMode();
        tap(1, 1);
        later(200);
        waitUntil(() -> dialog() != null);
        // The first message starts with the not-trusted text and may carry more after it; the
        // positive button dismisses it before the next tap.
        assertTrue(dialog(), dialog().startsWith(activity.getString(R.string.not_trusstee)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        tap(0, 1);
        later(200);
        waitUntil(() -> dialog() != null);
        assertEquals(activity.getString(R.string.not_trusstee), dialog());
        // Neither refused tap changed port 15 on the controller.
        assertEquals(Controller.OFF, controller.portState(15));
    }

    @Test
    public void joiningAControllersWifiAnswersOnceWithTheAddressGiven() throws Exception {
        List<String> answers = new ArrayList<>();
        OnRespons answer = new OnRespons() {
            public void onSuccess(Object ip) {
                answers.add("ip " + ip);
            }

            public void onError(String error) {
                answers.add(error);
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        // The phone starts on some other network; findWifi must wait until the network-change
        // broadcast shows the wanted one.
        onWifi("home", "192.168.1.20");
        // The requested name differs only in case from the network joined later, and the search
        // still answers with that network's address.
        WifiUtils.findWifi(app, "MiniHome_0001", "gate-0001-pass", answer);
        onWifi("minihome_0001", "10.0.0.7");
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
        assertEquals(List.of("ip 10.0.0.7"), answers);
        WifiUtils.findWifi(app, "minihome_0002", "gate-0002-pass", answer);
        // Exactly one network callback is registered once the second search has started.
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        // Twenty seconds with no matching network ends the second search with "TimeOut"; joining
        // that network afterwards adds no second answer.
        later(20000);
        onWifi("minihome_0002", "10.0.0.8");
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
        assertEquals(List.of("ip 10.0.0.7", "TimeOut"), answers);
    }

    /** Switches local mode on in the menu and waits for the list it reloads. */
    private void localMode() {
        // Clicking the menu switch turns local mode on; the list then reloads, which makes the
        // second devicesbyuser request after the one made at launch.
        activity.findViewById(R.id.menu_local_mood_switch).performClick();
        idle();
        assertTrue(LocalData.getIsLocalMode());
        waitUntil(() -> servers.api().requests().stream().filter(r -> r.contains("devicesbyuser")).count() == 2);
        waitUntil(() -> rows().size() == 3);
    }

    /** Dana leaves the controller on the server (its list in the app is now stale). */
    private void leftOnTheServer() {
        // Waits until the server's own list for the user is empty, so later commands meet the
        // refusal.
        DataApi.removeUserFromDevice("rpi-0001", null);
        waitUntil(() -> servers.api().deviceNamesOf(DANA).isEmpty());
    }

    /** The commands the controller got straight from the phone, as "GPIOnn/action". */
    private List<String> local() {
        // Log lines look like "POST /gate_control/<user>/GPIO15/open ..."; the part after the
        // prefix and up to the next space is kept, e.g. "GPIO15/open".
        String prefix = "POST /gate_control/" + DANA + "/";
        return controller.log().stream().filter(l -> l.startsWith(prefix))
                .map(l -> l.substring(prefix.length(), l.indexOf(' ', prefix.length()))).collect(Collectors.toList());
    }

    private void start() {
        // Tests that registered a guest first keep that guest.
        if (!LocalData.getIsRegister()) registered();
        launch();
        waitUntil(() -> rows().size() > 0);
    }

    private Port port(int row) {
        ListView list = activity.findViewById(R.id.main_device_port_listview);
        // The adapter's items are the Port objects, read again on each call so that waitUntil sees
        // state changes.
        return (Port) list.getAdapter().getItem(row);
    }

    /** Taps the row's first or second switch. */
    private void tap(int row, int which) {
        ListView list = activity.findViewById(R.id.main_device_port_listview);
        // getView with a null convertView inflates a fresh row bound to the item, and the click
        // goes to its switch; idle() then runs what the click posted.
        list.getAdapter().getView(row, null, list)
                .findViewById(which == 1 ? R.id.switch_1_rel_click : R.id.switch_2_rel_click).performClick();
        idle();
    }

    private static void later(long ms) {
        // Advances the main looper's clock and runs every task due within it, which is how the
        // delayed closes fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> commands() {
        return servers.api().commands().stream().map(Object::toString).collect(Collectors.toList());
    }

    private static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog exists or the latest one was dismissed, so
        // waitUntil(dialog() != null) waits for a dialog that is showing.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }
}
