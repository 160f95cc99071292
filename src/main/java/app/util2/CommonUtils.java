/*
 * Stateless helpers: a blank-text test, a gzip-then-Base64 encoder, and a test for types written
 * as single JSON values.
 */
package app.util2;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Small string and type helpers shared by the log and payment code.
 */
public abstract class CommonUtils {

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String text) {
        // trim removes every character up to U+0020, so text made only of control characters
        // counts as blank too.
        return text == null || text.trim().isEmpty();
    }

    /**
     * Gzips the UTF-8 bytes of text and returns them as one line of Base64.
     */
    public static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the gzip stream before the bytes are read; closing writes the gzip
        // trailer, without which the output would be cut short.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * True for types written as a single JSON value: primitives and their boxes, text, and enums.
     */
    public static boolean isSimpleType(Class<?> type) {
        // Boolean and Character are matched by identity, since those classes are final; the Number
        // check also covers BigDecimal and BigInteger.
        return type.isPrimitive() || type.isEnum()
                || CharSequence.class.isAssignableFrom(type)
                || Number.class.isAssignableFrom(type)
                || type == Boolean.class || type == Character.class;
    }
}
