package encoder;

import android.text.InputType;

import qr.code.scanner.qr.code.reader.R;
import qrcode.QrEncoder;

/**
 * The phone number form, encoded as a tel: URI.
 */
public class PhoneForm extends TextForm {

    @Override
    CharSequence label() {
        return getString(R.string.encoder_phone);
    }

    @Override
    int inputType() {
        return InputType.TYPE_CLASS_PHONE;
    }

    /**
     * The number is stored as typed; only ENCODE_TYPE differs from a text code.
     */
    @Override
    String encodeType() {
        return QrEncoder.PHONE_TYPE;
    }
}
