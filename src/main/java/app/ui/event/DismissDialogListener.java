/*
 * Closes whichever dialog its button belongs to, so several dialogs can share one instance.
 */
package app.ui.event;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
