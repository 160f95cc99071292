/*
 * Tests the USB ways into the line (accessory, USB host, RNDIS), the hotspot listener on port
 * 41579 that gives each extra client its own channel, the ADB gateway service, and AoaMux's
 * framing. It reuses ConnectionJobsTest's Services runner and static helpers, so the checks read
 * the same shared state: vpnManager.state, ReportSession, and notifications 42 and 43. The
 * UsbStandIns settings are static, so setUp resets them and tearDown unplugs. The last test drives
 * AoaMux directly over a SocketPair with frames built by muxFrame.
 */
package com.zalreza.solbelia.net;

import static com.zalreza.solbelia.net.ConnectionJobsTest.assertClosed;
import static com.zalreza.solbelia.net.ConnectionJobsTest.awaitConnected;
import static com.zalreza.solbelia.net.ConnectionJobsTest.idle;
import static com.zalreza.solbelia.net.ConnectionJobsTest.notificationText;
import static com.zalreza.solbelia.net.ConnectionJobsTest.ping;
import static com.zalreza.solbelia.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;

import com.zalreza.solbelia.AccountJobsTest;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.StandIns;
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
import org.robolectric.shadows.ShadowVpnService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.aoa.AoaMux;
import app.aoa.HotspotForwarder;
import app.aoa.ReportSession;
import app.aoa.TunnelFrameCodec;
import app.aoa.UsbHostTunnel;
import app.util.HashUtils;
import standin.AdbReverse;
import standin.PcPeer;
import standin.SocketPair;
import stubs.shadow.ShadowStandInDescriptor;
import stubs.shadow.UsbStandIns;

/**
 * The USB ways to connect (accessory, USB host, RNDIS tethering), the hotspot port 41579 that
 * shares the link, and the ADB gateway service, against the stand-in PC peer behind the USB
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbJobsTest {
    private static final int HOTSPOT_PORT = 41579;

    private Application app;
    private StandIns standIns;
    private ActivityController<MainActivity> main;
    private final ConnectionJobsTest.Services services = new ConnectionJobsTest.Services();
    /**
     * Created only by the ADB gateway test; tearDown destroys it when it is still set.
     */
    private ServiceController<AdbGatewayService> gateway;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIns = AccountJobsTest.start(app);
        ConnectionJobsTest.resetSession();
        AccountJobsTest.signIn(app, standIns, AccountJobsTest.serverLogin(standIns, "usb@mail.example"));
        app.getSharedPreferences("CONFIG", 0).edit().putBoolean("vpnDisclosureAccepted", true).commit();
        ShadowVpnService.setPrepareResult(null);
        // Permission requests are granted without any UI. The counter starts at 0 so the host test
        // can require exactly one request.
        UsbStandIns.autoGrant = true;
        UsbStandIns.permissionRequests = 0;
    }

    @After
    public void tearDown() {
        // Services are stopped before the gateway, the activity and the USB unplug, and standIns
        // goes last.
        services.destroy();
        if (gateway != null) {
            gateway.destroy();
        }
        if (main != null) {
            main.get().finish();
        }
        UsbStandIns.unplug(app);
        standIns.stop();
        ConnectionJobsTest.resetSession();
    }

    private void launch(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
    }

    /** The accessory is plugged in: Android launches MainActivity, which starts the line (AOA). */
    private void connectAccessory() throws Exception {
        UsbStandIns.plugAccessory(app, standIns.peer, true);
        // The attach intent alone must select mode 2 and queue the START.
        launch(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED));
        assertEquals(2, HashUtils.readMode(app));
        services.deliverAll();
        awaitConnected();
    }

    private static Socket hotspotClient() throws IOException {
        Socket client = new Socket();
        // The 3 s connect and 5 s read timeouts make a silent listener fail the test rather than
        // hang it.
        client.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), HOTSPOT_PORT), 3_000);
        client.setSoTimeout(5_000);
        return client;
    }

    /** A hotspot client's relay handshake: the computer's client id, then its identity record. */
    private static int handshake(Socket client, String model) throws IOException {
        // The phone speaks first with a 4-byte big-endian client id. The reply is the identity
        // record, the literal prefix followed by the model name, passed through
        // TunnelFrameCodec.encrypt.
        int clientId = new DataInputStream(client.getInputStream()).readInt();
        byte[] identity = ("FCIDa" + model).getBytes(StandardCharsets.UTF_8);
        client.getOutputStream().write(TunnelFrameCodec.encrypt(identity, identity.length));
        return clientId;
    }

    /**
     * Nobody is served on the hotspot port: refused, or (while the closed listener's accept thread
     * is still being woken) accepted and dropped at once.
     */
    private static void assertNotServed() {
        try (Socket client = hotspotClient()) {
            // Accepted and closed reads -1 and passes, refused or reset lands in the catch, and
            // any data byte fails.
            assertEquals(-1, client.getInputStream().read());
        } catch (IOException expected) {
            // Refused or reset: nothing listens.
        }
    }

    // ---- jobs ------------------------------------------------------------------------------

    /** Job 1: an attached accessory starts the line: HELLO, client id, frames, CLOSE at the end. */
    @Test
    public void accessoryConnectsAndClosesOverAoa() throws Exception {
        connectAccessory();
        assertNotNull(standIns.peer.awaitEvent("hello", 5_000L));
        assertNotNull(standIns.peer.awaitEvent("session aoa ch=0", 5_000L));
        ping(1);
        // READY is read from the accessory host's state after traffic has flowed on channel 0.
        waitFor("READY", () -> UsbStandIns.accessoryHost.ready);

        main.newIntent(new Intent("com.zalreza.STOP"));
        assertClosed(services, standIns.peer);
        // Closing the line also closes channel 0 at the accessory layer.
        assertNotNull(standIns.peer.awaitEvent("aoa-close ch=0", 5_000L));
    }

    /** Job 2: USB host mode: the vendor device is opened once the user grants permission. */
    @Test
    public void usbHostConnectsAfterPermission() throws Exception {
        UsbStandIns.plugDevice(app, standIns.peer, false);
        launch(new Intent("com.zalreza.DEBUG_START").putExtra("mode", "host"));
        services.deliverAll();
        awaitConnected();
        // Host mode must ask for USB permission exactly once before the device is opened.
        assertEquals(1, UsbStandIns.permissionRequests);
        assertNotNull(standIns.peer.awaitEvent("session usb", 5_000L));
        ping(1);
        main.newIntent(new Intent("com.zalreza.STOP"));
        assertClosed(services, standIns.peer);
    }

    /** Job 3: RNDIS: the computer dials the phone's tethering address. */
    @Test
    public void rndisConnectsWhenTheComputerDials() throws Exception {
        // Binding the tethering listener to loopback lets the PcPeer dial it from the test.
        app.getSharedPreferences("CONFIG", 0).edit().putString("rndis_bind_host", "127.0.0.1").commit();
        launch(new Intent("com.zalreza.DEBUG_START").putExtra("mode", "rndis"));
        services.deliverAll();
        standIns.peer.dial("127.0.0.1", PcPeer.RNDIS_PORT, 10_000L);
        awaitConnected();
        ping(1);
        // Its hotspot fan-out is not marked exposed, so it listens on loopback only.
        waitFor("fan-out", () -> UsbHostTunnel.INSTANCE.inEndpointOrActiveForwarder != null);
        HotspotForwarder fanOut = (HotspotForwarder) UsbHostTunnel.INSTANCE.inEndpointOrActiveForwarder;
        // The fan-out's first guarded closeable is its server socket, and that socket must be
        // bound to loopback.
        assertTrue(((ServerSocket) fanOut.guard.closeables.iterator().next()).getInetAddress().isLoopbackAddress());
        main.newIntent(new Intent("com.zalreza.STOP"));
        assertClosed(services, standIns.peer);
    }

    /** Job 4: each hotspot client gets its own AOA channel; closing either end closes the other. */
    @Test
    public void hotspotClientsGetTheirOwnChannel() throws Exception {
        connectAccessory();
        Socket first = hotspotClient();
        int id = handshake(first, "PhoneB");
        // The first hotspot client gets channel 1, and its identity reaches the peer tagged with
        // the client id the phone sent.
        assertNotNull(standIns.peer.awaitEvent("aoa-open ch=1", 5_000L));
        assertNotNull(standIns.peer.awaitEvent("identity #" + id + " PhoneB", 5_000L));
        first.close();
        assertNotNull(standIns.peer.awaitEvent("aoa-close ch=1", 5_000L));

        Socket second = hotspotClient();
        int secondId = handshake(second, "PhoneC");
        assertNotNull(standIns.peer.awaitEvent("identity #" + secondId, 5_000L));
        // Closing the peer's link for the second client must make the phone close that socket, so
        // the read returns -1.
        for (PcPeer.Session session : standIns.peer.sessions) {
            if (session.clientId == secondId) {
                session.link.close();
            }
        }
        assertEquals(-1, second.getInputStream().read());
        second.close();
        // Both hotspot clients are counted as handled connections.
        assertEquals(2, ReportSession.instance.handledConnections.get());
    }

    /** Job 5: the ADB gateway shares the relay, pauses from the home panel, stops on unplug. */
    @Test
    public void adbGatewaySharesPausesAndStops() throws Exception {
        // The gateway relays to the port the relay name is mapped to.
        app.getSharedPreferences("CONFIG", 0).edit()
                .putInt("pc_relay_port", AdbReverse.lookup("gnirehtet")).commit();
        // The sticky USB state says USB and adb are connected; the unplug broadcast later replaces
        // it.
        app.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE")
                .putExtra("connected", true).putExtra("adb", true));
        // Started with a 60 s lease, and the notification then shows the forwarding text.
        gateway = Robolectric.buildService(AdbGatewayService.class,
                new Intent(AdbGatewayService.ACTION_START).putExtra(AdbGatewayService.EXTRA_LEASE_MS, 60_000L))
                .create().startCommand(0, 1);
        idle();
        assertEquals(app.getString(R.string.adb_gateway_forwarding), notificationText(43).toString());
        Socket client = hotspotClient();
        // The first gateway client is given client id 1.
        assertEquals(1, new DataInputStream(client.getInputStream()).readInt());
        assertNotNull(standIns.peer.awaitEvent("session relay", 5_000L));
        client.close();

        launch(new Intent());
        MainFragment home = (MainFragment) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertEquals(View.VISIBLE, home.tetherPanel.getVisibility());
        assertEquals(app.getString(R.string.adb_gateway_forwarding), home.pcNameText.getText().toString());
        // Toggling pauses the gateway, updating the panel and notification 43 and closing the
        // listener; toggling again resumes forwarding.
        assertTrue(home.toggleButton.performClick());
        idle();
        assertEquals(app.getString(R.string.adb_gateway_paused), home.pcNameText.getText().toString());
        assertEquals(app.getString(R.string.adb_gateway_paused), notificationText(43).toString());
        assertNotServed();
        assertTrue(home.toggleButton.performClick());
        idle();
        assertEquals(app.getString(R.string.adb_gateway_forwarding), home.pcNameText.getText().toString());

        app.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        idle();
        // The USB disconnect makes the gateway stop itself and close its listener. Destroying it
        // then removes notification 43 and leaves the stored state disabled.
        assertTrue(shadowOf(gateway.get()).isStoppedBySelf());
        assertNotServed();
        gateway.destroy();
        gateway = null;
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(43));
        assertFalse(AdbGatewayService.getGatewayState(app).enabled);
    }

    /**
     * The HELLO answer rule of the AOA mux: channel-0 data counts only after the host echoed this
     * session's nonce (a stale answer and data before it are dropped); the reader finds the frame
     * marker after stray bytes; a host CLOSE on channel 0 ends the mux.
     */
    @Test
    public void muxArmsOnlyOnItsOwnHelloAnswer() throws Exception {
        SocketPair pair = new SocketPair();
        AoaMux mux = new AoaMux(ShadowStandInDescriptor.attach(pair, null));
        try {
            mux.start();
            InputStream fromPhone = pair.deviceInput();
            OutputStream toPhone = pair.deviceOutput();
            byte[] hello = new byte[11];
            // The HELLO is 11 bytes: a 7-byte header in muxFrame's layout, with type 4 at index 4,
            // then a 4-byte nonce at indexes 7 to 10.
            new DataInputStream(fromPhone).readFully(hello);
            assertEquals(0xF5, hello[0] & 0xff);
            assertEquals(4, hello[4]);
            byte[] nonce = Arrays.copyOfRange(hello, 7, 11);
            byte[] stale = nonce.clone();
            // Flipping one bit makes an answer that belongs to another session.
            stale[3] ^= 1;
            muxFrame(toPhone, 0, 4, stale);
            // The stale answer and this data are dropped. The stray bytes include a lone 0xF5 that
            // the reader must skip before the real answer. Only the data sent after the real
            // answer counts, so the client id is 7, not 9.
            muxFrame(toPhone, 0, 0, new byte[] {0, 0, 0, 9});
            toPhone.write(new byte[] {0x11, (byte) 0xF5, 0x22});
            muxFrame(toPhone, 0, 4, nonce);
            muxFrame(toPhone, 0, 0, new byte[] {0, 0, 0, 7});
            assertEquals(7, mux.awaitClientId(mux.queue));
            assertTrue(mux.armed);

            // An empty type-2 frame on channel 0 is the host's CLOSE.
            muxFrame(toPhone, 0, 2, new byte[0]);
            waitFor("mux closed", () -> mux.closed);
            assertTrue(mux.lastReadError.contains("AOA host closed the session"));
        } finally {
            mux.close();
            pair.close();
        }

        // A HELLO that cannot be sent ends the new session and closes its descriptor.
        SocketPair deaf = new SocketPair();
        // With the device side unable to read, start must throw, mark the mux closed and close the
        // pair.
        deaf.device.shutdownInput();
        AoaMux failed = new AoaMux(ShadowStandInDescriptor.attach(deaf, null));
        try {
            failed.start();
            fail("HELLO written to a device that reads nothing");
        } catch (IOException expected) {
            assertTrue(failed.closed);
            assertTrue(deaf.isClosed());
        } finally {
            deaf.device.close();
        }
    }

    private static void muxFrame(OutputStream out, int channel, int type, byte[] payload) throws IOException {
        // Header layout: two marker bytes, the channel as 16-bit little-endian, the type byte, and
        // the payload length as 16-bit little-endian, followed by the payload.
        byte[] frame = {(byte) 0xF5, (byte) 0xA5, (byte) channel, (byte) (channel >> 8), (byte) type,
                (byte) payload.length, (byte) (payload.length >> 8)};
        out.write(frame);
        out.write(payload);
    }
}
