/*
 * Supplies the file name as a comparable key, so sorting by it puts the daily logs in date order.
 */
package app.log;

import java.io.File;
import java.util.function.Function;

/**
 * Sort key of the daily connection logs: the file name, whose yyyy-MM-dd part sorts by date.
 */
public final class ConnectionLogOrder implements Function<File, String> {
    @Override
    public String apply(File file) {
        return file.getName();
    }
}
