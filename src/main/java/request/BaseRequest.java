/*
 * Base of the update engine's requests: it holds the url and parameter map and gives subclasses
 * builder(), which refuses a null url with IllegalArgumentException before it starts an HTTP
 * request builder for that url.
 */
package request;

import app.net.HttpRequest;
import app.net.HttpRequestBuilder;

import java.util.Map;

/**
 * One request of the update engine: the url and its parameters. Subclasses build the HTTP
 * request that RequestExecutor sends.
 */
public abstract class BaseRequest {
    public final String url;
    public final Map params;

    protected BaseRequest(String url, Map params) {
        this.url = url;
        this.params = params;
    }

    /**
     * Throws IllegalArgumentException for a missing or bad url.
     */
    public abstract HttpRequest build();

    /**
     * Called from each subclass's build; only null is checked here, and any other url goes
     * straight to the builder's url.
     */
    protected final HttpRequestBuilder builder() {
        if (url == null) {
            throw new IllegalArgumentException("url == null");
        }
        return new HttpRequestBuilder(0).url(url);
    }
}
