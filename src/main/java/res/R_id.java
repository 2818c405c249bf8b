package res;

/** View ids of a type picker tile and its list. */
public final class R_id {
    public static final int container = qr.code.scanner.qr.code.reader.R.id.container;
    public static final int icon = qr.code.scanner.qr.code.reader.R.id.icon;
    public static final int title = qr.code.scanner.qr.code.reader.R.id.title;
    public static final int divider = qr.code.scanner.qr.code.reader.R.id.divider;
    public static final int subtitle = qr.code.scanner.qr.code.reader.R.id.subtitle;
    public static final int type_list = qr.code.scanner.qr.code.reader.R.id.type_list;
}
