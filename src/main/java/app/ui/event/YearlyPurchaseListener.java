/*
 * Starts the yearly membership purchase when its view is clicked, by passing that product id to
 * the member screen's shared purchase routine.
 */
package app.ui.event;

import android.view.View;

import com.zalreza.solbelia.activity.MemberActivity;

public final class YearlyPurchaseListener implements View.OnClickListener {
    private final MemberActivity activity;

    public YearlyPurchaseListener(MemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MemberActivity.startPurchase(this.activity, "com.zalreza.solbelia.vip.yearly");
    }
}
