package app.checkout;

/**
 * Receiver of a channel's price list. The prices shown are fixed in the member screen, so no
 * channel loads any and the type declares nothing yet.
 */
public interface PriceCallback {
}
