/*
 * Handles clicks on the about screen by a fixed action code. Code 0 closes the screen, 1 starts an
 * update check, 2 and 3 open the terms and privacy pages, and any other code opens a third fixed
 * web page.
 */
package app.ui.event;

import android.view.View;

import app.ui.UpdateHelper;

import com.zalreza.solbelia.activity.AboutActivity;

public final class AboutClickListener implements View.OnClickListener {
    /**
     * The action is set at construction and never changes, so each listener instance always
     * performs the same branch.
     */
    public final int action;
    public final AboutActivity activity;

    public AboutClickListener(AboutActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AboutActivity aboutActivity = this.activity;
        switch (this.action) {
            case 0:
                aboutActivity.finish();
                return;
            case 1:
                UpdateHelper.checkUpdate(aboutActivity, true, null);
                return;
            case 2:
                UpdateHelper.openWebUrl(aboutActivity, "https://www.vendor.example/TermsOfService.html");
                return;
            case 3:
                UpdateHelper.openWebUrl(aboutActivity, "https://www.vendor.example/PrivacyPolicy.html");
                return;
            // The default branch takes every code other than 0 to 3, so an unexpected code still
            // opens a page rather than doing nothing.
            default:
                UpdateHelper.openWebUrl(aboutActivity, "https://beian.miit.gov.cn/");
                return;
        }
    }
}
