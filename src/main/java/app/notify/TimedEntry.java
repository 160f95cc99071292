package app.notify;

/**
 * One cached value with the time it was stored and how long it stays valid.
 */
public final class TimedEntry {
    public String value;
    public long storedAt;
    public long ttlMillis;
}
