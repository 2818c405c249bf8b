package util;

import com.google.zxing.client.result.ParsedResult;

/**
 * Text forms of parsed scan results.
 */
public final class ResultFormatter {
    private ResultFormatter() {
    }

    /** The text a product code is encoded from: its product number. */
    public static String formatProduct(ParsedResult result) {
        // The display form of whatever type was parsed; nothing here checks that it is a product.
        return result.getDisplayResult();
    }
}
