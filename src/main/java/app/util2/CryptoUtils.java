/*
 * An abstract request body defined by a content type, an optional length and a write step, plus
 * static helpers: OkHttp body factories, a random key, a file's SHA-256, and the mapping from a
 * failure record to text on screen. The failure helpers read the code, stage and title from a
 * CallDispatcher's executorService, readyAsyncCalls and runningAsyncCalls fields and cast each one
 * to String. Each helper skips a null view, so a caller can pass only the views it has.
 */
package app.util2;

import android.widget.TextView;

import com.zalreza.solbelia.R;

import app.io.BufferedSink;
import app.net.CallDispatcher;
import app.net.MediaType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Request body of the app's HTTP layer (FormBody extends it), with the static body factory, file
 * hashing, the cached key, and the helpers that show a connection failure record (built by
 * TunnelFactory.failure: executorService = code, readyAsyncCalls = stage, runningAsyncCalls =
 * title) in two text views.
 */
public abstract class CryptoUtils {
    /** Replaced by a fresh key when the pay page's certificate is refused. */
    public static volatile String cachedKey;

    /** Stages of a connection attempt in the order they are reached. */
    private static final List<String> STAGES = Arrays.asList(
            "discovery", "resolve", "connect", "handshake", "auth", "healthcheck", "relay", "tunnel");

    public abstract MediaType contentType();

    /** -1 when the length is not known in advance. */
    public long contentLength() throws IOException {
        // Subclasses that know their size in advance override this.
        return -1L;
    }

    public abstract void writeTo(BufferedSink sink) throws IOException;

    /**
     * The body for content with the given media type, sent as UTF-8 unless the media type names
     * another charset.
     */
    public static okhttp3.RequestBody createBody(MediaType mediaType, String content) {
        // Unwraps the OkHttp media type held by the app's MediaType; a null mediaType gives a body
        // with no content type.
        return okhttp3.RequestBody.create(mediaType == null ? null : mediaType.mediaType, content);
    }

    /** Same as createBody. */
    public static okhttp3.RequestBody toRequestBody(MediaType mediaType, String content) {
        return createBody(mediaType, content);
    }

    /** Same as createBody. */
    public static okhttp3.RequestBody createRequestBody(MediaType mediaType, String content) {
        return createBody(mediaType, content);
    }

    /** A new random key (32 hex digits). */
    public static String createKey() {
        // A random UUID without its four hyphens leaves exactly 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Lower-case hex SHA-256 of the file's bytes, or null for a null, missing or unreadable file.
     */
    public static String sha256(File file) {
        // isFile is false both for directories and for paths that do not exist, so both return
        // null before anything is read.
        if (file == null || !file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Reads in 8 KB blocks, so a large file is hashed without loading it whole.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest.digest()) {
                // Each byte gives two lower-case hex digits, high nibble first; the mask drops the
                // sign bits that >> copies in. Example: byte 0xAB, which is -85, gives 'a' and
                // then 'b'.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The string resource telling the user what to try for a failure code. */
    public static int adviceTextRes(String code) {
        // Codes are compared exactly, so a different case or an unlisted code gets the generic
        // advice.
        if (code == null) return R.string.failure_advice_unknown;
        switch (code) {
            case "pc_not_detected":
                return R.string.failure_advice_pc;
            case "usb_device_missing":
                return R.string.failure_advice_usb;
            case "permission_denied":
                return R.string.failure_advice_permission;
            case "connection_timeout":
            case "connection_interrupted":
            case "usb_io_error":
            case "connection_io_error":
                return R.string.failure_advice_unstable;
            case "connection_refused":
            case "adb_forwarding_unavailable":
                return R.string.failure_advice_refused;
            case "network_unreachable":
            case "gateway_unreachable":
            case "dns_resolution_failed":
                return R.string.failure_advice_network;
            case "protocol_error":
            case "authentication_failed":
                return R.string.failure_advice_version;
            case "app_process_failure":
            case "system_process_exit":
            case "process_exit_unknown":
                return R.string.failure_advice_process;
            default:
                return R.string.failure_advice_unknown;
        }
    }

    /**
     * Shows the failure's title in the first view and the advice for its code in the second. A
     * missing view is skipped.
     */
    public static void bindFailure(TextView titleView, TextView adviceView, CallDispatcher failure) {
        if (titleView != null) {
            // A title that is not a String throws ClassCastException here.
            titleView.setText((String) failure.runningAsyncCalls);
        }
        if (adviceView != null) {
            // setText with an int treats it as a string resource id, and adviceTextRes returns one
            // for every code, null included.
            adviceView.setText(adviceTextRes((String) failure.executorService));
        }
    }

    /**
     * Shows how far the attempt got as one filled bar per stage reached (an unknown stage shows
     * none), and the failure's title as the label. Example: stage "connect" gives "▮▮▮▯▯▯▯▯".
     */
    public static void bindFailureSignal(TextView bars, TextView label, CallDispatcher failure) {
        if (bars != null) {
            // indexOf gives -1 for null or an unlisted stage, so reached becomes 0 and every bar
            // stays empty; the last stage, "tunnel", fills all 8.
            int reached = STAGES.indexOf((String) failure.readyAsyncCalls) + 1;
            StringBuilder text = new StringBuilder(STAGES.size());
            for (int i = 0; i < STAGES.size(); i++) {
                text.append(i < reached ? '▮' : '▯');
            }
            bars.setText(text.toString());
        }
        if (label != null) {
            label.setText((String) failure.runningAsyncCalls);
        }
    }
}
