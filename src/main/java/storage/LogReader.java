/*
 * Reads a whole file as UTF-8 text and turns any failure to read it into an empty string.
 */
package storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads stored log files.
 */
public final class LogReader {
    private LogReader() {
    }

    /** The text of file {@code name} in {@code dir}, or "" if it cannot be read. */
    public static String readContent(String dir, String name) {
        try {
            // RuntimeException is caught too: a null name makes the File constructor throw
            // NullPointerException. Malformed UTF-8 bytes raise no error, because the String
            // constructor replaces them.
            return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
