package encoder;

import android.os.Bundle;
import android.text.InputType;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import qr.code.scanner.qr.code.reader.R;
import util.Bundles;

/**
 * The contents of a code in the barcode format its arguments name under Bundles.FORMAT (a QR text
 * when they name none).
 */
public class FormatForm extends TextForm {

    @Override
    CharSequence label() {
        String format = args().getString(Bundles.FORMAT);
        return format != null ? format : getString(R.string.encoder_contents);
    }

    @Override
    int inputType() {
        return InputType.TYPE_CLASS_TEXT;
    }

    /**
     * Throws IllegalArgumentException when the contents are empty or the format can't hold them
     * (e.g. a wrong EAN-13 check digit).
     */
    @Override
    public Bundle buildArguments() {
        String format = args().getString(Bundles.FORMAT);
        if (format == null) {
            return super.buildArguments();
        }
        String contents = required(R.id.encoder_text);
        try {
            new MultiFormatWriter().encode(contents, BarcodeFormat.valueOf(format), 0, 0);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        Bundle bundle = new Bundle();
        bundle.putString(Bundles.FORMAT, format);
        bundle.putString(Bundles.CONTENTS, contents);
        return bundle;
    }
}
