/*
 * On click, this shows a toast instead of doing anything when the shared tunnel state is 1.
 * Otherwise it tries to join a QQ group through SdkUtils and shows a different toast when that
 * call returns false.
 */
package app.solbelia.ui;

import android.view.View;

import app.aoa.TunnelFactory;
import app.ui.ToastUtils;
import app.util2.SdkUtils;

import com.zalreza.solbelia.fragment.UserFragment;

public final class NetworkCheckClickListener implements View.OnClickListener {
    public final UserFragment fragment;

    public NetworkCheckClickListener(UserFragment userFragment) {
        this.fragment = userFragment;
    }

    @Override
    public void onClick(View view) {
        UserFragment userFragment = this.fragment;
        // Only state 1 blocks the join attempt. State 0 or any other value falls through to the
        // join call.
        if (TunnelFactory.vpnManager.state == 1) {
            ToastUtils.showToast("当前无网络，请关闭有线网络在加入。");
            return;
        }
        if (!SdkUtils.joinQqGroup(userFragment.getActivity())) {
            ToastUtils.showToast("未安装QQ或者QQ版本过低。");
        }
    }
}
