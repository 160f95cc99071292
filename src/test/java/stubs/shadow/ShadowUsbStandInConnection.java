// Robolectric stand-in for the bulk endpoints of a USB device the phone hosts: Robolectric's own
// ShadowUsbDeviceConnection treats every bulk transfer as outgoing, so this one sends OUT transfers to the
// stand-in device (standin.PcPeer.UsbLink) and serves IN transfers from what the device sends, waiting up to
// the transfer timeout and failing with -1 when nothing came, as the hardware does.
package stubs.shadow;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import standin.PcPeer;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbStandInConnection extends ShadowUsbDeviceConnection {
    /** The device behind this connection; null means no device (transfers fail). */
    public PcPeer.UsbLink link;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (link == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return link.hostRead(buffer, offset, length, timeout);
        }
        // OUT transfers ignore the timeout here, whereas Android's bulkTransfer gives up once it
        // passes.
        return link.hostWrite(buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
