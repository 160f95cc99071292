/*
 * Adds a share icon to the title bar. Tapping it logs a share analytics event with device info and
 * opens a bottom grid sheet with three share targets.
 */
package app.ui.event;

import android.view.View;

import app.net.ResultHandler;
import app.util2.SdkUtils;

import com.zalreza.solbelia.activity.MainActivity;
import com.zalreza.solbelia.R;
import com.umeng.analytics.MobclickAgent;
import com.xuexiang.xui.widget.actionbar.TitleBar;
import com.xuexiang.xui.widget.dialog.bottomsheet.BottomSheet;

public final class ShareTitleAction extends TitleBar.ImageAction {
    private final MainActivity activity;

    public ShareTitleAction(MainActivity activity) {
        super(R.drawable.ic_share);
        this.activity = activity;
    }

    @Override
    public final void performAction(View view) {
        MainActivity a = this.activity;
        MobclickAgent.onEventObject(a, "share", SdkUtils.buildDeviceInfo());

        // The labels read "Share to WeChat", "Share to Moments" and "Share to QQ". Item clicks go
        // to a ResultHandler built with mode 2 and this activity.
        BottomSheet mainSheetDialog = new BottomSheet.BottomGridSheetBuilder(a)
                .addItem(R.drawable.ic_share_wechat, "分享到微信", 0, 0)
                .addItem(R.drawable.ic_share_moments, "分享到朋友圈", 1, 0)
                .addItem(R.drawable.ic_share_qq, "分享到QQ", 2, 0)
                .setOnSheetItemClickListener(new ResultHandler(2, a))
                .build();
        mainSheetDialog.show();
    }
}
