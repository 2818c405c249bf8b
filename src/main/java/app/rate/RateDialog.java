/*
 * Shows an AlertDialog around a centered five-star RatingBar and reports one answer through the
 * activity, cast to FragmentEventListener. Each answer passes the current rating, a flag that is
 * false for "rate" and true for "not now" or a cancel, and the caller's code unchanged.
 */
package app.rate;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import androidx.fragment.app.FragmentActivity;

import callbacks.FragmentCallbacks;
import qr.code.scanner.qr.code.reader.R;

/**
 * The rating prompt: five stars with "rate" and "not now", answered through the activity's
 * FragmentEventListener; backing out counts as "not now".
 */
public final class RateDialog {
    private RateDialog() {
    }

    public static void show(FragmentActivity activity, String title, int code) {
        // The cast comes before anything is built, so an activity that does not implement the
        // interface throws ClassCastException here.
        FragmentCallbacks.FragmentEventListener listener = (FragmentCallbacks.FragmentEventListener) activity;
        RatingBar stars = new RatingBar(activity);
        stars.setNumStars(5);
        // A step of 1 keeps the rating whole, from 0 to 5; a bar left untouched reports 0.
        stars.setStepSize(1f);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(stars, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The cancel listener covers back presses and outside touches, reporting them like "not
        // now" with whatever stars were set.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(R.string.rate_dialog_message)
                .setView(frame)
                .setPositiveButton(R.string.rate_dialog_rate, (dialog, which) -> listener.onRatingSubmitted(stars.getRating(), false, code))
                .setNegativeButton(R.string.rate_dialog_not_now, (dialog, which) -> listener.onRatingSubmitted(stars.getRating(), true, code))
                .setOnCancelListener(dialog -> listener.onRatingSubmitted(stars.getRating(), true, code))
                .show();
    }
}
