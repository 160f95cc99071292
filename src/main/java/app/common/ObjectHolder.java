/*
 * Wraps one reference so several parties can share and replace it; access is not synchronized.
 */
package app.common;

/**
 * A mutable slot for one shared object.
 */
public final class ObjectHolder {
    public Object value;

    public ObjectHolder() {
    }

    public ObjectHolder(Object value) {
        this.value = value;
    }
}
