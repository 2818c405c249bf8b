/*
 * Holds three static tables that the type picker and the result builder index by slot number. One
 * table gives the icon resource IDs and one the label resource IDs for the content types. The
 * third lists the scan formats whose tiles follow those types.
 */
package app.barcode;

import qr.code.scanner.qr.code.reader.R;
import scan.ScanFormat;

public class BarcodeFormats {

    // The last entry repeats the contact icon and is not shown as a type
    public static Integer[] iconResIds = new Integer[] {
            R.drawable.ic_type_general,
            R.drawable.ic_type_url,
            R.drawable.ic_type_text,
            R.drawable.ic_type_contact,
            R.drawable.ic_type_email,
            R.drawable.ic_type_sms,
            R.drawable.ic_type_location,
            R.drawable.ic_type_phone,
            R.drawable.ic_type_calendar,
            R.drawable.ic_type_wifi,
            R.drawable.ic_type_contact
    };
    /**
     * Indexed in step with iconResIds, so both arrays must keep the same length and order.
     */
    public static Integer[] labelResIds = new Integer[] {
            R.string.label_type_general,
            R.string.label_type_url,
            R.string.label_type_text,
            R.string.label_type_contact,
            R.string.label_type_email,
            R.string.label_type_sms,
            R.string.label_type_location,
            R.string.label_type_phone,
            R.string.label_type_calendar,
            R.string.label_type_wifi,
            R.string.label_type_other
    };
    /**
     * The order here fixes the slot of each format tile. A tile's slot is its index here plus
     * iconResIds.length (11), so EAN_8 is slot 11 and AZTEC is slot 22. Reordering entries changes
     * which tile a stored scan maps to.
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
