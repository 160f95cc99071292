/*
 * Works out how an earlier process of this app ended. buildExitInfo reads Android's exit records
 * for the remembered pid and turns the first fitting one into an ExitEvidence through kindOf,
 * reasonName and importanceName. Without such a record it falls back to installChanged, which
 * compares a remembered version code and update time with the installed package. The methods keep
 * no state of their own.
 */
package app.util2;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.List;

import app.log.ExitEvidence;

/**
 * Looks up how an earlier process of this app ended, from the exit records Android keeps
 * (API 30+).
 */
public abstract class ProcessExitUtils {

    /** Exit records may be stamped a little before the last time the process was seen. */
    public static final long CLOCK_SLACK_MS = 60_000L;

    /**
     * Finds the newest exit record of pid that is not older than lastSeenAt. Without one, an
     * install that changed since (other version code or update time) is reported as a system
     * exit for a package update; anything else is unknown.
     */
    public static ExitEvidence buildExitInfo(Context context, int pid, long lastSeenAt, long versionCode,
                                             long lastUpdateTime) {
        // A pid of 0 or less means no pid was remembered, and the records exist only from API 30.
        // Both cases go straight to the install check.
        if (pid > 0 && Build.VERSION.SDK_INT >= 30) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // A maxNum of 0 asks for all records of this pid. Without an ActivityManager,
                // exits stays null and the loop is skipped.
                List<ApplicationExitInfo> exits = am == null ? null
                        : am.getHistoricalProcessExitReasons(context.getPackageName(), pid, 0);
                if (exits != null) {
                    for (ApplicationExitInfo exit : exits) {
                        // Skips other pids and, when lastSeenAt is known, records stamped more
                        // than a minute before it. Example: lastSeenAt 1,000,000 ms gives a
                        // cut-off of 940,000, so a record at 950,000 is used and one at 930,000 is
                        // not. The first record that passes is returned.
                        if (exit.getPid() != pid || (lastSeenAt > 0 && exit.getTimestamp() < lastSeenAt - CLOCK_SLACK_MS)) {
                            continue;
                        }
                        int reason = exit.getReason();
                        return new ExitEvidence(true, kindOf(reason), reasonName(reason),
                                importanceName(exit.getImportance()), exit.getTimestamp());
                    }
                }
            } catch (RuntimeException ignored) {
                // No access to the records counts as no record.
            }
        }
        // Reached whenever no record was used. A changed install gets the same kind and reason
        // that a REASON_PACKAGE_UPDATED record maps to, but with found false and timestamp 0.
        if (installChanged(context, versionCode, lastUpdateTime)) {
            return new ExitEvidence(false, "system_exit", "package_updated", "unknown", 0L);
        }
        return new ExitEvidence(false, "unknown", "unknown", "unknown", 0L);
    }

    /**
     * Each half of the marker is compared only when positive, so a marker with just an update time
     * still works. A marker of zeros, as getAppVersionInfo returns on failure, never counts as a
     * change. Example: remembered version 12 with installed 13 gives true.
     */
    public static boolean installChanged(Context context, long versionCode, long lastUpdateTime) {
        if (versionCode <= 0 && lastUpdateTime <= 0) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long current = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            return (versionCode > 0 && current != versionCode)
                    || (lastUpdateTime > 0 && info.lastUpdateTime != lastUpdateTime);
        } catch (Exception e) {
            // A failed lookup answers false, so an unreadable package never reads as an update.
            return false;
        }
    }

    /** Crashes, ANRs, failed starts and self-exits are the app's own failure; the rest Android's. */
    public static String kindOf(int reason) {
        // The case labels are compile-time constants, so this switch runs on any API level.
        // Example: REASON_LOW_MEMORY falls to the default and counts as a system exit, while
        // REASON_UNKNOWN stays unknown.
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF:
            case ApplicationExitInfo.REASON_CRASH:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
            case ApplicationExitInfo.REASON_ANR:
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "app_failure";
            case ApplicationExitInfo.REASON_UNKNOWN:
                return "unknown";
            default:
                return "system_exit";
        }
    }

    /**
     * Any code not listed, including codes added in later Android versions, is named unknown.
     */
    public static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "exit_self";
            case ApplicationExitInfo.REASON_SIGNALED: return "signaled";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low_memory";
            case ApplicationExitInfo.REASON_CRASH: return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "crash_native";
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialization_failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission_change";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "excessive_resource_usage";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "user_requested";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "user_stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependency_died";
            case ApplicationExitInfo.REASON_OTHER: return "other";
            case ApplicationExitInfo.REASON_FREEZER: return "freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "package_state_change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package_updated";
            default: return "unknown";
        }
    }

    public static String importanceName(int importance) {
        switch (importance) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND: return "foreground";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE: return "foreground_service";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING: return "top_sleeping";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE: return "visible";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE: return "perceptible";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE: return "cant_save_state";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE: return "service";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED: return "cached";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE: return "gone";
            // An unlisted positive level is kept as its digits, e.g. 150 gives "150"; zero or
            // below is unknown.
            default: return importance > 0 ? Integer.toString(importance) : "unknown";
        }
    }
}
