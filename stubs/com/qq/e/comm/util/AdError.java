// Stand-in for the Tencent GDT ad SDK's AdError (not served by any registry here): only the members this app calls.
package com.qq.e.comm.util;

/**
 * An ad request failure: a numeric code and a readable message.
 */
public class AdError {
    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
