package res;

/** View ids and menu items of the create dialog. */
public final class R {
    public static final int encoderContainer = qr.code.scanner.qr.code.reader.R.id.encoder_container;
    public static final int resultContainer = qr.code.scanner.qr.code.reader.R.id.result_host;
    public static final int encodeLayout = qr.code.scanner.qr.code.reader.R.id.encode_layout;
    public static final int encodeButton = qr.code.scanner.qr.code.reader.R.id.dialog_encode_button;
    public static final int cancelButton = qr.code.scanner.qr.code.reader.R.id.dialog_cancel_button;
    public static final int okButton = qr.code.scanner.qr.code.reader.R.id.dialog_ok_button;
    public static final int saveButton = qr.code.scanner.qr.code.reader.R.id.dialog_save_button;
    public static final int shareButton = qr.code.scanner.qr.code.reader.R.id.dialog_share_button;
    public static final int titleText = qr.code.scanner.qr.code.reader.R.id.dialog_title_text;
    public static final int iconView = qr.code.scanner.qr.code.reader.R.id.dialog_icon_view;
    public static final int choiceList = qr.code.scanner.qr.code.reader.R.id.rv_options;
    public static final int menuEncode = qr.code.scanner.qr.code.reader.R.id.menu_encode;
    public static final int menuDismiss = qr.code.scanner.qr.code.reader.R.id.menu_dismiss;
}
