package preview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.TextView;

import database.HistoryDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a URL's page title off the UI thread and shows it in a text view (the result screen's
 * supplement line).
 */
public final class UrlPreviewLoader {
    /** Told on the UI thread once the title is shown. */
    public interface Callback {
        void onLoaded(Collection<Spannable> spans, int clearPolicy);
    }

    /**
     * The size is checked before each read, so up to one 8192-byte buffer beyond 64 KiB can end up
     * in the page.
     */
    private static final int MAX_BYTES = 64 * 1024;
    /**
     * DOTALL lets the title span lines. The lazy group stops at the first closing tag.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Finds the charset in a Content-Type such as "text/html; charset=ISO-8859-1".
     */
    private static final Pattern CHARSET = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE);

    private UrlPreviewLoader() {
    }

    /**
     * Does nothing without an http(s) URL; a failed fetch or a page without a title leaves the view
     * as it is. The database, context and flag are part of the caller's call and not needed here.
     */
    public static void load(TextView target, String url, HistoryDatabase db, Context context,
                            boolean flag, Callback callback) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return;
        Handler main = new Handler(Looper.getMainLooper());
        // The network request runs on its own thread because Android forbids network access on the
        // main thread.
        new Thread(() -> {
            String title = fetchTitle(url);
            if (title == null || title.isEmpty()) return;
            // The view may only be touched on the main thread. The thread keeps the view
            // referenced until the fetch ends.
            main.post(() -> {
                Spannable text = new SpannableString(title);
                target.setText(text);
                if (callback != null) callback.onLoaded(Collections.singletonList(text), 0);
            });
        }, "UrlPreviewLoader").start();
    }

    private static String fetchTitle(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Only a 2xx response is read. Any other status gives no title.
            if (connection.getResponseCode() / 100 != 2) return null;
            Charset charset = StandardCharsets.UTF_8;
            String type = connection.getContentType();
            Matcher declared = CHARSET.matcher(type == null ? "" : type);
            // Charset.forName throws for an unknown name. The catch below turns that into no
            // title.
            if (declared.find()) charset = Charset.forName(declared.group(1));
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; page.size() < MAX_BYTES && (n = in.read(buffer)) != -1; ) page.write(buffer, 0, n);
            }
            Matcher title = TITLE.matcher(new String(page.toByteArray(), charset));
            // fromHtml decodes entities such as &amp; and drops inner tags. A title that is empty
            // after trimming is ignored in load.
            return title.find() ? Html.fromHtml(title.group(1), Html.FROM_HTML_MODE_LEGACY).toString().trim() : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
