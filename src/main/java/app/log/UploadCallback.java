/*
 * Receives an upload's outcome as a message plus success flag.
 */
package app.log;

public interface UploadCallback {
    void onUploadFinished(String result, boolean success);

}
