/*
 * Keeps one saved title per open page in two parallel lists, tags and titles, with the top page
 * last. Other code writes the shown title directly through getTitle. pushTag and removeTag save
 * and restore that text as pages open and close.
 */
package app.web;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The overlay's title line. Each open page has a tag here; removing the top tag brings back the
 * title of the page below it.
 */
public final class WebTitleBar extends LinearLayout {
    private final TextView title;
    private final ArrayList<String> tags = new ArrayList<>();
    private final ArrayList<CharSequence> titles = new ArrayList<>();

    public WebTitleBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setBackgroundColor(Color.WHITE);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTextColor(Color.BLACK);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getTitle() {
        return title;
    }

    /** A new page on top: the shown title is kept for the page below, and the line is cleared. */
    public void pushTag(String tag) {
        if (!titles.isEmpty()) {
            // Example: with "Pay" shown, pushing page2 stores "Pay" for page1 and clears the line;
            // removing page2 later shows "Pay" again.
            titles.set(titles.size() - 1, title.getText());
        }
        tags.add(tag);
        titles.add("");
        title.setText("");
    }

    public void removeTag(String tag) {
        int index = tags.indexOf(tag);
        // An unknown tag is ignored; when tags are duplicated, only the first is removed.
        if (index < 0) {
            return;
        }
        boolean wasTop = index == tags.size() - 1;
        tags.remove(index);
        titles.remove(index);
        // Removing a lower page only drops its saved title; the shown title stays.
        if (wasTop) {
            title.setText(titles.isEmpty() ? "" : titles.get(titles.size() - 1));
        }
    }
}
