package res;

/** Icons of the create screens and their popups. */
public final class DrawableIds {
    public static final int iconChoiceFirst = qr.code.scanner.qr.code.reader.R.drawable.icon_choice_first;
    public static final int iconChoiceSecond = qr.code.scanner.qr.code.reader.R.drawable.save_icon;
    public static final int iconDelete = qr.code.scanner.qr.code.reader.R.drawable.clearhistory;
    public static final int iconSave = qr.code.scanner.qr.code.reader.R.drawable.icon_save;
    public static final int iconSaveAlt = qr.code.scanner.qr.code.reader.R.drawable.icon_save_alt;
    public static final int iconBack = qr.code.scanner.qr.code.reader.R.drawable.icon_back;
    public static final int favorite_on = qr.code.scanner.qr.code.reader.R.drawable.d_favorites_add;
    public static final int favorite_off = qr.code.scanner.qr.code.reader.R.drawable.d_favorites;
    public static final int share_icon = qr.code.scanner.qr.code.reader.R.drawable.share_icon;
    public static final int save_icon = qr.code.scanner.qr.code.reader.R.drawable.save_icon;
    public static final int barcode_icon = qr.code.scanner.qr.code.reader.R.drawable.barcode_icon;
    public static final int iconCustomFormat = qr.code.scanner.qr.code.reader.R.drawable.icon_custom_format;
    public static final int item_background = qr.code.scanner.qr.code.reader.R.drawable.item_background;
    public static final int ic_type_general = qr.code.scanner.qr.code.reader.R.drawable.ic_type_general;
    public static final int ic_type_url = qr.code.scanner.qr.code.reader.R.drawable.ic_type_url;
    public static final int ic_type_text = qr.code.scanner.qr.code.reader.R.drawable.ic_type_text;
    public static final int ic_type_contact = qr.code.scanner.qr.code.reader.R.drawable.ic_type_contact;
    public static final int ic_type_email = qr.code.scanner.qr.code.reader.R.drawable.ic_type_email;
    public static final int ic_type_sms = qr.code.scanner.qr.code.reader.R.drawable.ic_type_sms;
    public static final int ic_type_location = qr.code.scanner.qr.code.reader.R.drawable.ic_type_location;
    public static final int ic_type_phone = qr.code.scanner.qr.code.reader.R.drawable.ic_type_phone;
    public static final int ic_type_calendar = qr.code.scanner.qr.code.reader.R.drawable.ic_type_calendar;
    public static final int ic_type_wifi = qr.code.scanner.qr.code.reader.R.drawable.ic_type_wifi;
    public static final int ic_type_barcode = qr.code.scanner.qr.code.reader.R.drawable.ic_type_barcode;
}
