/*
 * Edits an SMS: prefills number and message from the same keys buildArguments writes, so a built
 * bundle fills the form again, and requires only the number.
 */
package encoder;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import qr.code.scanner.qr.code.reader.R;
import qrcode.QrEncoder;
import util.Bundles;

/**
 * The SMS form: the number is required, the message optional.
 */
public class SmsForm extends EncoderFragment {

    public SmsForm() {
        super(R.layout.encoder_sms);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fill(R.id.encoder_sms_number, args().getString(Bundles.PHONE_NUMBER));
        fill(R.id.encoder_sms_message, args().getString(Bundles.MESSAGE_BODY));
    }

    @Override
    public Bundle buildArguments() {
        Bundle bundle = new Bundle();
        bundle.putString(QrEncoder.ENCODE_TYPE, QrEncoder.SMS_TYPE);
        bundle.putString(Bundles.PHONE_NUMBER, required(R.id.encoder_sms_number));
        // A blank message is stored as an empty string rather than left out; a blank number has
        // already thrown on the line above.
        bundle.putString(Bundles.MESSAGE_BODY, field(R.id.encoder_sms_message));
        return bundle;
    }
}
