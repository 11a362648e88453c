/*
 * Starts the app from an empty install and checks the first project it makes and the empty main
 * screen. It saves two screenshots, then starts the app again to see that the project is found,
 * not made anew. Native graphics and fixed screen qualifiers make the drawn pixels real and the
 * screenshots the same size on every run.
 */
package net.galdero.dev.raystoryboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;

import net.galdero.dev.raystoryboard.utils.RLMDataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the app as a new user sees it. Run alone it is also the start command of the README:
 * it leaves target/screen-start.png and target/screen-drawer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    /**
     * Draws the whole window, decor included, into a bitmap of its laid-out size and writes it as
     * PNG. The target folder must already exist, or FileOutputStream throws, and the quality of
     * 100 has no effect for PNG.
     */
    static void screenshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void freshInstallCreatesUntitledInSlotZeroAndASecondStartFindsIt() throws Exception {
        ActivityController<MainActivity> controller = TestApp.start();
        MainActivity activity = controller.get();

        assertEquals(0, Application.getCurrProjectSlot());
        assertEquals("Untitled", RLMDataBaseManager.getSlotByIndex(0).getScenarioName());
        // One project is in the catalog after the first start: the one made in slot 0.
        assertEquals(1, RLMDataBaseManager.scanProjectsCatalog());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.list_recycler_view);
        assertNotNull(list);
        // A new project has no frames yet.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(8, ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().size());
        // The ad container holds at least one view once the app has started.
        assertTrue(((RelativeLayout) activity.findViewById(R.id.ad_parent)).getChildCount() > 0);
        screenshot(activity, "screen-start.png");
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout))
                .openDrawer(androidx.core.view.GravityCompat.START);
        // A second of looper time lets the drawer finish opening before the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        screenshot(activity, "screen-drawer.png");
        controller.pause().stop().destroy();

        // Started again on the same storage, the app finds the slot 0 project and still counts
        // one, so no second Untitled is made.
        MainActivity second = TestApp.start().get();
        assertEquals(0, Application.getCurrProjectSlot());
        assertEquals(1, RLMDataBaseManager.scanProjectsCatalog());
        assertEquals(1, Application.getProjectsCount());
        assertNotNull(second.getDataProvider());
    }
}
