/*
 * Adapts okio's buffer to the app's sink interface. Each write goes to the wrapped okio buffer and
 * returns this, so calls can be chained.
 */
package app.io;

/**
 * A growable byte buffer over okio's; also its own sink.
 */
public final class Buffer implements BufferedSink {
    public final okio.Buffer bytes = new okio.Buffer();

    @Override
    public Buffer buffer() {
        // A Buffer is its own sink, so anything written through buffer() lands in the same bytes.
        return this;
    }

    /** Appends the low 8 bits of {@code b}. */
    public Buffer writeByte(int b) {
        bytes.writeByte(b);
        return this;
    }

    /** Appends {@code text} from {@code beginIndex} to {@code endIndex}, encoded as UTF-8. */
    public Buffer writeUtf8(String text, int beginIndex, int endIndex) {
        bytes.writeUtf8(text, beginIndex, endIndex);
        return this;
    }

    /** Bytes held. */
    public long size() {
        return bytes.size();
    }

    /** Drops all bytes held. */
    public void clear() {
        bytes.clear();
    }
}
