/*
 * Tests the rules under the image jobs one at a time, outside the full tap-through. They cover
 * when picked EXIF text is appended, which sample-size index ImageLoader.getIndexForDecoding gives
 * for a size and a target, how the shared loader serves image views when a view is reused, and how
 * the painter sizes its drawing layer. Image inputs are small files written to the app's cache,
 * and the painter gets its bitmap through Application.setBitmapForFingerPaint before it is built.
 */
package net.galdero.dev.raystoryboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import net.galdero.dev.fingerpaint.FingerPaintActivity;
import net.galdero.dev.raystoryboard.utils.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules under the image jobs: which EXIF text reaches the extras row, the sample-size index the
 * loader decodes with, which view a load ends in, and how the painter fits its drawing layer to the image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRulesTest {

    static Uri png(int w, int h) throws Exception {
        // A blank PNG in the cache, whose only use is its width and height.
        File f = File.createTempFile("size", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        return Uri.fromFile(f);
    }

    @Test
    public void exifTextIsAppendedOnlyWhenAllFourFieldsAreThere() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        ProjectsJobsTest.addFrames(a, 2);
        File full = ImageJobsTest.jpeg("full.jpg", 0xFF336699, 60, 40, true);
        ExifInterface lens = new ExifInterface(full.getAbsolutePath());
        // A rational focal length of 4250/1000 is shown as "f = 4.25mm".
        lens.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "4250/1000");
        lens.saveAttributes();
        // Calls the picker callback directly with a frame index and a file URI, without going
        // through a picker dialog.
        a.onPickerButtonClicked(0, 0, Uri.fromFile(full));
        TestApp.settle();
        assertEquals("EXTRAS: \n[exif data]\nAcme\nf = 4.25mm\n2024:05:06 07:08:09\ndawn", a.getDataProvider().getChildItem(0, 4).getText());

        File noComment = ImageJobsTest.jpeg("part.jpg", 0xFF336699, 60, 40, true);
        ExifInterface exif = new ExifInterface(noComment.getAbsolutePath());
        // Without the user comment, the image is still set but no EXIF text is added.
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, null);
        exif.saveAttributes();
        a.onPickerButtonClicked(1, 0, Uri.fromFile(noComment));
        TestApp.settle();
        assertEquals(Uri.fromFile(noComment), a.getDataProvider().getGroupItem(1).getGroupImageUri());
        assertEquals("EXTRAS: ", a.getDataProvider().getChildItem(1, 4).getText());
        c.pause().stop().destroy();
    }

    @Test
    public void decodingIndexHalvesWhileBothSidesStayAtLeastTheTarget() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        // The index counts halvings plus one, going on while both halved sides stay at least the
        // target. 4000x3000 halves to 2000x1500 and 1000x750, but 500x375 is too narrow, so two
        // halvings give 3.
        assertEquals(3, ImageLoader.getIndexForDecoding(png(4000, 3000), 640, 360));
        assertEquals(2, ImageLoader.getIndexForDecoding(png(1280, 720), 640, 360));
        // One pixel short on the width, or a height of only the target, stops the first halving,
        // which gives 1.
        assertEquals(1, ImageLoader.getIndexForDecoding(png(1279, 720), 640, 360));
        assertEquals(1, ImageLoader.getIndexForDecoding(png(1280, 360), 640, 360));
        // a size below 1 on either side means the default 640x360
        assertEquals(3, ImageLoader.getIndexForDecoding(png(2560, 1440), -1, 5));
        // An unreadable file gives 1 and an error toast.
        assertEquals(1, ImageLoader.getIndexForDecoding(Uri.fromFile(new File("/no/such.png")), 10, 10));
        TestApp.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR: cannot access the image: "));
        c.pause().stop().destroy();
    }

    @Test
    public void aViewsNewerRequestCancelsItsOlderLoadAndFreesThatImageForOtherViews() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        ImageLoader loader = ImageLoader.getInstance(c.get());
        Uri wide = png(64, 32), tall = png(32, 64);
        ImageView first = new ImageView(c.get()), second = new ImageView(c.get());
        // Each of these calls returns null, and the bitmap only arrives after the looper settles.
        assertNull(loader.loadIntoBitmap(wide, 64, 32, first));
        assertNull(loader.loadIntoBitmap(tall, 32, 64, second));
        // first is used again for the image second is loading: its own load is cancelled
        assertNull(loader.loadIntoBitmap(tall, 32, 64, first));
        TestApp.settle();
        // The first view ends up with no image at all, since its wide load was cancelled and the
        // tall image goes to the view that asked for it first.
        assertNull(first.getDrawable());
        assertEquals(32, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
        // the cancelled image is not left as loading: the next view that asks gets it
        assertNull(loader.loadIntoBitmap(wide, 64, 32, second));
        TestApp.settle();
        assertEquals(64, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
        c.pause().stop().destroy();
    }

    static View layer(FingerPaintActivity p) {
        return ((FrameLayout) p.findViewById(R.id.container_framelayout)).getChildAt(1);
    }

    static FingerPaintActivity painter(int w, int h) {
        Application.setBitmapForFingerPaint(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        // No intent is needed here; the painter takes the bitmap set just before.
        return Robolectric.buildActivity(FingerPaintActivity.class).setup().get();
    }

    static void assertLayer(FingerPaintActivity p, int reportW, int reportH, int w, int h) {
        // The reported size is the space the image view offers, and the layer takes the image's
        // aspect inside it.
        p.consumeReportFromImageView(reportW, reportH);
        ViewGroup.LayoutParams params = layer(p).getLayoutParams();
        assertEquals(w + "x" + h, params.width + "x" + params.height);
    }

    @Test
    public void drawingLayerTakesTheImageAspectInsideTheReportedSize() {
        FingerPaintActivity wide = painter(400, 200);
        // 400x200 fits into 300x300 as 300x150. In 600x200 the height binds first, which gives
        // 400x200.
        assertLayer(wide, 300, 300, 300, 150);
        assertLayer(wide, 600, 200, 400, 200);
        FingerPaintActivity tall = painter(200, 400);
        assertLayer(tall, 300, 300, 150, 300);
        // The layer is the container's only child on top of the image.
        assertNull(((FrameLayout) wide.findViewById(R.id.container_framelayout)).getChildAt(2));
    }
}
