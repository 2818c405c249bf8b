/*
 * Edits a calendar event: the fields are prefilled from the fragment arguments, and buildArguments
 * reads them back into the bundle QrEncoder encodes, parsing start and end into Calendar values.
 * The same two patterns serve both directions, so a prefilled all-day event shows as a bare date
 * and is read back as all-day.
 */
package encoder;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import qr.code.scanner.qr.code.reader.R;
import qrcode.QrEncoder;
import util.Bundles;

/**
 * The calendar event form: title, start and end are required. Dates are typed as "yyyy-MM-dd HH:mm",
 * or "yyyy-MM-dd" for an all-day event.
 */
public class CalendarForm extends EncoderFragment {
    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm";

    public CalendarForm() {
        super(R.layout.encoder_calendar);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The all-day flag only picks the pattern used to show the prefilled dates; a missing flag
        // reads as false, so the dates then show with a time.
        boolean allDay = args().getBoolean(Bundles.EVENT_ALL_DAY);
        fill(R.id.encoder_event_title, args().getString(QrEncoder.EVENT_TITLE));
        // format gives null for a missing or non-Calendar value, and fill then leaves the field as
        // the layout has it.
        fill(R.id.encoder_event_start, format(args().getSerializable(Bundles.EVENT_START), allDay));
        fill(R.id.encoder_event_end, format(args().getSerializable(Bundles.EVENT_END), allDay));
        fill(R.id.encoder_event_location, args().getString(Bundles.EVENT_LOCATION));
        fill(R.id.encoder_event_description, args().getString(Bundles.NOTE));
    }

    /** Throws IllegalArgumentException for a missing title, start or end, or a date it can't read. */
    @Override
    public Bundle buildArguments() {
        String title = required(R.id.encoder_event_title);
        String start = required(R.id.encoder_event_start);
        String end = required(R.id.encoder_event_end);
        // All-day is judged from the start alone: a start with no space (yyyy-MM-dd) makes both
        // dates parse as dates only, while a start with a time makes the end need one too, so an
        // end typed as a bare date then throws.
        boolean allDay = !start.contains(" ");
        Bundle bundle = new Bundle();
        bundle.putString(QrEncoder.ENCODE_TYPE, QrEncoder.CALENDAR_EVENT);
        bundle.putString(QrEncoder.EVENT_TITLE, title);
        bundle.putSerializable(Bundles.EVENT_START, parse(start, allDay));
        bundle.putSerializable(Bundles.EVENT_END, parse(end, allDay));
        bundle.putBoolean(Bundles.EVENT_ALL_DAY, allDay);
        bundle.putString(Bundles.EVENT_LOCATION, field(R.id.encoder_event_location));
        bundle.putString(Bundles.NOTE, field(R.id.encoder_event_description));
        return bundle;
    }

    /**
     * Locale.US keeps digits and separators the same whatever the device locale, matching the
     * pattern parse reads with.
     */
    private static String format(Object date, boolean allDay) {
        return date instanceof Calendar ? new SimpleDateFormat(allDay ? DATE : DATE_TIME, Locale.US)
                .format(((Calendar) date).getTime()) : null;
    }

    private static Calendar parse(String text, boolean allDay) {
        SimpleDateFormat format = new SimpleDateFormat(allDay ? DATE : DATE_TIME, Locale.US);
        // Non-lenient parsing rejects out-of-range fields, such as a month of 13, instead of
        // rolling them into the next year.
        format.setLenient(false);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(text));
            return calendar;
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
