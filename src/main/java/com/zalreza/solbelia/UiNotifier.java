/*
 * Bundles a target, a message, a success flag and a kind, so a result can be posted as a Runnable
 * and delivered later. kind decides how target is cast. A target of the wrong type for its kind
 * throws ClassCastException in run.
 */
package com.zalreza.solbelia;

import app.checkout.CheckoutCallback;

import com.zalreza.solbelia.billing.AlipayPurchaser;

/**
 * Delivers a result on the thread it runs on (the main thread). Kind 0: an account result to
 * an AccountCallback. Kind 1: a checkout result to a CheckoutCallback. Kind 2: a purchase result
 * of an AlipayPurchaser to its CheckoutCallback, unless the purchaser was released meanwhile.
 */
public final class UiNotifier implements Runnable {
    public final Object target;
    public final String message;
    public final int kind;
    public final boolean ok;

    public UiNotifier(Object target, String message, int kind, boolean ok) {
        this.target = target;
        this.message = message;
        this.kind = kind;
        this.ok = ok;
    }

    /**
     * Shortcut for kind 1, a checkout result.
     */
    public UiNotifier(CheckoutCallback callback, String message, boolean ok) {
        this(callback, message, 1, ok);
    }

    @Override
    public void run() {
        // Every kind other than 0 and 1 takes the purchaser branch; for example, kind 5 behaves
        // like kind 2.
        switch (kind) {
            case 0:
                ((AccountCallback) target).onAccountResult(message, ok);
                return;
            case 1:
                ((CheckoutCallback) target).onCheckoutResult(ok, message);
                return;
            default:
                AlipayPurchaser purchaser = (AlipayPurchaser) target;
                // Checked when run, not when posted, so a purchaser released between posting and
                // running gets no callback.
                if (purchaser.cb != null && !purchaser.released) {
                    purchaser.cb.onCheckoutResult(ok, message);
                }
        }
    }
}
