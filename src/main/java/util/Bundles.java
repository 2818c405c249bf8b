/*
 * Names the bundle extras that the result screen, the create dialog and the encoder read and
 * write, so each side finds a value under the same string. It also turns a stored scan into
 * ZXing's parsed result. parseResult rebuilds a ZXing Result from a history item and lets
 * ResultParser choose the result type. create wraps that parse in the result screen's displayable,
 * picking the Wi-Fi variant for a Wi-Fi parse. The class keeps no state.
 */
package util;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.WifiParsedResult;

import handler.ResultDisplayable;
import handler.WifiResultDisplayable;

import model.HistoryItem;

/**
 * Bundle keys shared by the result screen, the create dialog and the encoder, and the parse of a
 * scan into ZXing's parsed result.
 */
public final class Bundles {
    public static final String CONTENTS = "CONTENTS";
    public static final String FORMAT = "FORMAT";
    public static final String EMAIL_SUBJECT = "EMAIL_SUBJECT";
    public static final String MESSAGE_BODY = "MESSAGE_BODY";
    public static final String EMAIL_CC = "EMAIL_CC";
    /**
     * From here to CONTACT_GEO the key strings are lowercase words rather than copies of the
     * constant names; a bundle matches by the string, so readers and writers must use the same
     * constant.
     */
    public static final String CONTACT_ADDRESS = "postal";
    public static final String CONTACT_ADDRESS_TYPES = "postal_types";
    public static final String CONTACT_ORGANIZATION = "company";
    public static final String CONTACT_PHONE_NUMBERS = "phones";
    public static final String CONTACT_PHONE_TYPES = "phone_types";
    public static final String CONTACT_EMAILS = "emails";
    public static final String CONTACT_EMAIL_TYPES = "email_types";
    public static final String CONTACT_INSTANT_MESSENGER = "im_handle";
    public static final String CONTACT_BIRTHDAY = "birthday";
    public static final String CONTACT_NICKNAMES = "nicknames";
    public static final String CONTACT_NAME = "name";
    public static final String CONTACT_TITLE = "job_title";
    public static final String NOTE = "notes";
    public static final String CONTACT_URLS = "urls";
    public static final String CONTACT_PRONUNCIATION = "phonetic_name";
    public static final String CONTACT_GEO = "geo";
    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    public static final String SMS_SUBJECT = "SMS_SUBJECT";
    public static final String LATITUDE = "LAT";
    public static final String LONGITUDE = "LONG";
    public static final String ALTITUDE = "ALT";
    public static final String GEO_QUERY = "GEO_QUERY";
    public static final String EVENT_START = "beginTime";
    public static final String EVENT_END = "endTime";
    public static final String EVENT_ALL_DAY = "allDay";
    public static final String EVENT_LOCATION = "eventLocation";
    public static final String EVENT_ORGANIZER = "organizer";
    public static final String EVENT_ATTENDEES = "attendees";
    public static final String WIFI_SSID = "WIFI_SSID";
    public static final String WIFI_SECURITY = "WIFI_SECURITY";
    public static final String WIFI_PASSWORD = "WIFI_PASSWORD";
    public static final String WIFI_HIDDEN = "WIFI_HIDDEN";
    // The contact keys QrDialogFragment writes: the same keys where the value types agree
    public static final String NAME = CONTACT_NAME;
    public static final String PHONES = CONTACT_PHONE_NUMBERS;
    public static final String EMAILS = CONTACT_EMAILS;
    /**
     * The string differs from CONTACT_ADDRESS ("postal"), as ORGANIZATION and JOB_TITLE differ
     * from their CONTACT_ keys, so a bundle can hold both forms without one value replacing the
     * other.
     */
    public static final String ADDRESSES = "postals";
    public static final String URLS = CONTACT_URLS;
    public static final String ORGANIZATION = "companies";
    public static final String JOB_TITLE = "job_titles";

    /**
     * The class is never instantiated; all its members are static.
     */
    private Bundles() {
    }

    /** ZXing's parse of the scanned text. */
    public static ParsedResult parseResult(HistoryItem item) {
        // The rebuilt Result has no result points (null), and its raw bytes are whatever the item
        // stored. ResultParser picks the parsed type from the text, so
        // "WIFI:S:Home;T:WPA;P:secret;;" becomes a WifiParsedResult.
        return ResultParser.parseResult(new Result(item.getText(), item.getRawBytes(), null, item.getFormat()));
    }

    /** The result screen's view of a scan: its type, texts and actions. */
    public static ResultDisplayable create(Activity activity, HistoryItem item) {
        ParsedResult result = parseResult(item);
        // Only a WifiParsedResult gets WifiResultDisplayable; every other parsed type, including
        // text and product, gets the plain ResultDisplayable.
        return result instanceof WifiParsedResult ? new WifiResultDisplayable(activity, item, result)
                : new ResultDisplayable(activity, item, result);
    }
}
