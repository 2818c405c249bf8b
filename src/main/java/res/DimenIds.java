package res;

/** Dimensions of the create screens and their popups. */
public final class DimenIds {
    public static final int item_margin = qr.code.scanner.qr.code.reader.R.dimen.item_margin;
    public static final int popupElevation = qr.code.scanner.qr.code.reader.R.dimen.options_pop_elevation;
    public static final int popupOffsetX = qr.code.scanner.qr.code.reader.R.dimen.options_pop_xoffset;
    public static final int popupOffsetY = qr.code.scanner.qr.code.reader.R.dimen.options_pop_yoffset;
    public static final int qrOffset = qr.code.scanner.qr.code.reader.R.dimen.qr_offset;
    public static final int qr_preview_size = qr.code.scanner.qr.code.reader.R.dimen.qr_preview_size;
}
