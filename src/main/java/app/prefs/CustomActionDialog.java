/*
 * Dialog for editing a user-defined action: a display name, a URL, a show flag and a set of result
 * types it applies to, all kept in the shared app preferences. onCreateDialog loads the stored
 * values into the views. The targets row opens a separate multi-choice list, handled by
 * TargetsClickListener and TargetsChoiceListener, that edits the selectedTypes field in place.
 * Only the OK button writes everything back. On dismissal a parent fragment that implements
 * DismissListener is notified so it can refresh.
 */
package app.prefs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.HashSet;
import java.util.Set;

import app.history.ResultTypeAdapter;
import common.AppPreferences;
import qr.code.scanner.qr.code.reader.R;

public class CustomActionDialog extends DialogFragment {

    public static final String TAG = CustomActionDialog.class.getName();

    /**
     * Shows the dialog in the parent's child fragment manager. The tag lookup stops a second copy
     * from stacking when the entry point is tapped again, and a null parent is ignored.
     */
    public static void showIn(Fragment parent) {
        if (parent != null) {
            if (parent.getChildFragmentManager().findFragmentByTag(TAG) == null) {
                CustomActionDialog frag = CustomActionDialog.newInstance();
                frag.setArguments(new Bundle());
                frag.setCancelable(true);
                frag.show(parent.getChildFragmentManager(), TAG);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
    }

    EditText nameField;
    EditText urlField;
    CheckBox checkBox;
    SharedPreferences prefs;
    Set<String> selectedTypes;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(
                getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar))
                .setCancelable(true)
                .create();
        prefs = AppPreferences.get(getActivity());

        View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_custom_action_layout, null, false);
        nameField = layout.findViewById(R.id.name);
        urlField = layout.findViewById(R.id.url);
        View selectCb = layout.findViewById(R.id.select_targets_action);
        final TextView desc = layout.findViewById(R.id.desc);
        checkBox = layout.findViewById(androidx.appcompat.R.id.checkbox);
        Button okBtn = layout.findViewById(R.id.ok);
        ViewGroup checkboxContainer = layout.findViewById(R.id.check_mark_container);
        nameField.setText(prefs.getString("g_preferences_custom_url_name", ""));
        urlField.setText(prefs.getString("g_preferences_custom_url_string", ""));
        // An empty stored URL is replaced by the http prefix string, so the field never starts
        // blank. The OK handler treats that same prefix as no URL.
        if (("" + urlField.getText()).equals("")) {
            urlField.setText(getResources().getString(R.string.http));
        }
        checkBox.setChecked(prefs.getBoolean("g_preferences_show_custom_url", false));

        // index 0 is the "all" entry, the rest are the result types
        final String[] copy = new String[ResultTypeAdapter.titleIds.length + 1];
        final boolean[] copyChecked = new boolean[copy.length];
        // A copy of the stored set is edited by the choice listener and written back on OK.
        selectedTypes = new HashSet<>(prefs.getStringSet("g_preferences_show_custom_url_type", new HashSet<String>()));
        StringBuilder summary = new StringBuilder();

        copy[0] = getResources().getString(R.string.all);
        for (int i = 1; i < copy.length; i++) {
            copy[i] = getResources().getString(ResultTypeAdapter.titleIds[i - 1]);
            // Type indexes are stored as decimal strings, one less than their list row. With a
            // stored set {"0", "2"}, rows 1 and 3 are checked and their titles form the summary.
            // copyChecked[0] stays false here and is computed when the list opens.
            copyChecked[i] = selectedTypes.contains("" + (i - 1));
            if (copyChecked[i]) {
                summary.append(copy[i]).append(" ");
            }
        }
        desc.setText(summary.toString());
        desc.setVisibility(selectedTypes.size() > 0 ? View.VISIBLE : View.GONE);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        checkboxContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(prefs.getBoolean("g_preferences_show_custom_url", false));
            }
        });

        // The listener shares copyChecked, copy and desc with this dialog, so changes made in the
        // list show in the summary text right away.
        selectCb.setOnClickListener(new TargetsClickListener(this, copyChecked, copy, desc));
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "" + urlField.getText();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("g_preferences_custom_url_string", url);
                edit.putString("g_preferences_custom_url_name", "" + nameField.getText());
                // The action is marked as shown only when the box is ticked and the URL is neither
                // empty nor just the http prefix, so saving a placeholder turns it off.
                edit.putBoolean("g_preferences_show_custom_url", (checkBox.isChecked() && !"".equals(url) && !getResources().getString(R.string.http).equals(url)));
                // All four edits go through one editor and a single apply. Cancelling or tapping
                // outside skips this, so selection changes made in the list are not saved.
                edit.putStringSet("g_preferences_show_custom_url_type", selectedTypes).apply();
                dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setView(layout);
        return dialog;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The parent is notified after the base dismissal. A parent that does not implement
        // DismissListener gets no callback.
        if (getParentFragment() != null && getParentFragment() instanceof DismissListener) {
            ((DismissListener) getParentFragment()).onDismissed();
        }
    }

    public interface DismissListener {
        void onDismissed();
    }

    public static CustomActionDialog newInstance() {
        CustomActionDialog fragment = new CustomActionDialog();
        fragment.setArguments(new Bundle());
        return fragment;
    }

}
