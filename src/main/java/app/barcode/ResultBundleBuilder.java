/*
 * Turns a stored scan into a Bundle of fields for an editor, together with the parsed result and
 * the picker slot it belongs to. Non-QR scans keep their raw text and format name, and their slot
 * comes from looking the format up in BarcodeFormats.formats. QR scans are sorted by the ZXing
 * parsed result type. Each type copies its own fields and sets an ENCODE_TYPE tag.
 */
package app.barcode;

import android.os.Bundle;

import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;

import java.util.Calendar;

import qrcode.QrEncoder;
import util.Bundles;
import util.ResultFormatter;

public class ResultBundleBuilder {
    /**
     * Returns a three-element array: the Bundle, the ParsedResult, and the slot as a boxed
     * Integer. Callers must unpack it by position and cast each element.
     */
    public static Object[] buildResultBundle(model.HistoryItem item) {
        int position = -1;
        Bundle resultBundle = new Bundle();
        ParsedResult result = Bundles.parseResult(item);
        String contents;
        if (item.getFormat() != com.google.zxing.BarcodeFormat.QR_CODE) {
            resultBundle.putString(Bundles.CONTENTS, item.getText());
            resultBundle.putString(Bundles.FORMAT, item.getFormat().toString());
            // Matches by enum name ignoring case, since the ZXing format and the app's ScanFormat
            // are different types.
            for (int i = 0; i < BarcodeFormats.formats.length; i++) {
                if (item.getFormat().toString().equalsIgnoreCase(BarcodeFormats.formats[i].toString())) {
                    position = i;
                    break;
                }
            }
            // An unmatched format falls back to the last known one
            if (position == -1) {
                position = Math.max(0, BarcodeFormats.formats.length - 1);
            }
            // Shifts past the content-type slots. CODE_128 is index 6, giving slot 17, and an
            // unmatched format falls back to index 11, giving slot 22.
            position += BarcodeFormats.iconResIds.length;

            return new Object[] {
                    resultBundle, result, position
            };
        }

        // Slot numbers follow the iconResIds order, e.g. 4 for email and 9 for wifi.
        switch (result.getType()) {
            case URI:
                resultBundle.putString("ENCODE_DATA", ((URIParsedResult) result).getURI());
                position = 1;
                resultBundle.putString("ENCODE_TYPE", "TEXT_TYPE");
                break;
            case EMAIL_ADDRESS:
                position = 4;
                EmailAddressParsedResult emailResult = (EmailAddressParsedResult) result;
                resultBundle.putString(Bundles.EMAIL_SUBJECT, emailResult.getSubject());
                resultBundle.putString("ENCODE_DATA", emailResult.getEmailAddress());
                resultBundle.putString(Bundles.MESSAGE_BODY, emailResult.getBody());
                // Only the first CC address is kept, and it is null when there are none.
                resultBundle.putString(Bundles.EMAIL_CC, emailResult.getCCs() != null && emailResult.getCCs().length > 0 ? emailResult.getCCs()[0] : null);
                resultBundle.putString("ENCODE_TYPE", "EMAIL_TYPE");
                break;
            case ADDRESSBOOK:
                position = 3;
                AddressBookParsedResult contactResult = (AddressBookParsedResult) result;

                // Only the first name, and the first address when present, are stored; the other
                // contact lists are copied whole.
                String fullname = contactResult.getNames() != null && contactResult.getNames().length >= 1 ? contactResult.getNames()[0] : null;
                if (contactResult.getAddresses() != null && contactResult.getAddresses().length > 0) {
                    resultBundle.putString(Bundles.CONTACT_ADDRESS, contactResult.getAddresses()[0]);
                }

                resultBundle.putStringArray(Bundles.CONTACT_ADDRESS_TYPES, contactResult.getAddressTypes());
                resultBundle.putString(Bundles.CONTACT_ORGANIZATION, contactResult.getOrg());
                resultBundle.putStringArray(Bundles.CONTACT_PHONE_NUMBERS, contactResult.getPhoneNumbers());
                resultBundle.putStringArray(Bundles.CONTACT_PHONE_TYPES, contactResult.getPhoneTypes());
                resultBundle.putStringArray(Bundles.CONTACT_EMAILS, contactResult.getEmails());
                resultBundle.putStringArray(Bundles.CONTACT_EMAIL_TYPES, contactResult.getEmailTypes());

                resultBundle.putString(Bundles.CONTACT_INSTANT_MESSENGER, contactResult.getInstantMessenger());
                resultBundle.putString(Bundles.CONTACT_BIRTHDAY, contactResult.getBirthday());

                resultBundle.putStringArray(Bundles.CONTACT_NICKNAMES, contactResult.getNicknames());

                resultBundle.putString(Bundles.CONTACT_NAME, fullname);
                resultBundle.putString(Bundles.CONTACT_TITLE, contactResult.getTitle());
                resultBundle.putString(Bundles.NOTE, contactResult.getNote());
                resultBundle.putStringArray(Bundles.CONTACT_URLS, contactResult.getURLs());
                resultBundle.putString(Bundles.CONTACT_PRONUNCIATION, contactResult.getPronunciation());
                resultBundle.putStringArray(Bundles.CONTACT_GEO, contactResult.getGeo());

                resultBundle.putString("ENCODE_TYPE", "CONTACT_TYPE");
                break;
            // Slot 11 equals iconResIds.length, which is the slot of the first format tile, EAN_8;
            // ISBN below uses the same slot.
            case PRODUCT:
                contents = ResultFormatter.formatProduct(result);
                position = 11;
                resultBundle.putString(Bundles.CONTENTS, contents);
                resultBundle.putString("ENCODE_TYPE", "TEXT_TYPE");
                break;
            case SMS:
                position = 5;
                SMSParsedResult smsResult = (SMSParsedResult) result;
                // Only the first recipient number is kept.
                resultBundle.putString(Bundles.PHONE_NUMBER, smsResult.getNumbers()[0]);
                resultBundle.putString(Bundles.SMS_SUBJECT, smsResult.getSubject());
                resultBundle.putString(Bundles.MESSAGE_BODY, smsResult.getBody());
                resultBundle.putString("ENCODE_TYPE", "SMS_TYPE");
                break;
            case GEO:
                position = 6;
                GeoParsedResult geoResult = (GeoParsedResult) result;
                resultBundle.putDouble(Bundles.LATITUDE, geoResult.getLatitude());
                resultBundle.putDouble(Bundles.LONGITUDE, geoResult.getLongitude());
                resultBundle.putDouble(Bundles.ALTITUDE, geoResult.getAltitude());
                resultBundle.putString(Bundles.GEO_QUERY, geoResult.getQuery());
                resultBundle.putString("ENCODE_TYPE", "LOCATION_TYPE");
                break;
            case TEL:
                position = 7;
                TelParsedResult telResult = (TelParsedResult) result;
                // ENCODE_DATA holds the bare number, while PHONE_NUMBER holds the tel URI form.
                contents = telResult.getNumber();
                resultBundle.putString("ENCODE_DATA", contents);
                resultBundle.putString(Bundles.PHONE_NUMBER, telResult.getTelURI());
                resultBundle.putString("ENCODE_TYPE", "PHONE_TYPE");
                break;
            case CALENDAR:
                position = 8;
                com.google.zxing.client.result.CalendarParsedResult calendarResult = (com.google.zxing.client.result.CalendarParsedResult) result;

                String str = calendarResult.getOrganizer();
                resultBundle.putString(QrEncoder.EVENT_TITLE, calendarResult.getSummary());
                resultBundle.putString(Bundles.NOTE, calendarResult.getDescription());

                // Start and end dates are wrapped in Calendar instances so they can be stored as
                // Serializable values.
                Calendar startDate = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();
                startDate.setTime(calendarResult.getStart());
                endDate.setTime(calendarResult.getEnd());
                resultBundle.putSerializable(Bundles.EVENT_START, startDate);
                resultBundle.putSerializable(Bundles.EVENT_END, endDate);
                // Only the start's all-day flag is stored, and it applies to the whole event.
                resultBundle.putBoolean(Bundles.EVENT_ALL_DAY, calendarResult.isStartAllDay());
                resultBundle.putString(Bundles.EVENT_LOCATION, calendarResult.getLocation());
                resultBundle.putString(Bundles.EVENT_ORGANIZER, str);
                resultBundle.putStringArray(Bundles.EVENT_ATTENDEES, calendarResult.getAttendees());
                resultBundle.putString("ENCODE_TYPE", "CALENDAR_EVENT");
                break;
            case WIFI:
                position = 9;
                WifiParsedResult wifiResult = (WifiParsedResult) result;

                resultBundle.putString(Bundles.WIFI_SSID, wifiResult.getSsid());
                resultBundle.putString(Bundles.WIFI_SECURITY, wifiResult.getNetworkEncryption());
                resultBundle.putString(Bundles.WIFI_PASSWORD, wifiResult.getPassword());
                resultBundle.putBoolean(Bundles.WIFI_HIDDEN, wifiResult.isHidden());
                resultBundle.putString("ENCODE_TYPE", "WIFI_TYPE");
                break;
            case ISBN:
                position = 11;
                ISBNParsedResult isbnResult = (ISBNParsedResult) result;
                resultBundle.putString(Bundles.CONTENTS, isbnResult.getISBN());
                resultBundle.putString("ENCODE_TYPE", "TEXT_TYPE");
                break;
            // Plain text and every other type not listed above go to slot 2, with the scanned text
            // kept unchanged.
            default:
                position = 2;
                contents = item.getText();
                resultBundle.putString("ENCODE_DATA", contents);
                resultBundle.putString("ENCODE_TYPE", "TEXT_TYPE");
        }

        return new Object[] {
                resultBundle, result, position
        };
    }
}
