package vision;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Receives each frame in which the vision scanner found a code.
 */
public interface FrameCallback {
    /**
     * Called after BarcodeCallback, with the same barcode, bitmap and timestamp.
     */
    void onFrame(Barcode result, Bitmap preview, long timestamp);
}
