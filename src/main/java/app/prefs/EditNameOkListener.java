/*
 * Applies the text typed into the rename dialog. When it is not blank, it renames the history row
 * for the fragment's historyId, stores the name on the fragment, updates the title label and
 * recomputes resultName so later exports use the new name.
 */
package app.prefs;

import android.content.DialogInterface;
import android.widget.EditText;

import database.HistoryDatabase;

class EditNameOkListener implements DialogInterface.OnClickListener {
    final EditNameClickListener clickListener;
    final EditText input;


    EditNameOkListener(EditNameClickListener clickListener, EditText editor) {
        this.clickListener = clickListener;
        this.input = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = input.getText().toString();
        // Blank input changes nothing: for example "  " trims to "" and is ignored, so the current
        // name stays.
        if (name != null && !name.trim().equals("")) {
            HistoryDatabase.rename(clickListener.resultFragment.getActivity(),
                    clickListener.resultFragment.historyId, name.trim());
            clickListener.resultFragment.customName = name;
            if (!"".equals(name)) {
                clickListener.nameView.setText(clickListener.resultFragment.customName);
            }
            // Recomputed after customName is set, so it now returns the custom name.
            clickListener.resultFragment.resultName = clickListener.resultFragment.resolveTitle(clickListener.display);
        }
    }
}
