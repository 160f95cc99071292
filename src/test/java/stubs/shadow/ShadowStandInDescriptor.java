// Robolectric stand-in for a ParcelFileDescriptor that the Android host backs with a live device: the VPN
// TUN of VpnService.Builder.establish and the USB accessory of UsbManager.openAccessory. Such a descriptor
// (marked by attach()) returns the app end of a standin.SocketPair from getFileDescriptor() and ends the
// pair on close(); every other descriptor behaves as Robolectric's own ShadowParcelFileDescriptor.
package stubs.shadow;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

import standin.SocketPair;

@Implements(ParcelFileDescriptor.class)
public class ShadowStandInDescriptor extends ShadowParcelFileDescriptor {
    private SocketPair pair;
    private Runnable onClose;
    private ParcelFileDescriptor descriptor;

    /** A new descriptor whose file descriptor is the app end of {@code pair}. */
    public static ParcelFileDescriptor attach(SocketPair pair, Runnable onClose) throws IOException {
        File placeholder = File.createTempFile("standin", ".fd");
        placeholder.deleteOnExit();
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(placeholder,
                ParcelFileDescriptor.MODE_READ_WRITE);
        ShadowStandInDescriptor shadow = Shadow.extract(descriptor);
        shadow.pair = pair;
        shadow.onClose = onClose;
        shadow.descriptor = descriptor;
        return descriptor;
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        // An attached descriptor gives the pair's app end here, not the descriptor of the
        // placeholder file it was opened on, which a real ParcelFileDescriptor would give.
        return pair != null ? pair.appDescriptor : super.getFileDescriptor();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (pair == null) {
            super.close();
            return;
        }
        pair.close();
        if (onClose != null) {
            onClose.run();
        }
        // Only the placeholder file behind this descriptor and its close guard are left to release.
        RandomAccessFile placeholder = ReflectionHelpers.getField(this, "file");
        if (placeholder != null) {
            placeholder.close();
        }
        Object guard = ReflectionHelpers.getField(descriptor, "mGuard");
        if (guard != null) {
            ReflectionHelpers.callInstanceMethod(guard, "close");
        }
    }
}
