/*
 * Selects files by name pattern for one of three kinds fixed at construction; directories and
 * anything else that is not a plain file are always rejected.
 */
package app.log;

import java.io.File;
import java.io.FileFilter;

/**
 * File filters of the log directories. Kind 0: leftovers of an interrupted connection-log
 * rotation (connection-*.log.tmp / .bak); kind 1: daily connection logs (connection-*.log);
 * kind 2: saved diagnostic reports (diag_*.log).
 */
public final class DiagFileFilter implements FileFilter {
    public final int kind;

    public DiagFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        if (!file.isFile()) {
            return false;
        }
        String name = file.getName();
        // Any kind other than 0 or 1 selects diagnostic reports. Example: connection-a.log.tmp
        // matches kind 0 but not kind 1, because it does not end in .log.
        switch (kind) {
            case 0:
                return name.startsWith("connection-")
                        && (name.endsWith(".log.tmp") || name.endsWith(".log.bak"));
            case 1:
                return name.startsWith("connection-") && name.endsWith(".log");
            default:
                return name.startsWith("diag_") && name.endsWith(".log");
        }
    }
}
