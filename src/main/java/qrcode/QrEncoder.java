/*
 * Builds the text a code should carry and draws it. The constructor either takes Bundles.CONTENTS
 * as given when the bundle names a format, or builds a mailto, tel, smsto, geo, MECARD, VEVENT or
 * WIFI string from the typed fields. encode then renders that text through ZXing into a
 * black-and-white bitmap. contents is fixed at construction, so encode works from the same text on
 * every call. Null contents, from missing required fields, make encode return null instead of
 * throwing.
 */
package qrcode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.barcode.QrDialogFragment;
import scan.ScanFormat;
import util.Bundles;

/**
 * Turns a create bundle into the content string of its type and encodes it with ZXing as a
 * square bitmap: a QR code, or the barcode format the bundle names under Bundles.FORMAT.
 */
public class QrEncoder {
    public static final String ENCODE_TYPE = "ENCODE_TYPE";
    public static final String ENCODE_DATA = "ENCODE_DATA";
    public static final String TEXT_TYPE = "TEXT_TYPE";
    public static final String EMAIL_TYPE = "EMAIL_TYPE";
    public static final String PHONE_TYPE = "PHONE_TYPE";
    public static final String SMS_TYPE = "SMS_TYPE";
    public static final String CONTACT_TYPE = "CONTACT_TYPE";
    public static final String LOCATION_TYPE = "LOCATION_TYPE";
    public static final String CALENDAR_EVENT = "CALENDAR_EVENT";
    public static final String WIFI_TYPE = "WIFI_TYPE";
    /** The event title key: the bundle keys of events are CalendarContract's names. */
    public static final String EVENT_TITLE = CalendarContract.Events.TITLE;

    /**
     * Stays QR_CODE unless the bundle names a format.
     */
    public ScanFormat format = ScanFormat.QR_CODE;
    private final String type;
    private final String contents;
    private final int size;

    /**
     * Reads the bundle. Contacts are written as MECARD, so useVCard (false at every caller) is not
     * read. Throws when Bundles.FORMAT names no known format.
     */
    public QrEncoder(Activity activity, Bundle args, int size, boolean useVCard)
            throws WriterException {
        this.size = size;
        String encodeType = args.getString(ENCODE_TYPE);
        // A bundle without ENCODE_TYPE is treated as plain text.
        type = encodeType != null ? encodeType : TEXT_TYPE;
        if (args.getString(Bundles.FORMAT) != null) {
            try {
                format = ScanFormat.valueOf(args.getString(Bundles.FORMAT));
            } catch (IllegalArgumentException e) {
                throw new WriterException("Unknown format " + args.getString(Bundles.FORMAT));
            }
            // With an explicit format the contents are used as given, and the type-specific
            // formatting is skipped.
            contents = args.getString(Bundles.CONTENTS);
        } else {
            contents = contentsOf(args);
        }
    }

    public String getContents() {
        return contents;
    }

    /** The code as a bitmap, or null when there is nothing to encode. */
    public Bitmap encode() throws WriterException {
        // Null or empty contents, which contentsOf returns when a required field is missing,
        // produce no bitmap.
        if (contents == null || contents.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        // Text that fits ISO-8859-1 is passed without hints, leaving ZXing's default charset;
        // anything else, such as Cyrillic or emoji, gets the UTF-8 hint.
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(contents)) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        BitMatrix matrix = new MultiFormatWriter().encode(contents,
                QrDialogFragment.convertFormat(format), size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Row-major ARGB pixels: module (x, y) sits at y * width + x and is black when set.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private String contentsOf(Bundle args) {
        switch (type) {
            case EMAIL_TYPE: {
                String to = args.getString(ENCODE_DATA);
                if (isEmpty(to)) {
                    return null;
                }
                StringBuilder query = new StringBuilder();
                param(query, "cc", args.getString(Bundles.EMAIL_CC));
                param(query, "subject", args.getString(Bundles.EMAIL_SUBJECT));
                param(query, "body", args.getString(Bundles.MESSAGE_BODY));
                return "mailto:" + to + (query.length() > 0 ? "?" + query.substring(1) : "");
            }
            case PHONE_TYPE: {
                String number = args.getString(ENCODE_DATA);
                return isEmpty(number) ? null : "tel:" + number;
            }
            case SMS_TYPE: {
                String number = args.getString(Bundles.PHONE_NUMBER);
                String body = args.getString(Bundles.MESSAGE_BODY);
                // The number "555" with the body "hello" gives "smsto:555:hello"; without a body
                // the colon is left out.
                return isEmpty(number) ? null : "smsto:" + number + (isEmpty(body) ? "" : ":" + body);
            }
            case LOCATION_TYPE: {
                // Both coordinates must be present. A missing altitude reads as 0.0 and is then
                // left out, as is an altitude of exactly zero.
                if (!args.containsKey(Bundles.LATITUDE) || !args.containsKey(Bundles.LONGITUDE)) {
                    return null;
                }
                double altitude = args.getDouble(Bundles.ALTITUDE);
                String query = args.getString(Bundles.GEO_QUERY);
                // Latitude 40.7128 and longitude -74.006, without altitude or query, give
                // "geo:40.7128,-74.006".
                return "geo:" + number(args.getDouble(Bundles.LATITUDE)) + ","
                        + number(args.getDouble(Bundles.LONGITUDE))
                        + (altitude != 0 ? "," + number(altitude) : "")
                        + (isEmpty(query) ? "" : "?" + query);
            }
            case CONTACT_TYPE:
                return contact(args);
            case CALENDAR_EVENT:
                return event(args);
            case WIFI_TYPE: {
                String ssid = args.getString(Bundles.WIFI_SSID);
                if (isEmpty(ssid)) {
                    return null;
                }
                String security = args.getString(Bundles.WIFI_SECURITY);
                String password = args.getString(Bundles.WIFI_PASSWORD);
                // Security WPA, SSID "Home;Net" and password "pa:ss" give
                // "WIFI:T:WPA;S:Home\;Net;P:pa\:ss;;", where the extra ';' closes the record.
                return "WIFI:" + (isEmpty(security) ? "" : "T:" + security + ";")
                        + "S:" + escapeMecard(ssid) + ";"
                        + (isEmpty(password) ? "" : "P:" + escapeMecard(password) + ";")
                        + (args.getBoolean(Bundles.WIFI_HIDDEN) ? "H:true;" : "") + ";";
            }
            default: {
                String data = args.getString(ENCODE_DATA);
                // Text and unknown types take ENCODE_DATA, falling back to Bundles.CONTENTS.
                return data != null ? data : args.getString(Bundles.CONTENTS);
            }
        }
    }

    /**
     * A MECARD from both key shapes: ResultBundleBuilder's single strings and QrDialogFragment's
     * arrays (MECARD has no job title).
     */
    private static String contact(Bundle args) {
        String organization = args.getString(Bundles.CONTACT_ORGANIZATION);
        // A single CONTACT_ADDRESS wins over the ADDRESSES array; the organization is chosen the
        // same way.
        String[] addresses = args.getString(Bundles.CONTACT_ADDRESS) != null
                ? new String[]{args.getString(Bundles.CONTACT_ADDRESS)}
                : args.getStringArray(Bundles.ADDRESSES);
        StringBuilder card = new StringBuilder("MECARD:");
        field(card, false, "N", args.getString(Bundles.CONTACT_NAME));
        fields(card, "ORG", organization != null ? new String[]{organization}
                : args.getStringArray(Bundles.ORGANIZATION));
        fields(card, "TEL", args.getStringArray(Bundles.CONTACT_PHONE_NUMBERS));
        fields(card, "EMAIL", args.getStringArray(Bundles.CONTACT_EMAILS));
        fields(card, "ADR", addresses);
        fields(card, "URL", args.getStringArray(Bundles.CONTACT_URLS));
        field(card, false, "NOTE", args.getString(Bundles.NOTE));
        // Returns null when no field was written, so an empty contact encodes nothing; otherwise
        // the extra ';' makes the card end in ';;'.
        return card.length() == "MECARD:".length() ? null : card.append(';').toString();
    }

    private static String event(Bundle args) {
        Calendar start = (Calendar) args.getSerializable(Bundles.EVENT_START);
        // A start time is required; the end is optional, and DTEND is left out without it.
        if (start == null) {
            return null;
        }
        Calendar end = (Calendar) args.getSerializable(Bundles.EVENT_END);
        boolean allDay = args.getBoolean(Bundles.EVENT_ALL_DAY);
        StringBuilder event = new StringBuilder("BEGIN:VEVENT\n");
        field(event, true, "SUMMARY", args.getString(EVENT_TITLE));
        event.append("DTSTART").append(date(start, allDay)).append('\n');
        if (end != null) {
            event.append("DTEND").append(date(end, allDay)).append('\n');
        }
        field(event, true, "LOCATION", args.getString(Bundles.EVENT_LOCATION));
        field(event, true, "DESCRIPTION", args.getString(Bundles.NOTE));
        return event.append("END:VEVENT").toString();
    }

    /** ";VALUE=DATE:yyyyMMdd" in the calendar's zone for all-day events, else ":...Z" in UTC. */
    private static String date(Calendar calendar, boolean allDay) {
        // A new formatter is made on each call, since SimpleDateFormat keeps mutable state.
        SimpleDateFormat format = new SimpleDateFormat(
                allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
        // Timed events are converted to UTC so that the 'Z' suffix holds; all-day dates stay in
        // the calendar's own zone so the day does not shift.
        format.setTimeZone(allDay ? calendar.getTimeZone() : TimeZone.getTimeZone("UTC"));
        return (allDay ? ";VALUE=DATE:" : ":") + format.format(calendar.getTime());
    }

    private static void fields(StringBuilder card, String name, String[] values) {
        if (values != null) {
            // Each array element becomes its own field with the same name, such as one TEL per
            // phone number.
            for (String value : values) {
                field(card, false, name, value);
            }
        }
    }

    /** An iCalendar line, or a MECARD field; empty values are left out. */
    private static void field(StringBuilder card, boolean iCalendar, String name, String value) {
        // Null and empty values write nothing, not even the field name.
        if (!isEmpty(value)) {
            card.append(name).append(':');
            if (iCalendar) {
                // Backslashes are doubled first, so the backslashes added for ';', ',' and
                // newlines are not doubled again.
                card.append(value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                        .replace("\n", "\\n")).append('\n');
            } else {
                card.append(escapeMecard(value)).append(';');
            }
        }
    }

    private static String escapeMecard(String value) {
        // One regex pass puts a backslash before each backslash, ';', ',', ':' and quote, so no
        // character is escaped twice.
        return value.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }

    private static void param(StringBuilder query, String name, String value) {
        if (!isEmpty(value)) {
            try {
                // URLEncoder encodes form-style, with spaces as '+'. A literal '+' has already
                // become '%2B', so the replace only turns spaces into '%20'.
                query.append('&').append(name).append('=')
                        .append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
            } catch (java.io.UnsupportedEncodingException e) {
                // UTF-8 is supported on every Java platform, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Plain decimal notation, e.g. 40.7128 and never 1.0E-5. */
    public static String number(double value) {
        // BigDecimal.valueOf goes through Double.toString, and toPlainString then writes any
        // exponent out as digits.
        return BigDecimal.valueOf(value).toPlainString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
