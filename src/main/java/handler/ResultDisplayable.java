/*
 * Turns a parsed scan result into what the result screen shows and the actions behind its buttons.
 * The constructor fills three parallel lists (button, analytics label and runnable) in a fixed
 * order: the type's own actions, then copy and share, then the two shop searches for product
 * codes. A click reaches runAction with the button's id, which is its list position, and the
 * runnable opens a URL, starts an intent or copies text. Intents start through start or
 * openBrowser, which fall back to a chooser and then to sharing the text when no app takes them.
 */
package handler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;

import app.history.ResultTypeAdapter;

import clipboard.ClipboardHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import model.HistoryItem;

import parsed.ParsedResultType;

import qr.code.scanner.qr.code.reader.R;

/**
 * A scan result as the result screen shows it: its type, title, icon and display text, and the
 * buttons with the actions they run (a button's action id is its position in getButtons()).
 */
public class ResultDisplayable {
    /** Opens a URL inside the app (the result screen passes a custom tab). */
    public interface LinkHandler {
        void open(String url);
    }

    private static final String DEFAULT_SEARCH_URL = "https://www.google.com/search?q=";
    /**
     * Shopping results of the same engine; the extra product search uses it whatever engine
     * searchUrl names.
     */
    private static final String PRODUCT_SEARCH_URL = "https://www.google.com/search?tbm=shop&q=";
    private static final String BOOK_SEARCH_URL = "https://books.google.com/books?vid=isbn";

    /**
     * URL of the chosen search engine, null for the default one. The URL-encoded query is appended
     * to it; a custom engine's {code} is replaced by the query instead, when it has one.
     */
    public String searchUrl;
    /**
     * Only when this is set is a {code} in searchUrl replaced; otherwise the query is appended
     * even to a URL that holds {code}.
     */
    public boolean customSearch;
    /** Links open through linkHandler instead of an external browser. */
    public boolean openInInternalBrowser;
    /**
     * Ignored unless openInInternalBrowser is set; while it is null, links go to the external
     * browser even when that flag is on.
     */
    public LinkHandler linkHandler;

    protected final Activity activity;
    protected final ParsedResult result;
    private final ParsedResultType type;
    /**
     * buttons, actionLabels and actions are parallel: entry i of each belongs to the button whose
     * action id is i, and only addButton adds to them, one entry to each.
     */
    private final List<ResultButton> buttons = new ArrayList<>();
    private final List<String> actionLabels = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();
    /**
     * Null until the setters run; the shop lambdas read these fields at click time, so values set
     * after construction still apply, and a null host makes that button do nothing.
     */
    private String domain, tag, secondDomain, secondTag;

    public ResultDisplayable(Activity activity, HistoryItem item, ParsedResult result) {
        this.activity = activity;
        this.result = result;
        // The type is decided before any button is added, since addTypeButtons and the product
        // check below switch on it.
        this.type = ParsedResultType.of(result.getType(), item.getFormat());
        // Called from the constructor, so an override runs before its subclass's own field
        // initialisers and must not rely on them.
        addTypeButtons();
        addButton(R.drawable.circle_copy, R.string.result_button_copy, ResultButton.TYPE_COPY, "copy",
                () -> ClipboardHelper.copy(getContents(), activity));
        addButton(R.drawable.d_share, R.string.button_share, ResultButton.TYPE_SHARE, "share",
                () -> start(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getContents()), null)));
        // Product codes end with the shop searches: the primary one at index 4, or 5 for a book
        if (type == ParsedResultType.PRODUCT || type == ParsedResultType.ISBN
                || type == ParsedResultType.BARCODE1D) {
            addButton(R.drawable.icon_product, R.string.result_button_primary_domain,
                    ResultButton.TYPE_PRIMARY_DOMAIN, "primary_domain", () -> searchDomain(domain, tag));
            addButton(R.drawable.icon_product, R.string.result_button_secondary_domain,
                    ResultButton.TYPE_SECONDARY_DOMAIN, "secondary_domain",
                    () -> searchDomain(secondDomain, secondTag));
        }
    }

    /** Adds the actions of the type, before copy and share. */
    protected void addTypeButtons() {
        // Read once here; the search lambdas below capture this string, not a later getContents
        // call.
        String contents = getContents();
        switch (type) {
            case URI:
                addAction(R.drawable.icon_weblink, R.string.result_button_open_browser, "open_url",
                        () -> openUrl(getUrl()));
                break;
            case PRODUCT:
            case BARCODE1D:
            case ISBN:
                addAction(R.drawable.icon_weblink, R.string.result_button_web_search, "web_search",
                        () -> webSearch(contents));
                // Only ISBNs get the book search, which puts it between web search and product
                // search and shifts the later ids by one.
                if (type == ParsedResultType.ISBN)
                    addAction(R.drawable.icon_isbn, R.string.result_button_book_search, "book_search",
                            () -> openUrl(BOOK_SEARCH_URL + encode(contents)));
                addButton(R.drawable.icon_product, R.string.result_button_product_search,
                        ResultButton.TYPE_EXTRA_PRODUCT, "product_search",
                        () -> openUrl(PRODUCT_SEARCH_URL + encode(contents)));
                break;
            case TEL:
                TelParsedResult tel = (TelParsedResult) result;
                addAction(R.drawable.icon_phone, R.string.result_button_dial, "dial",
                        () -> start(new Intent(Intent.ACTION_DIAL, Uri.parse(tel.getTelURI()))));
                addAction(R.drawable.icon_contact, R.string.result_button_add_contact, "add_contact",
                        () -> addContact(null, tel.getNumber(), null, null, null, null, null));
                break;
            case ADDRESSBOOK:
                AddressBookParsedResult contact = (AddressBookParsedResult) result;
                addAction(R.drawable.icon_contact, R.string.result_button_add_contact, "add_contact",
                        () -> addContact(first(contact.getNames()), first(contact.getPhoneNumbers()),
                                first(contact.getEmails()), contact.getOrg(), contact.getTitle(),
                                first(contact.getAddresses()), contact.getNote()));
                // Dial and e-mail are offered only when the first entry exists, which also guards
                // the direct [0] index inside each lambda; first treats a null and an empty array
                // alike.
                if (first(contact.getPhoneNumbers()) != null)
                    addAction(R.drawable.icon_phone, R.string.result_button_dial, "dial", () -> start(
                            new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.getPhoneNumbers()[0]))));
                if (first(contact.getEmails()) != null)
                    addAction(R.drawable.icon_email, R.string.result_button_send_email, "email", () -> start(
                            new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact.getEmails()[0]))));
                break;
            case EMAIL_ADDRESS:
                EmailAddressParsedResult email = (EmailAddressParsedResult) result;
                // With no recipient the URI is a bare mailto: with an empty address; the full to
                // and cc arrays, subject and body still go as extras.
                addAction(R.drawable.icon_email, R.string.result_button_send_email, "email",
                        () -> start(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + nonNull(first(email.getTos()))))
                                .putExtra(Intent.EXTRA_EMAIL, email.getTos())
                                .putExtra(Intent.EXTRA_CC, email.getCCs())
                                .putExtra(Intent.EXTRA_SUBJECT, email.getSubject())
                                .putExtra(Intent.EXTRA_TEXT, email.getBody())));
                addAction(R.drawable.icon_contact, R.string.result_button_add_contact, "add_contact",
                        () -> addContact(null, null, first(email.getTos()), null, null, null, null));
                break;
            case SMS:
                SMSParsedResult sms = (SMSParsedResult) result;
                // As with e-mail, a missing number gives a bare smsto: URI; only the first number
                // is used, and the body goes in the sms_body extra.
                addAction(R.drawable.icon_sms, R.string.result_button_send_sms, "sms",
                        () -> start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + nonNull(first(sms.getNumbers()))))
                                .putExtra("sms_body", sms.getBody())));
                break;
            case GEO:
                addAction(R.drawable.icon_location, R.string.result_button_show_map, "map",
                        () -> start(new Intent(Intent.ACTION_VIEW, Uri.parse(((GeoParsedResult) result).getGeoURI()))));
                break;
            case CALENDAR:
                addAction(R.drawable.icon_calendar, R.string.result_button_add_calendar, "add_event",
                        () -> addEvent((CalendarParsedResult) result));
                break;
            // Text and every other type not listed above get only the web search.
            default:
                addAction(R.drawable.icon_weblink, R.string.result_button_web_search, "web_search",
                        () -> webSearch(contents));
        }
    }

    protected final void addAction(int iconRes, int labelRes, String actionLabel, Runnable action) {
        addButton(iconRes, labelRes, ResultButton.TYPE_ACTION, actionLabel, action);
    }

    private void addButton(int iconRes, int labelRes, short buttonType, String actionLabel, Runnable action) {
        // The id is the list size before this add, so ids run 0, 1, 2 in the order buttons are
        // added; every button gets the same background.
        buttons.add(new ResultButton(iconRes, labelRes, buttons.size(), buttonType, R.drawable.circle_copy));
        actionLabels.add(actionLabel);
        actions.add(action);
    }

    public ParsedResultType getType() {
        return type;
    }

    public int getTitleRes() {
        // Indexes by the enum ordinal, so the titleIds and iconIds arrays must list their entries
        // in ParsedResultType's declared order.
        return ResultTypeAdapter.titleIds[type.ordinal()];
    }

    public int getIconRes() {
        return ResultTypeAdapter.iconIds[type.ordinal()];
    }

    public int getTintRes() {
        return R.color.colorPrimary;
    }

    public String getContents() {
        return result.getDisplayResult();
    }

    /** The URL to open or look up, null when the result is not a URL. */
    public String getUrl() {
        return result instanceof URIParsedResult ? ((URIParsedResult) result).getURI() : null;
    }

    /** True when the contents must not go to the clipboard on their own. */
    public boolean isSecure() {
        return false;
    }

    /** A new array each time: the caller reorders it. */
    public ResultButton[] getButtons() {
        // A copy on each call, so a caller that reorders it leaves the ids and the lists here
        // unchanged.
        return buttons.toArray(new ResultButton[0]);
    }

    /** The action's name for analytics, "" for an unknown id. */
    public String getActionLabel(int actionId) {
        // Out-of-range ids, negative ones included, give an empty label, and runAction below
        // ignores them instead of throwing.
        return actionId >= 0 && actionId < actionLabels.size() ? actionLabels.get(actionId) : "";
    }

    public void runAction(int actionId) {
        if (actionId >= 0 && actionId < actions.size()) actions.get(actionId).run();
    }

    /** The primary shop: its host and the tag its searches carry. */
    public void setDomainTag(String domain, String tag) {
        this.domain = domain;
        this.tag = tag;
    }

    public void setSecondDomainTag(String domain, String tag) {
        this.secondDomain = domain;
        this.secondTag = tag;
    }

    /** Opens the URL through linkHandler when links open inside the app, else in a browser. */
    public void openUrl(String url) {
        // Both conditions are needed: with the flag on but no handler set, the link still opens in
        // the external browser.
        if (openInInternalBrowser && linkHandler != null) linkHandler.open(url);
        else openBrowser(url);
    }

    public void openBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_DOCUMENT opens the page as its own task in the recents list, apart from the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // Falls back with the URL itself as the text to share, not the scan contents.
            launchFallback(activity, intent, url);
        }
    }

    /** Lets the user pick the app that opens the URI. */
    public void openChooser(String url) {
        start(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null));
    }

    /**
     * For an intent that could not start: offers it through a chooser, and when that can't start
     * either, shares the raw text.
     */
    public static void launchFallback(Activity activity, Intent intent, String text) {
        // Two steps: the same intent through a chooser, then a plain-text share; when the share
        // can't start either, the failure is swallowed and nothing happens.
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException | SecurityException e) {
            try {
                activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null));
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
    }

    protected void start(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // Unlike openBrowser, the fallback text here is the displayed scan contents.
            launchFallback(activity, intent, getContents());
        }
    }

    void webSearch(String query) {
        String encoded = encode(query);
        // Three cases: no engine or an empty one uses the default search; a custom engine holding
        // {code} gets the query in its place; any other URL gets the query appended. For example,
        // a custom engine ending in ?q={code} with the query a b becomes ?q=a+b.
        if (searchUrl == null || searchUrl.isEmpty()) openUrl(DEFAULT_SEARCH_URL + encoded);
        else if (customSearch && searchUrl.contains("{code}")) openUrl(searchUrl.replace("{code}", encoded));
        else openUrl(searchUrl + encoded);
    }

    private void searchDomain(String host, String shopTag) {
        // The URL is the host, then /s?k= with the encoded contents and &tag= with the encoded
        // tag; a null tag gives an empty tag= value, and a null host skips the search.
        if (host != null)
            openUrl("https://" + host + "/s?k=" + encode(getContents()) + "&tag=" + encode(shopTag));
    }

    private void addContact(String name, String phone, String email, String company, String jobTitle,
                            String postal, String note) {
        // Each field is put as an extra even when null, so one method serves the phone-only,
        // e-mail-only and full-contact callers.
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name)
                .putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                .putExtra(ContactsContract.Intents.Insert.EMAIL, email)
                .putExtra(ContactsContract.Intents.Insert.COMPANY, company)
                .putExtra(ContactsContract.Intents.Insert.JOB_TITLE, jobTitle)
                .putExtra(ContactsContract.Intents.Insert.POSTAL, postal)
                .putExtra(ContactsContract.Intents.Insert.NOTES, note);
        start(intent);
    }

    private void addEvent(CalendarParsedResult event) {
        long start = event.getStartTimestamp();
        // A negative end timestamp stands for no end here and is replaced by the start, giving an
        // event that begins and ends at the same moment.
        long end = event.getEndTimestamp() < 0 ? start : event.getEndTimestamp();
        start(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.isStartAllDay())
                .putExtra(CalendarContract.Events.TITLE, event.getSummary())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation())
                .putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription())
                .putExtra(Intent.EXTRA_EMAIL, event.getAttendees()));
    }

    private static String first(String[] values) {
        // Null for a null or an empty array, so callers need one check for both cases.
        return values == null || values.length == 0 ? null : values[0];
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    static String encode(String text) {
        try {
            // A null query encodes as an empty string; URLEncoder turns spaces into + and reserved
            // characters into %XX, so a b&c becomes a+b%26c.
            return URLEncoder.encode(nonNull(text), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch does not run in
            // practice.
            throw new IllegalStateException(e);
        }
    }
}
