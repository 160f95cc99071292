package app.net;

import java.io.IOException;

/**
 * A request ready to run once, either now ({@link #execute}) or on the dispatcher
 * ({@link #enqueue}).
 */
public interface Call {
    /** Blocks until the answer's headers are in; the caller must close the response. */
    Response execute() throws IOException;

    /** Runs the call on the client's dispatcher and reports to {@code callback}. */
    void enqueue(Callback callback);

    void cancel();
}
