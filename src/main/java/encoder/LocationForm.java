/*
 * Edits a geographic point: prefills latitude and longitude from the arguments and builds a
 * location bundle for QrEncoder after checking that both parse and lie in range.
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
 * The location form: latitude and longitude in degrees, both required.
 */
public class LocationForm extends EncoderFragment {

    public LocationForm() {
        super(R.layout.encoder_location);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both keys must be present, since getDouble gives 0 for a missing one and would show a
        // point that was never set.
        if (args().containsKey(Bundles.LATITUDE) && args().containsKey(Bundles.LONGITUDE)) {
            fill(R.id.encoder_latitude, QrEncoder.number(args().getDouble(Bundles.LATITUDE)));
            fill(R.id.encoder_longitude, QrEncoder.number(args().getDouble(Bundles.LONGITUDE)));
        }
    }

    /** Throws IllegalArgumentException (NumberFormatException too) for a missing or bad value. */
    @Override
    public Bundle buildArguments() {
        double latitude = Double.parseDouble(required(R.id.encoder_latitude));
        double longitude = Double.parseDouble(required(R.id.encoder_longitude));
        // Written as a negated conjunction so NaN fails too: parseDouble accepts "NaN",
        // Math.abs(NaN) <= 90 is false, and the coordinates are rejected; a latitude of 90.5 or a
        // longitude of -181 fails the same way.
        if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)) {
            throw new IllegalArgumentException("Coordinates out of range");
        }
        Bundle bundle = new Bundle();
        bundle.putString(QrEncoder.ENCODE_TYPE, QrEncoder.LOCATION_TYPE);
        bundle.putDouble(Bundles.LATITUDE, latitude);
        bundle.putDouble(Bundles.LONGITUDE, longitude);
        return bundle;
    }
}
