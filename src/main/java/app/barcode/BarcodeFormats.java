package app.barcode;

import res.DrawableIds;
import res.R_string;
import scan.ScanFormat;

/**
 * Parallel arrays drive the type picker, so an index means the same type across all of them.
 */
public class BarcodeFormats {

    // The last entry repeats the contact icon and is not shown as a type
    public static Integer[] labelResIds = new Integer[] {
            DrawableIds.ic_type_general,
            DrawableIds.ic_type_url,
            DrawableIds.ic_type_text,
            DrawableIds.ic_type_contact,
            DrawableIds.ic_type_email,
            DrawableIds.ic_type_sms,
            DrawableIds.ic_type_location,
            DrawableIds.ic_type_phone,
            DrawableIds.ic_type_calendar,
            DrawableIds.ic_type_wifi,
            DrawableIds.ic_type_contact
    };
    /**
     * Indexed in step with labelResIds, so both arrays must keep the same length and order.
     * Despite the names, labelResIds holds drawables and iconResIds holds strings.
     */
    public static Integer[] iconResIds = new Integer[] {
            R_string.label_type_general,
            R_string.label_type_url,
            R_string.label_type_text,
            R_string.label_type_contact,
            R_string.label_type_email,
            R_string.label_type_sms,
            R_string.label_type_location,
            R_string.label_type_phone,
            R_string.label_type_calendar,
            R_string.label_type_wifi,
            R_string.label_type_other
    };
    /**
     * Each entry becomes one list tile after the built-in types. Reordering this array changes the
     * positions that scanned barcodes map to.
     */
    public static ScanFormat[] formats = new ScanFormat[] {
            ScanFormat.EAN_8,
            ScanFormat.EAN_13,
            ScanFormat.UPC_E,
            ScanFormat.UPC_A,
            ScanFormat.CODE_39,
            ScanFormat.CODE_93,
            ScanFormat.CODE_128,
            ScanFormat.ITF,
            ScanFormat.PDF_417,
            ScanFormat.CODABAR,
            ScanFormat.DATA_MATRIX,
            ScanFormat.AZTEC};
}
