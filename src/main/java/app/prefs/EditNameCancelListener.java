/*
 * Closes the rename dialog when its negative button is pressed, leaving the custom name and the
 * history entry as they were.
 */
package app.prefs;

import android.content.DialogInterface;

class EditNameCancelListener implements DialogInterface.OnClickListener {
    final EditNameClickListener clickListener;

    EditNameCancelListener(EditNameClickListener editNameClickListener) {
        this.clickListener = editNameClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
