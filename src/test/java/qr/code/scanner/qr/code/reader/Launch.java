/*
 * Renders the running scan screen to a PNG. AppRunner starts BarcodeCaptureActivity under
 * Robolectric with native graphics. The window's decor view is then measured, laid out and drawn
 * into a 1080x1920 ARGB bitmap, whose pixels are copied into an AWT image that ImageIO writes.
 * That size is the configured 360x640 dp screen at xxhdpi, three pixels per dp.
 */
package qr.code.scanner.qr.code.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;


import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The app's start command: opens the scan screen, saves a screenshot under target/ and prints its
 * path and the toolbar title. Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        BarcodeCaptureActivity activity = AppRunner.start();

        View decor = activity.getWindow().getDecorView();
        // Drawing needs a measured and laid-out tree. EXACTLY specs force the decor view to fill
        // the whole 1080x1920 pixel frame, whatever its own layout asks for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        BufferedImage image = new BufferedImage(1080, 1920, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[1080 * 1920];
        // Android colour ints and TYPE_INT_ARGB both pack pixels as ARGB. With a stride of 1080
        // the row-order array therefore copies across unchanged.
        bitmap.getPixels(pixels, 0, 1080, 0, 0, 1080, 1920);
        image.setRGB(0, 0, 1080, 1920, pixels, 0, 1080);
        // The path is made absolute so the printed path is a full one. It resolves against the
        // directory the tests run in.
        File file = new File("target/launch.png").getAbsoluteFile();
        ImageIO.write(image, "png", file);

        TextView title = activity.findViewById(R.id.toolbar_title);
        System.out.println("Screenshot: " + file);
        System.out.println("Toolbar title: " + title.getText());
    }
}
