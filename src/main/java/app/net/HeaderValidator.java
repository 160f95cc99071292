package app.net;

import java.util.Locale;

/**
 * HTTP header checks used before a header is stored: a name is a non-empty run of visible ASCII
 * (no spaces or controls); a value may hold visible ASCII, spaces and tabs.
 */
public final class HeaderValidator {

    private HeaderValidator() {
    }

    public static void checkName(String name) {
        if (name == null) {
            throw new NullPointerException("name == null");
        }
        if (name.isEmpty()) {
            throw new IllegalArgumentException("name is empty");
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c <= ' ' || c >= '\u007f') {
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Unexpected char %#04x at %d in header name: %s", (int) c, i, name));
            }
        }
    }

    public static void checkValue(String value, String name) {
        if (value == null) {
            throw new NullPointerException("value for name " + name + " == null");
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c < ' ' && c != '\t') || c >= '\u007f') {
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Unexpected char %#04x at %d in %s value: %s", (int) c, i, name, value));
            }
        }
    }
}
