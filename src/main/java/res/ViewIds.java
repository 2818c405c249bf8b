package res;

/** View ids of the created code screen and the popups. */
public final class ViewIds {
    public static final int name_input = qr.code.scanner.qr.code.reader.R.id.name;
    public static final int popup_list = qr.code.scanner.qr.code.reader.R.id.rv_options;
    public static final int item_icon = qr.code.scanner.qr.code.reader.R.id.item_icon;
    public static final int item_label = qr.code.scanner.qr.code.reader.R.id.item_label;
    public static final int title_text = qr.code.scanner.qr.code.reader.R.id.title_text;
    public static final int format_icon = qr.code.scanner.qr.code.reader.R.id.format_icon;
    public static final int qr_image = qr.code.scanner.qr.code.reader.R.id.qr_image;
    public static final int contents_text = qr.code.scanner.qr.code.reader.R.id.contents_text;
    public static final int edit_button = qr.code.scanner.qr.code.reader.R.id.edit_button;
    public static final int delete_button = qr.code.scanner.qr.code.reader.R.id.delete_button;
    public static final int favorite_button = qr.code.scanner.qr.code.reader.R.id.favorite_button;
    public static final int share_button = qr.code.scanner.qr.code.reader.R.id.share_button;
    public static final int save_button = qr.code.scanner.qr.code.reader.R.id.save_button;
    public static final int button_icon = qr.code.scanner.qr.code.reader.R.id.button_icon;
    public static final int button_label = qr.code.scanner.qr.code.reader.R.id.button_label;
    public static final int qr_button = qr.code.scanner.qr.code.reader.R.id.qr_button;
    public static final int action_container = qr.code.scanner.qr.code.reader.R.id.action_container;
    public static final int browser_button = qr.code.scanner.qr.code.reader.R.id.browser_button;
    public static final int email_button = qr.code.scanner.qr.code.reader.R.id.email_button;
    public static final int text_button = qr.code.scanner.qr.code.reader.R.id.text_button;
    public static final int contact_button = qr.code.scanner.qr.code.reader.R.id.contact_button;
}
