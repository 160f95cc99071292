/*
 * Clickable span for the splash screen text. It opens its stored link through UpdateHelper and
 * draws in blue.
 */
package app.ui.event;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.ui.UpdateHelper;

import com.zalreza.solbelia.activity.SplashActivity;

public final class PrivacyLinkSpan extends ClickableSpan {
    public final SplashActivity activity;
    /**
     * Passed unchanged to openWebUrl, so it has to hold the URL itself, not display text.
     */
    public final String linkText;

    public PrivacyLinkSpan(SplashActivity activity, String linkText) {
        this.activity = activity;
        this.linkText = linkText;
    }

    @Override
    public void onClick(View view) {
        UpdateHelper.openWebUrl(this.activity, this.linkText);
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        // Underline is turned off, overriding the default underlining of ClickableSpan.
        textPaint.setColor(Color.BLUE);
        textPaint.setUnderlineText(false);
    }
}
