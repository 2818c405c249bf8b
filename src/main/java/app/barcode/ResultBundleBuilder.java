package app.barcode;

import android.os.Bundle;

import g0.b0_2;
import g0.d_2;
import g0.e0_2;
import g0.j_2;
import g0.l0_2;
import g0.o_2;
import g0.q_2;
import g0.s_2;
import g0.y_2;

import java.util.Calendar;

import util.Bundles;
import util.ResultFormatter;

/**
 * Maps a scan to a bundle of fields, the parsed result and the slot of its type tile.
 */
public class ResultBundleBuilder {
    /**
     * Returns {Bundle, parsed result, Integer slot}; callers cast the entries by index.
     */
    public static Object[] buildResultBundle(e0.b item) {
        int position = -1;
        Bundle resultBundle = new Bundle();
        s_2 result = Bundles.parseResult(item);
        String contents;
        // Anything other than a QR code is treated as a plain barcode and handled by its format
        // alone.
        if (item.a() != e0.a_2.QR_CODE) {
            resultBundle.putString(Bundles.CONTENTS, item.d());
            resultBundle.putString(Bundles.FORMAT, item.a().toString());
            for (int i = 0; i < BarcodeFormats.formats.length; i++) {
                if (item.a().toString().equalsIgnoreCase(BarcodeFormats.formats[i].toString())) {
                    position = i;
                    break;
                }
            }
            // An unmatched format falls back to the last known one
            if (position == -1) {
                position = Math.max(0, BarcodeFormats.formats.length - 1);
            }
            // Shifts past the 11 type slots. For example EAN_13 at index 1 becomes 12, matching
            // the click slot of its tile, which skips the unused 11th type.
            position += BarcodeFormats.labelResIds.length;

            return new Object[] {
                    resultBundle, result, position
            };
        }

        // Slot numbers follow the labelResIds order, e.g. 4 for email and 9 for wifi.
        switch (result.b()) {
            case URI:
                resultBundle.putString("ENCODE_DATA", ((e0_2) result).a());
                position = 1;
                resultBundle.putString("ENCODE_TYPE", "TEXT_TYPE");
                break;
            case EMAIL_ADDRESS:
                position = 4;
                j_2 jresult = (j_2) result;
                resultBundle.putString(Bundles.EMAIL_SUBJECT, jresult.g());
                resultBundle.putString("ENCODE_DATA", jresult.f());
                resultBundle.putString(Bundles.MESSAGE_BODY, jresult.h());
                resultBundle.putString(Bundles.EMAIL_CC, jresult.e());
                resultBundle.putString("ENCODE_TYPE", "EMAIL_TYPE");
                break;
            case ADDRESSBOOK:
                position = 3;
                d_2 contactResult = (d_2) result;

                // Takes only the first name; a null or empty name array leaves the name null.
                String fullname = contactResult.e() != null && contactResult.e().length >= 1 ? contactResult.e()[0] : null;
                // Stores only the first address, and only when one exists.
                if (contactResult.l() != null && contactResult.l().length > 0) {
                    resultBundle.putString(Bundles.CONTACT_ADDRESS, contactResult.l()[0]);
                }

                resultBundle.putStringArray(Bundles.CONTACT_ADDRESS_TYPES, contactResult.m());
                resultBundle.putString(Bundles.CONTACT_ORGANIZATION, contactResult.r());
                resultBundle.putStringArray(Bundles.CONTACT_PHONE_NUMBERS, contactResult.p());
                resultBundle.putStringArray(Bundles.CONTACT_PHONE_TYPES, contactResult.q());
                resultBundle.putStringArray(Bundles.CONTACT_EMAILS, contactResult.i());
                resultBundle.putStringArray(Bundles.CONTACT_EMAIL_TYPES, contactResult.h());

                resultBundle.putString(Bundles.CONTACT_INSTANT_MESSENGER, contactResult.n());
                resultBundle.putString(Bundles.CONTACT_BIRTHDAY, contactResult.k());

                resultBundle.putStringArray(Bundles.CONTACT_NICKNAMES, contactResult.f());

                resultBundle.putString(Bundles.CONTACT_NAME, fullname);
                resultBundle.putString(Bundles.CONTACT_TITLE, contactResult.o());
                resultBundle.putString(Bundles.NOTE, contactResult.s());
                resultBundle.putStringArray(Bundles.CONTACT_URLS, contactResult.t());
                resultBundle.putString(Bundles.CONTACT_PRONUNCIATION, contactResult.g());
                resultBundle.putStringArray(Bundles.CONTACT_GEO, contactResult.j());

                resultBundle.putString("ENCODE_TYPE", "CONTACT_TYPE");
                break;
            case PRODUCT:
                contents = ResultFormatter.formatProduct(result);
                // Product and ISBN use slot 11, which lines up with the first barcode format tile
                // rather than a type tile.
                position = 11;
                resultBundle.putString(Bundles.CONTENTS, contents);
                resultBundle.putString("ENCODE_TYPE", "TEXT_TYPE");
                break;
            case SMS:
                position = 5;
                y_2 textResult = (y_2) result;
                // Reads the first number without a length check, so an empty number array throws.
                resultBundle.putString(Bundles.PHONE_NUMBER, textResult.f()[0]);
                resultBundle.putString(Bundles.SMS_SUBJECT, textResult.e());
                resultBundle.putString(Bundles.MESSAGE_BODY, textResult.g());
                resultBundle.putString("ENCODE_TYPE", "SMS_TYPE");
                break;
            case GEO:
                position = 6;
                o_2 geoResult = (o_2) result;
                resultBundle.putDouble(Bundles.LATITUDE, geoResult.g());
                resultBundle.putDouble(Bundles.LONGITUDE, geoResult.h());
                resultBundle.putDouble(Bundles.ALTITUDE, geoResult.e());
                resultBundle.putString(Bundles.GEO_QUERY, geoResult.i());
                resultBundle.putString("ENCODE_TYPE", "LOCATION_TYPE");
                break;
            case TEL:
                position = 7;
                b0_2 telResult = (b0_2) result;
                contents = telResult.e();
                resultBundle.putString("ENCODE_DATA", contents);
                resultBundle.putString(Bundles.PHONE_NUMBER, telResult.f());
                resultBundle.putString("ENCODE_TYPE", "PHONE_TYPE");
                break;
            case CALENDAR:
                position = 8;
                g0.i_2 calendarResult = (g0.i_2) result;

                String str = calendarResult.i();
                calendarResult.l();
                resultBundle.putString(Bundles.NOTE, calendarResult.n());

                // Dates are sent as Calendar objects, which are Serializable, because Bundle has
                // no Date setter.
                Calendar startDate = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();
                startDate.setTime(calendarResult.m());
                endDate.setTime(calendarResult.j());
                resultBundle.putSerializable(Bundles.EVENT_START, startDate);
                resultBundle.putSerializable(Bundles.EVENT_END, endDate);
                resultBundle.putBoolean(Bundles.EVENT_ALL_DAY, calendarResult.p());
                resultBundle.putString(Bundles.EVENT_LOCATION, calendarResult.k());
                resultBundle.putString(Bundles.EVENT_ORGANIZER, str);
                resultBundle.putStringArray(Bundles.EVENT_ATTENDEES, calendarResult.h());
                resultBundle.putString("ENCODE_TYPE", "CALENDAR_EVENT");
                break;
            case WIFI:
                position = 9;
                l0_2 wifiResult = (l0_2) result;

                resultBundle.putString(Bundles.WIFI_SSID, wifiResult.g());
                resultBundle.putString(Bundles.WIFI_SECURITY, wifiResult.e());
                resultBundle.putString(Bundles.WIFI_PASSWORD, wifiResult.f());
                resultBundle.putBoolean(Bundles.WIFI_HIDDEN, wifiResult.h());
                resultBundle.putString("ENCODE_TYPE", "WIFI_TYPE");
                break;
            case ISBN:
                position = 11;
                q_2 isbnResult = (q_2) result;
                resultBundle.putString(Bundles.CONTENTS, isbnResult.e());
                resultBundle.putString("ENCODE_TYPE", "TEXT_TYPE");
                break;
            // Text and any unlisted parsed type fall back to the text slot with the raw contents.
            default:
                position = 2;
                contents = item.d();
                resultBundle.putString("ENCODE_DATA", contents);
                resultBundle.putString("ENCODE_TYPE", "TEXT_TYPE");
        }

        return new Object[] {
                resultBundle, result, position
        };
    }
}
