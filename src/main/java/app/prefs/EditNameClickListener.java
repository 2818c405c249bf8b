/*
 * Opens a dialog for renaming the shown result. On each click it builds an AlertDialog from the
 * fragment's activity, inflates the name field and pre-fills it with the fragment's customName,
 * then attaches EditNameOkListener and EditNameCancelListener. The fragment, display and title
 * label held here are read by EditNameOkListener to store and show the new name.
 */
package app.prefs;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import handler.ResultDisplayable;

import qr.code.scanner.qr.code.reader.R;

class EditNameClickListener implements View.OnClickListener {
    final ResultFragment resultFragment;
    final ResultDisplayable display;
    final TextView nameView;
    EditNameClickListener(ResultFragment resultFragment, ResultDisplayable display, TextView nameView) {
        this.resultFragment = resultFragment;
        this.display = display;
        this.nameView = nameView;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                resultFragment.getActivity());

        View dialogView = resultFragment.getLayoutInflater().inflate(R.layout.edit_name_field, null);
        builder.setView(dialogView);
        final EditText editor = dialogView.findViewById(R.id.name);
        // A null customName is shown as an empty field rather than passed to setText.
        editor.setText(resultFragment.customName == null ? "" : resultFragment.customName);
        // The hint is the display's default title, the same text resolveTitle falls back to when
        // no custom name is set.
        editor.setHint(resultFragment.getResources().getString(
                display.getTitleRes()));

        builder.setPositiveButton(R.string.ok, new EditNameOkListener(this, editor));

        builder.setNegativeButton(R.string.button_cancel, new EditNameCancelListener(this));
        builder.show();
    }

}
