/*
 * Turns packets into self-delimiting frames and back, using one process-wide key shared by all
 * callers. encrypt builds a whole frame in a fresh array. readFrame resynchronises on the magic,
 * checks the header, copies or decrypts the body, and finally checks that the result is an IPv4
 * packet or a tunnel record. Each call reads the key once into a local, so a setSecret that runs
 * while a frame is in progress cannot switch keys between the mode check and the cipher.
 */
package app.aoa;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import aoa.AoaRuntime;

/**
 * Frames one packet (an IPv4 packet from the TUN, or an identity / control record) for a tunnel
 * byte stream, and reads such frames back. A frame is:
 * <pre>
 *   0xC7 0x1D    sync magic
 *   flags        0 = plaintext, 1 = AES-256-GCM
 *   length       u16 big-endian, length of the body
 *   body         plaintext: the packet
 *                AES-GCM: 12-byte random nonce, ciphertext, 16-byte tag (the 5 header bytes are
 *                the associated data)
 * </pre>
 * Key: none is built into the app. It is the SHA-256 of the pairing secret stored under the
 * CONFIG preference {@code tunnel_secret} (the same secret is given to the computer-side peer),
 * loaded by {@link #loadSecret} when a forwarder starts. Without a secret both ends use plaintext
 * frames; an end holding a key refuses plaintext frames and an end without one refuses encrypted
 * ones, so a mismatch fails at the first frame instead of passing garbage.
 */
public final class TunnelFrameCodec {
    public static final int MAGIC_0 = 0xC7;
    public static final int MAGIC_1 = 0x1D;
    public static final int FLAG_PLAIN = 0;
    public static final int FLAG_AES_GCM = 1;
    /**
     * Two magic bytes, one flags byte and a two-byte length.
     */
    public static final int HEADER = 5;
    public static final int NONCE = 12;
    public static final int TAG = 16;
    /** The TUN MTU: the largest packet a frame carries. */
    public static final int MAX_PACKET = 16384;
    /**
     * The largest body readFrame accepts is 16384 + 12 + 16 = 16412, the encrypted form of a
     * full-size packet, which fits the u16 length field.
     */
    public static final int MAX_BODY = MAX_PACKET + NONCE + TAG;
    /** ASCII "FCIDa": the identity record a Wi-Fi gateway client sends first, then its model. */
    public static final byte[] IDENTITY = {0x46, 0x43, 0x49, 0x44, 0x61};

    /**
     * One shared generator draws every frame's nonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Volatile, so a key set on one thread is seen by the pump threads; null means plaintext mode.
     */
    private static volatile SecretKeySpec key;

    private TunnelFrameCodec() {
    }

    /** Reads CONFIG tunnel_secret; an empty or missing secret selects plaintext frames. */
    public static void loadSecret(Context context) {
        // Each call replaces the key, so loading again after the preference changes switches modes
        // for the next frame in either direction.
        setSecret(context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE)
                .getString("tunnel_secret", null));
    }

    public static void setSecret(String secret) {
        if (secret == null || secret.isEmpty()) {
            key = null;
            return;
        }
        try {
            // Hashing gives 32 bytes whatever the secret's length, which is exactly the AES-256
            // key size.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(secret.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            // Java platforms are required to provide SHA-256, so its absence is raised as an
            // unchecked failure rather than an IOException.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    public static boolean isEncrypted() {
        return key != null;
    }

    /** Returns one complete frame carrying the first {@code length} bytes of {@code data}. */
    public static byte[] encrypt(byte[] data, int length) throws IOException {
        // Zero-length and oversized packets are rejected before any allocation, so a bad length
        // never produces a frame the peer would refuse.
        if (length <= 0 || length > MAX_PACKET) {
            throw new IOException("invalid tunnel packet: length " + length);
        }
        SecretKeySpec current = key;
        if (current == null) {
            byte[] frame = new byte[HEADER + length];
            writeHeader(frame, FLAG_PLAIN, length);
            System.arraycopy(data, 0, frame, HEADER, length);
            return frame;
        }
        // Example: a 1500-byte packet gives a body of 12 + 1500 + 16 = 1528 bytes and a 1533-byte
        // frame whose header bytes are C7 1D 01 05 F8.
        int bodyLength = NONCE + length + TAG;
        byte[] frame = new byte[HEADER + bodyLength];
        // The header is written before encrypting because its five bytes are the associated data
        // the tag covers; a flags or length byte changed in transit then fails authentication.
        writeHeader(frame, FLAG_AES_GCM, bodyLength);
        byte[] nonce = new byte[NONCE];
        // Each frame gets a fresh random nonce, sent in the clear ahead of the ciphertext, so the
        // receiver needs no shared counter.
        RANDOM.nextBytes(nonce);
        System.arraycopy(nonce, 0, frame, HEADER, NONCE);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // GCMParameterSpec takes the tag length in bits, so 16 bytes become 128.
            cipher.init(Cipher.ENCRYPT_MODE, current, new GCMParameterSpec(TAG * 8, nonce));
            cipher.updateAAD(frame, 0, HEADER);
            // The ciphertext and the appended tag are written straight after the nonce and fill
            // the rest of the frame exactly.
            cipher.doFinal(data, 0, length, frame, HEADER + NONCE);
        } catch (GeneralSecurityException e) {
            throw new IOException("encryption failed: " + e, e);
        }
        return frame;
    }

    /**
     * Reads exactly one frame from {@code in}, checks and decrypts it, copies the packet into
     * {@code out} and returns its length. Bytes before the sync magic are skipped, up to one
     * largest frame.
     */
    public static int readFrame(InputStream in, byte[] out) throws IOException {
        byte[] header = new byte[HEADER];
        // On return the header holds the magic and the next three bytes. End of stream before any
        // byte is reported as a close by the peer; end of stream later is reported as a close
        // inside a frame.
        syncHeader(in, header);
        int flags = header[2] & 0xff;
        int length = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
        // No valid frame has an empty body, and the cap keeps a corrupt length from making the
        // reader consume far past the frame.
        if (length == 0 || length > MAX_BODY) {
            throw new IOException("invalid tunnel packet: frame length " + length);
        }
        SecretKeySpec current = key;
        int packetLength;
        if (flags == FLAG_PLAIN) {
            // The exception is thrown before the body is read, so its bytes are left unread in the
            // stream.
            if (current != null) {
                throw new IOException("unexpected tunnel plaintext: the peer sends unencrypted frames");
            }
            // The plaintext body is read straight into out, so it must fit there.
            if (length > out.length) {
                throw new IOException("invalid tunnel packet: " + length + " bytes");
            }
            readFully(in, out, 0, length);
            packetLength = length;
        } else if (flags == FLAG_AES_GCM) {
            if (current == null) {
                throw new IOException("unexpected tunnel ciphertext: no tunnel secret is set");
            }
            // An encrypted body must hold the nonce, the tag and at least one packet byte, so 28
            // bytes or fewer is malformed.
            if (length <= NONCE + TAG) {
                throw new IOException("invalid encrypted tunnel frame: " + length + " bytes");
            }
            // The whole body is buffered because the nonce at its start is needed before
            // decryption can begin.
            byte[] body = new byte[length];
            readFully(in, body, 0, length);
            // Example: a 1528-byte body yields a 1500-byte packet.
            packetLength = length - NONCE - TAG;
            if (packetLength > out.length) {
                throw new IOException("invalid tunnel packet: " + packetLength + " bytes");
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, current, new GCMParameterSpec(TAG * 8, body, 0, NONCE));
                // The header, rebuilt with the magic, is the associated data and must match what
                // encrypt authenticated byte for byte.
                cipher.updateAAD(header);
                // The input is the ciphertext plus the tag, length - 12 bytes. A wrong key or an
                // altered byte raises AEADBadTagException.
                cipher.doFinal(body, NONCE, length - NONCE, out, 0);
            } catch (AEADBadTagException e) {
                throw new IOException("authentication failed: tunnel frame tag mismatch", e);
            } catch (GeneralSecurityException e) {
                throw new IOException("decryption failed: " + e, e);
            }
        } else {
            // Any other flags value means a corrupt or foreign stream.
            throw new IOException(String.format(Locale.US, "invalid encrypted tunnel flags 0x%02x", flags));
        }
        // This check also runs after decryption, so a frame that authenticates but carries an
        // unexpected payload is still refused.
        if (!isValidPacket(out, packetLength)) {
            throw new IOException("invalid tunnel packet: neither IPv4 nor a tunnel record");
        }
        return packetLength;
    }

    /** An IPv4 packet whose header and total length agree with {@code length}, or a record. */
    public static boolean isValidPacket(byte[] packet, int length) {
        // Identity and tunnel records skip the IPv4 checks.
        if (isIdentity(packet, length) || AoaRuntime.isRecord(packet, length)) {
            return true;
        }
        // Fewer than 20 bytes cannot hold a minimal IPv4 header, and the high nibble of byte 0
        // must be version 4.
        if (length < 20 || (packet[0] & 0xf0) != 0x40) {
            return false;
        }
        // Example: byte 0 = 0x45 gives a 20-byte header, and bytes 2-3 = 0x00 0x3C give a total of
        // 60, which passes only when length is 60.
        int headerLength = (packet[0] & 0x0f) * 4;
        int totalLength = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
        // The total length must equal the packet length exactly, so truncated or padded packets
        // fail.
        return headerLength >= 20 && headerLength <= totalLength && totalLength == length;
    }

    public static boolean isIdentity(byte[] packet, int length) {
        // Only the prefix is compared; whatever follows it, such as the model, is not checked.
        if (length < IDENTITY.length) {
            return false;
        }
        for (int i = 0; i < IDENTITY.length; i++) {
            if (packet[i] != IDENTITY[i]) {
                return false;
            }
        }
        return true;
    }

    private static void writeHeader(byte[] frame, int flags, int bodyLength) {
        frame[0] = (byte) MAGIC_0;
        frame[1] = (byte) MAGIC_1;
        frame[2] = (byte) flags;
        frame[3] = (byte) (bodyLength >> 8);
        frame[4] = (byte) bodyLength;
    }

    /**
     * Scans byte pairs for the two magic bytes, sliding one byte at a time, so a frame is still
     * found after stray bytes.
     */
    private static void syncHeader(InputStream in, byte[] header) throws IOException {
        int first = in.read();
        if (first < 0) {
            throw new EOFException("tunnel closed by peer (end of stream)");
        }
        int skipped = 0;
        while (true) {
            int second = in.read();
            if (second < 0) {
                throw new EOFException("tunnel closed by peer inside a frame");
            }
            if (first == MAGIC_0 && second == MAGIC_1) {
                break;
            }
            // More than 5 + 16412 = 16417 dropped bytes means the stream is not frame-aligned, and
            // reading stops with an error.
            if (++skipped > HEADER + MAX_BODY) {
                throw new IOException("sync magic not found in " + skipped + " bytes");
            }
            first = second;
        }
        // The scan consumed the magic bytes, so they are put back into the header because it is
        // used as associated data.
        header[0] = (byte) MAGIC_0;
        header[1] = (byte) MAGIC_1;
        readFully(in, header, 2, HEADER - 2);
    }

    private static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int done = 0;
        while (done < length) {
            // InputStream.read may return fewer bytes than asked for, so this loops until the
            // count is reached; -1 part-way means the stream ended mid-frame.
            int read = in.read(buffer, offset + done, length - done);
            if (read < 0) {
                throw new EOFException("tunnel closed by peer inside a frame");
            }
            done += read;
        }
    }
}
