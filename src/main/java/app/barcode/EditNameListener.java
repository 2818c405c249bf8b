/*
 * Opens a rename dialog when its view is clicked. The dialog has an edit field filled with the
 * fragment's current custom name and hinted with its format label. Save hands the field to
 * SaveNameListener, which writes the name to the fragment's history row and updates titleView,
 * while cancel only dismisses.
 */
package app.barcode;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import qr.code.scanner.qr.code.reader.R;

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
        View form = fragment.getLayoutInflater().inflate(R.layout.edit_name_field, null);
        builder.setView(form);

        final EditText inputName = form.findViewById(R.id.name);
        inputName.setText(fragment.customText == null ? "" : fragment.customText);
        inputName.setHint(fragment.getHintText());

        builder.setPositiveButton(R.string.rename_save, new SaveNameListener(this, inputName));
        builder.setNegativeButton(R.string.button_cancel, new CancelListener(this));

        builder.show();
    }
}
