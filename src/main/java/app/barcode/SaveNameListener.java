/*
 * Saves the name typed into the rename dialog. Blank input is ignored; otherwise the trimmed text
 * is stored for the fragment's row, and the fragment's customText and title view are updated.
 */
package app.barcode;

import android.content.DialogInterface;
import android.widget.EditText;

import database.HistoryDatabase;

class SaveNameListener implements DialogInterface.OnClickListener {
    final EditNameListener owner;
    final EditText input;

    SaveNameListener(EditNameListener fragment, EditText input) {
        this.owner = fragment;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface currentDialog, int whichButton) {
        String text = input.getText().toString();
        // Whitespace-only input keeps the old name, e.g. "  " trims to empty, and nothing is
        // saved.
        if (text != null && !text.trim().equals("")) {
            HistoryDatabase.rename(owner.fragment.getActivity(), owner.fragment.dbId, text.trim());
            owner.fragment.customText = text;
            if (!"".equals(text)) {
                owner.titleView.setText(owner.fragment.customText);
            }
        }
    }
}
