/*
 * Robolectric tests that start the app and drive its cloud dialog. They cover the traffic
 * counters, saving a storyboard to a link and sharing it, loading a link into a new slot, and the
 * daily frame limit. They also cover opening the dialog from a browsable VIEW intent and the plan
 * buttons before and after billing reports an owned plan. Helpers from TestApp and
 * ProjectsJobsTest start the activity, choose drawer items, find dialogs and add frames, and each
 * test tears its activity down at the end.
 */
package net.galdero.dev.raystoryboard;

import static net.galdero.dev.raystoryboard.ProjectsJobsTest.addFrames;
import static net.galdero.dev.raystoryboard.ProjectsJobsTest.cards;
import static net.galdero.dev.raystoryboard.TestApp.click;
import static net.galdero.dev.raystoryboard.ProjectsJobsTest.dialog;
import static net.galdero.dev.raystoryboard.TestApp.nav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Set;

import inapppurchases.IabHelper;
import net.galdero.dev.raystoryboard.utils.RLMDataBaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The cloud jobs driven from the started app: the cloud menu, save and share, load, plans and billing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudJobsTest {

    /**
     * The tag used to find the cloud dialog's fragment.
     */
    static final String CLOUD = MainActivity.FRAGMENT_TAG_CLOUD_FRAGMENT;

    /**
     * The owned plan is cleared after every test, because the buying test sets one and the next
     * test must start on the free plan.
     */
    @After
    public void unpaid() {
        IabHelper.setOwnedSkuForTest(null);
    }

    /**
     * Opens the cloud dialog from the drawer and returns its view.
     */
    static View menu(MainActivity a) {
        nav(a, R.id.nav_cloud);
        return dialog(a, CLOUD);
    }

    static String text(View d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Fills in the link and presses load. The outcome is read from the latest toast and from the
     * application's slot counters.
     */
    static void load(View d, String link) {
        ((EditText) d.findViewById(R.id.to_load_url)).setText(link);
        click(d.findViewById(R.id.cloud_load_button));
    }

    @Test
    public void menuShowsTrafficOpensPlansTogglesPolicyAndCloses() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        View d = menu(a);
        // On the free plan, both traffic lines show 20 frames a day with all 20 left.
        assertEquals(a.getString(R.string.cloud_menu_traffic, 20, 20), text(d, R.id.tariff_plans_specific_save));
        assertEquals(text(d, R.id.tariff_plans_specific_save), text(d, R.id.tariff_plans_specific_load));
        // Each tap on the policy button switches the policy text between visible and gone.
        click(d.findViewById(R.id.policy_info));
        assertEquals(View.VISIBLE, d.findViewById(R.id.policy_text).getVisibility());
        click(d.findViewById(R.id.policy_info));
        assertEquals(View.GONE, d.findViewById(R.id.policy_text).getVisibility());
        // Either plans button opens the plans dialog, and its OK button removes it.
        click(d.findViewById(R.id.load_tariffs_info_button));
        click(dialog(a, MainActivity.FRAGMENT_TAG_CLOUD_PLANS).findViewById(R.id.cloud_plans_ok_button));
        assertNull(a.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_CLOUD_PLANS));
        click(d.findViewById(R.id.save_tariffs_info_button));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_CLOUD_PLANS));
        // The OK button removes the cloud fragment.
        click(d.findViewById(R.id.cloud_ok_button));
        assertNull(a.getSupportFragmentManager().findFragmentByTag(CLOUD));
        c.pause().stop().destroy();
    }

    @Test
    public void savedLinkIsSharedAndLoadsIntoANewProject() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        // Three frames are added, so the save below spends 3 of the 20 daily frames.
        addFrames(a, 3);
        ProjectsJobsTest.name(a, "Chase");
        // A 64 by 36 red PNG gives every frame an image, so the loaded images can later be checked
        // by color.
        File png = new File(a.getFilesDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (int i = 0; i < 3; i++) {
            // Child 1 of each frame gets its own text, which is checked again after loading.
            a.onTextEntered(i, 1, "ACTION: a" + i);
            a.getDataProvider().putGroupImageUri(i, Uri.fromFile(png));
        }
        View d = menu(a);
        click(d.findViewById(R.id.cloud_save_button));
        // After saving, the link group appears with an RSB_ link made of two six-digit groups and
        // four word characters.
        assertEquals(View.VISIBLE, d.findViewById(R.id.saved_link_group).getVisibility());
        String link = text(d, R.id.saved_url);
        assertTrue(link, link.matches("http://storyboard\\.example/raystoryboard/RSB_\\d{6}_\\d{6}_\\w{4}"));
        // Saving 3 frames leaves 20 − 3 = 17 for the day.
        assertEquals(a.getString(R.string.cloud_menu_traffic, 20, 17), text(d, R.id.tariff_plans_specific_save));
        click(d.findViewById(R.id.share_link_button));
        // Sharing starts a chooser whose wrapped SEND intent carries the link as its text.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));

        // A link of the wrong form is refused with a toast, and the current project stays in slot
        // 0.
        load(d, "storyboard.example/raystoryboard/x");
        assertEquals("The link is not correct.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Application.getCurrProjectSlot());

        // A good link loads into the first empty slot, 1, which becomes current with the saved
        // title, author, three frames and child texts. Slot 0 keeps its own three cards.
        load(d, link);
        assertEquals("Downloading completed.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Application.getCurrProjectSlot());
        assertEquals("Chase", a.getSupportActionBar().getTitle());
        assertEquals("Bo", RLMDataBaseManager.getSlotByIndex(1).getScenarioAuthor());
        assertEquals(3, a.getDataProvider().getGroupCount());
        assertEquals(3, cards(1));
        assertEquals(3, cards(0));
        for (int i = 0; i < 3; i++) assertEquals("ACTION: a" + i, a.getDataProvider().getChildItem(i, 1).getText());
        // Loading spends three more frames: 17 − 3 = 14.
        assertEquals(a.getString(R.string.cloud_menu_traffic, 20, 14), text(d, R.id.tariff_plans_specific_load));
        // The scanner's callback attaches each image to its card; this host never calls it, so the JPEGs are checked.
        Set<String> jpegs = ShadowMediaScannerConnection.getSavedPaths();
        // One JPEG is written per frame into the folder named after slot 1's database name, and
        // the pixel at each image's center must still be red.
        assertEquals(3, jpegs.size());
        for (String path : jpegs) {
            assertTrue(path, path.contains("/RayStoryBoard/" + RLMDataBaseManager.getSlotByIndex(1).getDBName() + "/"));
            byte[] jpeg = Files.readAllBytes(new File(path).toPath());
            int p = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(32, 18);
            assertTrue(Color.red(p) > 240 && Color.green(p) < 16);
        }

        // A well-formed link with another prefix finds no storyboard. No project is added, and
        // slot 1 stays current with its frames.
        load(d, link.replace("RSB", "XYZ"));
        assertEquals("There is no storyboard at this link", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Application.getProjectsCount());
        assertEquals(1, Application.getCurrProjectSlot());
        assertEquals(3, a.getDataProvider().getGroupCount());
        // Four new projects fill slots 2 to 5. Loading then finds no empty slot, shows the upgrade
        // toast and leaves the empty project in slot 5 current.
        for (int i = 0; i < 4; i++) nav(a, R.id.nav_new_project);
        load(d, link);
        assertEquals("No room. Upgrade to Pro version to double number of projects", ShadowToast.getTextOfLatestToast());
        assertEquals(5, Application.getCurrProjectSlot());
        assertEquals(0, a.getDataProvider().getGroupCount());
        c.pause().stop().destroy();
    }

    @Test
    public void saveOverTheDailyLimitIsRefused() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        addFrames(a, 3);
        // With 18 frames spent, only 2 are left, fewer than the 3 the save needs. The toast shows
        // 3 and 2, no link appears and the count stays at 18.
        Application.addFramesTrafficCount(18);
        View d = menu(a);
        click(d.findViewById(R.id.cloud_save_button));
        assertEquals(a.getString(R.string.cloud_menu_over_limit, 3, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, d.findViewById(R.id.saved_link_group).getVisibility());
        assertEquals(18, Application.getFrameTrafficCount());
        c.pause().stop().destroy();
    }

    @Test
    public void aViewIntentOpensTheMenuWithItsLink() {
        String link = "http://storyboard.example/raystoryboard/RSB_1";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        TestApp.start().pause().stop().destroy();
        // The manifest must send a browsable VIEW intent for the link to MainActivity.
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // When started with that intent, the activity opens the cloud dialog with the link already
        // in the load field.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, view).setup();
        TestApp.settle();
        assertEquals(link, text(dialog(c.get(), CLOUD), R.id.to_load_url));
        click(dialog(c.get(), CLOUD).findViewById(R.id.cloud_ok_button));

        // the system pauses a resumed single-top activity to hand it a new intent
        c.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/x"))).resume();
        TestApp.settle();
        // A VIEW intent for another host does not open the cloud dialog.
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag(CLOUD));
        // Passing the same link again reopens the dialog with it filled in.
        c.pause().newIntent(view).resume();
        TestApp.settle();
        assertEquals(link, text(dialog(c.get(), CLOUD), R.id.to_load_url));
        c.pause().stop().destroy();
    }

    @Test
    public void buyingStaysFreeUntilTheStoreReportsAnOwnedPlan() {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        click(menu(a).findViewById(R.id.save_tariffs_info_button));
        View p = dialog(a, MainActivity.FRAGMENT_TAG_CLOUD_PLANS);
        assertEquals("Standard plan - 100 frames / day", text(p, R.id.standard_plan_specs));
        assertEquals("Ultimate plan - 1000 frames / day", text(p, R.id.ultimate_plan_specs));
        // With no owned plan, a buy tap shows no toast and the plan stays at 0. The free button
        // stays on, and the low-resolution note stays visible.
        click(p.findViewById(R.id.button_1));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, Application.getCloudTariffPlan());
        assertEquals("on", text(p, R.id.button_0));
        assertEquals("buy", text(p, R.id.button_1));
        assertEquals(View.VISIBLE, p.findViewById(R.id.low_res_note).getVisibility());
        c.pause().stop().destroy();

        // After billing reports the advanced plan as owned, a fresh start stores 10 as the plan
        // value.
        IabHelper.setOwnedSkuForTest(RuntimeEnvironment.getApplication().getString(R.string.cloud_plan_advanced_ID));
        c = TestApp.start();
        a = c.get();
        assertEquals(10, Application.getCloudTariffPlan());
        View d = menu(a);
        click(d.findViewById(R.id.load_tariffs_info_button));
        p = dialog(a, MainActivity.FRAGMENT_TAG_CLOUD_PLANS);
        String[] states = {"off", "buy", "on", "buy"};
        // Buttons are found by their index tag: the free plan reads off, the advanced plan reads
        // on, and the other two read buy.
        for (int i = 0; i < 4; i++) assertEquals(states[i], ((Button) p.findViewWithTag("" + i)).getText().toString());
        assertEquals(View.GONE, p.findViewById(R.id.low_res_note).getVisibility());
        // The traffic line now shows the advanced plan's 300 frames, with all 300 left.
        assertEquals(a.getString(R.string.cloud_menu_traffic, 300, 300), text(d, R.id.tariff_plans_specific_save));
        c.pause().stop().destroy();
    }
}
