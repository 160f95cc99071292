/*
 * Checks TunnelFrameCodec's framing and sealing by encoding packets with encrypt, feeding the
 * bytes back through readFrame, and mapping each IOException message to a bucket with
 * TunnelFactory.classifyError. The codec's secret is static, so tests set it with setSecret and
 * tearDown clears it. Frames built while no secret is set are plain, and frames built after
 * setSecret are sealed. The control-record and session-id rules come from AoaRuntime.
 */
package app.aoa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import aoa.AoaRuntime;
import standin.Ipv4Answer;

/**
 * The tunnel frame rules: sync magic, frame length, the encryption check, and the failure bucket
 * TunnelFactory gives each error the codec raises.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelFrameCodecTest {
    /**
     * A small IPv4 echo request with a three-byte payload, used throughout as the valid packet.
     */
    private static final byte[] PING = Ipv4Answer.echoRequest(new byte[] {10, 0, 0, 2},
            new byte[] {8, 8, 8, 8}, 1, 1, "abc".getBytes());

    @After
    public void tearDown() {
        // Clears the static secret, so a test that sets one does not change how the next test
        // frames.
        TunnelFrameCodec.setSecret(null);
    }

    private static int read(byte[] stream) throws IOException {
        // The output buffer holds the largest packet, and the value returned is the length of the
        // packet read.
        return TunnelFrameCodec.readFrame(new ByteArrayInputStream(stream), new byte[TunnelFrameCodec.MAX_PACKET]);
    }

    /** Reading {@code stream} fails, and TunnelFactory files the error under {@code bucket}. */
    private static void assertFails(String bucket, byte[] stream) {
        try {
            read(stream);
            fail("expected " + bucket);
        } catch (IOException e) {
            // The IOException message is also the assertion's failure text, so a wrong bucket
            // shows what the codec reported.
            assertEquals(e.getMessage(), bucket, TunnelFactory.classifyError(e.getMessage()));
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void syncMagicAndLengthRules() throws Exception {
        // Bytes before the magic are skipped; the packet behind it comes through whole.
        byte[] frame = TunnelFrameCodec.encrypt(PING, PING.length);
        byte[] out = new byte[TunnelFrameCodec.MAX_PACKET];
        // The four stray bytes ahead of the frame are skipped by the reader's search for the
        // magic.
        int length = TunnelFrameCodec.readFrame(new ByteArrayInputStream(
                concat(new byte[] {1, 2, (byte) 0xC7, 3}, frame)), out);
        // Only the first length bytes of out are compared, which shows that the whole packet comes
        // back exactly.
        assertArrayEquals(PING, Arrays.copyOf(out, length));

        // No magic within one largest frame, a zero or oversized length, a body that is not a
        // packet: protocol errors. A stream ending inside a frame: the peer went away.
        assertFails("protocol", new byte[TunnelFrameCodec.HEADER + TunnelFrameCodec.MAX_BODY + 2]);
        assertFails("protocol", new byte[] {(byte) 0xC7, 0x1D, 0, 0, 0});
        assertFails("protocol", new byte[] {(byte) 0xC7, 0x1D, 0, (byte) 0x7F, (byte) 0xFF});
        // The frame itself is well formed, but its six-byte body fails the packet check, so it is
        // refused after it has been read.
        byte[] notIpv4 = TunnelFrameCodec.encrypt(new byte[] {0x60, 0, 0, 0, 0, 0}, 6);
        assertFails("protocol", notIpv4);
        // Cutting off the last byte makes the stream end mid-frame, and that error is filed as
        // disconnected, not protocol.
        assertFails("disconnected", Arrays.copyOf(frame, frame.length - 1));
        try {
            // encrypt refuses a packet one byte over MAX_PACKET, and the message of its
            // IOException classifies as protocol.
            TunnelFrameCodec.encrypt(new byte[TunnelFrameCodec.MAX_PACKET + 1], TunnelFrameCodec.MAX_PACKET + 1);
            fail("oversized packet framed");
        } catch (IOException e) {
            assertEquals("protocol", TunnelFactory.classifyError(e.getMessage()));
        }
    }

    @Test
    public void encryptionCheckRules() throws Exception {
        // Framed before setSecret, so it stays plain; later it serves as a plaintext peer's frame.
        byte[] plain = TunnelFrameCodec.encrypt(PING, PING.length);
        TunnelFrameCodec.setSecret("pairing secret");
        byte[] sealed = TunnelFrameCodec.encrypt(PING, PING.length);
        // Sealing adds a nonce and a tag around the packet behind the header, so the length is
        // header + nonce + packet + tag.
        assertEquals(TunnelFrameCodec.HEADER + TunnelFrameCodec.NONCE + PING.length + TunnelFrameCodec.TAG,
                sealed.length);
        // With the same secret set, reading opens the frame and returns the packet length.
        assertEquals(PING.length, read(sealed));
        // The identity and control records pass the packet check.
        byte[] identity = "FCIDaPixel".getBytes();
        assertEquals(identity.length, read(TunnelFrameCodec.encrypt(identity, identity.length)));
        // The close record is closeHeader padded with zero bytes up to closeFrameLength.
        byte[] record = new byte[AoaRuntime.closeFrameLength];
        System.arraycopy(AoaRuntime.closeHeader, 0, record, 0, AoaRuntime.closeHeader.length);
        assertEquals(record.length, read(TunnelFrameCodec.encrypt(record, record.length)));

        // A flipped ciphertext bit, a changed header, a plaintext peer, unknown flags: auth.
        byte[] flipped = sealed.clone();
        flipped[flipped.length - 20] ^= 1;
        assertFails("auth", flipped);
        byte[] header = sealed.clone();
        // Bytes 3 and 4 get a value one less than the sealed body length, so the header no longer
        // matches what was sealed.
        header[3] = 0;
        header[4] = (byte) (sealed.length - TunnelFrameCodec.HEADER - 1);
        assertFails("auth", header);
        assertFails("auth", plain);
        byte[] flags = sealed.clone();
        flags[2] = 7;
        assertFails("auth", flags);

        // Another secret cannot open the frame; no secret refuses sealed frames.
        TunnelFrameCodec.setSecret("other secret");
        assertFails("auth", sealed);
        TunnelFrameCodec.setSecret(null);
        assertFails("auth", sealed);
        // With no secret, a plain frame reads again, so clearing the secret returns the codec to
        // plain mode.
        assertTrue(read(plain) > 0);
    }

    /** The session control record: its layout, and the session ids it may carry. */
    @Test
    public void controlRecordRules() {
        // 64 lowercase hex digits are accepted; an empty id, null, an id one digit short and the
        // upper-case form are all refused.
        String id = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        assertTrue(AoaRuntime.isValid(id));
        assertFalse(AoaRuntime.isValid(""));
        assertFalse(AoaRuntime.isValid(null));
        assertFalse(AoaRuntime.isValid(id.substring(1)));
        assertFalse(AoaRuntime.isValid(id.toUpperCase()));
        byte[] record = new byte[AoaRuntime.closeFrameLength];
        System.arraycopy(AoaRuntime.closeHeader, 0, record, 0, AoaRuntime.closeHeader.length);
        // isRecord needs both the exact length closeFrameLength and the close header in front.
        assertTrue(AoaRuntime.isRecord(record, record.length));
        assertFalse(AoaRuntime.isRecord(record, record.length - 1));
        // Changing byte 1 breaks the header match, so the same length is no longer a record.
        record[1] = 'c';
        assertFalse(AoaRuntime.isRecord(record, record.length));
        // Not IPv4 either: a record with a wrong header is no packet at all.
        assertFalse(TunnelFrameCodec.isValidPacket(record, record.length));
    }
}
