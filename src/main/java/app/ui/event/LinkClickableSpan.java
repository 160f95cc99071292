/*
 * Turns a span of text into a link that opens a fixed web address from the login screen when
 * tapped.
 */
package app.ui.event;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.ui.UpdateHelper;
import com.zalreza.solbelia.activity.LoginActivity;

public final class LinkClickableSpan extends ClickableSpan {
    private final LoginActivity activity;
    private final String url;

    public LinkClickableSpan(LoginActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        UpdateHelper.openWebUrl(this.activity, this.url);
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        // Uses the same color value the code countdown uses for its enabled state, and removes the
        // underline so the link reads as plain colored text.
        ds.setColor(-9917953);
        ds.setUnderlineText(false);
    }
}
