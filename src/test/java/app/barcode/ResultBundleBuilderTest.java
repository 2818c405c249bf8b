/*
 * Checks ResultBundleBuilder.buildResultBundle, which turns a scanned text and format into an
 * array. The array holds a Bundle at index 0, the parsed result at index 1 and a slot number at
 * index 2. QR texts are expected to carry an ENCODE_TYPE and their fields under Bundles keys,
 * while the other formats carry only CONTENTS and FORMAT. Robolectric supplies the Android Bundle
 * the builder returns.
 */
package app.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

import java.util.Calendar;

import model.HistoryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.Bundles;

@RunWith(RobolectricTestRunner.class)
public class ResultBundleBuilderTest {

    private static Object[] build(String text, BarcodeFormat format) {
        // Raw bytes are null, so the builder works from the text and format alone.
        return ResultBundleBuilder.buildResultBundle(new HistoryItem(text, null, format));
    }

    /**
     * The input text is the failure message, so a wrong encode type or slot names its case.
     * Callers then check the type-specific fields on the returned bundle.
     */
    private static Bundle buildQr(String text, String encodeType, int slot) {
        Object[] built = build(text, BarcodeFormat.QR_CODE);
        Bundle bundle = (Bundle) built[0];
        assertEquals(text, encodeType, bundle.getString("ENCODE_TYPE"));
        assertEquals(text, slot, built[2]);
        return bundle;
    }

    @Test
    public void linksTextAndPhoneAreEncodedFromTheirData() {
        // A link and plain words are both encoded as TEXT_TYPE with their text unchanged; only the
        // slot, 1 or 2, tells them apart.
        assertEquals("https://example.com/a",
                buildQr("https://example.com/a", "TEXT_TYPE", 1).getString("ENCODE_DATA"));
        assertEquals("just some words",
                buildQr("just some words", "TEXT_TYPE", 2).getString("ENCODE_DATA"));

        Bundle tel = buildQr("tel:+4912345", "PHONE_TYPE", 7);
        // ENCODE_DATA drops the scheme, turning "tel:+4912345" into "+4912345", while PHONE_NUMBER
        // keeps the whole text.
        assertEquals("+4912345", tel.getString("ENCODE_DATA"));
        assertEquals("tel:+4912345", tel.getString(Bundles.PHONE_NUMBER));
    }

    @Test
    public void emailAndSmsCarryTheirMessageFields() {
        // The mailto query is split into subject, body and cc keys, and the address alone becomes
        // ENCODE_DATA; the body's %20 comes back as a space.
        Bundle email = buildQr("mailto:ann@example.com?subject=Hi&body=See%20you&cc=bob@example.com",
                "EMAIL_TYPE", 4);
        assertEquals("ann@example.com", email.getString("ENCODE_DATA"));
        assertEquals("Hi", email.getString(Bundles.EMAIL_SUBJECT));
        assertEquals("See you", email.getString(Bundles.MESSAGE_BODY));
        assertEquals("bob@example.com", email.getString(Bundles.EMAIL_CC));

        // The smsto text is split at its colons into the number and the message.
        Bundle sms = buildQr("smsto:5551234:Running late", "SMS_TYPE", 5);
        assertEquals("5551234", sms.getString(Bundles.PHONE_NUMBER));
        assertEquals("Running late", sms.getString(Bundles.MESSAGE_BODY));
    }

    @Test
    public void contactKeepsTheFirstNameAndAddressAndAllLists() {
        // The MECARD name "Doe,John" is stored as "John Doe". Of the two ADR fields only the first
        // is kept, as one string, while the repeated TEL fields come back as an array in their
        // order.
        Bundle contact = buildQr("MECARD:N:Doe,John;TEL:5551234;TEL:5556789;EMAIL:john@example.com;"
                + "ADR:1 Main St;ADR:2 Side St;ORG:Acme;NOTE:Met at fair;URL:https://doe.example;;",
                "CONTACT_TYPE", 3);
        assertEquals("John Doe", contact.getString(Bundles.CONTACT_NAME));
        assertEquals("1 Main St", contact.getString(Bundles.CONTACT_ADDRESS));
        assertArrayEquals(new String[]{"5551234", "5556789"},
                contact.getStringArray(Bundles.CONTACT_PHONE_NUMBERS));
        assertArrayEquals(new String[]{"john@example.com"}, contact.getStringArray(Bundles.CONTACT_EMAILS));
        assertEquals("Acme", contact.getString(Bundles.CONTACT_ORGANIZATION));
        assertEquals("Met at fair", contact.getString(Bundles.NOTE));
        assertArrayEquals(new String[]{"https://doe.example"}, contact.getStringArray(Bundles.CONTACT_URLS));
    }

    @Test
    public void geoCalendarAndWifiCarryTypedValues() {
        // The three geo numbers come back as doubles, the third as altitude, and the query keeps
        // its "q=" prefix.
        Bundle geo = buildQr("geo:48.5,-2.25,120?q=cafe", "LOCATION_TYPE", 6);
        assertEquals(48.5, geo.getDouble(Bundles.LATITUDE), 0);
        assertEquals(-2.25, geo.getDouble(Bundles.LONGITUDE), 0);
        assertEquals(120, geo.getDouble(Bundles.ALTITUDE), 0);
        assertEquals("q=cafe", geo.getString(Bundles.GEO_QUERY));

        Bundle event = buildQr("BEGIN:VEVENT\nSUMMARY:Review\nDTSTART:20240301T100000Z\n"
                + "DTEND:20240301T113000Z\nLOCATION:Room 4\nDESCRIPTION:Bring notes\n"
                + "ORGANIZER:mailto:boss@example.com\nEND:VEVENT", "CALENDAR_EVENT", 8);
        // Start and end are stored as Calendar objects: 10:00 to 11:30 is 90 minutes, or 5,400,000
        // ms. The organizer loses its mailto: scheme.
        Calendar start = (Calendar) event.getSerializable(Bundles.EVENT_START);
        Calendar end = (Calendar) event.getSerializable(Bundles.EVENT_END);
        assertEquals(90 * 60 * 1000L, end.getTimeInMillis() - start.getTimeInMillis());
        assertFalse(event.getBoolean(Bundles.EVENT_ALL_DAY));
        assertEquals("Room 4", event.getString(Bundles.EVENT_LOCATION));
        assertEquals("Bring notes", event.getString(Bundles.NOTE));
        assertEquals("boss@example.com", event.getString(Bundles.EVENT_ORGANIZER));

        Bundle wifi = buildQr("WIFI:S:Home;T:WPA;P:secret;H:true;;", "WIFI_TYPE", 9);
        assertEquals("Home", wifi.getString(Bundles.WIFI_SSID));
        assertEquals("WPA", wifi.getString(Bundles.WIFI_SECURITY));
        assertEquals("secret", wifi.getString(Bundles.WIFI_PASSWORD));
        // H:true is stored as a boolean, not as a string.
        assertTrue(wifi.getBoolean(Bundles.WIFI_HIDDEN));
    }

    @Test
    public void otherFormatsGetTheSlotOfTheirFormatTile() {
        // ISBN, product and 1D text codes alike: contents and format, slot 11 + format index
        Object[][] cases = {
                {"9780201379624", BarcodeFormat.EAN_13, ParsedResultType.ISBN, 12},
                {"036000291452", BarcodeFormat.UPC_A, ParsedResultType.PRODUCT, 14},
                {"ABC-123", BarcodeFormat.CODE_128, ParsedResultType.TEXT, 17},
                // not among the tiles: the last one (AZTEC)
                {"ABC-123", BarcodeFormat.MAXICODE, ParsedResultType.TEXT, 22},
        };
        for (Object[] c : cases) {
            Object[] built = build((String) c[0], (BarcodeFormat) c[1]);
            Bundle bundle = (Bundle) built[0];
            assertEquals(c[0], bundle.getString(Bundles.CONTENTS));
            assertEquals(c[1].toString(), bundle.getString(Bundles.FORMAT));
            // These formats get no QR encode type, so the parsed type alone tells ISBN, product
            // and text apart.
            assertNull(bundle.getString("ENCODE_TYPE"));
            assertEquals(c[2], ((ParsedResult) built[1]).getType());
            // The format name is the failure message. EAN_13 expects 12, which is 11 plus index 1,
            // and MAXICODE falls back to 22.
            assertEquals(c[1].toString(), c[3], built[2]);
        }
    }
}
