package app.net;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a {@link Response}, readable once: as text, or as a stream.
 */
public final class ResponseBody implements Closeable {
    public final okhttp3.ResponseBody body;

    public ResponseBody(okhttp3.ResponseBody body) {
        this.body = body;
    }

    /** The whole body decoded with its charset (UTF-8 by default); closes the body. */
    public String string() throws IOException {
        return body.string();
    }

    public InputStream byteStream() {
        return body.byteStream();
    }

    /** -1 when the length is not known. */
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public void close() {
        body.close();
    }
}
