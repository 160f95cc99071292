/*
 * Implements XUpdate's HTTP service on top of the app's request executor. Update checks go out as
 * GETs with parameters sorted by key and appended to the URL, and a failed check is retried once
 * on the other endpoint through FallbackCallback. POSTs and downloads are sent once, their results
 * adapted by UpdateCallbackAdapter and DownloadCallbackAdapter.
 */
package app.update;

import android.net.Uri;
import android.net.Uri.Builder;

import request.GetRequest;
import request.PostRequest;
import request.RequestExecutor;

import com.xuexiang.xupdate.proxy.IUpdateHttpService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public final class HttpUpdateService implements IUpdateHttpService {
    /**
     * Copies params into a key-ordered map with each value turned into its toString form; a null
     * map or null value throws NullPointerException, and a non-String key throws
     * ClassCastException.
     */
    public static TreeMap sortParams(Map params) {
        TreeMap treeMap = new TreeMap();
        Iterator iterator = params.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry entry = (Entry) iterator.next();
            treeMap.put((String) entry.getKey(), entry.getValue().toString());
        }

        return treeMap;
    }

    public final void request(String url, Map params, Callback callback, boolean allowFallback) {
        TreeMap treeMap = sortParams(params);
        String requestUrl = url;
        // Parameters go into the query only when there is a URL and at least one parameter; for
        // example {b=2, a=1} on a URL without a query gives ?a=1&b=2.
        if (url != null && !treeMap.isEmpty()) {
            Builder uriBuilder = Uri.parse(url).buildUpon();

            String key;
            for (Iterator iterator = treeMap.keySet().iterator(); iterator.hasNext(); uriBuilder.appendQueryParameter(key, (String) treeMap.get(key))) {
                key = (String) iterator.next();
            }

            requestUrl = uriBuilder.build().toString();
        }

        GetRequest getRequest = new GetRequest(requestUrl, treeMap);
        RequestExecutor requestExecutor = new RequestExecutor();
        requestExecutor.request = getRequest;
        // The unmodified url and params are passed on, so a retry rebuilds the query from scratch
        // instead of appending it twice.
        requestExecutor.execute(new FallbackCallback(this, allowFallback, url, params, callback));
    }

    @Override
    public final void asyncGet(String url, Map params, Callback callback) {
        request(url, params, callback, true);
    }

    @Override
    public final void asyncPost(String url, Map params, Callback callback) {
        ArrayList uploadFiles = new ArrayList();
        TreeMap treeMap = sortParams(params);
        PostRequest postRequest = new PostRequest(url, treeMap);
        postRequest.files = uploadFiles;
        RequestExecutor requestExecutor = new RequestExecutor();
        requestExecutor.request = postRequest;
        requestExecutor.execute(new UpdateCallbackAdapter(callback));
    }

    @Override
    public final void download(String url, String dir, String fileName, DownloadCallback downloadCallback) {
        GetRequest getRequest = new GetRequest(url, null);
        RequestExecutor requestExecutor = new RequestExecutor();
        requestExecutor.request = getRequest;
        requestExecutor.execute(new DownloadCallbackAdapter(dir, fileName, downloadCallback));
    }

    @Override
    public final void cancelDownload(String url) {
    }
}
