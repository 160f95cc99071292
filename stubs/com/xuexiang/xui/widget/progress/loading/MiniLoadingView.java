// Stand-in for the XUI library's MiniLoadingView (not served by any registry here): only the members this app calls.
package com.xuexiang.xui.widget.progress.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A small spinning loading indicator (an indeterminate ProgressBar), used from layouts.
 */
public class MiniLoadingView extends ProgressBar {
    public MiniLoadingView(Context context) {
        this(context, null);
    }

    public MiniLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
