package vision;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import scanner.ScanFragment;

/**
 * The vision camera scanner: hands preview frames to ML Kit's barcode scanner, one at a time.
 */
public final class CaptureFragment extends ScanFragment {

    private BarcodeScanner scanner;
    /**
     * Set while ML Kit works on a frame; frames arriving meanwhile are dropped, not queued.
     */
    private boolean busy;
    /**
     * Limits the state report to the first resume that has a listener.
     */
    private boolean reported;

    public static CaptureFragment create() {
        return new CaptureFragment();
    }

    @Override
    public String getFragmentTag() {
        return ScanResultTag.getTag();
    }

    /**
     * The first resume tells stateListener whether scanning works: it can't without ML Kit or
     * without a camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Tried again on each resume while null.
        if (scanner == null) {
            try {
                scanner = BarcodeScanning.getClient();
            } catch (RuntimeException e) {
                // ML Kit is not available here.
            }
        }
        if (!reported && stateListener != null) {
            reported = true;
            boolean scanning = scanner != null && camera != null;
            if (!scanning) {
                // Frees the camera for the scanner that takes over.
                releaseCamera();
            }
            // Called after releaseCamera, so a fallback scanner started by the listener finds the
            // camera free.
            stateListener.onScanStateChanged(scanning);
        }
    }

    @Override
    public void onDestroy() {
        if (scanner != null) {
            scanner.close();
            scanner = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onFrame(byte[] data, int width, int height) {
        if (busy || scanner == null) {
            return;
        }
        busy = true;
        // Taken before processing, so it dates the frame rather than the result.
        long timestamp = System.currentTimeMillis();
        InputImage image = InputImage.fromByteArray(data, width, height, frameRotation, InputImage.IMAGE_FORMAT_NV21);
        scanner.process(image).addOnSuccessListener(barcodes -> {
            // A result that comes back after the fragment was detached is dropped. Of several
            // codes in a frame, only the first is reported.
            if (barcodes.isEmpty() || !isAdded()) {
                return;
            }
            Barcode barcode = barcodes.get(0);
            // The bitmap is made only for frames with a code, from the bytes this frame came with.
            Bitmap preview = previewBitmap(data, width, height);
            if (barcodeCallback != null) {
                // Its return value is ignored; frameCallback gets the same frame either way.
                barcodeCallback.onBarcodeFound(barcode, preview, timestamp);
            }
            if (frameCallback != null) {
                frameCallback.onFrame(barcode, preview, timestamp);
            }
        }).addOnCompleteListener(task -> busy = false);
    }
}
