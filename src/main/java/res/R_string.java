package res;

/** Strings of the create dialog, its popups and the type picker. */
public final class R_string {
    public static final int cancel = qr.code.scanner.qr.code.reader.R.string.button_cancel;
    public static final int choiceFirst = qr.code.scanner.qr.code.reader.R.string.button_share;
    public static final int choiceSecond = qr.code.scanner.qr.code.reader.R.string.save;
    public static final int encodeError = qr.code.scanner.qr.code.reader.R.string.encode_error;
    public static final int encodeErrorCustom = qr.code.scanner.qr.code.reader.R.string.encode_error_custom;
    public static final int optionDelete = qr.code.scanner.qr.code.reader.R.string.delete;
    public static final int optionSave = qr.code.scanner.qr.code.reader.R.string.option_save;
    public static final int optionSaveAlt = qr.code.scanner.qr.code.reader.R.string.option_save_alt;
    public static final int saveFailed = qr.code.scanner.qr.code.reader.R.string.save_failed;
    public static final int optionBack = qr.code.scanner.qr.code.reader.R.string.option_back;
    public static final int label_type_general = qr.code.scanner.qr.code.reader.R.string.label_type_general;
    public static final int label_type_url = qr.code.scanner.qr.code.reader.R.string.label_type_url;
    public static final int label_type_text = qr.code.scanner.qr.code.reader.R.string.label_type_text;
    public static final int label_type_contact = qr.code.scanner.qr.code.reader.R.string.label_type_contact;
    public static final int label_type_email = qr.code.scanner.qr.code.reader.R.string.label_type_email;
    public static final int label_type_sms = qr.code.scanner.qr.code.reader.R.string.label_type_sms;
    public static final int label_type_location = qr.code.scanner.qr.code.reader.R.string.label_type_location;
    public static final int label_type_phone = qr.code.scanner.qr.code.reader.R.string.label_type_phone;
    public static final int label_type_calendar = qr.code.scanner.qr.code.reader.R.string.label_type_calendar;
    public static final int label_type_wifi = qr.code.scanner.qr.code.reader.R.string.label_type_wifi;
    public static final int label_type_other = qr.code.scanner.qr.code.reader.R.string.label_type_other;
}
