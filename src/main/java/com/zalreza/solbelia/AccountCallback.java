/*
 * One-method listener through which account requests report success or a failure code to callers.
 */
package com.zalreza.solbelia;

/**
 * Receives the outcome of an account request on the main thread: success, or the server's error
 * code (or "network", "unauthorized", "session_changed") as the message.
 */
public interface AccountCallback {
    void onAccountResult(String message, boolean success);
}
