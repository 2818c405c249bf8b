package encoder;

import android.text.InputType;

import qr.code.scanner.qr.code.reader.R;

/**
 * The URL form: one field, encoded as it is.
 */
public class UrlForm extends TextForm {

    @Override
    CharSequence label() {
        return getString(R.string.encoder_url);
    }

    /**
     * Only the keyboard and the label change; the URL is stored under TEXT_TYPE as typed.
     */
    @Override
    int inputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
    }
}
