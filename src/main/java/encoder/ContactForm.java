/*
 * Edits a contact: prefills the fields from the arguments and builds a contact bundle for
 * QrEncoder from them, with only the name required. Multi-valued entries (phones, e-mails, URLs)
 * go both ways as arrays, but only their first entry is shown and edited.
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
 * The contact form (contact and "my contact"): the name is required. Prefills from either key
 * shape (ResultBundleBuilder's or QrDialogFragment's).
 */
public class ContactForm extends EncoderFragment {

    public ContactForm() {
        super(R.layout.encoder_contact);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read once so the fallbacks below test the same bundle; args() returns a new empty bundle
        // on each call when there are no arguments.
        Bundle args = args();
        String organization = args.getString(Bundles.CONTACT_ORGANIZATION);
        String address = args.getString(Bundles.CONTACT_ADDRESS);
        fill(R.id.encoder_contact_name, args.getString(Bundles.CONTACT_NAME));
        fill(R.id.encoder_contact_phone, first(args.getStringArray(Bundles.CONTACT_PHONE_NUMBERS)));
        fill(R.id.encoder_contact_email, first(args.getStringArray(Bundles.CONTACT_EMAILS)));
        // The single-string organization key wins; the array key is read only when that string is
        // absent, and then only its first entry is used.
        fill(R.id.encoder_contact_organization, organization != null ? organization
                : first(args.getStringArray(Bundles.ORGANIZATION)));
        fill(R.id.encoder_contact_address, address != null ? address
                : first(args.getStringArray(Bundles.ADDRESSES)));
        fill(R.id.encoder_contact_url, first(args.getStringArray(Bundles.CONTACT_URLS)));
        fill(R.id.encoder_contact_note, args.getString(Bundles.NOTE));
    }

    @Override
    public Bundle buildArguments() {
        Bundle bundle = new Bundle();
        bundle.putString(QrEncoder.ENCODE_TYPE, QrEncoder.CONTACT_TYPE);
        bundle.putString(Bundles.CONTACT_NAME, required(R.id.encoder_contact_name));
        // An empty field gives a null array rather than one holding an empty string, so the key is
        // present but holds no number.
        bundle.putStringArray(Bundles.CONTACT_PHONE_NUMBERS, single(field(R.id.encoder_contact_phone)));
        bundle.putStringArray(Bundles.CONTACT_EMAILS, single(field(R.id.encoder_contact_email)));
        bundle.putString(Bundles.CONTACT_ORGANIZATION, field(R.id.encoder_contact_organization));
        bundle.putString(Bundles.CONTACT_ADDRESS, field(R.id.encoder_contact_address));
        bundle.putStringArray(Bundles.CONTACT_URLS, single(field(R.id.encoder_contact_url)));
        bundle.putString(Bundles.NOTE, field(R.id.encoder_contact_note));
        return bundle;
    }
}
