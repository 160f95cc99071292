package app.ui.event;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.ui.UpdateHelper;

import com.zalreza.solbelia.activity.SplashActivity;

/**
 * Clickable span that opens linkText as a web address, so linkText must hold the address, not the
 * display text.
 */
public final class PrivacyLinkSpan extends ClickableSpan {
    public final SplashActivity activity;
    public final String linkText;

    public PrivacyLinkSpan(SplashActivity splashActivity, String str) {
        this.activity = splashActivity;
        this.linkText = str;
    }

    @Override // android.text.style.ClickableSpan
    public void onClick(View view) {
        UpdateHelper.openWebUrl(this.activity, this.linkText);
    }

    @Override // android.text.style.ClickableSpan, android.text.style.CharacterStyle
    public final void updateDrawState(TextPaint textPaint) {
        // 0xFF0000FF is opaque blue. Underline is turned off, overriding the default underlining
        // of ClickableSpan.
        textPaint.setColor(-16776961);
        textPaint.setUnderlineText(false);
    }
}
