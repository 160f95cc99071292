/*
 * Drives MainActivity's home, Wi-Fi, user and speed-test tabs under Robolectric by clicking their
 * real views, and checks what they show against connection state that the test writes straight
 * into TunnelFactory.vpnManager and ReportSession.instance. setUp marks consent in the CONFIG
 * preferences and resets that static state. Each job calls launchMain and then moves the main
 * looper on with idle or tick, so the fragments' posted refreshes run. tearDown takes the activity
 * down and resets the state again, because it is static and would otherwise carry into the next
 * test. The last test checks the failure-mapping helpers directly, with no activity.
 */
package com.zalreza.solbelia.fragment;

import static com.zalreza.solbelia.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalreza.solbelia.AccountJobsTest;
import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.StandIns;
import com.zalreza.solbelia.activity.AboutActivity;
import com.zalreza.solbelia.activity.FeedBackActivity;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.activity.MainActivity;
import com.zalreza.solbelia.activity.MemberActivity;
import com.zalreza.solbelia.activity.QuestionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.aoa.ReportSession;
import app.aoa.TunnelFactory;
import app.util.HashUtils;
import app.util2.CryptoUtils;

/**
 * The home, Wi-Fi, user and speed-test screens, hosted in MainActivity as the app does, driven by
 * clicks on their real views. The connection state is set as MainService and the tunnels set it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Prefix of every intent extra key the tests read, so a key is built as EXTRA + "REPORT_ID"
     * and so on.
     */
    private static final String EXTRA = "com.zalreza.solbelia.extra.";

    private Context app;
    private StandIns standIns;
    /**
     * Stays null until launchMain runs, and tearDown checks for that before driving the lifecycle
     * down.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Built for every test and stopped in tearDown, so no server or account from one test is
        // seen by the next.
        standIns = new StandIns(app);
        // Consent was given on an earlier run, so MainActivity builds its tabs.
        app.getSharedPreferences("CONFIG", 0).edit().putBoolean("confirm", true).commit();
        // Runs before launch as well as after, since vpnManager and ReportSession.instance are
        // static and outlive any single activity.
        resetSession();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Follows the normal lifecycle order. The idle that follows runs whatever the
            // fragments posted while being destroyed, so it does not run during the next test.
            controller.pause().stop().destroy();
            idle();
        }
        resetSession();
        standIns.stop();
    }

    private static void resetSession() {
        // The tests use 0 for idle or disconnected, 1 for connecting and 2 for connected, and the
        // screens read this field on each refresh.
        TunnelFactory.vpnManager.state = 0;
        TunnelFactory.vpnManager.dialogShowing = false;
        ReportSession.instance.clear();
        // The failure is reset on its own line after clear(), so advice recorded in one test never
        // shows in another.
        ReportSession.instance.failure = ReportSession.emptyFailure();
    }

    // ---- helpers ---------------------------------------------------------------------------

    private void launchMain() {
        // setup() takes the activity through create, start and resume and makes it visible. The
        // consent preference set in setUp lets it build its tabs.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        activity = controller.get();
        // Runs the fragment transaction and the first refresh that were posted during setup.
        idle();
    }

    private static void idle() {
        // Runs only tasks that are already due; the virtual clock does not move, so timed
        // refreshes stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tick(long seconds) {
        // Moves the virtual clock forward, so refreshes posted with a delay run as if that many
        // seconds had passed. For example, tick(1) followed by tick(10) gives 11 s in one state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown() {
        // The unchecked cast lets each caller pick the fragment type. A screen of the wrong type
        // fails with ClassCastException where the result is assigned.
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void selectTab(int index) {
        // The tests use index 0 for home, 1 for Wi-Fi and 2 for the user tab. idle then lets the
        // replacing transaction finish.
        activity.tabLayout.getTabAt(index).select();
        idle();
    }

    private static String text(View root, int id) {
        // The view must exist and be a TextView; anything else fails with an exception instead of
        // an assertion message.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(View root, int id) {
        View view = root.findViewById(id);
        // The resource entry name goes into the failure message, so a missing view is named rather
        // than shown as a bare id.
        assertNotNull("view " + app.getResources().getResourceEntryName(id), view);
        // performClick returns true only when a click listener is attached, so this also checks
        // that the view is wired up.
        assertTrue(view.performClick());
        idle();
    }

    private Intent nextStarted(Class<? extends Activity> expected) {
        // Each call takes the next intent off the shadow's queue of started activities. Calls
        // therefore have to follow the order in which screens were opened, and the result is null
        // once the queue is empty.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("started " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String s(int id, Object... args) {
        // Formats through app resources, so expected texts track the string resources instead of
        // repeating them.
        return app.getString(id, args);
    }
    // ---- jobs ------------------------------------------------------------------------------

    /** Job 1: the status card, time panel, traffic panel and failure advice of the home tab. */
    @Test
    public void homeFollowsConnectionStateAndReportsFailure() throws Exception {
        launchMain();
        MainFragment home = shown();
        View root = home.rootView;
        assertEquals(s(R.string.main_status_title_idle), text(root, R.id.main_status_title));
        assertEquals(View.GONE, home.trafficPanel.getVisibility());
        // With no lifetime or VIP entitlement and nothing connected, the time panel shows a free
        // hour.
        assertEquals("01:00:00", text(root, R.id.main_time_text));
        assertTrue(text(root, R.id.main_detail_text).startsWith(
                s(R.string.main_generator_detail_free, "01:00:00")));
        // No ad can be had here: the reward button comes back once the ad request fails.
        click(root, R.id.main_action_button);
        // The reward button tries to load an ad, fails, and reports the failure in a toast.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(home.connecting);
        assertEquals(s(R.string.main_generator_get_access_code), home.actionButton.getText().toString());

        // The service has the tunnel up and is connecting; the tunnel records why it stalls.
        TunnelFactory.vpnManager.state = 1;
        // Arguments are the message and then the stage; the panels later derive a code and advice
        // from them.
        ReportSession.instance.recordFailure("connect timed out", "connect");
        // One second lets the periodic refresh read state 1 and the recorded failure.
        tick(1);
        assertEquals(s(R.string.main_status_title_connecting), text(root, R.id.main_status_title));
        assertEquals(View.VISIBLE, home.trafficPanel.getVisibility());
        // While connecting, the advice is shown at once in the device line, but the failure panel
        // stays hidden until the connection has stalled longer.
        assertTrue(text(root, R.id.main_device_info).endsWith(s(R.string.failure_advice_unstable)));
        assertEquals(View.GONE, home.failurePanel.getVisibility());

        // This is 11 s in total in the connecting state, long enough for the failure panel to
        // appear.
        tick(10);
        assertEquals(View.VISIBLE, home.failurePanel.getVisibility());
        assertEquals("The computer or relay did not respond before the connection timed out.",
                text(root, R.id.main_gateway_hint_one));
        assertEquals(s(R.string.failure_advice_unstable), text(root, R.id.main_gateway_hint_two));
        click(root, R.id.main_websocket_link);
        Intent report = nextStarted(FeedBackActivity.class);
        // These extras are how the feedback screen learns it holds a diagnostics report, and for
        // which failure.
        assertTrue(report.getBooleanExtra(EXTRA + "CONNECTION_DIAGNOSTICS", false));
        // The message "connect timed out" with stage "connect" maps to this code on the home tab.
        // The Wi-Fi tab maps the same pair differently.
        assertEquals("connection_timeout", report.getStringExtra(EXTRA + "FAILURE_REASON_CODE"));
        assertEquals("connect", report.getStringExtra(EXTRA + "FAILURE_STAGE"));
        assertEquals("connect timed out", report.getStringExtra(EXTRA + "FAILURE_DETAIL"));
        String reportId = report.getStringExtra(EXTRA + "REPORT_ID");
        assertFalse(reportId.isEmpty());
        // The report id sent to the feedback screen must be the one the fragment keeps, so both
        // refer to the same report.
        assertEquals(reportId, home.reportState.reportId);

        // Connected: the card turns ready and the traffic panel counts the session.
        TunnelFactory.vpnManager.state = 2;
        // Setting the start to now makes the session timer count from zero.
        ReportSession.instance.connectedSince = SystemClock.elapsedRealtime();
        tick(1);
        assertEquals(s(R.string.main_status_title_ready), text(root, R.id.main_status_title));
        assertEquals(View.GONE, home.failurePanel.getVisibility());
        // 3 * 1024 * 1024 = 3145728 bytes shows as "3.0 MB" and 1536 bytes as "1.5 KB", so sizes
        // are in 1024-based units with one decimal.
        ReportSession.instance.rxBytes.addAndGet(3 * 1024 * 1024);
        ReportSession.instance.txBytes.addAndGet(1536);
        tick(1);
        assertEquals(s(R.string.main_traffic_total, "3.0 MB", "1.5 KB"), text(root, R.id.main_traffic_total));
        assertFalse(text(root, R.id.main_traffic_speed).startsWith("↓ 0 B/s"));
        // Once connected, the device line no longer has the advice joined on with " · ".
        assertFalse(text(root, R.id.main_device_info).contains(" · "));

        // Lifetime access (as the account state stores it) shows "unlimited" on the next tick.
        EntitlementManager.prefs(app).edit().putBoolean("lifetime", true).commit();
        tick(1);
        assertEquals(s(R.string.main_generator_unlimited_display), text(root, R.id.main_time_text));
        assertEquals(View.GONE, home.actionButton.getVisibility());
    }

    /** Job 2: the mode dialog switches between the driverless and the driver USB mode. */
    @Test
    public void modeDialogChangesUsbModeAndOpensManualDiagnostics() {
        launchMain();
        MainFragment home = shown();
        // This link opens the mode dialog, whose radio buttons write the USB mode at once, before
        // the dialog is submitted.
        click(home.rootView, R.id.main_demo_link);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View panel = dialog.getWindow().getDecorView();

        click(panel, R.id.mode_radio_second);
        assertTrue(HashUtils.isRndisMode(app));
        // The second radio stores mode 4, which HashUtils.isRndisMode reports as true.
        assertEquals(4, HashUtils.readMode(app));
        assertEquals(s(R.string.toast_mode_rndis), ShadowToast.getTextOfLatestToast());

        click(panel, R.id.mode_radio_first);
        assertFalse(HashUtils.isRndisMode(app));
        // The first radio stores mode 2.
        assertEquals(2, HashUtils.readMode(app));
        assertEquals(s(R.string.toast_mode_aoa), ShadowToast.getTextOfLatestToast());

        click(panel, R.id.mode_dialog_submit);
        assertFalse(dialog.isShowing());
        // On submit the fragment dismisses the dialog, drops its reference to the radio, and opens
        // manual diagnostics.
        assertNull(home.modeRadioFirst);
        Intent diagnostics = nextStarted(FeedBackActivity.class);
        assertTrue(diagnostics.getBooleanExtra(EXTRA + "MANUAL_DIAGNOSTICS", false));
    }

    /** Job 3: the Wi-Fi tab's SSID, info panel, mode-5 connect, reward button and diagnostics. */
    @Test
    public void wifiTabConnectsAsGatewayClient() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setNetworkId(3);
        // The shadow WifiManager reports a connection to "HomeNet" with network id 3; the Wi-Fi
        // tab reads its SSID from this.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The VPN disclosure and the system consent were accepted on an earlier run.
        app.getSharedPreferences("CONFIG", 0).edit().putBoolean("vpnDisclosureAccepted", true).commit();
        // A null result from VpnService.prepare means consent is already held, so connecting
        // starts the service directly with no consent screen.
        ShadowVpnService.setPrepareResult(null);
        // A signed-in account is needed before the Wi-Fi tab will start a line.
        AccountJobsTest.signIn(app, standIns, AccountJobsTest.serverLogin(standIns, "wifi@example.com"));
        launchMain();
        selectTab(1);
        WifiFragment wifi = shown();
        View root = wifi.getView();
        assertEquals(s(R.string.wifi_ssid_named, "HomeNet"), text(root, R.id.sssd));

        click(root, R.id.got_it);
        Dialog infoDialog = ShadowDialog.getLatestDialog();
        assertTrue(infoDialog.isShowing());
        click(infoDialog.getWindow().getDecorView(), R.id.btn_close);
        assertFalse(infoDialog.isShowing());

        // Starting stores mode 5, moves the shared state to connecting and starts MainService.
        click(root, R.id.start_test);
        assertEquals(5, HashUtils.readMode(app));
        assertEquals(1, TunnelFactory.vpnManager.state);
        // Reads the next service start from the application's queue; the later check for CLOSE_VPN
        // takes the next one.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("MainService started", service);
        assertEquals(s(R.string.wifi_status_connecting), text(root, R.id.qq));

        // No ad can be had here: the button comes back once the ad request fails.
        click(root, R.id.cancel_test);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(wifi.connecting);
        assertTrue(wifi.actionButton.isEnabled());
        assertEquals(s(R.string.watch_ad_get_time), wifi.actionButton.getText().toString());

        // Still connecting after 10 s: the failure panel offers diagnostics for the gateway.
        ReportSession.instance.recordFailure("connect timed out", "connect");
        // Eleven seconds in the connecting state passes the point at which the panel is shown.
        tick(11);
        assertEquals(View.VISIBLE, wifi.panelView.getVisibility());
        click(root, R.id.wifi_switch);
        Intent report = nextStarted(FeedBackActivity.class);
        // The Wi-Fi tab reads the same message and stage as a gateway failure, not the
        // connection_timeout the home tab gives.
        assertEquals("gateway_unreachable", report.getStringExtra(EXTRA + "FAILURE_REASON_CODE"));
        assertEquals("connect", report.getStringExtra(EXTRA + "FAILURE_STAGE"));
        assertEquals(wifi.reportHolder.reportId, report.getStringExtra(EXTRA + "REPORT_ID"));
        assertEquals(s(R.string.failure_advice_network), text(root, R.id.qulname));

        // Connected, a second tap closes the line.
        TunnelFactory.vpnManager.state = 2;
        tick(1);
        // With state 2 the same button closes the line instead of connecting. It drops the state
        // to 0 and sends the CLOSE_VPN action to the service.
        click(root, R.id.start_test);
        assertEquals(0, TunnelFactory.vpnManager.state);
        assertEquals(s(R.string.status_disconnected), text(root, R.id.qq));
        assertEquals("com.zalreza.CLOSE_VPN",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    /** Job 4: the user tab's account card and rows. */
    @Test
    public void userTabShowsAccountAndOpensItsRows() throws Exception {
        launchMain();
        selectTab(2);
        UserFragment user = shown();
        View root = user.rootView;
        // The logged-out text is captured here rather than written out, so later checks compare
        // against whatever the card showed.
        String loggedOut = text(root, R.id.account);
        assertEquals(View.GONE, user.logoutButton.getVisibility());
        // While logged out, the account row opens the login screen.
        click(root, R.id.account_user);
        nextStarted(LoginActivity.class);

        AccountJobsTest.signIn(app, standIns, AccountJobsTest.serverLogin(standIns, "user@example.com"));
        // vipExpiry is in seconds: now / 1000 + 86400 is one day ahead. The expected date below
        // adds the same day in milliseconds.
        EntitlementManager.prefs(app).edit()
                .putLong("vipExpiry", System.currentTimeMillis() / 1000L + 86400L).commit();
        // onResume is called directly, because the fragment refreshes its account card on resume.
        user.onResume();
        idle();
        assertEquals("user@example.com", text(root, R.id.account));
        assertEquals(View.VISIBLE, user.logoutButton.getVisibility());
        assertTrue(text(root, R.id.vip_expiry).contains(
                new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                        .format(new java.util.Date(System.currentTimeMillis() + 86400_000L))));

        click(root, R.id.toBecomeVip);
        nextStarted(MemberActivity.class);
        click(root, R.id.userFb);
        nextStarted(FeedBackActivity.class);
        click(root, R.id.setting);
        nextStarted(AboutActivity.class);
        click(root, R.id.questionClickId);
        nextStarted(QuestionActivity.class);

        // Delete account: confirm, the stand-in drops the account, the card shows logged out.
        click(root, R.id.resetpayment);
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion result comes back asynchronously, so the test polls for up to 10 s, first
        // on the server's account list and then on the card.
        waitFor("the account to be deleted", 10_000L, () -> !standIns.account.hasAccount("user@example.com"));
        waitFor("the card to show logged out", 10_000L, () -> loggedOut.equals(text(root, R.id.account)));
        assertNull(EntitlementManager.getToken(app));

        // Log out while a line is up: the line is closed and the login cleared.
        AccountJobsTest.signIn(app, standIns, AccountJobsTest.serverLogin(standIns, "other@example.com"));
        user.onResume();
        idle();
        // A connected line is set before logout to check that logout also closes it.
        TunnelFactory.vpnManager.state = 2;
        click(root, R.id.logout);
        assertEquals(0, TunnelFactory.vpnManager.state);
        assertNull(EntitlementManager.getToken(app));
        assertEquals(loggedOut, text(root, R.id.account));
        assertEquals(View.GONE, user.logoutButton.getVisibility());
    }

    /** Job 5: the speed test, reached from the user tab, measures against the stand-in server. */
    @Test
    public void speedTestMeasuresDownloadAndUpload() throws Exception {
        launchMain();
        selectTab(2);
        // The speed-test row replaces the user tab in the same container with a TestSpeedFragment.
        click(((UserFragment) shown()).rootView, R.id.speedTestId);
        TestSpeedFragment speed = shown();
        // The fragment's server URL points at standIns.speed, whose byte counters are checked
        // below.
        assertEquals(standIns.speed.url(), speed.serverUrl);
        click(speed.getView(), R.id.start_test);
        // The start button stays disabled for the whole run, so its re-enabling marks the end of
        // the run.
        assertFalse(speed.startButton.isEnabled());
        waitFor("the result", 40_000L, () -> speed.startButton.isEnabled());
        String result = speed.speedText.getText().toString();
        System.out.println("speed test: " + result);
        assertEquals(View.VISIBLE, speed.resultView.getVisibility());
        // Nonzero counts on both sides show that both the download and the upload reached the
        // server.
        assertTrue(standIns.speed.bytesServed.get() > 0);
        assertTrue(standIns.speed.bytesReceived.get() > 0);
        // The failure string is formatted with an empty argument and trimmed, so any failure
        // result fails this check.
        assertFalse(result, result.startsWith(s(R.string.speed_test_failed, "").trim()));

        // A run left midway (another tab replaces the screen) ends quietly on its thread.
        BooleanSupplier workerEnded = () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("speedtest"));
        // The first run's thread must end first, so the check below sees only the second run.
        waitFor("the first run's thread", workerEnded);
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread without a handler are collected, so a crash on the
        // worker thread fails the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        try {
            click(speed.getView(), R.id.start_test);
            // Switching to tab 0 replaces the speed-test screen while its worker is still running.
            selectTab(0);
            waitFor("the second run's thread", 20_000L, workerEnded);
            assertTrue(uncaught.toString(), uncaught.isEmpty());
        } finally {
            // The previous handler is restored in finally, so the collecting handler never
            // outlives this test.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    // ---- rules -----------------------------------------------------------------------------

    /**
     * The failure shown on the home and Wi-Fi panels: how a recorded message becomes a failure
     * code and stage, how the Wi-Fi tab reads it as a gateway failure, and which advice it gets.
     */
    @Test
    public void failureAdviceFollowsTheRecordedMessage() {
        // Bare TextViews are enough, because bindFailure only sets the title and the advice text
        // on them.
        TextView title = new TextView(app);
        TextView advice = new TextView(app);
        // Nothing recorded: the home panel blames the computer app, the Wi-Fi tab the gateway.
        CryptoUtils.bindFailure(title, advice, TunnelFactory.failureFromMessage("", "", true));
        assertEquals(s(R.string.failure_advice_pc), advice.getText().toString());
        CryptoUtils.bindFailure(title, advice, TunnelFactory.gatewayFailureFromMessage("", "relay"));
        assertEquals("Android could not reach the SolbeLia gateway phone over Wi-Fi.", title.getText().toString());
        assertEquals(s(R.string.failure_advice_network), advice.getText().toString());
        // A stalled link is a health-check timeout whatever stage was recorded.
        app.net.CallDispatcher stalled = TunnelFactory.failureFromMessage("Half-dead link", "relay", true);
        assertEquals("connection_timeout", stalled.executorService);
        assertEquals("healthcheck", stalled.readyAsyncCalls);
        // A refused adb reverse socket is missing forwarding, not a refusing computer.
        assertEquals("adb_forwarding_unavailable", TunnelFactory.failureFromMessage(
                "ADB reverse local socket unavailable: connection refused", "connect", true).executorService);
        // A plain "Connection refused" gets the refused advice.
        CryptoUtils.bindFailure(title, advice, TunnelFactory.failureFromMessage("Connection refused", "connect", true));
        assertEquals(s(R.string.failure_advice_refused), advice.getText().toString());
        // An interrupted line stays interrupted for the Wi-Fi tab except during the handshake.
        assertEquals("connection_interrupted",
                TunnelFactory.gatewayFailureFromMessage("connection reset by peer", "relay").executorService);
        // The same reset message maps to gateway_unreachable only at the handshake stage.
        // runningAsyncCalls then holds the handshake title.
        app.net.CallDispatcher handshake =
                TunnelFactory.gatewayFailureFromMessage("connection reset by peer", "handshake");
        assertEquals("gateway_unreachable", handshake.executorService);
        assertEquals("The Wi-Fi gateway connection did not complete the relay handshake.", handshake.runningAsyncCalls);
        // An unlisted stage is stored as "unknown"; an unknown code gets the generic advice.
        assertEquals("unknown", TunnelFactory.failure("x", "later", "t", "d").readyAsyncCalls);
        // A code with no advice of its own falls back to the generic advice resource.
        assertEquals(R.string.failure_advice_unknown, CryptoUtils.adviceTextRes("x"));
    }
}
