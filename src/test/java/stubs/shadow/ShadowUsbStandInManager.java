// Robolectric stand-in for the USB hardware behind android.hardware.usb.UsbManager, on top of Robolectric's
// own ShadowUsbManager (attached accessory, device list, permissions): openAccessory() returns a live
// accessory descriptor whose other end is the AOA host side of a standin.PcPeer (UsbStandIns.plugAccessory),
// openDevice() gives a connection whose bulk endpoints lead to the PcPeer's USB device link
// (UsbStandIns.plugDevice), and requestPermission() answers the app's permission broadcast the way the
// system dialog would, granting when UsbStandIns.autoGrant is set.
package stubs.shadow;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.BufferedInputStream;
import java.io.IOException;

import standin.PcPeer;
import standin.SocketPair;

@Implements(UsbManager.class)
public class ShadowUsbStandInManager extends ShadowUsbManager {

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        PcPeer peer = UsbStandIns.accessoryPeer;
        if (peer == null) {
            return null;
        }
        try {
            SocketPair pair = new SocketPair();
            UsbStandIns.accessoryPair = pair;
            UsbStandIns.accessoryHost = peer.aoaHost(new BufferedInputStream(pair.deviceInput()),
                    pair.deviceOutput());
            return ShadowStandInDescriptor.attach(pair, null);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        PcPeer peer = UsbStandIns.devicePeer;
        if (peer == null) {
            return null;
        }
        UsbDeviceConnection connection = super.openDevice(device);
        ShadowUsbStandInConnection shadow = Shadow.extract(connection);
        shadow.link = peer.usbDevice();
        UsbStandIns.deviceLink = shadow.link;
        return connection;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        UsbStandIns.permissionRequests++;
        if (UsbStandIns.autoGrant) {
            grantPermission(device);
        }
        // The answer is sent at once and carries autoGrant even when permission was granted
        // earlier, whereas Android reports an existing grant as granted without showing a dialog.
        answer(pendingIntent, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    @Implementation
    protected void requestPermission(UsbAccessory accessory, PendingIntent pendingIntent) {
        UsbStandIns.permissionRequests++;
        if (UsbStandIns.autoGrant) {
            grantPermission(accessory);
        }
        answer(pendingIntent, new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
    }

    private static void answer(PendingIntent pendingIntent, Intent extras) {
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0,
                    extras.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, UsbStandIns.autoGrant));
        } catch (PendingIntent.CanceledException ignored) {
            // The app no longer waits for the answer.
        }
    }
}
