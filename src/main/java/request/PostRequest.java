/*
 * Turns the parameter map into a URL-encoded form body and sends it by POST; build checks files
 * first, then fills the form, and checks the url through builder() only after that.
 */
package request;

import app.net.HttpRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

/**
 * A form POST (application/x-www-form-urlencoded) of the parameters, in their map's order. Files
 * are not sent; a request that lists any is refused when built.
 */
public final class PostRequest extends BaseRequest {
    /**
     * Starts empty; build treats a null list like an empty one, and any entry at all makes it
     * throw.
     */
    public List files = new ArrayList();

    public PostRequest(String url, Map params) {
        super(url, params);
    }

    @Override
    public HttpRequest build() {
        // This comes before the url check, so a request that lists files and has a null url fails
        // with the file message.
        if (files != null && !files.isEmpty()) {
            throw new IllegalArgumentException("file upload is not supported");
        }
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Iterator iterator = params.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // Keys and values go through String.valueOf, so a null value is sent as the text
                // null; with a LinkedHashMap the fields keep insertion order, so {a=1, b=2} gives
                // a=1&b=2.
                form.add(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return builder().method("POST", form.build()).build();
    }
}
