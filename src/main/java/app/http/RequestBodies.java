/*
 * Forwards to CryptoUtils.createBody, offering the same body factory from the HTTP package.
 */
package app.http;

import app.net.MediaType;
import app.util2.CryptoUtils;

import okhttp3.RequestBody;

/**
 * Request bodies from text: the same factory as CryptoUtils.createBody.
 */
public final class RequestBodies {
    private RequestBodies() {
    }

    public static RequestBody create(MediaType mediaType, String content) {
        return CryptoUtils.createBody(mediaType, content);
    }
}
