/*
 * Colors the positive and negative buttons of an alert dialog black once the dialog is shown.
 */
package app.ui.event;

import android.content.DialogInterface;
import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;

public final class DialogButtonColorListener implements DialogInterface.OnShowListener {
    public final AlertDialog alertDialog;

    public DialogButtonColorListener(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }

    /**
     * The buttons are fetched in onShow because an AlertDialog builds its buttons only when it is
     * shown; getButton called earlier returns null.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }
}
