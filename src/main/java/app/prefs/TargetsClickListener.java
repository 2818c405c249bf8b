/*
 * Opens the targets multi-choice list for CustomActionDialog. It holds the row names, checked
 * flags and summary view that TargetsChoiceListener updates.
 */
package app.prefs;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import qr.code.scanner.qr.code.reader.R;

class TargetsClickListener implements View.OnClickListener {
    final CustomActionDialog owner;
    final boolean[] checked;
    final String[] names;
    final TextView desc;

    TargetsClickListener(CustomActionDialog owner, boolean[] copyChecked, String[] copy, TextView desc) {
        this.owner = owner;
        this.checked = copyChecked;
        this.names = copy;
        this.desc = desc;
    }

    @Override
    public void onClick(View v) {
        // The all row is checked only when every type is selected; five types need all five in the
        // set.
        checked[0] = owner.selectedTypes.size() == names.length - 1;
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(owner.getActivity());
        builder.setMultiChoiceItems(names, checked, new TargetsChoiceListener(this));
        builder.setCancelable(true);
        // The OK button only closes the list. Nothing is saved until the outer dialog's OK.
        builder.setPositiveButton(R.string.button_ok, null);
        builder.show();
    }
}
