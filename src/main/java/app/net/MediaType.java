package app.net;

/**
 * A content type such as {@code application/json; charset=utf-8}: the app's handle on an
 * okhttp3 media type.
 */
public final class MediaType {
    public final okhttp3.MediaType mediaType;

    private MediaType(okhttp3.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /** Throws IllegalArgumentException for text that is not a media type. */
    public static MediaType get(String text) {
        return new MediaType(okhttp3.MediaType.get(text));
    }

    /** Null for text that is not a media type. */
    public static MediaType parse(String text) {
        okhttp3.MediaType parsed = okhttp3.MediaType.parse(text);
        return parsed == null ? null : new MediaType(parsed);
    }

    /** The media type as sent in a Content-Type header. */
    @Override
    public String toString() {
        return mediaType.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MediaType && ((MediaType) other).mediaType.equals(mediaType);
    }

    @Override
    public int hashCode() {
        return mediaType.hashCode();
    }
}
