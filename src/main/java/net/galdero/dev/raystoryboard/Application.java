/*
 * Keeps app-wide state behind static accessors. Most settings live in one private
 * SharedPreferences store opened in onCreate, while two finger-paint bitmaps are held only in
 * memory. The cloud plan, its confirmation time and the daily frame counter work together: the
 * plan code sets the daily frame limit through CloudManager.planTable, and a nonzero plan not
 * confirmed for seven days drops back to 0. Each checked traffic call first resets the counter
 * when the day of month changes. Every preference accessor needs onCreate or setSharedPreferences
 * to have run first.
 */
package net.galdero.dev.raystoryboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;
import java.util.Date;

import net.galdero.dev.raystoryboard.utils.CloudManager;
import net.galdero.dev.raystoryboard.utils.MessagesUtils;
import net.galdero.dev.raystoryboard.utils.MyDebugger;

public class Application extends android.app.Application {

    /**
     * Set to the application context in onCreate; null before that.
     */
    public static Context mContext;
    public static final FirebaseFirestore firestoreDB = FirebaseFirestore.getInstance();
    /**
     * Shared by every accessor below; the traffic methods throw IllegalStateException while it is
     * null, and the others dereference it directly.
     */
    private static SharedPreferences preferences;
    /**
     * Returned by getCurrProjectSlot when no slot has ever been stored.
     */
    public static final int NO_PROJECT_SLOT_RLM_NEVER_USED = -1;
    private static final String KEY_CURR_PROJECT_SLOT = "curr_project_slot";
    private static final String KEY_PROJECTS_COUNT = "projects_count";
    private static final String KEY_FINGER_PAINT_COLOR = "finger_paint_color";
    private static final String KEY_FINGER_BRUSH_WIDTH = "finger_paint_width";
    /**
     * Held only in static memory and never written to preferences, so both bitmaps are gone when
     * the process ends.
     */
    private static Bitmap bitmapForFingerPaint = null;
    private static Bitmap drawnBitmapForFingerPaint = null;
    private static String KEY_CLOUD_TARIFF_PLAN = "cloud_tariff_plan_key";
    private static final String KEY_LAST_PLAN_CONFIRMED_TIME = "last_last_time_cloud_tariff_plan_confirmed";

    /**
     * 24 h × 60 min × 60 s × 1000 ms; used for the seven-day plan expiry.
     */
    private static final long DAY_IN_MILLIS = 86400000;
    public static String KEY_FRAME_TRAFFIC_COUNT = "frame_traffic_count_key";
    public static String KEY_LAST_ACTIVE_DAY = "last_active_day_key";

    private static final String KEY_IMAGE_ENTRY_METHOD = "image_entry_method";
    public static final String KEY_IMAGE_ENTRY_METHOD_UNKNOWN = "image_entry_method_unknown";

    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // Opening the store here is what makes the static accessors usable; until then preferences
        // is null.
        preferences = getSharedPreferences("RAY_SB_PREFS", MODE_PRIVATE);
    }

    /**
     * Replaces the store that every accessor reads and writes from then on.
     */
    public static void setSharedPreferences(SharedPreferences pref) {
        preferences = pref;
    }

    public static int getCurrProjectSlot() {
        return preferences.getInt(KEY_CURR_PROJECT_SLOT, NO_PROJECT_SLOT_RLM_NEVER_USED);
    }

    public static void setCurrProjectSlot(int slot) {
        MyDebugger.snackbar("current project slot set = " + slot);
        // commit() writes synchronously on the calling thread; its boolean result is ignored.
        preferences.edit().putInt(KEY_CURR_PROJECT_SLOT, slot).commit();
    }

    public static String getImageEntryMethod() {
        return preferences.getString(KEY_IMAGE_ENTRY_METHOD, KEY_IMAGE_ENTRY_METHOD_UNKNOWN);
    }

    public static void setImageEntryMethod(String method) {
        preferences.edit().putString(KEY_IMAGE_ENTRY_METHOD, method).commit();
    }


    public static void setBitmapForFingerPaint(Bitmap bitmap) {
        bitmapForFingerPaint = bitmap;
    }

    public static Bitmap getBitmapForFingerPaint() {
        return bitmapForFingerPaint;
    }

    public static void setDrawnBitmapForFingerPaint(Bitmap bitmap) {
        drawnBitmapForFingerPaint = bitmap;
    }

    public static Bitmap getDrawnBitmapForFingerPaint()  {
        return drawnBitmapForFingerPaint;
    }



    public static int getProjectsCount() {
        return preferences.getInt(KEY_PROJECTS_COUNT, 0); //returns 0 if first time
    }

    public static void setProjectsCount(int projectsCount) {
        preferences.edit().putInt(KEY_PROJECTS_COUNT, projectsCount).commit();
    }

    public static int getFingerPaintColor() {
        return preferences.getInt(KEY_FINGER_PAINT_COLOR, Color.RED); //returns RED if first time
    }

    public static void setFingerPaintColor(int color) {
        preferences.edit().putInt(KEY_FINGER_PAINT_COLOR, color).commit();
    }

    public static float getFingerPaintWidth() {
        return preferences.getFloat(KEY_FINGER_BRUSH_WIDTH, 50); //returns 50 if first time
    }

    public static void setFingerPaintWidth(float w) {
        preferences.edit().putFloat(KEY_FINGER_BRUSH_WIDTH, w).commit();
    }

    public static void incrementProjectsNumber() {
        int newNumber = getProjectsCount() + 1;
        setProjectsCount(newNumber);
        MyDebugger.snackbar("current project slot incremented = " + newNumber);
    }

    /**
     * No lower bound: decrementing a count of 0 stores -1.
     */
    public static void decrementProjectsNumber() {
        int newNumber = getProjectsCount() - 1;
        setProjectsCount(newNumber);
        MyDebugger.snackbar("current project slot decremented = " + newNumber);
    }


    public static long getLastTariffConfirmedTime() {
        return preferences.getLong(KEY_LAST_PLAN_CONFIRMED_TIME, 0); //returns 0
    }

    public static void setLastTariffConfirmedTimeAsNow() {
        preferences.edit().putLong(KEY_LAST_PLAN_CONFIRMED_TIME, new Date().getTime()).commit();
    }

    /**
     * Reads the stored plan code and drops it to 0 when more than seven days have passed since the
     * last confirmation.
     */
    public static int getCloudTariffPlan() { //возвращает 0 если еще ни ра не подключался к инету и не проверил
        int plan = preferences.getInt(KEY_CLOUD_TARIFF_PLAN, 0);
        // Elapsed milliseconds since the last confirmation; with no time stored the subtrahend is
        // 0, so this is the full current epoch time.
        long timeRemaining = new Date().getTime() - getLastTariffConfirmedTime();
        // 7 × 86,400,000 = 604,800,000 ms. A plan of 0 is left as is, so the user message appears
        // only when a nonzero code expires.
        if (timeRemaining > 7*DAY_IN_MILLIS) {
            if (plan != 0) {
                MessagesUtils.messageToUser("You need internet to confirm your Cloud plan");
                // Storing 0 through setCloudTariffPlan also stamps the confirmation time as now.
                setCloudTariffPlan(0);
                return 0;
            }

        }
        return plan;
    }

    /**
     * Accepts codes 0 to 111 and throws IllegalArgumentException outside that range; malformed
     * codes inside it are rejected later by getFrameTrafficLimit.
     */
    public static void setCloudTariffPlan(int plan_int) {
        if (plan_int < 0 || plan_int > 111)
            throw new IllegalArgumentException("ERROR: wrong cloud plan");
        // Stamping the time on every store is what restarts the seven-day window checked in
        // getCloudTariffPlan.
        setLastTariffConfirmedTimeAsNow();
        preferences.edit().putInt(KEY_CLOUD_TARIFF_PLAN, plan_int).commit();
    }


    private static int getLastActiveDay() {
        return preferences.getInt(KEY_LAST_ACTIVE_DAY, 0); //returns 0
    }

    private static void setLastActiveDay(int day) {
        preferences.edit().putInt(KEY_LAST_ACTIVE_DAY, day).commit();
    }

    /**
     * Zeroes the frame counter whenever the stored day differs from today's day of month.
     */
    private static void checkIfNewDayHasCome() {
        if (preferences == null) {
            throw new IllegalStateException("ERROR: cannot calculate traffic - 1");
        }
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The stored default 0 is never a day of month (1–31), so the very first call resets the
        // counter and records the day.
        if (currentDay != getLastActiveDay()) {
            setFrameTrafficCount(0);
            setLastActiveDay(currentDay);
        }
    }

    public static boolean isFramesLimitReached() {
        if (preferences == null) {
            throw new IllegalStateException("ERROR: cannot calculate traffic - 2");
        }
        checkIfNewDayHasCome();
        // Reached means count ≥ limit, so a count equal to the limit already blocks.
        return (getFrameTrafficCount() >= getFrameTrafficLimit());

    }

    /**
     * Decodes the plan as decimal digits: hundreds for planTable entry 3, tens for entry 2, units
     * for entry 1, summing the second value of each present entry.
     */
    public static int getFrameTrafficLimit() { //all in frames per 24 hours
        int complexPlan = Application.getCloudTariffPlan();
        int planInt = 0;
        if (complexPlan == 0) {
            return CloudManager.planTable.get(0).second;
        }
        // Example 110: above 11 and at least 100, so add entry 3 and leave 10; then above 1 and at
        // least 10, so add entry 2 and leave 0; the units step adds nothing. Codes 12–99, 2–9 and
        // 102–109 throw IllegalArgumentException.
        if (complexPlan > 11) { //скорее всего подключено одновременно два + или больше
            if (complexPlan < 100) {
                throw new IllegalArgumentException("Wrong complex tariff plan");
            }
            planInt += CloudManager.planTable.get(3).second;
            complexPlan -= 100;
        }
        if (complexPlan > 1) {
            if (complexPlan < 10) {
                throw new IllegalArgumentException("Wrong complex tariff plan");
            }
            planInt += CloudManager.planTable.get(2).second;
            complexPlan -= 10;
        }
        if (complexPlan == 1) {
            planInt += CloudManager.planTable.get(1).second;
        }

        return planInt;

    }

    public static void addFramesTrafficCount(int framesNum) {
        if (preferences == null) {
            throw new IllegalStateException("ERROR: cannot calculate traffic - 3");
        }
        // The day check runs first, so frames from a new day are added to a zeroed counter rather
        // than to yesterday's total.
        checkIfNewDayHasCome();
        setFrameTrafficCount(getFrameTrafficCount() + framesNum);
    }

    public static int getLeftFramesTrafficCount() {
        if (preferences == null) {
            throw new IllegalStateException("ERROR: cannot calculate traffic - 4");
        }
        checkIfNewDayHasCome();
        // Returning 0 here keeps the result from going negative when the count overshot the limit:
        // limit 50 and count 60 give 0, not -10.
        if (isFramesLimitReached()) {
            return 0;
        } else {
            return getFrameTrafficLimit() - getFrameTrafficCount();
        }
    }

    /**
     * Read without the day check, so it may still show the previous day's total until one of the
     * checked methods runs.
     */
    public static int getFrameTrafficCount() {
        return preferences.getInt(KEY_FRAME_TRAFFIC_COUNT, 0); //returns 0 if first time
    }

    private static void setFrameTrafficCount(int count) {
        preferences.edit().putInt(KEY_FRAME_TRAFFIC_COUNT, count).commit();


    }

}
