// Stand-in for the XUI library's BottomSheetItemView (not served by any registry here): only the members this app calls.
package com.xuexiang.xui.widget.dialog.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One grid item of a bottom sheet: an icon above its text. The item's tag is the View tag.
 */
public class BottomSheetItemView extends LinearLayout {
    public final ImageView imageView;
    public final TextView textView;

    public BottomSheetItemView(Context context, int imageRes, CharSequence text, Object tag) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(12 * density);
        setPadding(0, pad, 0, pad);
        imageView = new ImageView(context);
        imageView.setImageResource(imageRes);
        int icon = Math.round(48 * density);
        addView(imageView, new LayoutParams(icon, icon));
        textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.DKGRAY);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, pad / 2, 0, 0);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setTag(tag);
        setClickable(true);
    }
}
