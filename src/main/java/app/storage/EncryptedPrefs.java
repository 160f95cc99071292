package app.storage;

import com.zalreza.solbelia.SolbeLiaApp;

import java.io.File;

/**
 * Holds the running Application (set by SolbeLiaApp.onCreate) and small storage helpers.
 */
public final class EncryptedPrefs {
    public static SolbeLiaApp app;

    private EncryptedPrefs() {
    }

    /**
     * Deletes the directory at path with everything under it. A missing path is a no-op; the result
     * tells whether the path is gone afterwards.
     */
    public static boolean deleteDirectory(String path) {
        if (path == null) {
            return false;
        }
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }
}
