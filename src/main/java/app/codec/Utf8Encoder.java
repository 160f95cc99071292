/*
 * Encodes text as UTF-8 with type 1; the length is cast to byte, so 200 bytes wraps to -56.
 */
package app.codec;

import java.io.UnsupportedEncodingException;

public final class Utf8Encoder extends ByteEncoder {

    public final String text;

    public Utf8Encoder(String text) {
        this.text = text;
    }

    @Override
    public final void encode() throws UnsupportedEncodingException {
        type = 1;
        bytes = text.getBytes("UTF-8");
        length = (byte) bytes.length;
    }
}
