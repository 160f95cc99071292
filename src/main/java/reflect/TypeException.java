/*
 * Unchecked and message-only, so callers need not declare it.
 */
package reflect;

/**
 * A type that cannot be instantiated or mapped (the role of Gson's JsonIOException).
 */
public final class TypeException extends RuntimeException {
    public TypeException(String message) {
        super(message);
    }
}
