package app.barcode;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

/**
 * Opens a dialog prefilled with the current custom title and with the format name as hint.
 */
class EditNameListener implements View.OnClickListener {
    final ResultFragment fragment;
    final TextView titleView;

    EditNameListener(ResultFragment fragment, TextView titleView) {
        this.fragment = fragment;
        this.titleView = titleView;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        View form = fragment.getLayoutInflater().inflate(LayoutIds.edit_save_dialog, null);
        builder.setView(form);

        final EditText inputName = form.findViewById(ViewIds.name_input);
        inputName.setText(fragment.customText == null ? "" : fragment.customText);
        inputName.setHint(fragment.getHintText());

        // Save renames the record; cancel only dismisses.
        builder.setPositiveButton(StringIds.save, new SaveNameListener(this, inputName));
        builder.setNegativeButton(StringIds.cancel, new CancelListener(this));

        builder.show();
    }
}
