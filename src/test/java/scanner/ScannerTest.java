/*
 * Robolectric tests that drive the scanner parts with generated QR images: a camera fragment fed
 * synthetic preview frames, a bitmap decoder polled until its callback fires, a capture fragment
 * expected to report it cannot scan, and a helper whose vibration follows a stored preference.
 * setUp registers a camera permission and a rear camera before building the host activity that add
 * attaches fragments to. Every code encodes TEXT, so each decoded value is checked against that
 * one constant.
 */
package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.decode.BitmapDecoder;
import codescan.CodeScanFragment;
import common.AppPreferences;
import helper.ScanHelper;
import vision.CaptureFragment;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private static final String TEXT = "https://example.com/scan";
    private FragmentActivity activity;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera id 0 is registered as back-facing so code that queries camera info in these tests
        // finds a rear camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private void add(Fragment fragment) {
        // commitNow attaches the fragment synchronously, so its camera and listeners are in place
        // when add returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    private static BitMatrix qr(int size) throws Exception {
        return new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, size, size);
    }

    @Test
    public void codeScanFragmentReadsQrFromPreviewFrame() throws Exception {
        CodeScanFragment fragment = CodeScanFragment.create();
        List<Result> results = new ArrayList<>();
        fragment.scanListener = (type, result, preview) -> {
            assertNotNull(preview);
            results.add(result);
        };
        add(fragment);
        // A 640x480 frame at 12 bits per pixel; its first 640*480 bytes are the luminance plane
        // the QR is drawn into, and all-255 makes the frame white, which must yield no result.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // The clone keeps this blank call from sharing the array that is drawn into next.
        shadowOf(fragment.camera).invokePreviewCallback(frame.clone());
        assertTrue(results.isEmpty());

        BitMatrix matrix = qr(400);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                if (matrix.get(x, y)) {
                    // Dark modules become 0, shifted 120 across and 40 down; module (399,399)
                    // lands at 439*640+519 = 281479, inside the 307200-byte plane.
                    frame[(y + 40) * 640 + x + 120] = 0;
                }
            }
        }
        shadowOf(fragment.camera).invokePreviewCallback(frame);
        assertEquals(1, results.size());
        assertEquals(TEXT, results.get(0).getText());
        assertEquals(BarcodeFormat.QR_CODE, CodeScanFragment.getFormatFor(results.get(0)));
    }

    @Test
    public void bitmapDecoderFindsCodeOrReportsNotFound() throws Exception {
        BitMatrix matrix = qr(300);
        Bitmap code = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertEquals(TEXT, decode(code));
        // A plain white bitmap must reach onNotFound, not onDecoded.
        assertEquals("none", decode(blank));
    }

    private static String decode(Bitmap bitmap) throws InterruptedException {
        // The one-element array lets the callback write back; null means neither callback has run
        // yet.
        String[] answer = new String[1];
        new BitmapDecoder(new BitmapDecoder.Callback() {
            @Override
            public void onNotFound() {
                answer[0] = "none";
            }

            @Override
            public void onDecoded(Result result, Bitmap preview, float scale) {
                // On success the decoder must pass back the same bitmap object with scale 1.
                assertTrue(preview == bitmap && scale == 1);
                answer[0] = result.getText();
            }
        }, bitmap);
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // posted callbacks run; returns null if none arrives.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    @Test
    public void captureFragmentReportsItCannotScanHere() {
        CaptureFragment fragment = CaptureFragment.create();
        List<Boolean> states = new ArrayList<>();
        fragment.stateListener = states::add;
        add(fragment);
        // Attaching must emit exactly one false state and leave camera null.
        assertEquals(Arrays.asList(false), states);
        assertNull(fragment.camera);
    }

    @Test
    public void scanHelperVibratesOnlyWhenSettingIsOn() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        ScanHelper helper = new ScanHelper(activity);
        helper.perform(AppPreferences.get(activity), activity);
        // With no stored flag, perform must not vibrate.
        assertFalse(shadowOf(vibrator).isVibrating());

        AppPreferences.get(activity).edit().putBoolean("g_preferences_vibrate", true).apply();
        // Vibration is expected only after the flag is stored and refresh runs before perform.
        helper.refresh();
        helper.perform(AppPreferences.get(activity), activity);
        assertTrue(shadowOf(vibrator).isVibrating());
        helper.close();
    }
}
