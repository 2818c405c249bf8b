/*
 * Edits a Wi-Fi network: prefills name, password, security and hidden flag from the arguments and
 * builds the Wi-Fi bundle for QrEncoder. The security spinner's position and the SECURITY array
 * index are the same number in both directions.
 */
package encoder;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import qr.code.scanner.qr.code.reader.R;
import qrcode.QrEncoder;
import util.Bundles;

/**
 * The Wi-Fi form: the network name is required, and a password unless the network is open.
 */
public class WifiForm extends EncoderFragment {
    /** The security values, in the order of R.array.encoder_wifi_security. */
    static final String[] SECURITY = {"WPA", "WEP", "nopass"};

    public WifiForm() {
        super(R.layout.encoder_wifi);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fill(R.id.encoder_wifi_ssid, args().getString(Bundles.WIFI_SSID));
        fill(R.id.encoder_wifi_password, args().getString(Bundles.WIFI_PASSWORD));
        // Matched ignoring case: WEP selects position 1, nopass position 2, and anything else
        // (WPA, an unknown value or a missing one) falls back to position 0.
        String security = args().getString(Bundles.WIFI_SECURITY);
        ((Spinner) view.findViewById(R.id.encoder_wifi_security)).setSelection(
                SECURITY[1].equalsIgnoreCase(security) ? 1 : SECURITY[2].equalsIgnoreCase(security) ? 2 : 0);
        ((CheckBox) view.findViewById(R.id.encoder_wifi_hidden))
                .setChecked(args().getBoolean(Bundles.WIFI_HIDDEN));
    }

    @Override
    public Bundle buildArguments() {
        // The selected position is used directly as the index into SECURITY, so the spinner
        // entries must stay in that array's order.
        String security = SECURITY[((Spinner) requireView().findViewById(R.id.encoder_wifi_security))
                .getSelectedItemPosition()];
        Bundle bundle = new Bundle();
        bundle.putString(QrEncoder.ENCODE_TYPE, QrEncoder.WIFI_TYPE);
        bundle.putString(Bundles.WIFI_SSID, required(R.id.encoder_wifi_ssid));
        bundle.putString(Bundles.WIFI_SECURITY, security);
        // An open network stores an empty password and skips the field, so leftover text there is
        // dropped; WPA and WEP require it and throw when it is blank.
        bundle.putString(Bundles.WIFI_PASSWORD, security.equals(SECURITY[2]) ? ""
                : required(R.id.encoder_wifi_password));
        bundle.putBoolean(Bundles.WIFI_HIDDEN,
                ((CheckBox) requireView().findViewById(R.id.encoder_wifi_hidden)).isChecked());
        return bundle;
    }
}
