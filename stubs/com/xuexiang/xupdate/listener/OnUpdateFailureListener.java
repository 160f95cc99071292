// Stand-in for the XUpdate library's OnUpdateFailureListener (not served by any registry here): only the members this app calls.
package com.xuexiang.xupdate.listener;

import com.xuexiang.xupdate.entity.UpdateError;

/**
 * Receives every failed step of an update: the check (incl. "no new version"), prompt, download and install.
 */
public interface OnUpdateFailureListener {
    void onFailure(UpdateError error);
}
