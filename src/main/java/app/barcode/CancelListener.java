/*
 * Dismisses the dialog it is attached to; EditNameListener uses it as the rename dialog's cancel
 * button, which leaves the stored name unchanged.
 */
package app.barcode;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener{
    final EditNameListener fragment;

    CancelListener(EditNameListener fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
