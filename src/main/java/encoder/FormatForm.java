package encoder;

import android.os.Bundle;
import android.text.InputType;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.MultiFormatUPCEANReader;

import java.util.Collections;
import java.util.Map;

import qr.code.scanner.qr.code.reader.R;
import util.Bundles;

/**
 * The contents of a code in the barcode format its arguments name under Bundles.FORMAT (a QR text
 * when they name none).
 */
public class FormatForm extends TextForm {

    @Override
    CharSequence label() {
        // The format's name is shown as the label, spelled as a BarcodeFormat constant.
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
            // With no format, this behaves as a plain text form and builds TextForm's bundle.
            return super.buildArguments();
        }
        String contents = required(R.id.encoder_text);
        // An unknown format name makes BarcodeFormat.valueOf throw IllegalArgumentException, the
        // same type as any other bad value.
        try {
            // The writer adds the check digit an EAN/UPC was typed without; its row, read back with
            // the quiet zone the reader wants (a margin of 20 modules) and in the asked format
            // only (so an EAN-13 starting with 0 isn't read as UPC-A), holds it
            BitMatrix code = new MultiFormatWriter().encode(contents, BarcodeFormat.valueOf(format), 0, 0,
                    Collections.singletonMap(EncodeHintType.MARGIN, 20));
            // Only EAN and UPC contents are read back. Other formats keep the contents exactly as
            // typed.
            if (format.startsWith("EAN") || format.startsWith("UPC")) {
                Map<DecodeHintType, ?> only = Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS,
                        Collections.singletonList(BarcodeFormat.valueOf(format)));
                // Row 0 is enough, because a one-dimensional code has the same modules in every
                // row.
                contents = new MultiFormatUPCEANReader(only).decodeRow(0, code.getRow(0, null), only).getText();
            }
        } catch (WriterException | NotFoundException e) {
            // NotFoundException means the written row did not read back in the asked format.
            throw new IllegalArgumentException(e);
        }
        // This bundle has no ENCODE_TYPE; the presence of Bundles.FORMAT marks it instead.
        Bundle bundle = new Bundle();
        bundle.putString(Bundles.FORMAT, format);
        bundle.putString(Bundles.CONTENTS, contents);
        return bundle;
    }
}
