package parsed;

import com.google.zxing.BarcodeFormat;

/**
 * The kind of content a scan holds; a plain text read from a 1D format is BARCODE1D.
 */
public enum ParsedResultType {
    URI, TEXT, WIFI, PRODUCT, BARCODE1D, TEL, ADDRESSBOOK, ISBN, EMAIL_ADDRESS, SMS, GEO, CALENDAR;

    /** Maps ZXing's type; anything it has that this enum lacks is TEXT. */
    public static ParsedResultType of(com.google.zxing.client.result.ParsedResultType type, BarcodeFormat format) {
        ParsedResultType mapped;
        try {
            // Matched by constant name. ZXing types with no constant of the same name fall back to
            // TEXT.
            mapped = valueOf(type.name());
        } catch (IllegalArgumentException e) {
            mapped = TEXT;
        }
        boolean oneD = format != BarcodeFormat.QR_CODE && format != BarcodeFormat.DATA_MATRIX
                && format != BarcodeFormat.AZTEC && format != BarcodeFormat.PDF_417
                && format != BarcodeFormat.MAXICODE;
        // Only TEXT becomes BARCODE1D. A TEXT from CODE_128 becomes BARCODE1D, a PRODUCT from
        // EAN_13 stays PRODUCT, and a null format keeps TEXT.
        return mapped == TEXT && format != null && oneD ? BARCODE1D : mapped;
    }
}
