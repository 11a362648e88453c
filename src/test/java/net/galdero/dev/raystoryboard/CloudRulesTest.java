/*
 * Tests the cloud rules directly through the static Application and CloudManager calls and the
 * app's shared preferences. The tests cover how a plan code sets the daily frame limit, how the
 * daily traffic count clamps and resets, when an unconfirmed paid plan falls back to free, and how
 * a link yields its project id. The expiry and link tests start MainActivity first, because those
 * two paths report to the user through a toast.
 */
package net.galdero.dev.raystoryboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import net.galdero.dev.raystoryboard.utils.CloudManager;
import net.galdero.dev.raystoryboard.utils.FileSystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The rules the cloud jobs rest on: the plan code and its limits, the daily traffic, the plan's expiry, links. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

    /**
     * Opens the app's preferences file under MainActivity.RAY_SB_PREFS_TAG in private mode, so a
     * test can read or overwrite the keys the app itself keeps.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.RAY_SB_PREFS_TAG, 0);
    }

    /**
     * Passes only if the runnable throws IllegalArgumentException. fail() raises an
     * AssertionError, which the catch does not take, so a call that returns normally fails the
     * test, and any other exception propagates unchanged.
     */
    static void assertThrows(Runnable r) {
        try {
            r.run();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void planCodeDigitsTurnPlansOnAndAddTheirLimits() {
        // Each decimal digit of a code switches on one plan: ones for standard, tens for advanced,
        // hundreds for ultimate.
        int[] codes = {0, 1, 10, 11, 100, 101, 110, 111};
        // The limits of the active plans add up: 111 gives 100 + 300 + 1000 = 1400, and only the
        // code 0 gets the free limit of 20.
        int[] limits = {20, 100, 300, 400, 1000, 1100, 1300, 1400};
        for (int i = 0; i < codes.length; i++) {
            Application.setCloudTariffPlan(codes[i]);
            assertEquals(limits[i], Application.getFrameTrafficLimit());
            assertEquals(codes[i] % 10 == 1, CloudManager.isStandardPlanActive(codes[i]));
            assertEquals(codes[i] / 10 % 10 == 1, CloudManager.isAdvancedPlanActive(codes[i]));
            assertEquals(codes[i] >= 100, CloudManager.isUltimatePlanActive(codes[i]));
        }
        // The setter rejects a digit of 2 and a negative code.
        assertThrows(() -> Application.setCloudTariffPlan(112));
        assertThrows(() -> Application.setCloudTariffPlan(-1));
        // The setter accepts 5 and 50, but the limit getter then rejects them.
        Application.setCloudTariffPlan(5);
        assertThrows(Application::getFrameTrafficLimit);
        Application.setCloudTariffPlan(50);
        assertThrows(Application::getFrameTrafficLimit);
    }

    @Test
    public void trafficCountStopsAtTheLimitAndStartsAgainOnANewDay() {
        // With the free limit of 20, using 15 frames leaves 5. Adding 10 more records 25 frames,
        // but the frames left stop at 0 instead of going to -5.
        Application.addFramesTrafficCount(15);
        assertEquals(5, Application.getLeftFramesTrafficCount());
        Application.addFramesTrafficCount(10);
        assertEquals(25, Application.getFrameTrafficCount());
        assertEquals(0, Application.getLeftFramesTrafficCount());
        int today = prefs().getInt(Application.KEY_LAST_ACTIVE_DAY, 0);
        // For any non-negative day n, n % 28 + 1 differs from n. The next read therefore sees a
        // different stored day, resets the count to 0 and leaves the full 20 frames.
        prefs().edit().putInt(Application.KEY_LAST_ACTIVE_DAY, today % 28 + 1).commit();
        assertEquals(20, Application.getLeftFramesTrafficCount());
        assertEquals(0, Application.getFrameTrafficCount());
    }

    @Test
    public void aPaidPlanDropsToFreeWhenNotConfirmedForSevenDays() {
        ActivityController<MainActivity> c = TestApp.start();
        Application.setCloudTariffPlan(11);
        long day = 86400000L;
        // A confirmation six days old keeps plan 11, and one eight days old is past the seven-day
        // limit.
        prefs().edit().putLong("last_last_time_cloud_tariff_plan_confirmed", System.currentTimeMillis() - 6 * day).commit();
        assertEquals(11, Application.getCloudTariffPlan());
        prefs().edit().putLong("last_last_time_cloud_tariff_plan_confirmed", System.currentTimeMillis() - 8 * day).commit();
        // Reading the plan is the step that drops it to free; the toast only shows after the
        // looper settles.
        assertEquals(0, Application.getCloudTariffPlan());
        TestApp.settle();
        assertEquals("You need internet to confirm your Cloud plan", ShadowToast.getTextOfLatestToast());
        assertEquals(20, Application.getFrameTrafficLimit());
        c.pause().stop().destroy();
    }

    @Test
    public void aLinkGivesTheIdAfterTheExactPrefix() {
        ActivityController<MainActivity> c = TestApp.start();
        // parseDBname returns whatever follows the exact authorityAndPath prefix, so the prefix
        // alone gives an empty id. Another host, a bare id or an empty string gives null, and the
        // toast checked afterwards comes from those null cases.
        assertEquals("RSB_1", FileSystemUtils.parseDBname(FileSystemUtils.authorityAndPath + "RSB_1"));
        assertEquals("", FileSystemUtils.parseDBname(FileSystemUtils.authorityAndPath));
        for (String bad : new String[]{"https://storyboard.example/raystoryboard/RSB_1", "RSB_1", ""}) {
            assertNull(FileSystemUtils.parseDBname(bad));
        }
        TestApp.settle();
        assertEquals("The link is not correct.", ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
    }
}
