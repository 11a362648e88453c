/*
 * Drives project management of the running app through its drawer and dialogs: new projects fill
 * numbered slots, the properties dialog names a project, the catalog lists, opens and erases
 * projects, the clean job removes every frame, and slots with their frames come back after a
 * restart. The last test writes SharedPreferences keys and SQLite tables in the layout that
 * start-up migrates, then checks that RLMDataBaseManager holds the same slots and frames. The
 * static helpers, which add frames, find a dialog's view by tag, count stored cards, erase from
 * the catalog and name a project, are shared with ListJobsTest and ListRulesTest. Native graphics
 * mode lets the catalog's bitmaps be decoded so their pixels can be compared.
 */
package net.galdero.dev.raystoryboard;

import static net.galdero.dev.raystoryboard.TestApp.click;
import static net.galdero.dev.raystoryboard.TestApp.nav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;


import java.io.File;
import java.io.FileOutputStream;

import net.galdero.dev.raystoryboard.data.RLMProjectSlotProperties;
import net.galdero.dev.raystoryboard.utils.DBHelper;
import net.galdero.dev.raystoryboard.utils.ImageLoader;
import net.galdero.dev.raystoryboard.utils.RLMDataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The project jobs driven through the drawer of the started app: new project, properties, catalog,
 * clean, persistence across a restart and migration of the earlier version's projects.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectsJobsTest {

    /**
     * Each click of the add button adds one frame; settle runs once after all n.
     */
    static void addFrames(MainActivity a, int n) {
        for (int i = 0; i < n; i++) a.findViewById(R.id.fab).performClick();
        TestApp.settle();
    }

    /**
     * Gives the decor view of the dialog shown by the fragment with that tag; if no such fragment
     * is shown the call throws.
     */
    static View dialog(MainActivity a, String tag) {
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /**
     * Takes the ith laid-out child of the catalog list, which is a row on screen, not an adapter
     * position.
     */
    static View catalogRow(View catalog, int i) {
        return ((RecyclerView) catalog.findViewById(R.id.projects_catalog_recycler_list_view)).getChildAt(i);
    }

    /**
     * Counts the cards stored in the slot, the saved state rather than the on-screen list.
     */
    static int cards(int slot) {
        return RLMDataBaseManager.getSlotByIndex(slot).getCardList().realmGet$cardList().size();
    }

    /** Opens the catalog, selects row i, presses Erase and then the confirm dialog's button. */
    static void erase(MainActivity a, int row, int button) {
        nav(a, R.id.nav_catalog);
        View d = dialog(a, "catalog");
        click(catalogRow(d, row));
        click(d.findViewById(R.id.erase_button));
        // The confirm dialog is taken as the dialog shown last.
        click(ShadowDialog.getLatestDialog().findViewById(button));
    }

    /**
     * Hands the activity a bundle with keys name, author and extra, as the properties dialog's
     * result, with author Bo and detail x.
     */
    static void name(MainActivity a, String name) {
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putString("author", "Bo");
        b.putString("extra", "x");
        a.onFinishPropertiesDialog(b);
    }

    /**
     * The top-left pixel of a row's catalog image tells which picture it shows.
     */
    static int pixel(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.catalog_item_image)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * The top-left pixel of a drawable resource, to compare against a row's image.
     */
    static int pixel(int drawable) {
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(0, 0);
    }

    @Test
    public void newProjectTakesTheFirstFreeSlotUntilAllSixAreTaken() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        addFrames(a, 2);
        // With two frames in slot 0, the first new project takes slot 1, shows no frames, is named
        // Untitled and leaves slot 0's two cards stored.
        nav(a, R.id.nav_new_project);
        assertEquals(1, Application.getCurrProjectSlot());
        assertEquals(0, a.getDataProvider().getGroupCount());
        assertEquals(2, cards(0));
        assertEquals("Untitled", RLMDataBaseManager.getSlotByIndex(1).getScenarioName());
        // Four more new projects fill slots 2 to 5.
        for (int i = 0; i < 4; i++) nav(a, R.id.nav_new_project);
        assertEquals(5, Application.getCurrProjectSlot());

        // A seventh request only shows a toast and changes neither the count of 6 nor the current
        // slot.
        nav(a, R.id.nav_new_project);
        assertEquals("No room. Upgrade to Pro version to double number of projects", ShadowToast.getTextOfLatestToast());
        assertEquals(6, RLMDataBaseManager.scanProjectsCatalog());
        assertEquals(6, Application.getProjectsCount());
        assertEquals(5, Application.getCurrProjectSlot());
        c.pause().stop().destroy();
    }

    @Test
    public void propertiesDialogStoresNameAuthorAndDetails() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        nav(a, R.id.nav_info);
        View d = dialog(a, "enter");
        // The dialog starts with the default name and author.
        assertEquals("Untitled", ((EditText) d.findViewById(R.id.sc_name_edit)).getText().toString());
        assertEquals("Author", ((EditText) d.findViewById(R.id.sc_author_edit)).getText().toString());
        ((EditText) d.findViewById(R.id.sc_name_edit)).setText("Chase");
        ((EditText) d.findViewById(R.id.sc_author_edit)).setText("Ann");
        ((EditText) d.findViewById(R.id.sc_extra_edit)).setText("Night");
        click(d.findViewById(R.id.ok_button));
        // The new name shows as the title and all three fields are stored in slot 0.
        assertEquals("Chase", a.getSupportActionBar().getTitle());
        RLMProjectSlotProperties slot = RLMDataBaseManager.getSlotByIndex(0);
        assertEquals("Chase", slot.getScenarioName());
        assertEquals("Ann", slot.getScenarioAuthor());
        assertEquals("Night", slot.getScenarioExtraData());

        // the untitled label, in any case, shows the app's name
        nav(a, R.id.nav_info);
        d = dialog(a, "enter");
        ((EditText) d.findViewById(R.id.sc_name_edit)).setText("UNTITLED");
        click(d.findViewById(R.id.ok_button));
        assertEquals(a.getString(R.string.app_name), a.getSupportActionBar().getTitle());
        c.pause().stop().destroy();
    }

    @Test
    public void catalogShowsProjectsWithImagesAndOpensTheChosenOne() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        addFrames(a, 1);
        // A 64 × 36 red PNG in the files folder becomes frame 0's image.
        File png = new File(a.getFilesDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.getDataProvider().putGroupImageUri(0, Uri.fromFile(png));
        // Slot 1 gets three frames and no image; the last new project, slot 2, stays empty.
        nav(a, R.id.nav_new_project);
        addFrames(a, 3);
        name(a, "Second");
        nav(a, R.id.nav_new_project);

        // the images load off the main thread: while they can't, the dialog is up with its spinner and no rows
        View d;
        // Holding the lock of ImageLoader's mMemoryCache object is what keeps the images from
        // loading inside this block; it is released before settle.
        synchronized (ReflectionHelpers.getStaticField(ImageLoader.class, "mMemoryCache")) {
            nav(a, R.id.nav_catalog);
            d = dialog(a, "catalog");
            assertEquals(0, ((RecyclerView) d.findViewById(R.id.projects_catalog_recycler_list_view)).getAdapter().getItemCount());
            assertEquals(View.VISIBLE, d.findViewById(R.id.projects_catalog_progress).getVisibility());
        }
        // After settle the spinner is hidden and the three projects show as rows.
        TestApp.settle();
        assertEquals(View.INVISIBLE, d.findViewById(R.id.projects_catalog_progress).getVisibility());
        assertEquals(3, ((RecyclerView) d.findViewById(R.id.projects_catalog_recycler_list_view)).getAdapter().getItemCount());
        assertEquals("Second", ((TextView) catalogRow(d, 1).findViewById(R.id.catalog_item_name)).getText().toString());
        // Row 0 shows frame 0's red picture; row 1, with frames but no image, shows
        // ray_empty_image; row 2, with no frames, shows ray_empty_sb.
        assertEquals(Color.RED, pixel(catalogRow(d, 0)));
        assertEquals(pixel(R.drawable.ray_empty_image), pixel(catalogRow(d, 1)));
        assertEquals(pixel(R.drawable.ray_empty_sb), pixel(catalogRow(d, 2)));
        // Open stays disabled until a row is selected.
        assertFalse(d.findViewById(R.id.open_button).isEnabled());
        click(catalogRow(d, 1));
        assertTrue(d.findViewById(R.id.open_button).isEnabled());
        assertTrue(d.findViewById(R.id.erase_button).isEnabled());
        // Open switches to slot 1, loading its 3 frames and its name as title.
        click(d.findViewById(R.id.open_button));
        assertEquals(1, Application.getCurrProjectSlot());
        assertEquals(3, a.getDataProvider().getGroupCount());
        assertEquals("Second", a.getSupportActionBar().getTitle());

        nav(a, R.id.nav_catalog);
        // A long click opens the row directly: slot 0 returns with its one frame and its image
        // uri, while slot 1's 3 cards stay stored.
        catalogRow(dialog(a, "catalog"), 0).performLongClick();
        TestApp.settle();
        assertEquals(0, Application.getCurrProjectSlot());
        assertEquals(1, a.getDataProvider().getGroupCount());
        assertEquals(Uri.fromFile(png), a.getDataProvider().getGroupItem(0).getGroupImageUri());
        assertEquals(3, cards(1));
        c.pause().stop().destroy();
    }

    @Test
    public void catalogEraseAsksFirstAndSwitchesAwayFromTheErasedProject() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        addFrames(a, 1);
        nav(a, R.id.nav_new_project);
        addFrames(a, 2);
        nav(a, R.id.nav_new_project);
        addFrames(a, 3);

        // Cancel in the confirm dialog erases nothing: 3 projects remain and the open one still
        // shows 3 frames.
        erase(a, 2, R.id.d_cancel_erase_button);
        assertEquals(3, RLMDataBaseManager.scanProjectsCatalog());
        assertEquals(3, a.getDataProvider().getGroupCount());

        // Erasing slot 2, the open project, empties it and switches to slot 0 with its one frame.
        erase(a, 2, R.id.d_erase_button);
        assertTrue(RLMDataBaseManager.isEmptySlot(2));
        assertEquals(2, Application.getProjectsCount());
        assertEquals(0, Application.getCurrProjectSlot());
        assertEquals(1, a.getDataProvider().getGroupCount());
        c.pause().stop().destroy();
    }

    @Test
    public void erasedSlotsAreReusedInSlotOrderAndErasingTheLastLeavesAFreshProject() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        name(a, "P0");
        nav(a, R.id.nav_new_project);
        name(a, "P1");
        nav(a, R.id.nav_new_project);
        addFrames(a, 2);
        name(a, "P2");

        // Erasing P1 in slot 1, not the open one, keeps slot 2 open with its two frames.
        erase(a, 1, R.id.d_erase_button);
        assertEquals(2, Application.getProjectsCount());
        assertEquals(2, Application.getCurrProjectSlot());
        assertEquals(2, a.getDataProvider().getGroupCount());
        // The next new project takes slot 1, the free one below the others, and the catalog lists
        // slots in order: P0, New, P2.
        nav(a, R.id.nav_new_project);
        assertEquals(1, Application.getCurrProjectSlot());
        assertEquals(3, Application.getProjectsCount());
        name(a, "New");
        nav(a, R.id.nav_catalog);
        View d = dialog(a, "catalog");
        String[] names = {"P0", "New", "P2"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) catalogRow(d, i).findViewById(R.id.catalog_item_name)).getText().toString());
        }
        click(d.findViewById(R.id.close_button));

        // Erasing catalog row 0 three times removes every project; afterwards one fresh Untitled
        // project is current, with no frames.
        for (int i = 0; i < 3; i++) erase(a, 0, R.id.d_erase_button);
        assertEquals(1, RLMDataBaseManager.scanProjectsCatalog());
        assertEquals(1, Application.getProjectsCount());
        RLMProjectSlotProperties fresh = RLMDataBaseManager.getSlotByIndex(Application.getCurrProjectSlot());
        assertNotNull(fresh);
        assertEquals("Untitled", fresh.getScenarioName());
        assertEquals(0, a.getDataProvider().getGroupCount());
        c.pause().stop().destroy();
    }

    @Test
    public void cleanProjectAsksThenErasesEveryFrame() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        addFrames(a, 3);
        nav(a, R.id.nav_clean_project);
        // The negative button cancels, keeping all 3 frames.
        click(((AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("erase")).getDialog())
                .getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(3, a.getDataProvider().getGroupCount());

        nav(a, R.id.nav_clean_project);
        // The positive button clears both the list and slot 0's stored cards.
        click(((AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("erase")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, a.getDataProvider().getGroupCount());
        assertEquals(0, cards(0));
        c.pause().stop().destroy();
    }

    @Test
    public void framesAndPropertiesComeBackAfterARestart() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        addFrames(a, 2);
        nav(a, R.id.nav_new_project);
        addFrames(a, 3);
        name(a, "Second");
        // The activity is destroyed and started again; slot 1, the last one open, returns with its
        // 3 frames, its title and author Bo, and slot 0 keeps its 2 cards.
        c.pause().stop().destroy();

        c = TestApp.start();
        a = c.get();
        assertEquals(1, Application.getCurrProjectSlot());
        assertEquals(3, a.getDataProvider().getGroupCount());
        assertEquals("Second", a.getSupportActionBar().getTitle());
        assertEquals("Bo", RLMDataBaseManager.getSlotByIndex(1).getScenarioAuthor());
        assertEquals(2, cards(0));
        c.pause().stop().destroy();
    }

    /** Slot keys of the earlier version (no image stored) and, unless frames is -1, its SQLite table with that many rows. */
    static void legacy(SharedPreferences.Editor e, int slot, String name, int frames) {
        String table = "RSB_old" + slot;
        e.putString("project_name_slot_" + slot, name).putString("table_name_slot_" + slot, table)
                .putString("author_name_slot_" + slot, "Au" + slot).putString("extra_text_slot_" + slot, "Ex" + slot);
        // -1 leaves a slot with keys but no table, whereas 0 would create an empty one.
        if (frames < 0) return;
        DBHelper h = new DBHelper(RuntimeEnvironment.getApplication(), table);
        SQLiteDatabase db = h.getWritableDatabase();
        for (int i = 0; i < frames; i++) {
            ContentValues v = new ContentValues();
            v.put("title", name + " f" + i);
            v.put("imagepath", "");
            v.put("action", "ACTION: a" + i);
            v.put("sound", "SOUND: s");
            v.put("time", "DURATION: 00:02");
            v.put("extra", "EXTRAS: x");
            db.insert("mytable", null, v);
        }
        h.close();
    }

    @Test
    public void legacyProjectsMoveIntoTheSameRealmSlotsWithTheirFrames() {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("RAY_SB_PREFS", 0).edit();
        // Slots 0, 1 and 3 are filled and slot 2 left out; Beta has keys but no table.
        legacy(e, 0, "Alpha", 2);
        legacy(e, 1, "Beta", -1);
        legacy(e, 3, "Gamma", 3);
        // The count is committed before the app starts so start-up finds every key.
        e.putInt("projects_count", 3).commit();
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        // Slot numbers are kept: 3 projects, slot 2 still empty, and slot 3 ends up open with
        // Gamma's 3 frames and title.
        assertEquals(3, RLMDataBaseManager.scanProjectsCatalog());
        assertTrue(RLMDataBaseManager.isEmptySlot(2));
        assertEquals(3, Application.getCurrProjectSlot());
        assertEquals("Gamma", a.getSupportActionBar().getTitle());
        assertEquals(3, a.getDataProvider().getGroupCount());
        assertEquals("Gamma f0", a.getDataProvider().getGroupItem(0).getText());
        RLMProjectSlotProperties alpha = RLMDataBaseManager.getSlotByIndex(0);
        assertEquals("Alpha", alpha.getScenarioName());
        assertEquals("Au0", alpha.getScenarioAuthor());
        assertEquals("Ex0", alpha.getScenarioExtraData());
        // Alpha's second row keeps its title and action text.
        assertEquals("Alpha f1", alpha.getCardList().realmGet$cardList().get(1).getTitle());
        assertEquals("ACTION: a1", alpha.getCardList().realmGet$cardList().get(1).getAction());
        assertEquals("Beta", RLMDataBaseManager.getSlotByIndex(1).getScenarioName());
        // Beta, with no table, is migrated by name with no cards.
        assertEquals(0, cards(1));
        assertEquals(3, cards(3));
        assertEquals(0, ShadowToast.shownToastCount()); // a slot without an image is no unreadable image
        c.pause().stop().destroy();
    }
}
