/*
 * Gives the after-scan feedback: refresh reads the beep and vibrate switches into fields, and
 * perform plays a short tone and a short vibration from those cached values, not from its
 * arguments. The tone generator is made on the first beep and kept until close; the next beep
 * after close makes a new one.
 */
package helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import app.feedback.ScanFeedback;
import common.AppPreferences;

/**
 * Beeps and vibrates after a scan, as the beep and vibrate settings say.
 */
public final class ScanHelper implements ScanFeedback {

    private static final int DURATION_MS = 200;

    /**
     * The application context, so the helper holds no activity after construction.
     */
    private final Context context;
    private boolean beep;
    private boolean vibrate;
    private ToneGenerator tone;

    public ScanHelper(Activity activity) {
        context = activity.getApplicationContext();
        refresh();
    }

    /** Re-reads the beep and vibrate settings. */
    public void refresh() {
        SharedPreferences prefs = AppPreferences.get(context);
        beep = prefs.getBoolean("g_preferences_play_beep", false);
        vibrate = prefs.getBoolean("g_preferences_vibrate", false);
    }

    /**
     * Settings changed since the last refresh are not seen here; the tone and the vibration both
     * last DURATION_MS.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void perform(SharedPreferences prefs, Activity activity) {
        if (beep) {
            try {
                if (tone == null) {
                    // Volume 80 on ToneGenerator's 0 to 100 scale.
                    tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
                }
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, DURATION_MS);
            } catch (RuntimeException e) {
                // No audio output for the tone.
            }
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // VibrationEffect exists from Android 8.0; older systems take the plain duration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(DURATION_MS);
                }
            }
        }
    }

    /** Releases the tone generator. */
    public void close() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }
}
