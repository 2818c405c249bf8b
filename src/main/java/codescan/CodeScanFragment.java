/*
 * Decodes barcodes from camera preview frames. onFrame reads the frame bytes as a full-frame
 * luminance plane, binarizes them and runs the one shared MultiFormatReader. A frame with no code
 * is dropped without notice. A decoded code goes to scanListener, if one is set, with its format
 * ordinal and previewBitmap's image of the frame; setDelay defers the next read through
 * pauseReading.
 */
package codescan;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import scanner.ScanFragment;

/**
 * The ZXing camera scanner: reads codes from the luminance of each preview frame.
 */
public final class CodeScanFragment extends ScanFragment {

    public static final String TAG = "CodeScanFragment";

    /**
     * Receives each code read; type is the ordinal of its BarcodeFormat.
     */
    public interface CodeScanListener {
        void onCodeScanned(int type, Result result, Bitmap previewBitmap);
    }

    public CodeScanListener scanListener;
    private final MultiFormatReader reader = new MultiFormatReader();

    public static CodeScanFragment create() {
        return new CodeScanFragment();
    }

    public static BarcodeFormat getFormatFor(Result result) {
        return result.getBarcodeFormat();
    }

    /** Pauses reading for delayMs milliseconds before the next frame is read. */
    public void setDelay(long delayMs) {
        pauseReading(delayMs);
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    protected void onFrame(byte[] data, int width, int height) {
        // The crop is the whole frame (offset 0,0, size width x height) and false leaves it
        // unmirrored, so data must hold at least width*height luminance bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            // This runs after both a success and a failed read, so state kept by decodeWithState
            // never carries into the next frame.
            reader.reset();
        }
        if (scanListener != null) {
            scanListener.onCodeScanned(result.getBarcodeFormat().ordinal(), result, previewBitmap(data, width, height));
        }
    }
}
