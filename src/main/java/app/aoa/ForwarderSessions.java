/*
 * Tracks closeable handles for one forwarder session at a time. beginSession starts a new numbered
 * session, register accepts handles only while that number is current, and endSession closes
 * everything registered. A handle arriving for a stale or ended session is closed at once rather
 * than kept.
 */
package app.aoa;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;

public final class ForwarderSessions {
    public long sessionId;
    public boolean active;
    public final HashSet<Closeable> closeables = new HashSet<>();
    
    public synchronized boolean isCurrent(long expectedSessionId) {
        return this.active && this.sessionId == expectedSessionId;
    }
    
    public boolean register(long sessionId, Closeable closeable) {
        synchronized (this) {
            // Monitor locks are reentrant, so checking the session and adding the handle happen as
            // one step.
            if (isCurrent(sessionId)) {
                this.closeables.add(closeable);
                return true;
            }
        }
        
        // Not the current session: the handle is closed instead of tracked.
        try {
            closeable.close();
        } catch (IOException error) {
        }
        return false;
    }
    
    /**
     * Removes the handle and always closes it, even if it was never registered.
     */
    public void unregister(Closeable closeable) {
        synchronized (this) {
            this.closeables.remove(closeable);
        }

        try {
            closeable.close();
        } catch (IOException error) {
        }
    }
    
    /**
     * The first session gets id 1; a second begin without endSession throws.
     */
    public synchronized long beginSession() {
        if (this.active) {
            throw new IllegalStateException("Forwarder session already active");
        }
        
        this.active = true;
        return ++this.sessionId;
    }
    
    public void endSession() {
        HashSet<Closeable> snapshot;
        synchronized (this) {
            this.active = false;
            // The set is copied and cleared under the lock, then closed outside it, so slow closes
            // do not block register or unregister; close errors are ignored.
            snapshot = new HashSet<>(this.closeables);
            this.closeables.clear();
        }
        
        for (Closeable closeable : snapshot) {
            try {
                closeable.close();
            } catch (IOException error) {
            }
        }
    }
}
