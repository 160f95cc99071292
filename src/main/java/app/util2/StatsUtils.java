/*
 * Writes statistics lines for the payment and config code, reads the installed version marker and
 * extracts zip archives. The three record methods only shape a line and pass it to record. record
 * prefixes the owner's class name and writes the line to logcat and to the LogWriter log under one
 * class-wide lock. getAppVersionInfo and unzip stand alone.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import app.log.InstallMarker;

import support.logging.LogWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Statistics records of the payment and config code ("category|name|value" lines logged and
 * appended to the app log), the app's install version, and zip extraction.
 */
public abstract class StatsUtils {
    /**
     * Records one tagged value. owner is the object the record belongs to and is named by class.
     */
    public static void recordWithTag(Object owner, String category, String name, String value) {
        // Example: a WebOverlay owner with category pay, name open and value ok gives the entry
        // "WebOverlay|pay|open|ok".
        record(owner, category + "|" + name + "|" + value);
    }

    /**
     * Records a free-form event line such as "offcfg|true|3".
     */
    public static void recordEvent(Object owner, String event) {
        record(owner, "event|" + event);
    }

    /**
     * Records a failure with its exception class and message.
     */
    public static void recordError(Object owner, String category, String name, Throwable error) {
        String detail = error == null ? "" : error.getClass().getSimpleName() + ": " + error.getMessage();
        record(owner, category + "|" + name + "|" + detail);
    }

    /**
     * Synchronized on the class so that concurrent callers reach logcat and the log file in the
     * same order. A null owner is written as "-", and an anonymous owner class has an empty simple
     * name.
     */
    private static synchronized void record(Object owner, String line) {
        String entry = (owner == null ? "-" : owner.getClass().getSimpleName()) + "|" + line;
        Log.i("StatsUtils", entry);
        LogWriter.appendLog(entry);
    }

    /**
     * The installed version code and last update time of this app.
     */
    public static InstallMarker getAppVersionInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new InstallMarker(Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode, info.lastUpdateTime);
        } catch (Exception e) {
            // Zeros on failure, which installChanged treats as nothing to compare.
            return new InstallMarker(0L, 0L);
        }
    }

    /**
     * Extracts every entry of the zip file into destDir, creating directories as needed. An entry
     * whose path leaves destDir fails the whole extraction.
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        // The canonical path resolves ".." and links, so the prefix test below compares real
        // locations.
        File root = new File(destDir).getCanonicalFile();
        if (!root.exists() && !root.mkdirs()) {
            throw new IOException("cannot create " + root);
        }
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(root, entry.getName()).getCanonicalFile();
                // The separator after root rejects escapes such as "../x" and a sibling directory
                // whose name merely starts with root's name. An entry naming root itself also
                // fails. Files already written stay on disk when a later entry fails.
                if (!target.getPath().startsWith(root.getPath() + File.separator)) {
                    throw new IOException("zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Archives may list files without their directory entries, so the parent is
                // created here; an existing file is overwritten.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // The zip stream signals end of data at the end of the current entry, so copy
                    // writes only this entry. The one buffer is reused for all entries.
                    copy(zip, out, buffer);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
