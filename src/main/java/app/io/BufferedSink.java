/*
 * Lets request bodies write through one method, whatever sink is behind it.
 */
package app.io;

/**
 * Where a request body writes its bytes; its {@link #buffer()} collects them.
 */
public interface BufferedSink {
    Buffer buffer();
}
