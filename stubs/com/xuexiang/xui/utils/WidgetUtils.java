// Stand-in for the XUI library's WidgetUtils (not served by any registry here): only the members this app calls.
package com.xuexiang.xui.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

/**
 * View helpers.
 */
public final class WidgetUtils {
    private WidgetUtils() {
    }

    /** Gives the text of every tab present the UI typeface (the default sans-serif, bold). */
    public static void setTabLayoutTextFont(TabLayout tabLayout) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                applyTypeface(tab.view, Typeface.DEFAULT_BOLD);
            }
        }
    }

    private static void applyTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i), typeface);
            }
        }
    }
}
