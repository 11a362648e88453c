package net.galdero.dev.raystoryboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.io.FileOutputStream;

import net.galdero.dev.raystoryboard.utils.RLMDataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProjectsJobsTest {

    static void shot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/projects-shots/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void nav(MainActivity a, int id) {
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id));
        TestApp.settle();
    }

    static void addFrames(MainActivity a, int n) {
        for (int i = 0; i < n; i++) a.findViewById(R.id.fab).performClick();
        TestApp.settle();
    }

    static View dialogView(MainActivity a, String tag) {
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    @Test
    public void newProjectTakesFirstFreeSlotUntilAllAreTaken() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        addFrames(a, 2);
        nav(a, R.id.nav_new_project);
        assertEquals(1, Application.getCurrProjectSlot());
        assertEquals(0, a.getDataProvider().getGroupCount());
        assertEquals(2, RLMDataBaseManager.getSlotByIndex(0).getCardList().realmGet$cardList().size());
        assertEquals("Untitled", RLMDataBaseManager.getSlotByIndex(1).getScenarioName());
        for (int i = 0; i < 4; i++) nav(a, R.id.nav_new_project);
        assertEquals(6, RLMDataBaseManager.scanProjectsCatalog());
        nav(a, R.id.nav_new_project);
        assertEquals(6, RLMDataBaseManager.scanProjectsCatalog());
        assertEquals(5, Application.getCurrProjectSlot());
        assertEquals("No room. Upgrade to Pro version to double number of projects", ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
    }

    @Test
    public void propertiesDialogStoresNameAuthorAndDetails() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        nav(a, R.id.nav_info);
        View d = dialogView(a, "enter");
        shot(d, "props.png");
        assertEquals("Untitled", ((EditText) d.findViewById(R.id.sc_name_edit)).getText().toString());
        ((EditText) d.findViewById(R.id.sc_name_edit)).setText("Chase");
        ((EditText) d.findViewById(R.id.sc_author_edit)).setText("Ann");
        ((EditText) d.findViewById(R.id.sc_extra_edit)).setText("Night");
        d.findViewById(R.id.ok_button).performClick();
        TestApp.settle();
        assertEquals("Chase", a.getSupportActionBar().getTitle());
        assertEquals("Ann", RLMDataBaseManager.getSlotByIndex(0).getScenarioAuthor());
        assertEquals("Night", RLMDataBaseManager.getSlotByIndex(0).getScenarioExtraData());
        shot(a.getWindow().getDecorView(), "props-after.png");
        c.pause().stop().destroy();
    }

    @Test
    public void catalogListsSelectsOpensAndErases() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        addFrames(a, 1);
        nav(a, R.id.nav_new_project);
        addFrames(a, 3);
        nav(a, R.id.nav_new_project);
        nav(a, R.id.nav_catalog);
        View d = dialogView(a, "catalog");
        RecyclerView list = d.findViewById(R.id.projects_catalog_recycler_list_view);
        shot(d, "catalog.png");
        assertEquals(3, list.getAdapter().getItemCount());
        assertFalse(d.findViewById(R.id.open_button).isEnabled());
        list.getChildAt(1).performClick();
        TestApp.settle();
        assertTrue(d.findViewById(R.id.open_button).isEnabled());
        shot(d, "catalog-selected.png");
        d.findViewById(R.id.open_button).performClick();
        TestApp.settle();
        assertEquals(1, Application.getCurrProjectSlot());
        assertEquals(3, a.getDataProvider().getGroupCount());

        nav(a, R.id.nav_catalog);
        d = dialogView(a, "catalog");
        list = d.findViewById(R.id.projects_catalog_recycler_list_view);
        list.getChildAt(0).performLongClick();
        TestApp.settle();
        assertEquals(0, Application.getCurrProjectSlot());
        assertEquals(1, a.getDataProvider().getGroupCount());

        nav(a, R.id.nav_catalog);
        d = dialogView(a, "catalog");
        list = d.findViewById(R.id.projects_catalog_recycler_list_view);
        list.getChildAt(0).performClick();
        d.findViewById(R.id.erase_button).performClick();
        TestApp.settle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        shot(confirm.getWindow().getDecorView(), "confirm.png");
        confirm.findViewById(R.id.d_erase_button).performClick();
        TestApp.settle();
        assertEquals(2, RLMDataBaseManager.scanProjectsCatalog());
        assertEquals(1, Application.getCurrProjectSlot());
        assertEquals(3, a.getDataProvider().getGroupCount());
        assertEquals(2, list.getAdapter().getItemCount());
        c.pause().stop().destroy();
    }

    @Test
    public void cleanProjectErasesEveryFrame() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        addFrames(a, 3);
        nav(a, R.id.nav_clean_project);
        AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("erase")).getDialog();
        shot(d.getWindow().getDecorView(), "clean.png");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        assertEquals(0, a.getDataProvider().getGroupCount());
        assertEquals(0, RLMDataBaseManager.getSlotByIndex(0).getCardList().realmGet$cardList().size());
        c.pause().stop().destroy();
    }

    @Test
    public void framesAndPropertiesComeBackAfterRestart() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        addFrames(a, 2);
        nav(a, R.id.nav_new_project);
        addFrames(a, 3);
        android.os.Bundle b = new android.os.Bundle();
        b.putString("name", "Second");
        b.putString("author", "Bo");
        b.putString("extra", "x");
        a.onFinishPropertiesDialog(b);
        c.pause().stop().destroy();

        c = TestApp.start();
        a = c.get();
        shot(a.getWindow().getDecorView(), "restart.png");
        assertEquals(1, Application.getCurrProjectSlot());
        assertEquals(3, a.getDataProvider().getGroupCount());
        assertEquals("Second", a.getSupportActionBar().getTitle());
        assertEquals(2, RLMDataBaseManager.getSlotByIndex(0).getCardList().realmGet$cardList().size());
        c.pause().stop().destroy();
    }

    static void legacy(android.content.SharedPreferences.Editor e, int slot, String name, int frames) {
        String table = "RSB_old" + slot;
        e.putString("project_name_slot_" + slot, name).putString("table_name_slot_" + slot, table)
                .putString("author_name_slot_" + slot, "Au" + slot).putString("extra_text_slot_" + slot, "Ex" + slot)
                .putString("avatar_uri_slot_" + slot, "");
        if (frames < 0) return;
        net.galdero.dev.raystoryboard.utils.DBHelper h =
                new net.galdero.dev.raystoryboard.utils.DBHelper(org.robolectric.RuntimeEnvironment.getApplication(), table);
        android.database.sqlite.SQLiteDatabase db = h.getWritableDatabase();
        for (int i = 0; i < frames; i++) {
            android.content.ContentValues v = new android.content.ContentValues();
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
    public void legacyProjectsMoveIntoTheSameRealmSlots() throws Exception {
        android.content.SharedPreferences.Editor e = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("RAY_SB_PREFS", 0).edit();
        legacy(e, 0, "Alpha", 2);
        legacy(e, 1, "Beta", -1);
        legacy(e, 3, "Gamma", 3);
        e.putInt("projects_count", 3).commit();
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        shot(a.getWindow().getDecorView(), "migrated.png");
        assertEquals(3, RLMDataBaseManager.scanProjectsCatalog());
        assertEquals(3, Application.getCurrProjectSlot());
        assertEquals(3, a.getDataProvider().getGroupCount());
        assertEquals("Gamma f0", a.getDataProvider().getGroupItem(0).getText());
        assertEquals("Alpha", RLMDataBaseManager.getSlotByIndex(0).getScenarioName());
        assertEquals("Au0", RLMDataBaseManager.getSlotByIndex(0).getScenarioAuthor());
        assertEquals("Alpha f1", RLMDataBaseManager.getSlotByIndex(0).getCardList().realmGet$cardList().get(1).getTitle());
        assertEquals(0, RLMDataBaseManager.getSlotByIndex(1).getCardList().realmGet$cardList().size());
        assertEquals(3, RLMDataBaseManager.getSlotByIndex(3).getCardList().realmGet$cardList().size());
        c.pause().stop().destroy();
    }
}
