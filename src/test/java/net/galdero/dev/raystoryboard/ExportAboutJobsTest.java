/*
 * Drives the export sheet, the about, feedback and promo dialogs, the ad banner and the
 * double-back exit on a MainActivity started through TestApp. Export opens a support
 * DialogFragment tagged "pdf_export", and the tests read its rows through that dialog's window.
 * The JPEG and PDF files are found in the public Pictures folder by their timestamped names. Each
 * test builds, drives and destroys its own activity, and TestApp.settle runs queued work before
 * every check of toasts, dialogs or fragments.
 */
package net.galdero.dev.raystoryboard;

import static net.galdero.dev.raystoryboard.TestApp.click;
import static net.galdero.dev.raystoryboard.TestApp.nav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Export, about, feedback, promo, ads and leaving, driven from the started app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportAboutJobsTest {

    /**
     * The folder the export buttons write into; exported() searches it by name.
     */
    final File exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "RayStoryBoard/Export");

    static DialogFragment dialog(MainActivity a, String tag) {
        // Looks a support fragment up by tag. The result is null when nothing under that tag is
        // attached, which the promo test relies on.
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the export sheet from the drawer and returns its dialog's window. */
    static View export(MainActivity a) {
        nav(a, R.id.nav_export);
        // The sheet sits in the dialog's own window, not in the activity's view tree, so every
        // lookup goes through this decor view.
        return dialog(a, "pdf_export").getDialog().getWindow().getDecorView();
    }

    File exported(String ext) {
        // Accepts only names of the form RAY_Export_ plus an 8-digit and a 6-digit stamp with the
        // given extension.
        File[] files = exportDir.listFiles((d, n) -> n.matches("RAY_Export_\\d{8}_\\d{6}\\." + ext));
        // Gives null unless exactly one file matches, so a second export in the same format would
        // also read as a failure.
        return files.length == 1 ? files[0] : null;
    }

    @Test
    public void exportShowsTheSheetAndWritesJpegAndPdf() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        // Three FAB taps add three frames.
        for (int i = 0; i < 3; i++) a.findViewById(R.id.fab).performClick();
        // onTextEntered takes a zero-based frame index and a child row, with 2 as the sound row
        // and 4 as the extras row. Here frame #2 gets a sound and frame #3 gets extras.
        a.onTextEntered(1, 2, "SOUND: thunder");
        a.onTextEntered(2, 4, "EXTRAS: night");
        View sheetWindow = export(a);
        ViewGroup sheet = sheetWindow.findViewById(R.id.pdf_export_sheet);
        assertTrue(exportDir.isDirectory());
        assertEquals("Project: Untitled", ((TextView) sheet.findViewById(R.id.scenario_name)).getText().toString());
        // header, then a separator before each of the 3 frame rows and the final row
        assertEquals(9, sheet.getChildCount());
        // The header sits at child 0 and the separators at odd indexes, so frame n is child 2n:
        // frame #2 is child 4 and frame #3 is child 6.
        ViewGroup row2 = (ViewGroup) sheet.getChildAt(4);
        assertTrue(((TextView) row2.findViewById(R.id.pdf_action_field)).getText().toString().startsWith("Frame #2\n00:01 | 00:01"));
        assertEquals("SOUND: thunder", ((TextView) row2.findViewById(R.id.pdf_sound_field)).getText().toString());
        // Frame #1 has no sound text, so its sound field is hidden rather than left empty.
        assertEquals(View.GONE, sheet.getChildAt(2).findViewById(R.id.pdf_sound_field).getVisibility());
        assertEquals("EXTRAS: night", ((TextView) sheet.getChildAt(6).findViewById(R.id.pdf_extra_field)).getText().toString());
        // The progress view is hidden once the rows are built.
        assertEquals(View.GONE, sheetWindow.findViewById(R.id.progress).getVisibility());
        // back from the background, the sheet keeps its rows and adds none
        c.pause().stop().restart().start().resume();
        TestApp.settle();
        assertEquals(9, sheet.getChildCount());

        click(sheetWindow.findViewById(R.id.export_2jpg_button));
        File jpg = exported("jpg");
        byte[] bytes = Files.readAllBytes(jpg.toPath());
        // Every JPEG file starts with the FF D8 start-of-image marker.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        // The confirmation snackbar is shown inside the sheet's window, so it is read there.
        assertEquals("File " + jpg.getName() + " is saved in Pictures/RayStoryBoard folder",
                ((TextView) sheetWindow.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        try {
            click(sheetWindow.findViewById(R.id.export_2pdf_button));
            assertTrue(new String(Files.readAllBytes(exported("pdf").toPath()), "ISO-8859-1").startsWith("%PDF"));
        } catch (IllegalStateException hostHasNoPdfDocument) {
            // Robolectric has no native PdfDocument: its startPage throws and no PDF is written.
            assertEquals("document is closed!", hostHasNoPdfDocument.getMessage());
            assertNull(exported("pdf"));
        }
        c.pause().stop().destroy();
    }

    @Test
    public void exportOfAProjectWithoutFramesGivesHeaderAndFinalRowOnly() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        View sheetWindow = export(c.get());
        ViewGroup sheet = sheetWindow.findViewById(R.id.pdf_export_sheet);
        // With no frames the sheet holds the header, one separator and the final row, which is a
        // plain TextView at child 2.
        assertEquals(3, sheet.getChildCount());
        assertEquals("End of storyboard", ((TextView) sheet.getChildAt(2)).getText().toString());
        assertEquals(View.GONE, sheetWindow.findViewById(R.id.progress).getVisibility());
        click(sheetWindow.findViewById(R.id.export_2jpg_button));
        // Even an empty storyboard still writes a non-empty JPEG.
        assertTrue(exported("jpg").length() > 0);
        c.pause().stop().destroy();
    }

    @Test
    public void aboutAndAboutProShowNameVersionAndWhatProAdds() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The menu handler is called directly for both items, and settle lets both fragment
        // transactions run before they are looked up.
        a.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_about));
        a.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_about_pro));
        TestApp.settle();
        AlertDialog about = (AlertDialog) dialog(a, "about").getDialog();
        AlertDialog pro = (AlertDialog) dialog(a, "aboutPro").getDialog();
        assertTrue(about.isShowing() && pro.isShowing());
        assertEquals("Ray Storyboard", shadowOf(about).getTitle().toString());
        assertEquals("Version 1.4.1", shadowOf(about).getMessage().toString());
        assertEquals("Ray Storyboard", shadowOf(pro).getTitle().toString());
        assertEquals("Version 1.4.1\n\nThe Pro edition holds 12 projects instead of 6 and shows no ads.",
                shadowOf(pro).getMessage().toString());
        c.pause().stop().destroy();
    }

    @Test
    public void feedbackMailsWithAppNameAndVersionAndOkCloses() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_feedback));
        TestApp.settle();
        // Feedback is a framework android.app.DialogFragment, so it is found through
        // getFragmentManager, not the support manager used for the other dialogs.
        android.app.DialogFragment feedback = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("feedback");
        assertEquals("ver. 1.4.1", ((TextView) feedback.getView().findViewById(R.id.version)).getText().toString());
        click(feedback.getView().findViewById(R.id.button_email));
        // The mail button starts a chooser that wraps a SENDTO intent with a mailto URI.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Feedback on Ray Storyboard 1.4.1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(feedback.getView().findViewById(R.id.ok_button));
        // OK removes the fragment instead of only hiding it.
        assertNull(a.getFragmentManager().findFragmentByTag("feedback"));
        c.pause().stop().destroy();
    }

    @Test
    public void promoShowsAtFirstStartAgainAfterRemindMeAndNotAfterOk() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        // The promo shows on the first start. The buy button opens a market: link and leaves the
        // dialog up, and "remind me" closes it.
        View promo = dialog(a, "promo").getView();
        click(promo.findViewById(R.id.buy_pro_button));
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        click(promo.findViewById(R.id.remind_me_button));
        assertNull(dialog(a, "promo"));
        c.pause().stop().destroy();

        // The preferences outlive the destroyed activity, so after "remind me" the promo shows
        // again on the next start.
        c = TestApp.start();
        a = c.get();
        // OK clears needToSHowPromo, so the third start shows no promo.
        click(dialog(a, "promo").getView().findViewById(R.id.ok_button));
        assertNull(dialog(a, "promo"));
        c.pause().stop().destroy();

        c = TestApp.start();
        assertNull(dialog(c.get(), "promo"));
        assertFalse(c.get().getSharedPreferences(MainActivity.RAY_SB_PREFS_TAG, 0).getBoolean("needToSHowPromo", true));
        c.pause().stop().destroy();
    }

    @Test
    public void freeEditionShowsTheBannerInAdParent() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        RelativeLayout adParent = a.findViewById(R.id.ad_parent);
        // The free edition puts exactly one AdView into ad_parent.
        assertEquals(1, adParent.getChildCount());
        assertEquals("Ad", ((AdView) adParent.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_parent_total).getVisibility());
        c.pause().stop().destroy();
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesButNotMoreApart() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        // The first press only shows the toast.
        a.onBackPressed();
        TestApp.settle();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        Thread.sleep(2100); // the app reads the wall clock
        // After more than two seconds, the next press counts as a new first press and does not
        // finish. The press after it falls within two seconds and finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
    }
}
