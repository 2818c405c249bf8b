package text;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.Result;

/**
 * The text of a decoded code, from either scanner.
 */
public final class ResultText {
    private ResultText() {
    }

    /** ML Kit's raw value, or its display value when the raw bytes are not text. */
    public static String toText(Barcode barcode) {
        // getRawValue is read twice; a null on the first read sends the display value back
        // instead.
        return barcode.getRawValue() != null ? barcode.getRawValue() : barcode.getDisplayValue();
    }

    /**
     * ZXing's text as is, with no fallback like the ML Kit path has.
     */
    public static String fromZxingResult(Result result) {
        return result.getText();
    }
}
