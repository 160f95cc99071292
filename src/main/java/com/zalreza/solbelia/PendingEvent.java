/*
 * Lists the six connection events that wait for upload, each pairing the name sent to the server
 * with a preferences key prefix. Code that iterates values() gets them in upload order, so adding
 * or moving a constant changes that order.
 */
package com.zalreza.solbelia;

/**
 * The connection events EntitlementManager keeps until the server has them; the declaration
 * order is the order they are uploaded in. pendingKey prefixes their keys in ENTITLEMENT prefs.
 */
public enum PendingEvent {
    CONNECT_ATTEMPT("connect_attempt", "pendingConnectAttempt"),
    CONNECT_SUCCESS("connect_success", "pendingConnectSuccess"),
    CONNECTION_MODE("connection_mode", "pendingConnectionMode"),
    CONNECTION_END("connection_end", "pendingConnectionEnd"),
    CONNECTION_DISCONNECT("connection_disconnect", "pendingConnectionDisconnect"),
    CONNECTION_SESSION("connection_session", "pendingConnectionSession");

    /** The event name sent to /account/analytics. */
    public final String eventName;
    /**
     * Renaming a pendingKey leaves events already saved under the old key unread.
     */
    public final String pendingKey;

    PendingEvent(String eventName, String pendingKey) {
        this.eventName = eventName;
        this.pendingKey = pendingKey;
    }
}
