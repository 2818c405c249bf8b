package res;

/** Colours of the create dialog. */
public final class R_color_bg {
    public static final int popupBackground = qr.code.scanner.qr.code.reader.R.color.bg_color;
}
