/*
 * Runs the camera for a scanner screen. onResume opens the camera and onPause releases it, and the
 * preview starts only once both the camera and the SurfaceView's surface exist, whichever comes
 * second. Each preview frame is checked against the stored preview size and the pause deadline
 * before the subclass's onFrame gets it. The chosen camera id is kept across pauses, so a resume
 * reopens the same camera, while the torch state is dropped with every release.
 */
package scanner;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

import common.AppPreferences;
import common.FragmentHost;
import vision.BarcodeCallback;
import vision.FrameCallback;
import vision.ScanStateListener;

/**
 * Camera handling shared by both scanners: opens the camera chosen in settings (else the first
 * back camera) while resumed, shows its preview and hands every NV21 preview frame to the
 * subclass.
 */
@SuppressWarnings("deprecation")
public abstract class ScanFragment extends Fragment implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public BarcodeCallback barcodeCallback;
    public FrameCallback frameCallback;
    public ScanStateListener stateListener;

    protected Camera camera;
    /** Clockwise rotation of the frames relative to the screen, in degrees. */
    protected int frameRotation;
    /**
     * -1 until a camera is first opened; once set, openCamera reuses it instead of choosing again.
     */
    private int cameraId = -1;
    /**
     * Preview size read when the camera opens; frames shorter than width * height bytes are
     * dropped.
     */
    private int frameWidth;
    private int frameHeight;
    private boolean torchOn;
    /**
     * A SystemClock.uptimeMillis deadline; 0 means no pause.
     */
    private long pausedUntil;
    private SurfaceHolder surface;

    public abstract String getFragmentTag();

    /** Called on each preview frame that is not skipped by a pause. */
    protected abstract void onFrame(byte[] data, int width, int height);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        SurfaceView preview = new SurfaceView(inflater.getContext());
        // The fragment is told when the surface appears and goes away, which drives startPreview
        // and stopPreview.
        preview.getHolder().addCallback(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing without the CAMERA permission, so the host is notified even when no camera
        // opens.
        openCamera();
        if (getActivity() instanceof FragmentHost) {
            ((FragmentHost) getActivity()).onFragmentChanged(this, true, getFragmentTag());
        }
    }

    @Override
    public void onPause() {
        // Releasing before super.onPause frees the camera whenever the fragment leaves the
        // foreground.
        releaseCamera();
        super.onPause();
    }

    /**
     * Toggles the torch and returns whether it is on afterwards; a camera without a torch stays
     * off.
     */
    public boolean toggleTorch() {
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                List<String> modes = params.getSupportedFlashModes();
                // The target mode is the opposite of the current state, and torchOn flips only
                // after setParameters succeeds.
                String mode = torchOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH;
                if (modes != null && modes.contains(mode)) {
                    params.setFlashMode(mode);
                    camera.setParameters(params);
                    torchOn = !torchOn;
                }
            } catch (RuntimeException e) {
                // The torch keeps its state.
            }
        }
        return torchOn;
    }

    /** Moves on to the next camera, which also turns the torch off. */
    public void switchCamera() {
        int count = Camera.getNumberOfCameras();
        if (camera == null || count < 2) {
            return;
        }
        // Wraps around: with 2 cameras and cameraId 1, next is 0. releaseCamera leaves cameraId
        // alone, and openCamera then uses the new id rather than the settings.
        int next = (cameraId + 1) % count;
        releaseCamera();
        cameraId = next;
        openCamera();
    }

    /** Leaving bulk mode drops any pause left between bulk reads. */
    public void setBulkMode(boolean bulkMode) {
        if (!bulkMode) {
            // Entering bulk mode changes nothing here.
            pausedUntil = 0;
        }
    }

    /** Skips the frames of the next delayMs milliseconds. */
    protected void pauseReading(long delayMs) {
        // uptimeMillis doesn't follow wall-clock changes, so the deadline can't jump.
        pausedUntil = SystemClock.uptimeMillis() + delayMs;
    }

    /** A grey preview image of the frame, half its size. */
    protected static Bitmap previewBitmap(byte[] data, int width, int height) {
        // Only the first width * height bytes, the NV21 luminance plane, are read, so the image is
        // grey.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        return Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // Frames are dropped after release, when they are shorter than the luminance plane, or
        // before the pause deadline. The size passed on is the stored preview size.
        if (camera == null || data == null || data.length < frameWidth * frameHeight
                || SystemClock.uptimeMillis() < pausedUntil) {
            return;
        }
        onFrame(data, frameWidth, frameHeight);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surface = holder;
        // The preview starts here only if the camera is already open; otherwise openCamera starts
        // it later.
        startPreview();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surface = null;
        if (camera != null) {
            // The camera stays open without a surface, and the next surfaceCreated restarts the
            // preview.
            camera.stopPreview();
        }
    }

    private void openCamera() {
        if (camera != null || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        SharedPreferences prefs = AppPreferences.get(requireContext());
        // A remembered id is reused; only the first open consults the settings.
        int id = cameraId >= 0 ? cameraId : chooseCamera(prefs);
        if (id < 0) {
            return;
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            return;
        }
        cameraId = id;
        Camera.Parameters params = camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous picture focus is preferred over continuous video, and with neither the focus
        // mode is left as it is. Auto focus is on unless the setting turns it off.
        if (prefs.getBoolean("g_preferences_auto_focus", true) && focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            try {
                camera.setParameters(params);
            } catch (RuntimeException e) {
                // A refused setting leaves the camera as it was, so the parameters are re-read to
                // match it.
                params = camera.getParameters();
            }
        }
        // The frame size comes from the parameters the camera actually holds.
        Camera.Size size = params.getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        frameRotation = displayRotation(id);
        camera.setDisplayOrientation(frameRotation);
        // From here on, frames arrive through onPreviewFrame.
        camera.setPreviewCallback(this);
        startPreview();
    }

    protected void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Releasing the camera turns the torch off, so the flag is reset with it.
        torchOn = false;
    }

    private void startPreview() {
        if (camera != null && surface != null) {
            try {
                camera.setPreviewDisplay(surface);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                // No preview on this surface; frames may still come once a new surface exists.
            }
        }
    }

    /** The camera saved in settings when it exists, else the first back camera, else camera 0. */
    private static int chooseCamera(SharedPreferences prefs) {
        int count = Camera.getNumberOfCameras();
        int chosen = prefs.getInt("g_preferences_preferred_camera", -1);
        if (chosen >= 0 && chosen < count) {
            return chosen;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // Returns -1 when the device has no camera, which makes openCamera do nothing.
        return count > 0 ? 0 : -1;
    }

    /** The preview rotation that shows the camera upright on the current screen rotation. */
    private int displayRotation(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int degrees;
        switch (requireActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the rotation is added and then reversed: orientation
            // 270 on a screen at 90 gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // A back camera with orientation 90 on an unrotated screen gives (90 - 0 + 360) % 360 =
        // 90.
        return (info.orientation - degrees + 360) % 360;
    }
}
