/*
 * Starts XUpdate checks against an update address that a CONFIG preference can replace, and opens
 * links in an outside app. checkUpdate first sets whether the registered failure handler reports
 * errors, then builds the check from the resolved address and an optional prompter, and starts it.
 * That flag lives on one static handler, so each call overwrites the value that the previous call
 * set.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.xuexiang.xupdate.UpdateManager;
import com.xuexiang.xupdate.XUpdate;
import com.xuexiang.xupdate.proxy.impl.DefaultUpdatePrompter;

import app.update.UpdateFailureHandler;

/**
 * Update checks through XUpdate (set up by SolbeLiaApp with the app's HttpUpdateService) and
 * opening web pages in the browser.
 */
public final class UpdateHelper {
    /** The update description; FallbackCallback retries its mirror once on failure. */
    public static final String UPDATE_URL = "https://www.appvendor.example/solbelia/update.json";
    /** CONFIG key that, when set, replaces UPDATE_URL (e.g. a local update server). */
    public static final String KEY_UPDATE_URL = "update_url";

    /** The failure listener SolbeLiaApp registered with XUpdate. */
    public static UpdateFailureHandler failureHandler;

    private UpdateHelper() {
    }

    public static String updateUrl(Context context) {
        String url = context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE)
                .getString(KEY_UPDATE_URL, null);
        // A stored value is used trimmed; a missing or empty value falls back to UPDATE_URL.
        return TextUtils.isEmpty(url) ? UPDATE_URL : url.trim();
    }

    /**
     * Asks XUpdate for a newer version and shows it with prompter (XUpdate's default prompt when
     * null). Failures, "no new version" included, are toasted only for a check the user started.
     */
    public static void checkUpdate(Context context, boolean userInitiated, DefaultUpdatePrompter prompter) {
        if (failureHandler != null) {
            failureHandler.logErrors = userInitiated;
        }
        UpdateManager.Builder builder = XUpdate.newBuild(context).updateUrl(updateUrl(context));
        // Without a prompter the builder keeps XUpdate's own prompt.
        if (prompter != null) {
            builder.updatePrompter(prompter);
        }
        builder.update();
    }

    /** Opens url in a browser; a toast tells when no app can open it. */
    public static void openWebUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // When no app handles the URI, the toast names the URL and nothing is thrown to the
        // caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast("无法打开链接：" + url);
        }
    }
}
