/*
 * Encodes nothing: type 2, an empty array and length 0.
 */
package app.codec;

public final class EmptyEncoder extends ByteEncoder {

    @Override
    public final void encode() {
        type = 2;
        bytes = new byte[0];
        length = 0;
    }
}
