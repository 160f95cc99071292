/*
 * Comparator on modification time, with the name as tie-breaker; the whole result is negated for
 * kind 1.
 */
package util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by modification time. Kind 1 puts the newest first; any other kind the oldest
 * first. Equal times fall back to the name in the same direction.
 */
public final class FileComparator implements Comparator<File> {
    public final int kind;

    public FileComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(File a, File b) {
        // File.lastModified returns 0 for a missing file, so such files count as oldest. Times 100
        // and 200 give -1, which kind 1 turns into 1, so the newer file comes first.
        int order = Long.compare(a.lastModified(), b.lastModified());
        if (order == 0) {
            order = a.getName().compareTo(b.getName());
        }
        return kind == 1 ? -order : order;
    }
}
