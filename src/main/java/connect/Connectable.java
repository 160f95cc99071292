/*
 * A single-method contract for taking down a shown loading indicator.
 */
package connect;

/**
 * Something showing a loading indicator that can be taken down (the Alipay auth and pay tasks).
 */
public interface Connectable {
    void dismiss();
}
