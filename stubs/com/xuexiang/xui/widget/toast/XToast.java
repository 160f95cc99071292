// Stand-in for the XUI library's XToast (not served by any registry here): only the members this app calls.
package com.xuexiang.xui.widget.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Plain toasts. The duration is in milliseconds: 3500 or more (or LENGTH_LONG) shows a long toast.
 */
public final class XToast {
    private XToast() {
    }

    public static Toast normal(Context context, CharSequence message, int durationMs) {
        int length = durationMs == Toast.LENGTH_LONG || durationMs >= 3500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        return Toast.makeText(context, message, length);
    }
}
