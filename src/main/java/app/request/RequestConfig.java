/*
 * Plain mutable holder for one HTTP request's method, URL, body, content type, user agent, headers
 * and tag.
 */
package app.request;

import java.util.Map;

public final class RequestConfig {
    public String method;
    public String url;
    public String body;
    public String contentType;
    public String userAgent;
    public Map headers;
    public String tag;
}
