/*
 * Writes the stored names and values as-is, as name=value pairs joined by '&', and reports the
 * byte length of that same output as its content length.
 */
package app.net;

import app.http.HttpUtil;
import app.io.Buffer;
import app.io.BufferedSink;
import app.util2.CryptoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A request body for media types with the
 * {@code application/x-www-form-urlencoded} format.
 */
public final class FormBody extends CryptoUtils {
    public static final MediaType CONTENT_TYPE = MediaType.get("application/x-www-form-urlencoded");

    public final List encodedNames;
    public final List encodedValues;

    public FormBody(ArrayList encodedNames, ArrayList encodedValues) {
       this.encodedNames = HttpUtil.toList(encodedNames);
       this.encodedValues = HttpUtil.toList(encodedValues);
    }

    @Override
    public final void writeTo(BufferedSink bufferedSink) {
        writeOrCount(bufferedSink, false);
    }

    /**
     * Pairs entries by index, so both lists need the same size. Count mode writes into a scratch
     * buffer and returns its size; otherwise it writes into the sink's buffer and returns 0. Names
     * [a, b] and values [1, 2] give "a=1&b=2", which is 7 bytes.
     */
    public final long writeOrCount(BufferedSink bufferedSink, boolean countBytes) {
        Buffer buffer;
        if (countBytes) {
           buffer = new Buffer();
        } else {
           buffer = bufferedSink.buffer();
        }
        int size = this.encodedNames.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) buffer.writeByte(38);
            String name = (String) this.encodedNames.get(i);
            buffer.getClass();
            buffer.writeUtf8(name, 0, name.length());
            buffer.writeByte('=');
            String value = (String) this.encodedValues.get(i);
            buffer.writeUtf8(value, 0, value.length());
        }
        if (countBytes) {
            long byteCount = buffer.size();
            buffer.clear();
            return byteCount;
        }
        return 0;
    }

    @Override
    public final long contentLength() {
        // A null sink is allowed because count mode never touches it.
        return writeOrCount(null, true);
    }

    @Override
    public final MediaType contentType() {
        return CONTENT_TYPE;
    }
}
