package app.log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Locale;

public abstract class LogBuffer {

    /**
     * Shared across the process. ArrayDeque has no locking of its own and rejects null.
     */
    public static final ArrayDeque entries = new ArrayDeque();

    static {
        new SimpleDateFormat("HH:mm:ss", Locale.US);
    }
}
