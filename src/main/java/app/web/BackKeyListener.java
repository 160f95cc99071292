/*
 * Dialog key listener that consumes the back key so it cannot dismiss the dialog; all other keys
 * pass through.
 */
package app.web;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class BackKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // 屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return true;
        }
        return false;
    }
}
