/*
 * Drives connect and disconnect end to end under Robolectric. Each test signs in, opens
 * MainActivity, clicks a button or sends an intent, and hands the service starts the app queued to
 * MainService through Services, which imitates Android by recreating a service that stopped
 * itself. Results are read from shared static state rather than return values:
 * TunnelFactory.vpnManager.state (0 after a close, 1 while reconnecting, 2 when connected), the
 * ReportSession.instance counters, notification 42 and the events the PcPeer logs. That state
 * outlives a test, so setUp and tearDown both call resetSession. UsbJobsTest reuses the static
 * helpers.
 */
package com.zalreza.solbelia.net;

import static com.zalreza.solbelia.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.view.View;
import android.widget.FrameLayout;

import com.zalreza.solbelia.AccountJobsTest;
import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.StandIns;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.activity.MainActivity;
import com.zalreza.solbelia.fragment.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.time.Duration;

import app.aoa.ReportSession;
import app.aoa.TunnelFactory;
import app.aoa.WifiGatewayTunnel;
import app.util.HashUtils;
import standin.AdbReverse;
import standin.Ipv4Answer;
import standin.PcPeer;
import standin.TunDevice;

/**
 * Connect and disconnect as the user and the system drive them: the home button, the disclosure
 * dialog, VPN consent, MainService's START/CLOSE intents, the relay tunnel (adb reverse
 * "gnirehtet") to the stand-in PC peer, the TUN stand-in, the notification and the quota tick.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    private static final String EMAIL = "tunnel@mail.example";

    private Application app;
    private StandIns standIns;
    private MainActivity activity;
    /**
     * One service runner per test, so tearDown can stop whatever tunnel this test's MainService
     * still holds.
     */
    private final Services services = new Services();
    /**
     * Set only by the test where the peer comes back; tearDown stops it when present.
     */
    private PcPeer otherPeer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must run before signIn and before any peer event is awaited, since both go through
        // standIns.
        standIns = AccountJobsTest.start(app);
        // Also reset here, because another test class may have left the VPN manager or
        // ReportSession dirty.
        resetSession();
        // USB debugging is on: the home button picks the adb-reverse relay (mode 1).
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        HashUtils.setMode(app, 1);
        // VPN consent was given on an earlier run; the tests that ask for it say so.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        // The service is destroyed before the peers stop, so an open tunnel is shut while its far
        // end still exists.
        services.destroy();
        if (activity != null) {
            activity.finish();
        }
        if (otherPeer != null) {
            otherPeer.stop();
        }
        standIns.stop();
        resetSession();
    }

    /**
     * Static so UsbJobsTest can share it. It returns the VPN manager to state 0 with no dialog or
     * pending config, empties ReportSession and gives it a fresh empty failure.
     */
    static void resetSession() {
        TunnelFactory.vpnManager.state = 0;
        TunnelFactory.vpnManager.dialogShowing = false;
        TunnelFactory.vpnManager.pendingConfig = null;
        ReportSession.instance.clear();
        ReportSession.instance.failure = ReportSession.emptyFailure();
    }

    // ---- helpers ---------------------------------------------------------------------------

    static void idle() {
        // Runs every main-looper task that is due now. Posted UI and service work only happens
        // when a test calls this or idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn() throws Exception {
        AccountJobsTest.signIn(app, standIns, AccountJobsTest.serverLogin(standIns, EMAIL));
    }

    private MainFragment home() {
        // setup() takes the activity through create, start and resume. The idle lets the fragment
        // transaction finish before the container is looked up.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        idle();
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The next service start the app asked for (null if none), as Android would hand it over. */
    static Intent nextServiceStart() {
        // Pops the queue, so each queued start is returned only once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs MainService for the starts the app asks for, as Android would. */
    static final class Services {
        /**
         * Null until the first delivery, and again after a self-stopped service is discarded.
         */
        private ServiceController<MainService> controller;
        /**
         * Increases with every start, as Android gives each start a new id.
         */
        private int startId;

        /** Delivers a start intent, creating the service first when none runs. */
        MainService deliver(Intent intent) {
            assertNotNull("a MainService start", intent);
            assertEquals(MainService.class.getName(), intent.getComponent().getClassName());
            // After stopSelf, reusing the controller would send the intent to a dead instance, so
            // it is destroyed and the next start goes through a fresh onCreate.
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                // Android creates the service anew after it stopped itself.
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                controller = Robolectric.buildService(MainService.class, intent).create();
            } else {
                controller.withIntent(intent);
            }
            // Flags are 0. The idle then runs whatever onStartCommand posted to the main looper.
            controller.startCommand(0, ++startId);
            idle();
            return controller.get();
        }

        /** Delivers every start the app asked for since the last call, in order. */
        MainService deliverAll() {
            // Fails when nothing was queued, then drains the queue in order. The service it
            // returns is the latest one, which may be a new instance if a start was delivered
            // after a self-stop.
            Intent intent = nextServiceStart();
            assertNotNull("a MainService start", intent);
            for (; intent != null; intent = nextServiceStart()) {
                deliver(intent);
            }
            return get();
        }

        /**
         * Requires an earlier delivery, because controller is null until then.
         */
        MainService get() {
            return controller.get();
        }

        void destroy() {
            if (controller != null) {
                // An open tunnel is stopped before the service is destroyed, so no line runs on
                // into the next test.
                if (controller.get().hasTunnel()) {
                    controller.get().stopVpn("manual", "manual");
                }
                controller.destroy();
            }
        }
    }

    static void awaitConnected() throws InterruptedException {
        // State 2 is what every start path in these tests must reach before traffic or a stop is
        // tried.
        waitFor("state 2", () -> TunnelFactory.vpnManager.state == 2);
    }

    /** A phone app pings through the VPN; the peer's echo comes back on the TUN. */
    static void ping(int sequence) throws Exception {
        byte[] request = Ipv4Answer.echoRequest(new byte[] {10, 0, 0, 2}, new byte[] {8, 8, 8, 8}, 7,
                sequence, "ping".getBytes());
        TunDevice.current.inject(request);
        // Waits up to 5 s for the next packet the VPN writes back to the TUN.
        byte[] reply = TunDevice.current.nextPacket(5_000L);
        assertNotNull("echo reply", reply);
        // With a 20-byte IPv4 header, byte 20 is the ICMP type, and 0 is an echo reply.
        assertEquals(0, reply[20]);
    }

    static CharSequence notificationText(int id) {
        // Id 42 is MainService's status notification; UsbJobsTest also reads 43 for the ADB
        // gateway. The text extra holds the status line that is compared with string resources.
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        assertNotNull("notification " + id, notification);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The active network has Internet access, validated (online) or not (offline). */
    private void internet(boolean validated) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network's capabilities are replaced whole. INTERNET is always present and
        // VALIDATED only when validated is true, which decides between the offline bootstrap path
        // and the login screen.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Connects from the home button with disclosure and consent already given. */
    private MainFragment connectFromHome() throws Exception {
        // With the disclosure already accepted and setUp making prepare return null, the click
        // goes straight to a START with no dialog or consent screen.
        app.getSharedPreferences("CONFIG", 0).edit().putBoolean("vpnDisclosureAccepted", true).commit();
        MainFragment home = home();
        assertTrue(home.primaryButton.performClick());
        // The click only queues the START; the service runs once deliverAll hands it over.
        services.deliverAll();
        awaitConnected();
        return home;
    }

    /** The service took a CLOSE: the close record reached the peer, the service stopped, state 0. */
    static void assertClosed(Services services, PcPeer peer) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The caller must already have triggered the stop. This helper reads the connected event,
        // then delivers the queued CLOSE.
        String connected = peer.awaitEvent("connected", 5_000L);
        assertNotNull(connected);
        // The session id is the last space-separated word of the connected event. The close event
        // must end with the same word, which proves the close belongs to this session.
        String sessionId = connected.substring(connected.lastIndexOf(' ') + 1);
        services.deliverAll();
        String close = peer.awaitEvent("close", 5_000L);
        assertNotNull("close record at the peer", close);
        assertTrue(close.endsWith(" " + sessionId));
        assertTrue(shadowOf(services.get()).isStoppedBySelf());
        assertFalse(services.get().hasTunnel());
        assertEquals(0, TunnelFactory.vpnManager.state);
        // A closed line leaves notification 42 in place, showing the disconnected text.
        assertEquals(app.getString(R.string.notification_status_disconnected), notificationText(42).toString());
    }

    // ---- jobs ------------------------------------------------------------------------------

    /** Job 1: home button, disclosure, consent, START, relay tunnel, state 2, traffic. */
    @Test
    public void homeButtonConnectsThroughDisclosureAndConsent() throws Exception {
        signIn();
        // A non-null prepare result means consent is still needed, so the app must launch the
        // consent activity before it starts any service.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONSENT"));
        MainFragment home = home();
        assertTrue(home.primaryButton.performClick());
        idle();
        AlertDialog disclosure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclosure.isShowing());
        assertTrue(disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.net.vpn.action.CONSENT", consent.getAction());
        // Neither the disclosure nor the consent request may start MainService by itself.
        assertNull(nextServiceStart());

        // Prepare returns null again, as it does once the user agreed, before RESULT_OK reaches
        // the activity.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        services.deliverAll();
        awaitConnected();
        assertNotNull(standIns.peer.awaitEvent("connected #1 code=1", 5_000L));
        assertEquals(app.getString(R.string.notification_status_connected), notificationText(42).toString());
        assertEquals(app.getString(R.string.main_status_title_ready), home.statusTitle.getText().toString());

        long up = ReportSession.instance.txBytes.get();
        long down = ReportSession.instance.rxBytes.get();
        ping(1);
        ping(2);
        // Two 32-byte echoes in each direction make at least 64 bytes. The check uses at least
        // rather than exactly because other packets may also cross the line.
        assertTrue(ReportSession.instance.txBytes.get() >= up + 2 * 32);
        assertTrue(ReportSession.instance.rxBytes.get() >= down + 2 * 32);
        // The peer's first session saw exactly the two echo requests.
        assertEquals(2, standIns.peer.sessions.get(0).packetsIn.get());
    }

    /** Job 1 without an account: offline, the 10-minute login bootstrap lets the line start. */
    @Test
    public void bootstrapGraceConnectsAndEndsWhenItRunsOut() throws Exception {
        // Offline and never signed in, which is the case where the bootstrap grace is granted in
        // place of the login screen.
        internet(false);
        connectFromHome();
        assertEquals(app.getString(R.string.toast_login_granted), ShadowToast.getTextOfLatestToast());
        SharedPreferences bootstrap = TunnelFactory.loginPrefs(app);
        assertTrue(bootstrap.getBoolean("active", false));
        // connectedAt is stamped after the line is up, so the test waits for it before moving it
        // back.
        waitFor("connectedAt stamped", () -> bootstrap.getLong("connectedAt", 0L) > 0L);

        // Ten minutes later the grace is over: the wait task ends the line with its message.
        bootstrap.edit().putLong("connectedAt", System.currentTimeMillis() - 600_001L).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertClosed(services, standIns.peer);
        // Ending the grace also clears the active flag, so it cannot be reused.
        assertFalse(bootstrap.getBoolean("active", false));
        assertEquals(app.getString(R.string.auth_bootstrap_timeout),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Job 1 on the Wi-Fi tab (mode 5): the client takes the Wi-Fi network's default gateway, never
     * a loopback one; tests reach only loopback, so the gateway search ends in a discovery failure.
     */
    @Test
    public void wifiTabStartsGatewayClientAndRefusesLoopbackGateway() throws Exception {
        signIn();
        app.getSharedPreferences("CONFIG", 0).edit().putBoolean("vpnDisclosureAccepted", true).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network with id 100 and the Wi-Fi transport. Its link properties put
        // the default route through the loopback address.
        Network wifi = ShadowNetwork.newInstance(100);
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, capabilities);
        shadowOf(cm).setLinkProperties(wifi, wifiLink(InetAddress.getLoopbackAddress()));
        home();
        // Tab 1 holds the start_test button, and pressing it must select mode 5.
        activity.tabLayout.getTabAt(1).select();
        idle();
        assertTrue(activity.findViewById(R.id.start_test).performClick());
        assertEquals(5, HashUtils.readMode(app));
        services.deliverAll();
        // The loopback gateway is refused by its stage text, and the failure is then recorded with
        // "discovery" as its secondary reason.
        waitFor("gateway refused", () -> WifiGatewayTunnel.stage.contains("no physical Wi-Fi IPv4 gateway"));
        waitFor("failure recorded", () -> "discovery".equals(ReportSession.instance.lastFailure().secondary));
    }

    private static LinkProperties wifiLink(InetAddress gateway) throws Exception {
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.0.2.3"), 24));
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("0.0.0.0"), 0), gateway, "wlan0"));
        return link;
    }

    /** Job 2: refusals start nothing: no login, declined disclosure, declined consent, no quota. */
    @Test
    public void refusalsStartNothing() throws Exception {
        // Online without an account: the login screen.
        internet(true);
        // Online but not signed in, a click shows the login toast and opens LoginActivity instead
        // of connecting.
        MainFragment home = home();
        assertTrue(home.primaryButton.performClick());
        idle();
        assertEquals(app.getString(R.string.toast_please_login_bind), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Signed in, but the disclosure is declined, then consent is declined.
        signIn();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONSENT"));
        assertTrue(home.primaryButton.performClick());
        idle();
        AlertDialog disclosure = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button must leave vpnDisclosureAccepted unset, which is why the next click
        // shows the dialog again.
        assertTrue(disclosure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        idle();
        assertFalse(app.getSharedPreferences("CONFIG", 0).getBoolean("vpnDisclosureAccepted", false));
        assertTrue(home.primaryButton.performClick());
        idle();
        disclosure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled consent result must queue no service start and leave the state at 0.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(nextServiceStart());
        assertEquals(0, TunnelFactory.vpnManager.state);

        // The day's free time is used up: MainService refuses and the home screen says why.
        ShadowVpnService.setPrepareResult(null);
        EntitlementManager em = EntitlementManager.instance;
        // Recording all the remaining seconds uses up the day's allowance. The service is only
        // built, not created, and serves as the context argument.
        em.recordUsage(Robolectric.buildService(MainService.class).get(), em.remainingSeconds(app));
        assertTrue(home.primaryButton.performClick());
        // The app still queues a START; MainService itself refuses, stops itself and leaves the
        // quota dialog showing.
        services.deliverAll();
        assertTrue(shadowOf(services.get()).isStoppedBySelf());
        assertFalse(services.get().hasTunnel());
        AlertDialog quota = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(quota.isShowing());
        assertEquals(app.getString(R.string.airplane_mode_on), shadowOf(quota).getTitle().toString());
        assertEquals(app.getString(R.string.main_status_title_idle), home.statusTitle.getText().toString());
        // Nothing reached the peer within 200 ms.
        assertNull(standIns.peer.nextEvent(200L));
    }

    /** Job 3: disconnect from the home button and from the notification's toggle. */
    @Test
    public void homeButtonAndNotificationDisconnect() throws Exception {
        signIn();
        MainFragment home = connectFromHome();
        // The first disconnect comes from the home button; the line is then reconnected so the
        // notification toggle can be tried.
        assertTrue(home.primaryButton.performClick());
        assertClosed(services, standIns.peer);
        assertEquals(app.getString(R.string.main_status_title_idle), home.statusTitle.getText().toString());

        assertTrue(home.primaryButton.performClick());
        services.deliverAll();
        awaitConnected();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(42);
        // The notification's RemoteViews are inflated into a real view, so its toggle can be
        // clicked like a user would.
        View content = notification.contentView.apply(app, new FrameLayout(app));
        assertTrue(content.findViewById(R.id.notification_toggle).performClick());
        assertClosed(services, standIns.peer);
    }

    /** Job 4: the peer goes away and comes back: reconnect incident, then "recovered". */
    @Test
    public void peerLostThenBackReconnects() throws Exception {
        signIn();
        connectFromHome();
        assertNotNull(standIns.peer.awaitEvent("connected", 5_000L));
        // Stopping the peer drops the relay, and the line must move to state 1 and open an
        // incident.
        standIns.peer.stop();
        waitFor("reconnecting", () -> TunnelFactory.vpnManager.state == 1);
        String incident = services.get().incident.id;
        assertNotNull("reconnect incident opened", incident);
        assertEquals(app.getString(R.string.notification_status_reconnecting), notificationText(42).toString());

        // The peer comes back while the line retries (it gives up after eight failed opens).
        otherPeer = new PcPeer(null);
        // The relay name now points to otherPeer's listener, so a later retry reaches the new
        // peer.
        AdbReverse.map("gnirehtet", otherPeer.listenRelay(0));
        awaitConnected();
        waitFor("incident uploaded", () -> !standIns.diag.reports().isEmpty());
        // Once the incident is uploaded its id is cleared, and the outbox keeps a recovered event
        // keyed by the old id.
        assertNull(services.get().incident.id);
        assertTrue(app.getSharedPreferences("RECONNECT_INCIDENT_OUTBOX", 0)
                .contains("event_" + incident + "_recovered"));
        // Exactly one reconnect is counted for the whole drop and return.
        assertEquals(1, ReportSession.instance.reconnects.get());
        assertNotNull(otherPeer.awaitEvent("connected", 5_000L));
        ping(3);
    }

    /** Job 4: the peer never comes back: eight failed opens end the line with the failure text. */
    @Test
    public void peerGoneForGoodEndsTheLine() throws Exception {
        signIn();
        connectFromHome();
        // The relay name is unmapped before the peer stops, so no retry can find any listener.
        AdbReverse.unmap("gnirehtet");
        standIns.peer.stop();
        long deadline = System.currentTimeMillis() + 40_000L;
        Intent close;
        // Polls the start queue every 100 ms, idling the looper so the retry work posts its CLOSE.
        // It allows up to 40 s for the eight failed opens.
        while ((close = nextServiceStart()) == null) {
            assertTrue("gave up in time", System.currentTimeMillis() < deadline);
            Thread.sleep(100L);
            idle();
        }
        assertEquals("relay_refused", close.getStringExtra("disconnectCause"));
        services.deliver(close);
        assertEquals(0, TunnelFactory.vpnManager.state);
        // The failure the screens show: the phone's adb reverse entry is gone.
        assertEquals("adb_forwarding_unavailable", TunnelFactory.failureFromMessage(
                (String) ReportSession.instance.lastFailure().primary, "connect", false).executorService);
    }

    /** Job 5: the quota tick charges connected time and ends the line at zero. */
    @Test
    public void quotaTickStopsTheLineAtZero() throws Exception {
        signIn();
        connectFromHome();
        EntitlementManager em = EntitlementManager.instance;
        // Leaves exactly 2 seconds, so two one-second ticks reach zero.
        em.recordUsage(services.get(), em.remainingSeconds(app) - 2);
        assertEquals(2, em.remainingSeconds(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first tick charges one second and the line stays at state 2.
        assertEquals(1, em.remainingSeconds(app));
        assertEquals(2, TunnelFactory.vpnManager.state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second tick reaches zero, ends the line, sends a close to the peer and shows the
        // quota dialog.
        assertEquals(0, em.remainingSeconds(app));
        assertEquals(0, TunnelFactory.vpnManager.state);
        assertFalse(services.get().hasTunnel());
        AlertDialog quota = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(quota.isShowing());
        assertEquals(app.getString(R.string.airplane_mode_on), shadowOf(quota).getTitle().toString());
        assertNotNull(standIns.peer.awaitEvent("close", 5_000L));
    }

    /** Job 6: MainActivity's START, STOP and DEBUG_START intents drive the same paths. */
    @Test
    public void mainActivityIntentsStartAndStop() throws Exception {
        signIn();
        app.getSharedPreferences("CONFIG", 0).edit().putBoolean("vpnDisclosureAccepted", true).commit();
        // user_stopped is set beforehand so the test can see START clear it and STOP set it again.
        HashUtils.setUserStopped(app, true);
        // A route written without a prefix length is one host, IPv6 as well as IPv4.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.zalreza.START").putExtra("routes", new String[] {"fd00::1", "10.0.0.1"})).setup();
        activity = main.get();
        services.deliverAll();
        awaitConnected();
        assertFalse(app.getSharedPreferences("CONFIG", 0).getBoolean("user_stopped", true));

        main.newIntent(new Intent("com.zalreza.STOP"));
        assertClosed(services, standIns.peer);
        assertTrue(app.getSharedPreferences("CONFIG", 0).getBoolean("user_stopped", false));

        // Mode 3 is set first so the check after DEBUG_START shows that "adb" switched it to 1.
        HashUtils.setMode(app, 3);
        main.newIntent(new Intent("com.zalreza.DEBUG_START").putExtra("mode", "adb"));
        assertEquals(1, HashUtils.readMode(app));
        services.deliverAll();
        awaitConnected();
        assertNotNull(standIns.peer.awaitEvent("connected", 5_000L));
    }
}
