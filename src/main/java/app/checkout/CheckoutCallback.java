package app.checkout;

/**
 * Receives the outcome of a purchase on the main thread (MemberActivity implements it).
 */
public interface CheckoutCallback {
    /**
     * {@code success}: the server confirmed the payment. {@code message} is the text to show,
     * also for a step that is not a failure, such as an opened checkout page.
     */
    void onCheckoutResult(boolean success, String message);
}
