/*
 * Implements a Tunnel over a USB host connection. open picks the first interface of USB class
 * 0xFF, which is vendor-specific, that has bulk IN and OUT endpoints, claims it, reads a 4-byte
 * client id, and then builds a RelayReader. read decodes frames through TunnelFrameCodec, and
 * write sends encrypted frames with bulk transfers. The single INSTANCE also supervises hotspot
 * forwarders: attach and detach calls store the main service, the ADB gateway and their forwarders
 * in the same five fields, then call refreshState to stop an unwanted forwarder and start the
 * wanted one. Each field's type depends on which role last wrote it, and every reader casts
 * accordingly.
 */
package app.aoa;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import app.adb.AdbStatus;
import app.common.ObjectHolder;
import app.log.Log2;
import app.relay.RelayReader;
import app.usb.UsbPermissionHelper;

import com.zalreza.solbelia.net.AdbGatewayService;
import com.zalreza.solbelia.net.MainService;

import java.io.IOException;
import java.util.Map;

/**
 * Host-mode tunnel over the bulk endpoints of a vendor-specific USB
 * interface. The shared {@link #INSTANCE} also decides which hotspot
 * forwarder runs for the main service or the ADB gateway; for that role it
 * reuses the same fields, as their names say.
 */
public final class UsbHostTunnel implements Tunnel {

    /**
     * The synchronized attach and detach methods lock on this shared instance.
     */
    public static final UsbHostTunnel INSTANCE = new UsbHostTunnel();

    /**
     * Set by attachAdb to the gateway service; open uses it to reach system services, and
     * detachAdb compares it by identity.
     */
    public Context context;
    // Tunnel: the open UsbDeviceConnection. Supervisor: the ADB gateway's forwarder.
    public Object connectionOrGatewayForwarder;
    // Tunnel: the claimed UsbInterface. Supervisor: the main service's forwarder.
    public Object interfaceOrServiceForwarder;
    // Tunnel: the bulk IN endpoint. Supervisor: the forwarder currently running.
    public Object inEndpointOrActiveForwarder;
    // Tunnel: the bulk OUT endpoint. Supervisor: the holder of the ADB gateway service.
    public Object outEndpointOrGateway;
    // Tunnel: the frame reader. Supervisor: the attached MainService.
    public Object readerOrService;

    /**
     * Scans the endpoints in index order and returns the first bulk endpoint with the given
     * direction, or null when there is none.
     */
    public static UsbEndpoint findBulkEndpoint(UsbInterface iface, int direction) {
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == direction) {
                return ep;
            }
        }
        return null;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Needs a successful open, which is the point where this field becomes the RelayReader.
        return TunnelFrameCodec.readFrame((RelayReader) readerOrService, buffer);
    }

    @Override
    public void write(byte[] payload, int length) throws IOException {
        // The encrypted frame length can differ from length, so the loop below sends the whole
        // frame rather than length bytes.
        byte[] frame = TunnelFrameCodec.encrypt(payload, length);
        UsbDeviceConnection conn = (UsbDeviceConnection) connectionOrGatewayForwarder;
        int total = 0;
        while (total < frame.length) {
            // A bulk transfer may move fewer bytes than asked, so the offset advances by n. For a
            // 1000-byte frame, a first call returning 512 makes the next call send 488 bytes from
            // offset 512. Each call has a 5000 ms timeout.
            int n = conn.bulkTransfer((UsbEndpoint) outEndpointOrGateway, frame, total, frame.length - total, 5000);
            if (n < 0) {
                throw new IOException("bulkTransfer OUT failed at offset " + total);
            }
            total += n;
        }
    }

    @Override
    public void close() {
        // The interface is released before the connection closes; the stored fields are left as
        // they are.
        UsbDeviceConnection connection = (UsbDeviceConnection) connectionOrGatewayForwarder;
        if (connection != null) {
            UsbInterface usbInterface = (UsbInterface) interfaceOrServiceForwarder;
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
    }

    @Override
    public void reset() {
        // Reset only closes, so the tunnel must be opened again before use.
        close();
    }

    /** Guarded: only the still-current service may overwrite the forwarder. */
    public synchronized void attachForwarder(MainService svc, HotspotForwarder fwd) {
        // Identity check: a service that has already been detached or replaced cannot overwrite
        // the current forwarder.
        if (readerOrService != svc) return; // stale service, ignore
        interfaceOrServiceForwarder = fwd;
        refreshState();
    }

    @Override
    public void open() {
        // open declares no checked exceptions, so every failure below, including each IOException,
        // is rethrown unchanged through sneakyThrow.
        try {
            Context ctx = context;
            UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                throw new IOException("USB service unavailable");
            }

            Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList == null || deviceList.isEmpty()) {
                throw new IOException("No USB device attached");
            }
            UsbDevice device = null;
            UsbInterface iface = null;
            // Take the first vendor-specific interface that has both a bulk IN
            // and a bulk OUT endpoint.
            outer:
            for (UsbDevice candidate : deviceList.values()) {
                // When several devices qualify, the iteration order of the device map's values
                // decides which one wins.
                for (int i = 0; i < candidate.getInterfaceCount(); i++) {
                    UsbInterface ui = candidate.getInterface(i);
                    if (ui.getInterfaceClass() == 0xFF) {
                        if (findBulkEndpoint(ui, UsbConstants.USB_DIR_IN) != null
                                && findBulkEndpoint(ui, UsbConstants.USB_DIR_OUT) != null) {
                            device = candidate;
                            iface = ui;
                            break outer;
                        }
                    }
                }
            }
            if (device == null) {
                throw new IOException("No compatible USB device (vendor-spec class with bulk IN/OUT) found");
            }

            // Without permission, a request is sent through a package-scoped broadcast
            // PendingIntent, made mutable so the system can add its result extras. open then
            // fails, so it must be called again after the grant.
            if (!usbManager.hasPermission(device)) {
                usbManager.requestPermission(device, PendingIntent.getBroadcast(ctx, 0,
                        new Intent(UsbPermissionHelper.ACTION).setPackage(ctx.getPackageName()),
                        PendingIntent.FLAG_MUTABLE));
                throw new IOException("USB device permission pending");
            }

            UsbDeviceConnection conn = usbManager.openDevice(device);
            connectionOrGatewayForwarder = conn;
            if (conn == null) {
                throw new IOException("openDevice returned null");
            }
            // On a failed claim, the connection is closed and the field cleared so that close()
            // will not touch a dead connection.
            if (!conn.claimInterface(iface, true)) {
                conn.close();
                connectionOrGatewayForwarder = null;
                throw new IOException("claimInterface failed");
            }

            interfaceOrServiceForwarder = iface;
            // These lookups cannot return null, because the search above accepted only an
            // interface with both bulk directions.
            inEndpointOrActiveForwarder = findBulkEndpoint(iface, UsbConstants.USB_DIR_IN);
            outEndpointOrGateway = findBulkEndpoint(iface, UsbConstants.USB_DIR_OUT);
            Log2.info(null, "HostTunnel",
                    "Host mode device opened: vid=" + device.getVendorId() + " pid=" + device.getProductId());

            byte[] clientIdBytes = new byte[4];
            int total = 0;
            // Loops until exactly four client-id bytes have arrived, resuming at the offset after
            // each short read.
            while (total < 4) {
                int n = conn.bulkTransfer((UsbEndpoint) inEndpointOrActiveForwarder, clientIdBytes, total, 4 - total, 5000);
                if (n < 0) {
                    throw new IOException("bulkTransfer IN failed reading clientId");
                }
                total += n;
            }
            Log2.info(null, "HostTunnel",
                    "Got relay clientId #"
                            + ((clientIdBytes[0] & 0xff) << 24
                            | (clientIdBytes[1] & 0xff) << 16
                            | (clientIdBytes[2] & 0xff) << 8
                            | (clientIdBytes[3] & 0xff)));

            // The reader is installed only after the handshake succeeds, and read() depends on it.
            readerOrService = new RelayReader(2, this);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Works out which forwarder should run, stops a stale one, starts the
     * wanted one and refreshes the ADB gateway's notification.
     */
    public void refreshState() {
        // An attached main service takes priority: its forwarder becomes the target, even when
        // that forwarder is null.
        MainService svc = (MainService) readerOrService;
        HotspotForwarder target;
        if (svc != null) {
            target = (HotspotForwarder) interfaceOrServiceForwarder;
        } else {
            ObjectHolder gateway = (ObjectHolder) outEndpointOrGateway;
            if (gateway != null) {
                long now = SystemClock.elapsedRealtime();
                AdbGatewayService adb = (AdbGatewayService) gateway.value;
                // The gateway's forwarder is wanted only while all of these hold: the device-mode
                // deadline has not passed, the "confirm" preference is true, the gateway is not
                // blocked, USB ADB is connected, and the ADB state is not 5.
                if (now < adb.deviceModeDeadline && adb.getSharedPreferences("CONFIG", 0).getBoolean("confirm", false)
                        && !AdbGatewayService.isBlocked(adb) && adb.isUsbAdbConnected()
                        && AdbStatus.getState(adb) != 5) {
                    target = (HotspotForwarder) connectionOrGatewayForwarder;
                } else {
                    target = null;
                }
            } else {
                target = null;
            }
        }
        HotspotForwarder current = (HotspotForwarder) inEndpointOrActiveForwarder;
        // The running forwarder is stopped when it is no longer the target or has already stopped
        // itself; for example, detaching the service with no gateway sets the target to null,
        // which stops it.
        if (current != null && (current != target || !current.running)) {
            // Locks the forwarder's own monitor, the one its synchronized start and configFor use,
            // so configFor sees the ended session and returns null.
            synchronized (current) {
                current.running = false;
                current.guard.endSession();
                ReportSession.instance.removeForwarder(current);
                Log2.info(null, "HotspotForwarder", "HotspotForwarder stopped");
            }
            inEndpointOrActiveForwarder = null;
        }
        // A forwarder is started only into an empty slot. If start fails, the slot stays null and
        // the next refresh tries again.
        if (target != null && inEndpointOrActiveForwarder == null && target.start()) {
            inEndpointOrActiveForwarder = target;
        }
        ObjectHolder gateway = (ObjectHolder) outEndpointOrGateway;
        if (gateway != null) {
            MainService attached = (MainService) readerOrService;
            // usbConnected is true only when no service is attached and the active forwarder is
            // the gateway's own.
            boolean wantedAdb = attached == null
                    && inEndpointOrActiveForwarder == connectionOrGatewayForwarder;
            boolean serviceAttached = attached != null;
            AdbGatewayService adb = (AdbGatewayService) gateway.value;
            adb.usbConnected = wantedAdb;
            adb.sharingActive = serviceAttached;
            ((NotificationManager) adb.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(AdbGatewayService.NOTIFICATION_ID, adb.buildNotification());
        }
    }

    /** The ADB gateway is up: its forwarder may run while no MainService is attached. */
    public synchronized void attachAdb(AdbGatewayService adb, HotspotForwarder forwarder) {
        // Replaces any earlier gateway wiring; refreshState then stops whichever running forwarder
        // no longer matches the new target.
        context = adb;
        connectionOrGatewayForwarder = forwarder;
        outEndpointOrGateway = new ObjectHolder(adb);
        refreshState();
    }

    /** The ADB gateway is going away: drop its wiring. */
    public synchronized void detachAdb(Object adb) {
        // Identity check: a detach from a gateway that has already been replaced leaves the
        // current wiring untouched.
        if (context != adb) return; // not the currently-attached gateway
        context = null;
        connectionOrGatewayForwarder = null;
        outEndpointOrGateway = null;
        refreshState();
    }

    /** MainService going away: drop its wiring. */
    public synchronized void detachService(MainService svc) {
        // Identity check: only the currently attached service can clear the service wiring.
        if (readerOrService != svc) return; // not the currently-attached service
        readerOrService = null;
        interfaceOrServiceForwarder = null;
        refreshState();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is rethrown
        // as is. The RuntimeException return type lets callers write throw sneakyThrow(e); the
        // method never returns normally.
        throw (T) thrown;
    }
}
