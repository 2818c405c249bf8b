package res;

/** Layouts of the create screens and popups, by the names their code uses. */
public final class LayoutIds {
    public static final int edit_save_dialog = qr.code.scanner.qr.code.reader.R.layout.edit_name_field;
    public static final int popup_contents = qr.code.scanner.qr.code.reader.R.layout.options_popup;
    public static final int popupChoices = qr.code.scanner.qr.code.reader.R.layout.options_popup;
    public static final int popup_item = qr.code.scanner.qr.code.reader.R.layout.popup_item;
    public static final int fragment_result = qr.code.scanner.qr.code.reader.R.layout.fragment_created_result;
    public static final int fragment_type_list = qr.code.scanner.qr.code.reader.R.layout.fragment_type_list;
    public static final int item_type = qr.code.scanner.qr.code.reader.R.layout.item_type;
    public static final int dialogGenerate = qr.code.scanner.qr.code.reader.R.layout.dialog_generate;
}
