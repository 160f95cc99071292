/*
 * Base for encoders whose encode call fills a type tag, the bytes and a byte-sized length.
 */
package app.codec;

import java.io.UnsupportedEncodingException;

public abstract class ByteEncoder {
    public byte type;
    // 字节的长度
    public byte length;
    public byte[] bytes;

    public abstract void encode() throws UnsupportedEncodingException;
}
