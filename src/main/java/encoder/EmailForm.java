/*
 * Edits an e-mail message: prefills address, cc, subject and body from the arguments and builds
 * the e-mail bundle for QrEncoder, with the address held under the generic data key.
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
 * The e-mail form: the address is required; cc, subject and body are optional.
 */
public class EmailForm extends EncoderFragment {

    public EmailForm() {
        super(R.layout.encoder_email);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The recipient is read from the generic data key, the same key buildArguments writes it
        // to, so a built bundle prefills the form again.
        fill(R.id.encoder_email_to, args().getString(QrEncoder.ENCODE_DATA));
        fill(R.id.encoder_email_cc, args().getString(Bundles.EMAIL_CC));
        fill(R.id.encoder_email_subject, args().getString(Bundles.EMAIL_SUBJECT));
        fill(R.id.encoder_email_body, args().getString(Bundles.MESSAGE_BODY));
    }

    @Override
    public Bundle buildArguments() {
        Bundle bundle = new Bundle();
        bundle.putString(QrEncoder.ENCODE_TYPE, QrEncoder.EMAIL_TYPE);
        bundle.putString(QrEncoder.ENCODE_DATA, required(R.id.encoder_email_to));
        // Optional fields go in as empty strings when blank, never as null, since field always
        // returns the trimmed text.
        bundle.putString(Bundles.EMAIL_CC, field(R.id.encoder_email_cc));
        bundle.putString(Bundles.EMAIL_SUBJECT, field(R.id.encoder_email_subject));
        bundle.putString(Bundles.MESSAGE_BODY, field(R.id.encoder_email_body));
        return bundle;
    }
}
