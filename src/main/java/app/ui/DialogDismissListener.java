/*
 * Dismisses the given dialog on click, and both kinds behave the same. ApkDialogClickListener uses
 * kind 0 for the image and kind 1 for the surrounding layout.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

public final class DialogDismissListener implements View.OnClickListener {

    public final int kind;
    public final AlertDialog dialog;

    public DialogDismissListener(AlertDialog dialog, int code) {
        this.kind = code;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                dialog.dismiss();
                break;
            }
            default: {
                dialog.dismiss();
                break;
            }
        }
    }
}
