/*
 * Dialog for entering a custom search engine URL stored in the shared app preferences. The field
 * starts with the saved URL, or the http prefix when none is saved. OK saves the text and keeps
 * the engine selection in line with it: a real URL switches to the custom entry, and an empty one
 * moves away from it. Dismissal is reported to a parent fragment that implements
 * EngineDialogListener.
 */
package app.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import common.AppPreferences;

import qr.code.scanner.qr.code.reader.R;

public class CustomEngineDialog extends DialogFragment {
    public static final String TAG = CustomEngineDialog.class.getName();

    public static CustomEngineDialog newInstance() {
        CustomEngineDialog fragment = new CustomEngineDialog();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Returns the new dialog, or null when the parent is null or a dialog with this tag is already
     * showing in its child fragment manager.
     */
    public static CustomEngineDialog showIn(Fragment parent) {
        if(parent != null) {
            if(parent.getChildFragmentManager().findFragmentByTag(TAG) == null) {
                CustomEngineDialog frag = CustomEngineDialog.newInstance();
                frag.setArguments(new Bundle());
                frag.setCancelable(true);
                frag.show(parent.getChildFragmentManager(), TAG);
                return frag;
            }
        }
        return null;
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

    EditText urlField;
    String engineUrl = "";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog  dialog = new AlertDialog.Builder(new ContextThemeWrapper(
                getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar))
                .setCancelable(true)
                .create();
        final SharedPreferences prefs = AppPreferences.get(getActivity());

        View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_custom_engine_layout, null, false);
        urlField = layout.findViewById(R.id.url);
        Button okBtn = layout.findViewById(R.id.ok);
        urlField.setText(prefs.getString("g_preferences_search_engine_custom_string", ""));
        if(("" + urlField.getText()).equals("")){
            urlField.setText(getResources().getString(R.string.http));
        }
        // Keeps the URL as first shown, including the http prefix fallback.
        engineUrl = "" + urlField.getText();
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "" + urlField.getText();
                // The text is saved as typed, even when it is empty or only the prefix. An empty
                // value makes the next opening fall back to the prefix again.
                prefs.edit().putString("g_preferences_search_engine_custom_string", url).apply();
                // the custom engine is the last entry of the search engine list
                if(!"".equals(url) && !getResources().getString(R.string.http).equals(url)){
                    // With a search_engines array of five entries the custom engine sits at index
                    // 4, so a real URL selects 4.
                    prefs.edit().putInt("g_preferences_search_engine_selection", getResources().getStringArray(R.array.search_engines).length - 1).apply();
                }else {
                    // An empty URL or the bare http prefix resets the selection to 0 only when the
                    // custom entry is the one selected, so a chosen built-in engine is left alone.
                    if(prefs.getInt("g_preferences_search_engine_selection", 0) == getResources().getStringArray(R.array.search_engines).length - 1){
                        prefs.edit().putInt("g_preferences_search_engine_selection", 0).apply();
                    }
                }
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
        // Unlike CustomActionDialog, the listener runs before the base dismissal.
        if(getParentFragment() != null && getParentFragment() instanceof EngineDialogListener){
            ((EngineDialogListener) getParentFragment()).onEngineDialogDismissed();
        }
        super.onDismiss(dialog);
    }
    public interface EngineDialogListener {
        void onEngineDialogDismissed();
    }
}
