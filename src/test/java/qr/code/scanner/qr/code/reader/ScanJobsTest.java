/*
 * Exercises the app's scanning paths under Robolectric with native graphics. Camera frames are
 * NV21 buffers built from a ZXing QR matrix and pushed through the shadow of the ScanFragment's
 * camera. Images, text and CSV files arrive as FileProvider content URIs in pick results or
 * ACTION_SEND intents, and settings rows are toggled through AppRunner.tapSetting. Reflection
 * reaches two private fields: zeroing lastEnableTime lets frames through the capture cooldown, and
 * camera gives the object the frames are fed to. Outcomes are read from the fragment tagged
 * RESULT, history rows, toasts and started intents, with waitFor polling for anything
 * asynchronous.
 */
package qr.code.scanner.qr.code.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.barcode.QrDialogFragment;
import app.data.HistoryContract;
import app.history.CursorRecyclerAdapter;
import app.history.HistoryFragment;
import common.AppPreferences;
import scanner.ScanFragment;

/** Scanning in the running app: camera and bulk scans, links, images, shares, torch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanJobsTest {
    /**
     * A null lookup for this tag means no result screen is open. Several tests rely on that to
     * show a scan was handled some other way.
     */
    private static final String RESULT = "MainResultFragment";

    /**
     * Each test gets a fresh folder, removed after it runs. image and the file tests create their
     * inputs here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only ever sets the given key to true.
     */
    private static void setPref(String key) {
        AppPreferences.get(RuntimeEnvironment.getApplication()).edit().putBoolean(key, true).commit();
    }

    /** Starts the app and lets its capture cooldown run out. */
    private static BarcodeCaptureActivity start(Intent intent) throws Exception {
        BarcodeCaptureActivity activity = AppRunner.start(intent, true);
        endCooldown(activity);
        return activity;
    }

    /** Taps settings row pos and goes back to the scanner. */
    private static void tapSetting(BarcodeCaptureActivity activity, int pos) throws Exception {
        // The cooldown is cleared again after coming back to the scanner, so the next scan is not
        // dropped.
        AppRunner.tapSetting(activity, pos);
        activity.findViewById(R.id.nav_scan).performClick();
        AppRunner.idle();
        endCooldown(activity);
    }

    /**
     * Sets the private lastEnableTime to 0, so the activity treats the cooldown as long past.
     * cameraFrameOpensResultSavesBeepsAndVibrates shows that a frame arriving before this is
     * dropped.
     */
    private static void endCooldown(BarcodeCaptureActivity activity) throws Exception {
        Field field = BarcodeCaptureActivity.class.getDeclaredField("lastEnableTime");
        field.setAccessible(true);
        field.setLong(activity, 0);
    }

    /**
     * Reads the private camera field of the current scanner. This throws if the current scanner is
     * not a ScanFragment.
     */
    private static Camera camera(BarcodeCaptureActivity activity) throws Exception {
        Field field = ScanFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(activity.getCurrentScanner());
    }

    /** Shows the scanner's camera a 640x480 NV21 frame of text as a QR code. */
    private static void scan(BarcodeCaptureActivity activity, String text) throws Exception {
        // Builds a 640x480 NV21 frame of 460800 bytes: a 307200-byte luma plane set to 255
        // (white), then 153600 bytes of chroma set to 128 (neutral). The 300x300 code is centred,
        // at x offset (640-300)/2 = 170 and y offset (480-300)/2 = 90. Each dark module sets luma
        // byte (y+90)*640 + x+170 to 0.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (matrix.get(x, y)) nv21[(y + 90) * 640 + x + 170] = 0;
        // The shadow hands the buffer to the registered preview callback as if the camera had
        // delivered it. Advancing the main looper by 50 ms then runs the work it posts.
        shadowOf(camera(activity)).invokePreviewCallback(nv21);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A PNG with text as a QR code (or blank for null), served under a content URI. */
    private Uri image(String text) throws Exception {
        // The 300x300 code is placed at offset 50 on a 400x400 white canvas, leaving a 50-pixel
        // white border on every side.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 300; x++)
                    if (matrix.get(x, y)) bitmap.setPixel(x + 50, y + 50, Color.BLACK);
        }
        File file = tmp.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return serve(file);
    }

    /** Hands file out as another app's file arrives: a content URI of the app's FileProvider, read through a file descriptor. */
    private static Uri serve(File file) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getUriForFile throws if the file lies outside the provider's configured roots. The copy
        // therefore places it under the cache's images folder, replacing any earlier copy with the
        // same name.
        File shared = new File(app.getCacheDir(), "images/" + file.getName());
        shared.getParentFile().mkdirs();
        Files.copy(file.toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // the provider installed at setup took an earlier test's cached roots: forget them and set it up again
        AppRunner.forgetEarlierTests();
        String authority = app.getPackageName() + ".fileprovider";
        // resolveContentProvider looks up the provider registered for this authority. A fresh
        // FileProvider instance is created with that info so resolver reads of the returned URI
        // reach it.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager().resolveContentProvider(authority, 0));
        return FileProvider.getUriForFile(app, authority, shared);
    }

    /**
     * Polls at most 100 times, sleeping 50 ms and idling between checks, about five seconds in
     * all. On timeout it returns without failing, and the assertion that follows reports the
     * failure.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppRunner.idle();
        }
    }

    private static Fragment find(BarcodeCaptureActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String resultText(BarcodeCaptureActivity activity) throws Exception {
        waitFor(() -> find(activity, RESULT) != null);
        // requireView throws if the result fragment has no view yet.
        return ((TextView) find(activity, RESULT).requireView().findViewById(R.id.contents_text_view)).getText().toString();
    }

    /**
     * Counts history rows whose text column equals the argument exactly, passed as a bound
     * selection argument.
     */
    private static int historyCount(String text) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(HistoryContract.CONTENT_URI,
                null, "text = ?", new String[]{text}, null)) {
            return cursor.getCount();
        }
    }

    /** Waits until the list's loader has delivered rows, and returns how many. */
    private static int rows(BarcodeCaptureActivity activity, String tag) throws Exception {
        RecyclerView list = find(activity, tag).requireView().findViewById(R.id.list);
        // The one-element array lets the lambda store the cursor it reads, since captured locals
        // must be effectively final.
        Cursor[] cursor = new Cursor[1];
        // Waits until the adapter holds a cursor with at least one row. An empty list therefore
        // counts as not yet loaded.
        waitFor(() -> (cursor[0] = ((CursorRecyclerAdapter<?>) list.getAdapter()).getCursor()) != null && cursor[0].getCount() > 0);
        return cursor[0].getCount();
    }

    @Test
    public void cameraFrameOpensResultSavesBeepsAndVibrates() throws Exception {
        setPref("g_preferences_play_beep");
        setPref("g_preferences_vibrate");
        // This start skips endCooldown, so the first frame below lands inside the cooldown.
        BarcodeCaptureActivity activity = AppRunner.start();
        scan(activity, "hello camera");
        assertNull("a frame in the capture cooldown is dropped", find(activity, RESULT));
        endCooldown(activity);
        scan(activity, "hello camera");
        assertEquals("hello camera", resultText(activity));
        assertEquals(1, historyCount("hello camera"));
        // Both the beep and vibrate preferences were set, so one tone and an active vibration are
        // expected.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        activity.findViewById(R.id.nav_history).performClick();
        AppRunner.idle();
        // Back from the history tab returns to the same result, and showing it again must not
        // insert a second row.
        activity.onBackPressed();
        assertEquals("hello camera", resultText(activity));
        assertEquals("a second showing saves no second row", 1, historyCount("hello camera"));
        activity.onBackPressed();
        AppRunner.idle();
        scan(activity, "second");
        assertEquals("second", resultText(activity));
        activity.onBackPressed();
        AppRunner.idle();
        tapSetting(activity, 12); // repeated scans not kept
        tapSetting(activity, 11); // scans not saved
        // The scanned text is still stored while its result is open.
        scan(activity, "second");
        assertEquals(1, historyCount("second"));
        activity.onBackPressed();
        AppRunner.idle();
        // Once the result is left, no row with this text remains, including the one saved before
        // the two settings were changed.
        assertEquals(0, historyCount("second"));
    }

    @Test
    public void bulkScansCountDistinctCodesAndBannerOpensBatch() throws Exception {
        BarcodeCaptureActivity activity = start(null);
        // Row 7 makes the bulk scan button visible, and the click below starts bulk mode.
        tapSetting(activity, 7);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bulk_scan).getVisibility());
        activity.findViewById(R.id.bulk_scan).performClick();
        scan(activity, "one");
        scan(activity, "two");
        // Three frames hold two distinct texts. The counter shows 2 and no result screen opens.
        scan(activity, "one");
        View banner = activity.findViewById(R.id.bulk_scan_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(activity.getString(R.string.result_date_count, 2), ((TextView) activity.findViewById(R.id.bulk_text_counter)).getText().toString());
        assertNull(find(activity, RESULT));
        banner.performClick();
        AppRunner.idle();
        // The banner opens the batch list, whose loader must deliver one row per distinct code.
        assertEquals(2, rows(activity, HistoryFragment.TAG_BATCH));
    }

    @Test
    public void autoLoadLinkOpensBrowserAndSaves() throws Exception {
        BarcodeCaptureActivity activity = start(null);
        // Row 8 makes a scanned link open at once in a viewer, without a result screen, while
        // still saving it.
        tapSetting(activity, 8);
        scan(activity, "https://example.com/x");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/x", started.getDataString());
        assertEquals(1, historyCount("https://example.com/x"));
        assertNull(find(activity, RESULT));
        // A custom tab intent carries the session extra and a plain view intent does not, which
        // tells the two apart.
        assertFalse(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        tapSetting(activity, 9); // in a custom tab
        scan(activity, "https://example.com/y");
        assertTrue(shadowOf(activity).getNextStartedActivity().hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void galleryImageOpensResultOrToastsNothingFound() throws Exception {
        BarcodeCaptureActivity activity = start(null);
        activity.findViewById(R.id.scan_library).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult delivers the pick's result to the activity. A blank image yields the error
        // toast, which is awaited because decoding finishes asynchronously.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image(null)));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.storage_scan_error), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image("from gallery")));
        assertEquals("from gallery", resultText(activity));
    }

    @Test
    public void sharedImageOpensResult() throws Exception {
        Uri uri = image("shared image");
        // The image arrives at launch as EXTRA_STREAM of a send intent, and its code opens the
        // result screen.
        BarcodeCaptureActivity activity = start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals("shared image", resultText(activity));
    }

    @Test
    public void sharedImageWithoutCodeToastsAndStartsScanner() throws Exception {
        Uri uri = image(null);
        BarcodeCaptureActivity activity = start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.storage_scan_error), ShadowToast.getTextOfLatestToast());
        AppRunner.idle();
        // After the error toast the app falls back to the scanner, which must be resumed once
        // pending work has run.
        assertTrue(activity.getCurrentScanner().isResumed());
    }

    @Test
    public void sharedTextAndTextFileOpenCreateDialogWithThemEncoded() throws Exception {
        // sharedCode decodes the QR bitmap the create dialog shows, so equality proves the shared
        // text was encoded as given.
        assertEquals("shared words", sharedCode(ClipData.newPlainText(null, "shared words")));
        // Back shows the form holding the text (Create rewrites the row); Delete removes the row and shows the form
        View dialog = ((QrDialogFragment) find(shared, QrDialogFragment.TAG)).requireDialog().getWindow().getDecorView();
        for (int action : new int[]{R.id.qr_button, R.id.contact_button, R.id.dialog_encode_button, R.id.qr_button, R.id.browser_button}) {
            dialog.findViewById(action).performClick();
            AppRunner.idle();
            // After the contact button the encoder field holds the shared text. After the encode
            // button, one history row holds it.
            if (action == R.id.contact_button)
                assertEquals("shared words", ((TextView) dialog.findViewById(R.id.encoder_text)).getText().toString());
            if (action == R.id.dialog_encode_button)
                assertEquals(1, historyCount("shared words"));
        }
        assertEquals(0, historyCount("shared words"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_encode_button).getVisibility());
        // The text file is shared as a raw URI clip. Its two lines, newline included, must come
        // back from the decoded code unchanged.
        File file = tmp.newFile("t.txt");
        Files.writeString(file.toPath(), "line one\nline two");
        assertEquals("line one\nline two", sharedCode(ClipData.newRawUri(null, serve(file))));
    }

    /**
     * Holds the activity started by the latest sharedCode call, so the test can reach its dialog.
     * Each call replaces it.
     */
    private BarcodeCaptureActivity shared;

    /** Shares text/plain with this clip and reads the code that the create dialog shows. */
    private String sharedCode(ClipData clip) throws Exception {
        // The shared content travels as ClipData, either plain text or a raw content URI, rather
        // than as extras.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        send.setClipData(clip);
        shared = start(send);
        // The dialog's first child fragment holds the code image, which is read as a
        // BitmapDrawable.
        Fragment code = find(shared, QrDialogFragment.TAG).getChildFragmentManager().getFragments().get(0);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) code.requireView().findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Pixels go through RGBLuminanceSource and HybridBinarizer to MultiFormatReader. decode
        // throws if no code is found, which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void sharedCsvIsImportedAndListed() throws Exception {
        File csv = tmp.newFile("h.csv");
        // A header and two rows separated by CRLF. Both rows must be imported, and beta exactly
        // once.
        Files.writeString(csv.toPath(), "text,display,format,timestamp,details,name\r\nalpha,alpha,QR_CODE,1000,,\r\nbeta,beta,QR_CODE,2000,,\r\n");
        Uri uri = serve(csv);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri);
        // The URI is supplied both as EXTRA_STREAM and as the intent's clip.
        send.setClipData(ClipData.newRawUri(null, uri));
        BarcodeCaptureActivity activity = start(send);
        assertEquals(2, rows(activity, HistoryFragment.TAG));
        assertEquals(1, historyCount("beta"));
    }

    @Test
    public void torchAndCameraSwitchReachScanner() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front camera at id 1 so the flip button has a second camera to open.
        ShadowCamera.addCameraInfo(1, front);
        BarcodeCaptureActivity activity = start(null);
        Camera.Parameters parameters = camera(activity).getParameters();
        // Torch is added to the supported flash modes and the parameters are written back before
        // the flash button is tapped.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera(activity).setParameters(parameters);
        ImageButton flash = activity.findViewById(R.id.toggle_flash);
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.flip_camera).performClick();
        // Flipping opens camera 1, and the flash icon returns to off on the new camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(R.drawable.flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }
}
