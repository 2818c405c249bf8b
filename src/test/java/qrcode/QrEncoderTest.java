/*
 * Fills encoder forms and checks that QrEncoder renders them into barcodes ZXing can read back.
 * Each form fragment comes from EncoderFactory by index and is hosted in a bare FragmentActivity,
 * its fields are set, and buildArguments produces the bundle. QrEncoder turns that bundle into a
 * 300-pixel-high bitmap, which MultiFormatReader decodes. The decoded text must equal both
 * getContents and the expected content string. Other cases cover a 1D format, validation that
 * throws IllegalArgumentException, an empty bundle, and prefilling from a scanned result.
 */
package qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.barcode.ResultBundleBuilder;
import encoder.EncoderFactory;
import encoder.EncoderFragment;
import model.HistoryItem;
import qr.code.scanner.qr.code.reader.R;
import util.Bundles;

@RunWith(RobolectricTestRunner.class)
public class QrEncoderTest {
    /**
     * A fresh activity per test comes from setUp.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private EncoderFragment start(int index, Bundle args) {
        EncoderFragment form = new EncoderFactory().create(index);
        form.setArguments(args);
        // commitNow runs the transaction at once, so the form's view exists when callers use
        // requireView.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, form).commitNow();
        return form;
    }

    /** Starts form index with its fields set to id/text pairs, and builds its bundle. */
    private Bundle fill(int index, Object... fields) {
        EncoderFragment form = start(index, null);
        for (int i = 0; i < fields.length; i += 2) {
            ((TextView) form.requireView().findViewById((int) fields[i])).setText((String) fields[i + 1]);
        }
        return form.buildArguments();
    }

    /** Encodes the bundle, checks the bitmap's size, and decodes it with ZXing. */
    private Result decode(Bundle bundle) throws Exception {
        QrEncoder encoder = new QrEncoder(activity, bundle, 300, false);
        Bitmap bitmap = encoder.encode();
        // Only the height is fixed at 300; the width follows the format.
        assertEquals(300, bitmap.getHeight());
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The ARGB pixels feed an RGBLuminanceSource, HybridBinarizer turns them into black and
        // white, and MultiFormatReader detects the format itself.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Result result = new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
        assertEquals(encoder.getContents(), result.getText());
        return result;
    }

    @Test
    public void eachFormEncodesTheContentStringOfItsType() throws Exception {
        // Each case pairs the expected content string with the bundle built by form index. A
        // semicolon in the organisation or SSID is escaped with a backslash, the email subject's
        // space is percent-encoded, and dashed event dates lose their dashes.
        Object[][] cases = {
                {"Hello 世界", fill(0, R.id.encoder_text, "Hello 世界")},
                {"https://example.com/a?b=c", fill(1, R.id.encoder_text, "https://example.com/a?b=c")},
                {"MECARD:N:Ann Lee;ORG:Acme\\; Inc;TEL:+15550100;EMAIL:ann@example.com;;",
                        fill(3, R.id.encoder_contact_name, "Ann Lee", R.id.encoder_contact_phone,
                                "+15550100", R.id.encoder_contact_email, "ann@example.com",
                                R.id.encoder_contact_organization, "Acme; Inc")},
                {"mailto:a@example.com?subject=Hi%20there",
                        fill(4, R.id.encoder_email_to, "a@example.com", R.id.encoder_email_subject, "Hi there")},
                {"smsto:+15550100:Call me",
                        fill(5, R.id.encoder_sms_number, "+15550100", R.id.encoder_sms_message, "Call me")},
                {"geo:40.7128,-74.006",
                        fill(6, R.id.encoder_latitude, "40.7128", R.id.encoder_longitude, "-74.006")},
                {"tel:+15550100", fill(7, R.id.encoder_text, "+15550100")},
                {"BEGIN:VEVENT\nSUMMARY:Party\nDTSTART;VALUE=DATE:20240501\n"
                        + "DTEND;VALUE=DATE:20240502\nLOCATION:Home\nEND:VEVENT",
                        fill(8, R.id.encoder_event_title, "Party", R.id.encoder_event_start, "2024-05-01",
                                R.id.encoder_event_end, "2024-05-02", R.id.encoder_event_location, "Home")},
                {"WIFI:T:WPA;S:Home\\;Net;P:secret;;",
                        fill(9, R.id.encoder_wifi_ssid, "Home;Net", R.id.encoder_wifi_password, "secret")},
        };
        for (Object[] c : cases) {
            Result result = decode((Bundle) c[1]);
            assertEquals(c[0], result.getText());
            assertEquals(BarcodeFormat.QR_CODE, result.getBarcodeFormat());
        }
    }

    @Test
    public void barcodeFormatFormEncodesInThatFormat() throws Exception {
        // Form 11 takes its barcode format from the Bundles.FORMAT argument.
        Bundle args = new Bundle();
        args.putString(Bundles.FORMAT, "EAN_13");
        EncoderFragment form = start(11, args);
        ((TextView) form.requireView().findViewById(R.id.encoder_text)).setText("4006381333931");
        Result result = decode(form.buildArguments());
        assertEquals(BarcodeFormat.EAN_13, result.getBarcodeFormat());
        assertEquals("4006381333931", result.getText());

        // a wrong check digit is refused by the form
        ((TextView) form.requireView().findViewById(R.id.encoder_text)).setText("4006381333932");
        assertThrows(IllegalArgumentException.class, form::buildArguments);
    }

    @Test
    public void emptyRequiredFieldThrowsAndAnEmptyBundleEncodesNothing() throws Exception {
        // Form 2 with nothing filled has an empty required field, so buildArguments throws.
        // Encoding an empty Bundle returns null rather than a bitmap.
        EncoderFragment form = start(2, null);
        assertThrows(IllegalArgumentException.class, form::buildArguments);
        assertNull(new QrEncoder(activity, new Bundle(), 300, false).encode());
    }

    @Test
    public void contactFormPrefillsFromResultBundleAndBothKeyShapesEncodeAlike() throws Exception {
        String scanned = "MECARD:N:Ann Lee;ORG:Acme;TEL:+15550100;ADR:1 Main St;;";
        // built[0] is the prefill bundle and built[2] the form index to open.
        Object[] built = ResultBundleBuilder.buildResultBundle(
                new HistoryItem(scanned, null, BarcodeFormat.QR_CODE));
        EncoderFragment form = start((int) built[2], (Bundle) built[0]);
        assertEquals("Acme", ((TextView) form.requireView()
                .findViewById(R.id.encoder_contact_organization)).getText().toString());
        // The prefilled form encodes back to exactly the scanned string.
        assertEquals(scanned, decode(form.buildArguments()).getText());

        // as QrDialogFragment.showContact writes the stored "my contact"
        Bundle mine = new Bundle();
        mine.putString("ENCODE_TYPE", "CONTACT_TYPE");
        mine.putString(Bundles.NAME, "Ann Lee");
        // This shape stores phones, organisation and addresses as string arrays, yet its contents
        // must match the scanned string too.
        mine.putStringArray(Bundles.PHONES, new String[]{"+15550100"});
        mine.putStringArray(Bundles.ORGANIZATION, new String[]{"Acme"});
        mine.putStringArray(Bundles.ADDRESSES, new String[]{"1 Main St"});
        assertEquals(scanned, new QrEncoder(activity, mine, 300, false).getContents());
    }
}
