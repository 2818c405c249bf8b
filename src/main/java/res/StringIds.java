package res;

/** Strings of the created code screen and its rename dialog. */
public final class StringIds {
    public static final int save = qr.code.scanner.qr.code.reader.R.string.rename_save;
    public static final int cancel = qr.code.scanner.qr.code.reader.R.string.button_cancel;
    public static final int share = qr.code.scanner.qr.code.reader.R.string.share;
    public static final int save_image_to_gallery = qr.code.scanner.qr.code.reader.R.string.save_image_to_gallery;
    public static final int qr_fail = qr.code.scanner.qr.code.reader.R.string.qr_fail;
    public static final int barcode_fail = qr.code.scanner.qr.code.reader.R.string.barcode_fail;
    public static final int save_failed = qr.code.scanner.qr.code.reader.R.string.save_failed;
    public static final int dir_name = qr.code.scanner.qr.code.reader.R.string.dir_name;
    public static final int FILE_PROVIDER_URI = qr.code.scanner.qr.code.reader.R.string.file_provider_uri;
}
