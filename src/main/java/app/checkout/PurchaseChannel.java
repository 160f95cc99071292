/*
 * Lets the member screen drive either payment method through the same three calls.
 */
package app.checkout;

/**
 * A way to buy membership: Alipay app payment (AlipayPurchaser) or the web checkout
 * (CheckoutLauncher). Results go to the channel's CheckoutCallback.
 */
public interface PurchaseChannel {
    /**
     * Returns at once; the outcome arrives later through the channel's callback.
     */
    void purchase(String productId);

    /** Picks up a purchase left unfinished, e.g. by leaving the screen. */
    void restorePurchases();

    /** Stops all work; no result is delivered afterwards. */
    void release();
}
