/*
 * Holds one request builder, created once with argument 3, shared through a static constant.
 */
package app.common;

import app.net.HttpRequestBuilder;

public abstract class RequestHolder {
    public static final HttpRequestBuilder requestBuilder = new HttpRequestBuilder(3);
}
