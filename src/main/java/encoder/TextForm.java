/*
 * One-field form whose label, keyboard type and encode type come from three overridable methods,
 * so subclasses change those alone and share the layout, prefill and build.
 */
package encoder;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import qr.code.scanner.qr.code.reader.R;
import qrcode.QrEncoder;
import util.Bundles;

/**
 * The form of one text field, encoded as it is (general text and text).
 */
public class TextForm extends EncoderFragment {

    public TextForm() {
        super(R.layout.encoder_text);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.encoder_label)).setText(label());
        ((TextView) view.findViewById(R.id.encoder_text)).setInputType(inputType());
        // The generic data key wins; the contents key is read only when it is absent, so bundles
        // of either shape prefill the field.
        String data = args().getString(QrEncoder.ENCODE_DATA);
        fill(R.id.encoder_text, data != null ? data : args().getString(Bundles.CONTENTS));
    }

    CharSequence label() {
        return getString(R.string.encoder_text);
    }

    /**
     * Multi-line text with sentence capitalisation; it is set on the field after inflation, so it
     * replaces any input type the layout declares.
     */
    int inputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    }

    String encodeType() {
        return QrEncoder.TEXT_TYPE;
    }

    @Override
    public Bundle buildArguments() {
        Bundle bundle = new Bundle();
        bundle.putString(QrEncoder.ENCODE_TYPE, encodeType());
        bundle.putString(QrEncoder.ENCODE_DATA, required(R.id.encoder_text));
        return bundle;
    }
}
