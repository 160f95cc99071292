// Test-side wiring of the USB stand-ins (ShadowUsbStandInManager, ShadowUsbStandInConnection): which
// standin.PcPeer plays the computer behind an attached USB accessory (AOA: the phone is the accessory) or
// behind a vendor-class USB device (the phone is the USB host), and how the permission dialog answers.
package stubs.shadow;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import standin.PcPeer;
import standin.SocketPair;

/** plugAccessory / plugDevice / unplug, and the permission answer. */
public final class UsbStandIns {
    public static volatile PcPeer accessoryPeer;
    public static volatile PcPeer.AoaHost accessoryHost;
    /** The open accessory's descriptor pair: unplug ends it, as a real detach does. */
    public static volatile SocketPair accessoryPair;
    public static volatile PcPeer devicePeer;
    public static volatile PcPeer.UsbLink deviceLink;
    /** What the permission dialog answers; counted in permissionRequests. */
    public static volatile boolean autoGrant = true;
    public static volatile int permissionRequests;

    private UsbStandIns() {
    }

    /** Attaches an accessory (the computer in AOA mode) played by {@code peer}. */
    public static UsbAccessory plugAccessory(Context context, PcPeer peer, boolean granted) {
        accessoryPeer = peer;
        UsbAccessory accessory = new UsbAccessory("SolbeLia", "Computer", "AOA host stand-in", "1.0",
                "", "standin-aoa");
        ShadowUsbManager usb = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
        usb.setAttachedUsbAccessory(accessory);
        if (granted) {
            usb.grantPermission(accessory);
        }
        return accessory;
    }

    /**
     * Attaches a vendor-class (0xFF) device with one bulk IN and one bulk OUT endpoint, played by
     * {@code peer}.
     */
    public static UsbDevice plugDevice(Context context, PcPeer peer, boolean granted) {
        devicePeer = peer;
        UsbInterface vendor = new UsbInterface(0, 0, "relay", 0xFF, 0, 0);
        vendor.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "relay", 0, 250);
        configuration.setInterfaces(new UsbInterface[] {vendor});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18d1, 0x4ee7, 0, 0, 0,
                "SolbeLia", "Computer", "1.0", new UsbConfiguration[] {configuration}, "standin-usb",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "standin-usb";
                    }
                });
        ShadowUsbManager usb = Shadow.extract((UsbManager) context.getSystemService(Context.USB_SERVICE));
        usb.addOrUpdateUsbDevice(device, granted);
        return device;
    }

    public static void unplug(Context context) {
        ShadowUsbManager usb = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
        usb.setAttachedUsbAccessory(null);
        if (accessoryPair != null) {
            accessoryPair.close();
        }
        if (deviceLink != null) {
            deviceLink.close();
        }
        accessoryPeer = null;
        accessoryHost = null;
        accessoryPair = null;
        devicePeer = null;
        deviceLink = null;
    }
}
