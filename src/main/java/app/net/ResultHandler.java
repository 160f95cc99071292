/*
 * Serves as a reward-persist callback, a listener factory and a share-sheet click handler at once,
 * with kind and target chosen by whoever creates it. For persist results, kind picks which screen
 * target leads to and how that screen is updated. create just returns target as the listener, and
 * a sheet click treats target as a MainActivity.
 */
package app.net;

import android.util.Log;
import android.widget.Toast;

import app.aoa.TunnelFactory;
import app.payment.PaymentCallback;
import app.ui.ToastUtils;
import app.util2.SdkUtils;

import com.zalreza.solbelia.R;
import com.zalreza.solbelia.RewardPersistCallback;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.activity.MainActivity;
import com.zalreza.solbelia.activity.MemberActivity;
import com.umeng.analytics.MobclickAgent;
import com.xuexiang.xui.widget.dialog.bottomsheet.BottomSheet;
import com.xuexiang.xui.widget.dialog.bottomsheet.BottomSheetItemView;
import com.xuexiang.xutil.display.CProgressDialogUtils;

public final class ResultHandler implements ResponseFactory, RewardPersistCallback,
        BottomSheet.BottomGridSheetBuilder.OnSheetItemClickListener {

    public final int kind;

    public final Object target;

    public ResultHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onRewardPersisted(boolean authenticated) {
        Object listener = target;
        // Kinds 3 and 1 name their activity directly; any other kind expects a PaymentCallback
        // whose secondary is a MemberActivity, which then shows success or failure.
        switch (kind) {
            default:
                MemberActivity m = (MemberActivity) ((PaymentCallback) listener).secondary;
                m.purchasing = false;
                m.updatePlanDisplay();
                int r = authenticated ? R.string.vip_activated
                        : R.string.result_purchase_failure;
                Toast.makeText(m, m.getString(r), Toast.LENGTH_SHORT).show();
                return;
            case 3:
                MemberActivity a = (MemberActivity) listener;
                a.loading = false;
                // loading is cleared even when the screen is closing; only the UI work is skipped
                // then.
                if (a.isFinishing() || a.isDestroyed()) return;

                a.updatePlanDisplay();
                // The flag is cleared before refresh(false) so that a refresh requested while
                // loading runs once.
                if (a.pendingRefresh) {
                    a.pendingRefresh = false;
                    a.refresh(false);
                }
                return;
            case 1:
                LoginActivity loginActivity = (LoginActivity) listener;
                CProgressDialogUtils.cancelProgressDialog();
                Log.i("SolbeLiaRewardTrace",
                        "post-ad authenticated reward callback; ok=" + authenticated);
                ToastUtils.showToast(authenticated
                        ? loginActivity.getApplicationContext().getString(R.string.vip_activated)
                        : loginActivity.getApplicationContext().getString(R.string.vip_save_failed));
                // The screen always returns RESULT_OK and finishes, whether or not the reward was
                // saved; only the toast reports the outcome.
                TunnelFactory.clearLoginState(loginActivity);
                loginActivity.setResult(android.app.Activity.RESULT_OK);
                loginActivity.finish();
                return;
        }
    }

    @Override
    public RewardListener create(Call call) {
        // The call is not used: the same target is returned for every call, cast to
        // RewardListener.
        return (RewardListener) target;
    }

    @Override
    public void onClick(BottomSheet sheet, BottomSheetItemView itemView) {
        int requestCode = MainActivity.VPN_REQUEST_CODE;
        MainActivity a = (MainActivity) target;
        sheet.dismiss();
        // Tags 0 to 3 pick the share target. Tags 0 to 2 also log an analytics event first, tag 3
        // does not, and any other tag only dismisses the sheet.
        int t = ((Integer) itemView.getTag()).intValue();
        if (t == 0) {
            MobclickAgent.onEventObject(a, "share_wx_friend", SdkUtils.buildDeviceInfo());
            a.shareImageToApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        } else if (t == 1) {
            MobclickAgent.onEventObject(a, "share_wx_moment", SdkUtils.buildDeviceInfo());
            a.shareImageToApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        } else if (t == 2) {
            MobclickAgent.onEventObject(a, "share_qq", SdkUtils.buildDeviceInfo());
            a.shareImageToApp("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        } else if (t == 3) {
            a.shareImageToApp("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity");
        }
    }
}
