/*
 * Helpers for diagnostic log reports. They create and validate report ids, whitelist issue
 * categories, hash event ids, build logcat commands, and cut logs down to a byte budget. They also
 * mask tokens, emails and phone numbers, and flatten messages into one short line. The regex
 * patterns are compiled once when the class loads, before any method runs.
 */
package app.log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public abstract class LogUtils {

    /**
     * Takes the first 12 hex digits of a random UUID and upper-cases them, which produces exactly
     * the shape that normalizeFcId accepts.
     */
    public static String generateFcId() {
        String raw = UUID.randomUUID().toString().replace("-", "");
        return "FC-" + raw.substring(0, 12).toUpperCase(Locale.US);
    }

    public static String normalizeFcId(String fcId) {
        // Trims and upper-cases before matching, so " fc-0123456789ab " becomes "FC-0123456789AB".
        // Anything else, null included, gives an empty string.
        String trimmed = fcId == null ? "" : fcId.trim().toUpperCase(Locale.US);
        return trimmed.matches("FC-[A-F0-9]{12}") ? trimmed : "";
    }

    public static String normalizeIssue(String issue) {
        // Lower-cases before matching, so "Slow_Speed" is accepted. Unknown values return an empty
        // string instead of being passed on.
        String normalized = issue == null ? "" : issue.trim().toLowerCase(Locale.US);
        switch (normalized) {
            case "cannot_connect":
            case "unstable_connection":
            case "slow_speed":
            case "connected_no_internet":
            case "other":
                return normalized;
            default:
                return "";
        }
    }

    public static String hashEvent(String eventId) {
        String normalized = eventId == null ? "" : eventId.trim();
        // Rejects ids shorter than 8 or longer than 128 characters, and any id with characters
        // outside letters, digits and ._:-, by returning an empty string.
        if (normalized.length() < 8 ||
            normalized.length() > 128 ||
            !normalized.matches("[a-zA-Z0-9._:-]+")) {
            return "";
        }
        try {
            // Hashes a fixed prefix joined to the id with SHA-256, giving 64 lowercase hex
            // characters.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest("solbelia-event:".concat(normalized)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so each byte becomes
                // exactly two hex digits.
                builder.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return builder.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String[] logcatCommand(int appPid, boolean includePidFilter) {
        if (appPid <= 0) {
            throw new IllegalArgumentException("pid must be positive");
        }
        // -d dumps the buffer and exits instead of following it. "-v time" gives the line format
        // that logcatTimePattern parses, with the pid captured in group 1.
        return includePidFilter ? new String[] {"logcat", "--pid=" + appPid, "-d", "-v", "time"} :
            new String[] {"logcat", "-d", "-v", "time"};
    }

    public static String truncateLog(String log, int maxBytes) {
        if (log == null || maxBytes <= 0) {
            return "";
        }
        byte[] bytes = log.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= maxBytes) {
            return log;
        }
        byte[] marker = "\n\n\u2026\u2026\u8bca\u65ad\u65e5\u5fd7\u8fc7\u5927\uff0c\u4e2d\u95f4\u5185\u5bb9\u5df2\u7701\u7565\u2026\u2026\n\n"
            .getBytes(StandardCharsets.UTF_8);
        if (marker.length >= maxBytes) {
            return "";
        }
        int payloadBytes = maxBytes - marker.length;
        // Keeps the start and end of the log around the marker, and the head is capped at half the
        // payload and at a fixed limit. For example, with a marker of M bytes, maxBytes = M + 10
        // and a 30-byte ASCII log, the payload is 10, the head is bytes 0..4, and tailStart =
        // max(5, 30 - 5) = 25.
        int headBytes = Math.min(bytes.length, Math.min(98304, payloadBytes / 2));
        // Move back to a UTF-8 character boundary.
        while (headBytes > 0 && headBytes < bytes.length && (bytes[headBytes] & 0xC0) == 0x80) {
            headBytes--;
        }
        int tailBytes = payloadBytes - headBytes;
        // Taking the max keeps the tail from overlapping the head. Moving either edge to a
        // character boundary only drops bytes, so the result never exceeds maxBytes.
        int tailStart = Math.max(headBytes, bytes.length - tailBytes);
        // Move forward to a UTF-8 character boundary.
        while (tailStart < bytes.length && (bytes[tailStart] & 0xC0) == 0x80) {
            tailStart++;
        }
        String head = new String(bytes, 0, headBytes, StandardCharsets.UTF_8);
        String tail = new String(bytes, tailStart, bytes.length - tailStart, StandardCharsets.UTF_8);
        return head + new String(marker, StandardCharsets.UTF_8) + tail;
    }

    public static String redact(String log) {
        if (log == null || log.isEmpty()) {
            return "";
        }
        // Order matters here. authPattern swallows an optional scheme word (Bearer, Basic, ...), so
        // an Authorization header becomes one [redacted] before bearerPattern runs.
        String out = authPattern.matcher(log).replaceAll("$1[redacted]");
        out = bearerPattern.matcher(out).replaceAll("Bearer [redacted]");
        // The JWT, key=value and query rules run before the email and phone rules. The cookie rule
        // masks everything to the end of the line.
        out = jwtPattern.matcher(out).replaceAll("[redacted-jwt]");
        out = tokenAssignPattern.matcher(out).replaceAll("$1[redacted]");
        out = queryTokenPattern.matcher(out).replaceAll("$1[redacted]");
        out = cookiePattern.matcher(out).replaceAll("$1[redacted]");
        out = emailPattern.matcher(out).replaceAll("[redacted-email]");
        out = phonePattern.matcher(out).replaceAll("[redacted-phone]");
        return out;
    }

    // Collapses whitespace and control characters into single spaces, keeping at most 1000 chars.
    public static String flatten(String message) {
        // Redacts first, so the 1000-character limit applies to text that is already masked.
        String text = redact(message == null ? "" : message);
        StringBuilder builder = new StringBuilder(Math.min(text.length(), 1000));
        boolean pendingSpace = false;
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if (Character.isWhitespace(codePoint) || Character.isISOControl(codePoint)) {
                if (builder.length() > 0) {
                    // A space is queued only after visible text and written only before the next
                    // visible code point. For example, "  a\n\tb  " becomes "a b".
                    pendingSpace = true;
                }
                continue;
            }
            int needed = Character.charCount(codePoint) + (pendingSpace ? 1 : 0);
            // Stops before any code point that would pass 1000 chars, so a surrogate pair is never
            // split.
            if (builder.length() + needed > 1000) {
                break;
            }
            if (pendingSpace) {
                builder.append(' ');
            }
            builder.appendCodePoint(codePoint);
            pendingSpace = false;
        }
        return builder.toString().trim();
    }

    public static final Pattern jwtPattern = Pattern.compile(
        "(?i)\\beyj[a-z0-9_-]{8,}\\.[a-z0-9_-]{8,}\\.[a-z0-9_-]{8,}\\b");
    public static final Pattern bearerPattern = Pattern.compile(
        "(?i)\\bbearer\\s+[a-z0-9._~+/=-]+");
    public static final Pattern authPattern = Pattern.compile(
        "(?i)(authorization\\s*[:=]\\s*)(?:[a-z]+\\s+)?[^\\s,;]+");
    public static final Pattern tokenAssignPattern = Pattern.compile(
        "(?i)([\\\"']?(?:access_token|refresh_token|id_token|password|passwd|token|secret|" +
            "verification_code)[\\\"']?\\s*[:=]\\s*[\\\"']?)[^\\\"'\\s,&}]+");
    public static final Pattern queryTokenPattern = Pattern.compile(
        "(?i)([?&](?:access_token|refresh_token|id_token|token|password|passwd|secret|" +
            "verification_code|code)=)[^&\\s]+");
    public static final Pattern cookiePattern = Pattern.compile(
        "(?i)(cookie\\s*[:=]\\s*)[^\\r\\n]+");
    public static final Pattern emailPattern = Pattern.compile(
        "(?i)\\b[a-z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-z0-9-]+(?:\\.[a-z0-9-]+)+\\b");
    /**
     * Matches 11-digit numbers beginning 1 followed by 3-9, with an optional 86 or +86 prefix, and
     * only when no other digit sits next to them.
     */
    public static final Pattern phonePattern = Pattern.compile(
        "(?<!\\d)(?:\\+?86[- ]?)?1[3-9]\\d{9}(?!\\d)");
    public static final Pattern logcatTimePattern = Pattern.compile(
        "^\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2}\\.\\d+\\s+[VDIWEFAS]/[^\\r\\n]*?\\(\\s*(\\d+)\\s*\\):.*$");
    /**
     * Parses the threadtime-style layout, in which the pid is the first number after the timestamp
     * and is captured in group 1.
     */
    public static final Pattern logcatPidPattern = Pattern.compile(
        "^\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2}\\.\\d+\\s+(\\d+)\\s+\\d+\\s+[VDIWEFAS]\\s+.*$");
}
