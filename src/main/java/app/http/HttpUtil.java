/*
 * Holds a shared empty byte array, so callers need not allocate one each time, and a helper that
 * snapshots a list.
 */
package app.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Small shared pieces of the HTTP layer.
 */
public final class HttpUtil {
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private HttpUtil() {
    }

    /** An unmodifiable copy, so later changes to {@code list} do not show through. */
    public static List toList(ArrayList list) {
        return Collections.unmodifiableList(new ArrayList(list));
    }
}
