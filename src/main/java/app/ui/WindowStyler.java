/*
 * Makes an activity's window draw under transparent status and navigation bars, then keeps the
 * content view clear of those bars by turning every inset delivery into padding.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.ViewCompat;

/**
 * Edge-to-edge window: content is drawn behind transparent system bars, and the content view is
 * padded by the bar insets so nothing sits under them.
 */
public final class WindowStyler {
    private WindowStyler() {
    }

    @SuppressWarnings("deprecation")
    public static void applyEdgeToEdgeStyle(Activity activity) {
        Window window = activity.getWindow();
        // API 30 added setDecorFitsSystemWindows; older releases get the same layout from the
        // deprecated visibility flags, which the suppression annotation covers.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        View content = activity.findViewById(android.R.id.content);
        // Without a content view there is nothing to pad, but the bar styling above still applies.
        if (content == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // Consuming the insets stops child views from padding for the bars a second time.
            return insets.consumeSystemWindowInsets();
        });
        // Asks for a fresh inset pass, since the new listener would otherwise wait for the next
        // one.
        ViewCompat.requestApplyInsets(content);
    }
}
