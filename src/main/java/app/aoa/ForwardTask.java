/*
 * Adapts three kinds of work to one Runnable: kinds 0 and 1 hand a socket pair to
 * HotspotForwarder.pump, which blocks until the reading side ends. Any other kind treats first as
 * a checkout URL and second as an order number, opens the URL through the CheckoutLauncher found
 * in the owner's secondary field, and reports the outcome.
 */
package app.aoa;

import android.content.Intent;
import android.net.Uri;

import app.checkout.CheckoutCallback;
import app.checkout.CheckoutLauncher;
import app.payment.PaymentCallback;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.UiNotifier;
import com.zalreza.solbelia.activity.MemberActivity;

import java.net.Socket;

/**
 * Pumps one direction of a hotspot forward (kinds 0 and 1), or opens a
 * checkout page in the browser (any other kind).
 */
public final class ForwardTask implements Runnable {
    public final int kind;          // 0 = secondary->PC, 1 = PC->secondary, else checkout
    /**
     * Its runtime type depends on kind: a HotspotForwarder for 0 and 1, a PaymentCallback
     * otherwise; the casts below assume this pairing.
     */
    public final Object owner;
    public final Object first;
    public final Object second;

    public ForwardTask(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((HotspotForwarder) owner).pump((Socket) first, (Socket) second, "secondary->PC");
                break;
            case 1:
                ((HotspotForwarder) owner).pump((Socket) first, (Socket) second, "PC->secondary");
                break;
            default:
                String url = (String) first;
                String orderNo = (String) second;
                CheckoutLauncher host = (CheckoutLauncher) ((PaymentCallback) owner).secondary;
                // Any exception from starting the browser activity is caught, recorded as a
                // "browser" failure for the order, and shown to the user instead.
                try {
                    // Open the checkout URL in the user's browser
                    host.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // The event dimension is the order number with ":web" appended, for example
                    // "A123:web".
                    EntitlementManager.instance.reportEvent(host.activity, "checkout_created", orderNo + ":web", 1L);
                    CheckoutCallback callback = host.callback;
                    // A null callback just skips the on-screen hint; the browser has already been
                    // opened.
                    if (callback != null) {
                        MemberActivity activity = (MemberActivity) callback;
                        activity.runOnUiThread(new UiNotifier(activity,
                                "已打开收银台，支付完成后返回 App 即可", false));
                    }
                } catch (Exception e) {
                    host.trackFailure(orderNo, "browser");
                    host.notifyResult("无法打开收银台，请检查浏览器");
                }
                break;
        }
    }
}
