/*
 * Process-wide string cache in which each stored value expires 24 hours (86,400,000 ms) after its
 * last put. Reads return null for missing or expired keys and remove expired entries; puts turn
 * null into an empty string, so a cached null later reads back as "". TimedEntry carries the
 * value, store time and lifetime.
 */
package app.notify;

import java.util.concurrent.ConcurrentHashMap;

public abstract class CachedValueStore {
    public static final ConcurrentHashMap<String, TimedEntry> entries = new ConcurrentHashMap<>();

    public static String getCachedValue(final String key) {
        final TimedEntry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() - entry.storedAt < entry.ttlMillis && entry.value != null) {
            return entry.value;
        }
        // Expired or empty entries are dropped on read.
        entries.remove(key);
        return null;
    }

    public static void putCachedValue(final String key, String value) {
        if (value == null) {
            value = "";
        }
        TimedEntry entry = entries.get(key);
        if (entry == null) {
            entry = new TimedEntry();
        }
        entry.value = value;
        entry.ttlMillis = 86400000L;
        entry.storedAt = System.currentTimeMillis();
        entries.put(key, entry);
    }
}
