package encoder;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A create form: prefills its fields from its arguments and builds the bundle QrEncoder reads.
 */
public abstract class EncoderFragment extends Fragment implements Dismissable {

    /**
     * Package-private, so only forms in this package extend it. Fragment inflates the given
     * layout.
     */
    EncoderFragment(int layoutId) {
        super(layoutId);
    }

    /**
     * The bundle to encode; throws IllegalArgumentException when a required field is empty or a
     * value is invalid.
     */
    public abstract Bundle buildArguments();

    @Override
    public void dismissInput() {
        View view = getView();
        // Both checks are needed: before the view exists or after detach, there is no window token
        // or system service to use.
        if (view != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /** The arguments, or an empty bundle. */
    Bundle args() {
        // An empty bundle when none was set, so reads give null, false or 0 instead of throwing.
        return getArguments() != null ? getArguments() : new Bundle();
    }

    /** The trimmed text of a field. */
    String field(int id) {
        // Never null. requireView throws before the view exists, and an unknown id or a
        // non-TextView view throws as well.
        return ((TextView) requireView().findViewById(id)).getText().toString().trim();
    }

    /** The trimmed text of a field that must not be empty. */
    String required(int id) {
        String value = field(id);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Empty required field");
        }
        return value;
    }

    /**
     * Null leaves the field as the layout set it, so missing arguments don't clear it.
     */
    void fill(int id, CharSequence value) {
        if (value != null) {
            ((TextView) requireView().findViewById(id)).setText(value);
        }
    }

    /** The first entry of an array, or null. */
    static String first(String[] values) {
        return values != null && values.length > 0 ? values[0] : null;
    }

    /** An array of the value, or null when it is empty. */
    static String[] single(String value) {
        // value must not be null; field never returns null.
        return value.isEmpty() ? null : new String[]{value};
    }
}
