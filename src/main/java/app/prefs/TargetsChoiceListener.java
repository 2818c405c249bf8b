/*
 * Handles taps in the targets multi-choice list by editing the owning CustomActionDialog's
 * selectedTypes set. It then syncs the shared checked array, the all row and the summary text from
 * that set.
 */
package app.prefs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

class TargetsChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final TargetsClickListener clickListener;

    TargetsChoiceListener(TargetsClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        StringBuilder summary = new StringBuilder();
        // Row 0 is the all entry. Checking it selects every type, unchecking it empties the set,
        // and both update each row's check in the list.
        if (which == 0) {
            ListView listView = ((AlertDialog) dialog).getListView();
            if (listView != null) {
                // The set is shared with CustomActionDialog and is written to preferences only by
                // that dialog's OK button.
                clickListener.owner.selectedTypes.clear();
                for (int i = 1; i < listView.getCount(); i++) {
                    listView.setItemChecked(i, isChecked);
                    clickListener.checked[i] = isChecked;
                    if (i > 0 && isChecked) {
                        clickListener.owner.selectedTypes.add("" + (i - 1));
                    }
                }
            }
        } else {
            // List rows are one past the type index, so tapping row 3 toggles type "2".
            which -= 1;
            if (clickListener.owner.selectedTypes.contains("" + which)) {
                clickListener.owner.selectedTypes.remove("" + which);
            } else {
                clickListener.owner.selectedTypes.add("" + which);
            }
        }
        // Rebuilds the checked flags and summary text from the set so both always match it; the
        // "all" row stays checked only while every type is selected.
        for (int i = 1; i < clickListener.names.length; i++) {
            clickListener.checked[i] = clickListener.owner.selectedTypes.contains("" + (i - 1));
            if (clickListener.checked[i]) {
                summary.append(clickListener.names[i]).append(" ");
            }
        }
        clickListener.checked[0] = clickListener.owner.selectedTypes.size() == clickListener.names.length - 1;
        ((AlertDialog) dialog).getListView().setItemChecked(0, clickListener.checked[0]);
        clickListener.desc.setText(summary.toString());
        clickListener.desc.setVisibility(clickListener.owner.selectedTypes.size() > 0 ? View.VISIBLE : View.GONE);
    }
}
