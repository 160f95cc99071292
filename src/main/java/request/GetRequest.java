/*
 * Builds a GET with no body from the url alone; params take no part in the request, so any
 * parameters must already be in the url's query.
 */
package request;

import app.net.HttpRequest;

import java.util.Map;

/**
 * A GET of url as given. The caller has already put the parameters into the url's query; they are
 * kept here only as a record.
 */
public final class GetRequest extends BaseRequest {

    public GetRequest(String url, Map params) {
        super(url, params);
    }

    @Override
    public HttpRequest build() {
        return builder().method("GET", null).build();
    }
}
