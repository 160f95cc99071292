/*
 * Shared stateless helper that switches off Java access checks on a reflected member through
 * setAccessible(true).
 */
package access;

import java.lang.reflect.AccessibleObject;

/**
 * Makes reflective members usable.
 */
public final class FlushTask {
    public static final FlushTask INSTANCE = new FlushTask();

    private FlushTask() {
    }

    public void makeAccessible(AccessibleObject member) {
        member.setAccessible(true);
    }
}
