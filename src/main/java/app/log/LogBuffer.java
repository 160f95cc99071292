/*
 * Process-wide deque shared through a static field; ArrayDeque is not thread-safe, so callers must
 * lock.
 */
package app.log;

import java.util.ArrayDeque;

public abstract class LogBuffer {

    public static final ArrayDeque entries = new ArrayDeque();
}
