/*
 * Copies the bitmap's pixels on the calling thread, then decodes them on a new thread with ZXing's
 * MultiFormatReader in TRY_HARDER mode. It posts exactly one callback to the main looper:
 * onDecoded with the result, the same bitmap and a scale of 1, or onNotFound. Each instance
 * decodes one bitmap, and nothing can cancel it.
 */
package app.decode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes a bitmap with ZXing on a background thread, starting at construction, and answers on
 * the main thread.
 */
public final class BitmapDecoder {

    public interface Callback {
        void onNotFound();

        void onDecoded(Result result, Bitmap preview, float scaleBetweenImageViewAndBitmap);
    }

    public BitmapDecoder(Callback callback, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel, so a 1000 by 800 bitmap needs 800,000 ints, about 3.2 MB; the copy is
        // made before the thread starts.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Result result = decode(width, height, pixels);
            // Posting through the main-looper handler makes both callbacks run on the UI thread
            // even though decoding ran elsewhere.
            main.post(() -> {
                if (result != null) {
                    callback.onDecoded(result, bitmap, 1);
                } else {
                    callback.onNotFound();
                }
            });
        }, "BitmapDecoder").start();
    }

    private static Result decode(int width, int height, int[] pixels) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // HybridBinarizer turns luminance into black and white with local thresholds;
            // ReaderException covers not found, checksum and format failures, all reported as
            // null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (ReaderException e) {
            return null;
        }
    }
}
