/*
 * Holds the order string of one payment; the constructor stores a null string as an empty one, so
 * orderInfo is never null.
 */
package pay;

/**
 * One Alipay payment being prepared: the signed order string the cashier is opened with. The
 * dynamic-config refresh (app.relay.ConfigUpdateTask) and its stats event are tied to it.
 */
public final class PayOrder {
    public final String orderInfo;

    public PayOrder(String orderInfo) {
        this.orderInfo = orderInfo == null ? "" : orderInfo;
    }
}
