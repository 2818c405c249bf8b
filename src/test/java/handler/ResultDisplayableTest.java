/*
 * Robolectric tests for the result model that Bundles.create builds from a HistoryItem. Each case
 * checks a scanned text and format for its parsed type, its buttons and the intents those buttons
 * start. The run helper finds a button by its action's analytics label, clicks it through a
 * ResultButtonListener and reads the next intent recorded by the shared activity's shadow, so
 * every check depends on that activity's started-intent queue. Further tests cover custom search
 * URLs, the Wi-Fi permission and clipboard path, loading a page title from a local HTTP server,
 * and EAN-13 country metadata.
 */
package handler;

import static com.google.zxing.BarcodeFormat.CODE_128;
import static com.google.zxing.BarcodeFormat.EAN_13;
import static com.google.zxing.BarcodeFormat.QR_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.TextView;

import app.input.InputText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultMetadataType;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import metadata.MetadataParser;
import model.HistoryItem;
import parsed.ParsedResultType;
import preview.UrlPreviewLoader;
import util.Bundles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import qr.code.scanner.qr.code.reader.R;

@RunWith(RobolectricTestRunner.class)
public class ResultDisplayableTest {
    /**
     * A Wi-Fi payload with an SSID, WPA security and a password; copy_password is expected to put
     * only secret123 on the clipboard.
     */
    private static final String WIFI = "WIFI:S:home;T:WPA;P:secret123;;";
    /**
     * A minimal iCalendar event with CRLF line breaks; it must parse as CALENDAR, and its
     * add_event action must start an insert into the calendar events URI.
     */
    private static final String EVENT = "BEGIN:VEVENT\r\nSUMMARY:Meet\r\nDTSTART:20250101T100000Z\r\nEND:VEVENT";
    private Activity activity;

    @Before
    public void setUp() {
        // A plain Activity taken through its full lifecycle; its shadow records every intent the
        // tested actions start, and each test gets a new one.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ResultDisplayable display(String text, BarcodeFormat format) {
        // The second HistoryItem argument is always null here, so the cases vary only the text and
        // the barcode format.
        return Bundles.create(activity, new HistoryItem(text, null, format));
    }

    /** Clicks the button whose action has this analytics label; returns the intent started. */
    private Intent run(ResultDisplayable display, String label) {
        // Returns on the first button whose label matches. The listener gets a null third argument
        // and is clicked with a null view. When an action starts nothing, getNextStartedActivity
        // yields null, and tests assert that for in-app actions such as copy.
        for (ResultButton button : display.getButtons()) {
            if (display.getActionLabel(button.actionId).equals(label)) {
                new ResultButtonListener(display, button.actionId, null).onClick(null);
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void eachKindGetsItsTypeAndButtons() {
        // Each row holds the contents, the format, the expected parsed type and the label of the
        // first button. The two EAN_13 rows differ only in their digits, yet one is expected as
        // PRODUCT and the other as ISBN.
        Object[][] cases = {
                {"https://example.com", QR_CODE, ParsedResultType.URI, "open_url"},
                {"hello", QR_CODE, ParsedResultType.TEXT, "web_search"},
                {WIFI, QR_CODE, ParsedResultType.WIFI, "connect"},
                {"4006381333931", EAN_13, ParsedResultType.PRODUCT, "web_search"},
                {"ABC-123", CODE_128, ParsedResultType.BARCODE1D, "web_search"},
                {"tel:+4912345", QR_CODE, ParsedResultType.TEL, "dial"},
                {"MECARD:N:Doe,John;TEL:12345;;", QR_CODE, ParsedResultType.ADDRESSBOOK, "add_contact"},
                {"9780201633610", EAN_13, ParsedResultType.ISBN, "web_search"},
                {"mailto:a@b.com", QR_CODE, ParsedResultType.EMAIL_ADDRESS, "email"},
                {"smsto:12345:hi", QR_CODE, ParsedResultType.SMS, "sms"},
                {"geo:48.1,11.5", QR_CODE, ParsedResultType.GEO, "map"},
                {EVENT, QR_CODE, ParsedResultType.CALENDAR, "add_event"},
        };
        for (Object[] c : cases) {
            ResultDisplayable display = display((String) c[0], (BarcodeFormat) c[1]);
            ParsedResultType type = (ParsedResultType) c[2];
            assertEquals(type, display.getType());
            // Whatever the type, exactly one copy button and one share button must be present.
            ResultButton[] buttons = display.getButtons();
            assertEquals(c[3], display.getActionLabel(buttons[0].actionId));
            int copy = 0, share = 0;
            for (ResultButton button : buttons) {
                if (button.type == ResultButton.TYPE_COPY) copy++;
                if (button.type == ResultButton.TYPE_SHARE) share++;
            }
            assertEquals(1, copy);
            assertEquals(1, share);
            // the result screen moves the primary domain button from index 4 (5 for books)
            if (type == ParsedResultType.PRODUCT || type == ParsedResultType.BARCODE1D)
                assertEquals(ResultButton.TYPE_PRIMARY_DOMAIN, buttons[4].type);
            if (type == ParsedResultType.ISBN) assertEquals(ResultButton.TYPE_PRIMARY_DOMAIN, buttons[5].type);
            // Only Wi-Fi results report themselves as secure, and only URI results expose a URL,
            // which must equal the scanned text.
            assertEquals(type == ParsedResultType.WIFI, display.isSecure());
            assertEquals(type == ParsedResultType.URI ? c[0] : null, display.getUrl());
        }
        // For Wi-Fi text the factory returns the WifiResultDisplayable subclass, which brings its
        // own title and icon resources.
        ResultDisplayable wifi = display(WIFI, QR_CODE);
        assertTrue(wifi instanceof WifiResultDisplayable);
        assertEquals(R.string.title_result_wifi, wifi.getTitleRes());
        assertEquals(R.drawable.icon_connect, wifi.getIconRes());
    }

    @Test
    public void actionsStartTheirIntents() {
        // Each row holds the contents, the action label, the expected intent action, and the data
        // URI string, or null when the intent has no data. The web search joins words with '+' as
        // form encoding does. The sms data keeps smsto:12345 without the hi body. Share wraps its
        // intent in a chooser that carries no data.
        String[][] cases = {
                {"https://example.com", "open_url", Intent.ACTION_VIEW, "https://example.com"},
                {"hello world", "web_search", Intent.ACTION_VIEW, "https://www.google.com/search?q=hello+world"},
                {"tel:+4912345", "dial", Intent.ACTION_DIAL, "tel:+4912345"},
                {"smsto:12345:hi", "sms", Intent.ACTION_SENDTO, "smsto:12345"},
                {"mailto:a@b.com", "email", Intent.ACTION_SENDTO, "mailto:a@b.com"},
                {"geo:48.1,11.5", "map", Intent.ACTION_VIEW, "geo:48.1,11.5"},
                {"MECARD:N:Doe,John;TEL:12345;;", "add_contact", Intent.ACTION_INSERT,
                        ContactsContract.Contacts.CONTENT_URI.toString()},
                {EVENT, "add_event", Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI.toString()},
                {"hello", "share", Intent.ACTION_CHOOSER, null},
        };
        for (String[] c : cases) {
            Intent intent = run(display(c[0], QR_CODE), c[1]);
            assertEquals(c[2], intent.getAction());
            assertEquals(c[3], intent.getData() == null ? null : intent.getData().toString());
        }
        ResultDisplayable book = display("9780201633610", EAN_13);
        // Book and product searches put the ISBN digits straight into their query URLs.
        assertEquals("https://books.google.com/books?vid=isbn9780201633610", run(book, "book_search").getDataString());
        assertEquals("https://www.google.com/search?tbm=shop&q=9780201633610",
                run(book, "product_search").getDataString());
        book.setDomainTag("shop.example", "t-21");
        assertEquals("https://shop.example/s?k=9780201633610&tag=t-21", run(book, "primary_domain").getDataString());

        // links go to the in-app handler when set so
        List<String> opened = new ArrayList<>();
        // With openInInternalBrowser on, the link goes to linkHandler instead of starting an
        // activity, so run returns null and the list receives the URL.
        book.openInInternalBrowser = true;
        book.linkHandler = opened::add;
        assertNull(run(book, "book_search"));
        assertEquals("https://books.google.com/books?vid=isbn9780201633610", opened.get(0));

        // Copy writes the contents to the clipboard, read back through InputText, and starts no
        // activity.
        assertNull(run(display("copy me", QR_CODE), "copy"));
        assertEquals("copy me", InputText.read(activity).toString());
    }

    @Test
    public void customEngineAndCustomUrlGetTheEncodedContents() {
        // A space and an ampersand show the encoding at work: a b&c becomes a+b%26c.
        ResultDisplayable display = display("a b&c", QR_CODE);
        // With customSearch on, {code} in the template is replaced by the encoded contents, and
        // the rest of the URL, here &x=1, is kept.
        display.searchUrl = "https://find.example/?q={code}&x=1";
        display.customSearch = true;
        assertEquals("https://find.example/?q=a+b%26c&x=1", run(display, "web_search").getDataString());
        // With customSearch off, the encoded contents are appended to the end of searchUrl.
        display.searchUrl = "https://engine.example/search?q=";
        display.customSearch = false;
        assertEquals("https://engine.example/search?q=a+b%26c", run(display, "web_search").getDataString());

        // what the result screen does with its custom URL template
        String url = "app://lookup?c={code}".replace("{code}", ResultDisplayable.encode(display.getContents()));
        // openChooser puts the URL as data on an inner intent wrapped in a chooser; the inner
        // intent is read back from EXTRA_INTENT.
        display.openChooser(url);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("app://lookup?c=a+b%26c",
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getDataString());
    }

    @Test
    public void wifiKeepsItsPasswordOffTheClipboardAndAsksForLocation() {
        WifiResultDisplayable wifi = (WifiResultDisplayable) display(WIFI, QR_CODE);
        assertTrue(wifi.isSecure());
        boolean[] asked = {false};
        // Without the location permission, connect calls permissionListener and starts no
        // activity.
        wifi.permissionListener = () -> asked[0] = true;
        assertNull(run(wifi, "connect"));
        assertTrue(asked[0]);

        // Once ACCESS_FINE_LOCATION is granted, connect opens the system add-networks settings
        // action.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, run(wifi, "connect").getAction());
        assertNull(run(wifi, "copy_password"));
        assertEquals("secret123", InputText.read(activity).toString());
    }

    @Test
    public void titleLookupShowsThePageTitle() throws Exception {
        // Port 0 lets the OS choose a free port, which getAddress reports when the URL is built
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The title holds a non-ASCII letter and an HTML entity, so the check covers both
            // UTF-8 decoding and entity unescaping.
            byte[] page = "<html><head><title>Caf\u00e9 &amp; Bar</title></head></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length passed is the byte count, not the char count; é takes two bytes in UTF-8.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            TextView view = new TextView(activity);
            // A call with a null URL comes first; the final assertion expects it to leave no text
            // of its own in the view.
            UrlPreviewLoader.load(view, null, null, activity, false, null);
            UrlPreviewLoader.load(view, "http://127.0.0.1:" + server.getAddress().getPort() + "/",
                    null, activity, false, null);
            // The title arrives asynchronously. The loop sleeps 10 ms and runs posted main-looper
            // work, up to 1000 rounds or about ten seconds, until the view has text.
            for (int i = 0; i < 1000 && view.getText().length() == 0; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("Caf\u00e9 & Bar", view.getText().toString());
        } finally {
            // stop(0) shuts the server down at once, even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void ean13GetsItsCountry() {
        HistoryItem product = new HistoryItem("4006381333931", null, EAN_13);
        // MetadataParser fills the item's metadata map. This EAN-13 is expected to get
        // POSSIBLE_COUNTRY DE, while a QR text gets no such key.
        new MetadataParser().parse(product);
        assertEquals("DE", product.getMetadata().get(ResultMetadataType.POSSIBLE_COUNTRY));
        HistoryItem text = new HistoryItem("hello", null, QR_CODE);
        new MetadataParser().parse(text);
        assertFalse(text.getMetadata().containsKey(ResultMetadataType.POSSIBLE_COUNTRY));
    }
}
