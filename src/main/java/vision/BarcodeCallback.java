package vision;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Receives a code found by the vision scanner; returns true when a result screen was opened.
 */
public interface BarcodeCallback {
    /**
     * timestamp is wall-clock millis, taken when the frame went to the scanner, not when the code
     * was found.
     */
    boolean onBarcodeFound(Barcode result, Bitmap preview, long timestamp);
}
