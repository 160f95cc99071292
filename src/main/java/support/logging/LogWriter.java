/*
 * Appends text lines to one log file whose directory, name and leading prefix come from configure.
 * logException and appendLog wrap their input in a one-item list for writeToFile, which builds the
 * line and keeps the file near 50 KB; they share the class lock with configure, so a line never
 * mixes old and new settings. Also holds big-endian int encoding and bulk SharedPreferences
 * writes.
 */
package support.logging;

import app.relay.AppConfig;
import app.util2.CommonUtils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public abstract class LogWriter {
    public static String logDir = "";
    public static String logFileName = "";
    public static String logPrefix = "";
    public static boolean fileLogEnabled;
    public static boolean debugEnabled;

    public static synchronized void configure(String dir, String fileName, String appVersion) {
        logDir = dir;
        logFileName = fileName;
        logPrefix = appVersion;
    }

    public static void flushPending(String token, String clientType) {
        AppConfig.getInstance().flush();
    }


    public static void formatStackTrace(Throwable ex) {
        try {
            StringWriter writer = new StringWriter();
            PrintWriter printer = new PrintWriter(writer);
            ex.printStackTrace(printer);
            writer.toString();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Encodes n big-endian, most significant byte first; for example 258 gives {0, 0, 1, 2}. The
     * remainder can be negative for negative n, but the byte cast still keeps the right low eight
     * bits.
     */
    public static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        b[3] = (byte) (n % 256);
        b[2] = (byte) ((n >> 8) % 256);
        b[1] = (byte) ((n >> 16) % 256);
        b[0] = (byte) ((n >> 24) % 256);
        return b;
    }

    public static synchronized void logException(Throwable e) {
        ArrayList<String> content = new ArrayList<String>();
        String stackTrace = "";

        // A null throwable still writes a line, holding only the prefix and a trailing ", ".
        if (e != null) {
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            stackTrace = writer.toString();
        }
        content.add(stackTrace);
        writeToFile(content);
    }

    public static synchronized void appendLog(String logContent) {
        ArrayList<String> content = new ArrayList<String>();
        content.add(logContent);
        writeToFile(content);
    }


    public static synchronized void writeToFile(ArrayList<String> content) {
        // Nothing is written while CommonUtils.isBlank rejects the file name or the prefix.
        if (CommonUtils.isBlank(logFileName) || CommonUtils.isBlank(logPrefix)) return;

        StringBuffer sb = new StringBuffer();

        // Line format is the prefix, then ", " plus each item, then a newline; prefix v1 and item
        // boom give "v1, boom".
        sb.append(logPrefix);
        for (String out : content) {
            sb.append(", " + out);
        }
        sb.append("\n");

        try {
            File file = new File(logDir);
            if (!file.exists()) {
                file.mkdirs();
            }

            file = new File(logDir, logFileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            // Append while the file stays within 50 KB, otherwise start it over
            FileWriter writer = null;
            long fileSize = file.length();
            // sb.length() counts chars, not encoded bytes. Example: a 51,000-byte file and a
            // 300-char line total 51,300, over 51,200, so the file is overwritten with just this
            // line.
            if (fileSize + sb.length() <= 50 * 1024) {
                writer = new FileWriter(file, true);
            } else {
                writer = new FileWriter(file);
            }
            try {
                writer.write(sb.toString());
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes every entry as a string and commits synchronously; a non-String value throws
     * ClassCastException before commit, so nothing is stored.
     */
    public static void saveToPreferences(Context context, String storeName, HashMap values) {
        SharedPreferences spf = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        SharedPreferences.Editor spfEditor = spf.edit();
        if (spfEditor == null)
            return;

        Set set = values.keySet();
        Iterator itr = set.iterator();
        while (itr.hasNext()) {
            String name = (String) itr.next();
            spfEditor.putString(name, (String) values.get(name));
        }
        spfEditor.commit();
    }
}
