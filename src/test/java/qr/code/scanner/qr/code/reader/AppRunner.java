package qr.code.scanner.qr.code.reader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Starts the app as its launcher does, with a back camera registered and, when asked, granted.
 */
public final class AppRunner {
    private AppRunner() {
    }

    public static BarcodeCaptureActivity start(Intent intent, boolean cameraGranted) {
        forgetEarlierTests();
        if (cameraGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
        }
        intent.setClass(RuntimeEnvironment.getApplication(), BarcodeCaptureActivity.class);
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static BarcodeCaptureActivity start() {
        return start(null, true);
    }

    /**
     * Statics outlive a test here, unlike on a device where each run is a new process: FileProvider's
     * resolved roots (each test has new folders) and AppCompat's live activities (a night mode change
     * would recreate earlier tests' activities) are forgotten.
     */
    private static void forgetEarlierTests() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is posted to the main thread, after background work has had time to finish. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
