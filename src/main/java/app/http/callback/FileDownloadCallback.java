/*
 * Streams a response body into directory/fileName in 2048-byte chunks and returns the written File
 * as the parse result. After each chunk it queues a kind 0 ProgressTask on the shared handler's
 * executor, so onProgress runs there and not on the reading thread. Subclasses supply onSuccess
 * and onError.
 */
package app.http.callback;

import app.callback.AppCallbackHandler;
import app.net.Response;
import app.net.ResponseBody;

import executor.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

public abstract class FileDownloadCallback extends ResultCallback {

    /**
     * Both must be set before parseResponse runs; a null directory makes new File throw
     * NullPointerException.
     */
    public String fileName;
    public String directory;

    @Override
    public final Object parseResponse(Response response) throws
            IOException {
        ResponseBody body = response.body;
        // One 2048-byte buffer reused for every read, so each progress step covers at most that
        // many bytes.
        byte[] LIMIT = new byte[2048];
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = body.byteStream();
            // total goes unchanged into every progress task as the denominator.
            long total = body.contentLength();
            long sum = 0;
            File dir = new File(directory);
            if (!dir.exists()) {
                // The result of mkdirs is not checked, so a failure shows up when FileOutputStream
                // opens the file.
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            fos = new FileOutputStream(file);
            while (true) {
                int bytes = is.read(LIMIT);
                if (bytes == -1)
                    break;
                fos.write(LIMIT, 0, bytes);
                sum = sum + bytes;
                // Each chunk queues a new task with the running sum; for example, three full reads
                // queue 2048, 4096 and 6144.
                TaskExecutor executor = (TaskExecutor) AppCallbackHandler.getInstance(null).context;
                Executor delivery = executor.executor();
                ProgressTask task = new ProgressTask(this, sum, total, 0);
                delivery.execute(task);
            }
            fos.flush();
            return file;
        } finally {
            // body and is are closed in one try, so an IOException from body.close skips is.close;
            // fos is closed separately in either case.
            try {
                body.close();
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
