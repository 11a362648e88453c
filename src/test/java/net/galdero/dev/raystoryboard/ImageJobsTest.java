/*
 * Exercises the frame image jobs end to end on a MainActivity that starts with two frames. The
 * tests tap list rows, answer the activities the app starts for a result by feeding results back
 * through the Robolectric shadow, and then check the data provider, the stored database entry and
 * the pixels the list rows show. The helpers tie this together: row() and pixel() read laid-out
 * RecyclerView rows by flat position, started() pops the next launched intent and checks its
 * request code (100 for a document pick, 101 for the camera), and receive() returns a result and
 * settles the looper. The painter tests build FingerPaintActivity from the intent MainActivity
 * launched and hand its result back with leave().
 */
package net.galdero.dev.raystoryboard;

import static net.galdero.dev.raystoryboard.TestApp.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.galdero.dev.fingerpaint.FingerPaintActivity;
import net.galdero.dev.fingerpaint.ReportingImageView;
import net.galdero.dev.raystoryboard.data.AbstractExpandableDataProvider;
import net.galdero.dev.raystoryboard.utils.FileSystemUtils;
import net.galdero.dev.raystoryboard.utils.RLMDataBaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The frame image jobs driven from the started app on two frames: the picker and its remembered
 * choice, a picked file, a photo from a camera app, and finger painting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImageJobsTest {
    /**
     * The extras row text when no EXIF text has been appended; the expected strings are built on
     * it.
     */
    static final String NO_EXTRAS = "EXTRAS: ";
    /**
     * Replaced when a test restarts the app; tearDown destroys whichever controller it holds at
     * that point.
     */
    private ActivityController<MainActivity> c;
    private MainActivity a;

    @Before
    public void setUp() {
        c = TestApp.start();
        a = c.get();
        // Every test begins with two frames and all groups collapsed, so group g sits at flat
        // position g.
        ProjectsJobsTest.addFrames(a, 2);
    }

    @After
    public void tearDown() {
        c.pause().stop().destroy();
    }

    /** A solid JPEG in the app's cache; with exif, the four fields the extras row takes. */
    static File jpeg(String name, int color, int w, int h, boolean exif) throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid colour, so any sampled pixel can be checked against it.
        b.eraseColor(color);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The EXIF is written after compressing, and saveAttributes rewrites the file with the
        // four tags the extras row shows. The rational "35/1" shows there as "f = 35mm".
        if (exif) {
            ExifInterface e = new ExifInterface(f.getAbsolutePath());
            e.setAttribute(ExifInterface.TAG_MAKE, "Acme");
            e.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "35/1");
            e.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:06 07:08:09");
            e.setAttribute(ExifInterface.TAG_USER_COMMENT, "dawn");
            e.saveAttributes();
        }
        return f;
    }

    /** The content URI a document picker hands back for the file. */
    static Uri document(File f) {
        // The authority string must match the app's FileProvider, otherwise getUriForFile fails.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "net.galdero.dev.raystoryboard.fileprovider", f);
    }

    static void assertColor(int expected, int actual) {
        // Sums the absolute red, green and blue differences and ignores alpha. Under 40 passes,
        // which absorbs JPEG and scaling error: expecting 0000FF and reading 0408F5 gives 4 + 8 +
        // 10 = 22.
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), d < 40);
    }

    /** The sliding part of the list row at this flat position. */
    View row(int flat) {
        RecyclerView list = a.findViewById(R.id.list_recycler_view);
        // findViewHolderForAdapterPosition gives a holder only for a row that is laid out, and
        // child 0 of that row is its sliding part.
        return ((ViewGroup) list.findViewHolderForAdapterPosition(flat).itemView).getChildAt(0);
    }

    /** The middle pixel of the image the row at this flat position shows. */
    int pixel(int flat) {
        Bitmap b = ((BitmapDrawable) ((ImageView) row(flat).findViewById(R.id.list_image)).getDrawable()).getBitmap();
        // Samples the centre, away from any edge the scaling might blur.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Taps group row g (the others collapsed) to expand it, then its image row. */
    void tapImage(int g) {
        // With the other groups collapsed, expanding group g puts its first child, the image row,
        // at flat position g + 1.
        click(row(g));
        click(row(g + 1));
    }

    AbstractExpandableDataProvider.GroupData group(int g) {
        return a.getDataProvider().getGroupItem(g);
    }

    String extras(int g) {
        // Child 4 of a group is its extras row.
        return a.getDataProvider().getChildItem(g, 4).getText();
    }

    DialogFragment picker() {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("picker_dialog");
    }

    Intent started(int requestCode) {
        // Consumes the next started-for-result intent, so a later call sees the one after it, or
        // null when none was started.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    void receive(Intent started, int resultCode, Intent data) {
        shadowOf(a).receiveResult(started, resultCode, data);
        // Settling lets the image load and the row rebinding run before any check.
        TestApp.settle();
    }

    @Test
    public void pickerAsksOnceThenTheChoiceGoesStraightOnUntilSettingsForgetIt() {
        tapImage(0);
        // Choosing "pick" closes the dialog, remembers FILEPICK and starts a document request with
        // code 100.
        click(picker().getDialog().findViewById(R.id.pickImage));
        assertNull(picker());
        assertEquals("FILEPICK", Application.getImageEntryMethod());
        Intent open = started(100);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("image/*", open.getType());
        // A cancelled pick leaves the frame without an image.
        receive(open, Activity.RESULT_CANCELED, null);
        assertNull(group(0).getGroupImageUri());

        // Collapses group 0, so group 1 is at flat position 1. With the method remembered, tapping
        // its image row opens the documents straight away, without the picker.
        click(row(0));
        tapImage(1);
        assertNull(picker());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started(100).getAction());

        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));
        // The settings screen is built from the intent MainActivity started, so its result can go
        // back with the SETTINGS_ACTIVITY request code.
        ActivityController<SettingsActivity> s = Robolectric.buildActivity(SettingsActivity.class, started(MainActivity.SETTINGS_ACTIVITY)).setup();
        android.widget.ListView prefs = s.get().getListView();
        // Preference item 4 is the one that forgets the image entry method.
        prefs.performItemClick(prefs.getChildAt(4), 4, prefs.getItemIdAtPosition(4));
        assertEquals("The image entry method is forgotten", ShadowToast.getTextOfLatestToast());
        s.pause().stop().destroy();
        receive(s.get().getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(Application.KEY_IMAGE_ENTRY_METHOD_UNKNOWN, Application.getImageEntryMethod());
        // Row 2 is still group 1's image row, and with the method unknown the picker is asked
        // again and nothing is launched.
        click(row(2));
        assertTrue(picker().getDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void pickedFilesShowInBothRowsWithTheirExifAndStayWithTheFrames() throws Exception {
        tapImage(0);
        click(picker().getDialog().findViewById(R.id.pickImage));
        Uri blue = document(jpeg("blue.jpg", Color.BLUE, 600, 400, true));
        // The read grant flag matches what a real document picker sets.
        receive(started(100), Activity.RESULT_OK, new Intent().setData(blue).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // The four EXIF tags follow a "[exif data]" line under NO_EXTRAS.
        String exif = NO_EXTRAS + "\n[exif data]\nAcme\nf = 35mm\n2024:05:06 07:08:09\ndawn";
        assertEquals(blue, group(0).getGroupImageUri());
        assertColor(Color.BLUE, pixel(0));
        // Row 0 is the group row's thumbnail and row 1 the expanded image row; both show the
        // picked file.
        assertColor(Color.BLUE, pixel(1));
        assertEquals(exif, extras(0));

        click(row(0));
        tapImage(1);
        Uri green = document(jpeg("green.jpg", Color.GREEN, 300, 200, false));
        // A file without EXIF leaves the extras text unchanged.
        receive(started(100), Activity.RESULT_OK, new Intent().setData(green));
        assertColor(Color.GREEN, pixel(1));
        assertColor(Color.GREEN, pixel(2));
        assertEquals(NO_EXTRAS, extras(1));

        // Restarts the app, so the checks that follow read what was stored, not what is held in
        // memory.
        c.pause().stop().destroy();
        c = TestApp.start();
        a = c.get();
        // The database keeps the picked URI as a string on the first card of slot 0.
        assertEquals(blue.toString(), RLMDataBaseManager.getSlotByIndex(0).getCardList().realmGet$cardList().get(0).getImagePath());
        assertEquals(green, group(1).getGroupImageUri());
        assertEquals(exif, extras(0));
        assertColor(Color.BLUE, pixel(0));
        assertColor(Color.GREEN, pixel(1));
    }

    @Test
    public void aPhotoGoesIntoTheProjectImageFolderWithTheCameraExifText() throws Exception {
        tapImage(0);
        // Choosing "take" remembers CAMERA, but with no app that answers ACTION_IMAGE_CAPTURE
        // nothing is launched.
        click(picker().getDialog().findViewById(R.id.takeImage));
        assertEquals("CAMERA", Application.getImageEntryMethod());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // Registers a camera app, so the next taps reach the capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        int[] colors = {Color.GREEN, Color.RED};
        for (int g = 0; g < 2; g++) {
            // On the first pass group 0 is still expanded and row 1 is its image row. On the
            // second pass group 0 is collapsed and group 1's image row is opened.
            if (g == 1) {
                click(row(0));
                tapImage(1);
            } else {
                click(row(1));
            }
            Intent shot = started(101);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
            // Each shot creates one empty file in the project image folder before the camera
            // starts, so the folder holds g + 1 files.
            File[] made = FileSystemUtils.getSpecificFolder(FileSystemUtils.CURRENT_FOLDER_IMAGE_MEDIA_TYPE).listFiles();
            assertEquals(g + 1, made.length);
            // The new file is the empty one, because the earlier photo was filled in the pass
            // before.
            File photo = made[0].length() == 0 ? made[0] : made[1];
            // The camera is given a content URI for that very file.
            assertEquals(document(photo), shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            // Plays the camera by writing a real JPEG over the empty file.
            Files.copy(jpeg("shot.jpg", colors[g], 400, 600, false).toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Only the first shot returns a "direct_exif_key" text. It goes into the extras row in
            // place of read EXIF, and the second shot returns no data at all.
            receive(shot, Activity.RESULT_OK, g == 0 ? new Intent().putExtra("direct_exif_key", "Cam X1, f/2.0") : null);
            // The frame keeps a file URI for the photo, not the content URI given to the camera.
            assertEquals(Uri.fromFile(photo), group(g).getGroupImageUri());
            List<Intent> sent = shadowOf(a).getBroadcastIntents();
            // Intents are compared by their toUri form, because Intent does not define equals. The
            // last broadcast must be the media scan of the photo.
            assertEquals(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photo)).toUri(0), sent.get(sent.size() - 1).toUri(0));
            assertColor(colors[g], pixel(g));
            assertColor(colors[g], pixel(g + 1));
        }
        assertEquals(NO_EXTRAS + "\n[exif data]\nCam X1, f/2.0", extras(0));
        assertEquals(NO_EXTRAS, extras(1));
    }

    static void stroke(View layer, float x0, float y0, float x1, float y1) {
        // Down at the start, moves at the middle and at the end, and up at the end: t runs 0, 0.5,
        // 1, 1.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            float t = Math.min(i, 2) / 2f;
            layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, 0));
        }
    }

    static Bitmap drawn(View layer) {
        // Renders the layer off screen into a bitmap of its own size, so its pixels can be read in
        // layer coordinates.
        Bitmap b = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(b));
        return b;
    }

    /** Taps the paint button of the image row at this flat position; the painter starts as the host would start it. */
    FingerPaintActivity paint(int flat) {
        click(row(flat).findViewById(R.id.list_paint));
        // Builds the painter from the intent MainActivity launched, as the system would.
        FingerPaintActivity p = Robolectric.buildActivity(FingerPaintActivity.class, started(MainActivity.FINGER_PAINT_ACTIVITY)).setup().get();
        TestApp.settle();
        return p;
    }

    /** Hands the painter's result back to MainActivity. */
    void leave(FingerPaintActivity p) {
        // The painter must have finished itself before its result is handed back.
        assertTrue(p.isFinishing());
        receive(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    @Test
    public void fingerPaintDrawsOverTheImageAndSaveAndExitMakesItTheFramesImage() throws Exception {
        // Expands group 1, so its image row is at flat position 2.
        click(row(1));
        FingerPaintActivity p = paint(2);
        ImageView under = p.findViewById(R.id.original_bitmap);
        assertTrue(under instanceof ReportingImageView);
        // A frame without an image opens the painter on the app's empty image.
        assertEquals(ProjectsJobsTest.pixel(R.drawable.ray_empty_image), ((BitmapDrawable) under.getDrawable()).getBitmap().getPixel(1, 1));
        View layer = ((FrameLayout) p.findViewById(R.id.container_framelayout)).getChildAt(1);
        assertEquals(under.getWidth(), layer.getWidth());
        // The drawing layer matches the image view's width, with a height of two thirds of it.
        assertEquals(under.getWidth() * 2 / 3, layer.getHeight());

        Menu menu = ((Toolbar) p.findViewById(R.id.finger_toolbar)).getMenu();
        p.onOptionsItemSelected(menu.findItem(R.id.color_menu));
        TestApp.settle();
        Dialog colours = ShadowDialog.getLatestDialog();
        View swatches = ((ViewGroup) colours.findViewById(android.R.id.content)).getChildAt(0);
        // A tap at this point of the swatch grid picks the colour the strokes below are expected
        // to draw, and the pick closes the dialog.
        swatches.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, swatches.getWidth() * 7 / 8f, swatches.getHeight() * 5 / 8f, 0));
        assertFalse(colours.isShowing());
        p.onOptionsItemSelected(menu.findItem(R.id.brush_size_menu));
        ShadowDialog.getLatestDialog().<SeekBar>findViewById(R.id.brushSizeSeekBar).setProgress(20);
        // The label shows the seek bar progress plus one, so 20 gives 21.
        assertEquals("Selected size: 21", ShadowDialog.getLatestDialog().<TextView>findViewById(R.id.sizeValueTextView).getText().toString());
        p.onOptionsItemSelected(menu.findItem(R.id.pencil_menu)); // keeps the chosen colour
        stroke(layer, 40, 100, 400, 100);
        Bitmap b = drawn(layer);
        // A brush of 21 covers about ten pixels on each side of the line at y 100, so y 108 is
        // painted and y 115 stays transparent.
        assertEquals(Color.BLUE, b.getPixel(200, 100));
        assertEquals(Color.BLUE, b.getPixel(200, 108));
        assertEquals(0, b.getPixel(200, 115));

        p.onOptionsItemSelected(menu.findItem(R.id.erase_menu));
        assertEquals("Eraser", p.getSupportActionBar().getTitle());
        stroke(layer, 300, 60, 300, 140);
        // The eraser makes the layer transparent again where it crosses the earlier stroke.
        assertEquals(0, drawn(layer).getPixel(300, 100));
        p.onOptionsItemSelected(menu.findItem(R.id.pencil_menu));
        assertEquals("Pencil", p.getSupportActionBar().getTitle());
        stroke(layer, 40, 240, 680, 240);
        assertEquals(Color.BLUE, drawn(layer).getPixel(360, 240));

        p.onOptionsItemSelected(menu.findItem(R.id.save_and_exit_menu));
        leave(p);
        // Only group 1 receives the painting.
        assertNull(group(0).getGroupImageUri());
        File saved = new File(group(1).getGroupImageUri().getPath());
        assertEquals(FileSystemUtils.getSpecificFolder(FileSystemUtils.CURRENT_FOLDER_IMAGE_MEDIA_TYPE), saved.getParentFile());
        Bitmap jpeg = BitmapFactory.decodeStream(new FileInputStream(saved));
        // The saved JPEG can be larger or smaller than the layer, so layer coordinates are scaled
        // to its pixels.
        float scale = jpeg.getWidth() / (float) layer.getWidth();
        assertColor(Color.BLUE, jpeg.getPixel((int) (200 * scale), (int) (240 * scale)));
        // Where the eraser passed, the saved image shows the empty image underneath, not blue.
        assertColor(ProjectsJobsTest.pixel(R.drawable.ray_empty_image), jpeg.getPixel((int) (300 * scale), (int) (100 * scale)));
        assertColor(Color.BLUE, pixel(1));
        assertColor(Color.BLUE, pixel(2));

        p = paint(2);
        Bitmap shown = ((BitmapDrawable) p.<ImageView>findViewById(R.id.original_bitmap).getDrawable()).getBitmap();
        assertColor(Color.BLUE, shown.getPixel((int) (200 * scale), (int) (240 * scale)));
        // Painting again opens the saved JPEG at its own size.
        assertEquals(jpeg.getWidth() + "x" + jpeg.getHeight(), shown.getWidth() + "x" + shown.getHeight());
        p.onBackPressed();
        // The first back press is more than two seconds old by the time of the next one, so that
        // press counts as a first press and only warns.
        Thread.sleep(2100); // the painter reads the wall clock
        p.onBackPressed();
        TestApp.settle();
        assertEquals("Press again to exit without saving", ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
        // Pressing again within two seconds leaves with RESULT_CANCELED, and the frame keeps the
        // image saved before.
        p.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        leave(p);
        assertEquals(Uri.fromFile(saved), group(1).getGroupImageUri());
    }
}
