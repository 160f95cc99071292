// Stand-in for the XUpdate library's UpdateError (not served by any registry here): only the members this app calls.
package com.xuexiang.xupdate.entity;

/**
 * A failed update step: a code from the constants below and a readable message.
 */
public class UpdateError extends Throwable {
    public static final int CHECK_UPDATING = 2000;
    public static final int CHECK_NET_REQUEST = 2001;
    public static final int CHECK_NO_CONFIG = 2002;
    public static final int CHECK_PARSE = 2003;
    public static final int CHECK_NO_NEW_VERSION = 2004;
    public static final int PROMPT_FAILED = 3000;
    public static final int DOWNLOAD_FAILED = 4000;
    public static final int INSTALL_FAILED = 5000;

    private final int code;

    public UpdateError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The readable message, as shown to the user. */
    @Override
    public String toString() {
        return getMessage();
    }
}
