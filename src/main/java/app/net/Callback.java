package app.net;

import java.io.IOException;

/**
 * Receives the outcome of an enqueued {@link Call}, on a dispatcher thread.
 */
public interface Callback {
    /** The call failed: no connection, a timeout, or it was cancelled. */
    void onFailure(Call call, IOException e);

    /** An answer arrived (any status code); the receiver closes the response. */
    void onResponse(Call call, Response response) throws IOException;
}
