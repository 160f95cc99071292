/*
 * Mutable holder with no logic; callers set and read all three fields.
 */
package com.zalreza.solbelia;

/**
 * Retry state of one pending event upload: the event id it belongs to, the failed attempts so
 * far and the time (ms) before which it is not sent again.
 */
public final class UsageRecord {
    public String key;
    public int count;
    public long updatedAt;
}
