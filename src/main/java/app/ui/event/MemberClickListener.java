/*
 * Handles three kinds of click on the member screen, chosen by mode. Mode 0 starts a rewarded ad,
 * mode 1 opens the terms page and any other mode opens the privacy page.
 */
package app.ui.event;

import android.view.View;

import app.payment.PaymentCallback;
import app.rewardad.RewardAdManager;
import app.ui.UpdateHelper;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.activity.MemberActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MemberClickListener implements View.OnClickListener {
    private final int mode;
    private final MemberActivity activity;

    public MemberClickListener(MemberActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MemberActivity ma = this.activity;
        switch (this.mode) {
            case 0: {
                // The purchasing flag blocks a second ad while one is in flight, and a finishing
                // activity starts nothing.
                if (ma.purchasing || ma.isFinishing()) {
                    return;
                }
                EntitlementManager.instance.reportEvent(ma, "reward_prompt", "member", 1L);
                ma.purchasing = true;
                ma.updatePlanDisplay();
                // A fresh flag starting at false is made for each attempt and given to the
                // callback along with the activity.
                AtomicBoolean finished = new AtomicBoolean(false);
                RewardAdManager.showRewardAd(ma, new PaymentCallback(ma, finished, 4));
                break;
            }
            case 1: {
                UpdateHelper.openWebUrl(ma, "https://www.vendor.example/TermsOfService.html");
                break;
            }
            default: {
                UpdateHelper.openWebUrl(ma, "https://www.vendor.example/PrivacyPolicy.html");
                break;
            }
        }
    }
}
