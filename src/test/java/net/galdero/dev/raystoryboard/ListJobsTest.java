/*
 * Drives the running main screen under Robolectric through its list jobs: adding frames with the
 * button, tapping rows to expand them or edit a field, the text and length dialogs, swipes and
 * drags built from real touch events, and the settings screen. Each test calls start() first,
 * which fills the controller and activity fields that every helper reads. tearDown takes that same
 * controller down, so a test that never called start() would fail there. Rows are addressed by
 * flat adapter position, where an expanded group's five children follow its group row. Shared
 * helpers from ProjectsJobsTest add frames, find dialogs by tag and count the cards stored in slot
 * 0.
 */
package net.galdero.dev.raystoryboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import net.galdero.dev.raystoryboard.data.AbstractExpandableDataProvider;
import net.galdero.dev.raystoryboard.data.RLMStoryboardCard;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The storyboard list driven from the started app: the add button, taps on the rows, the text and
 * length dialogs, swipes and drags with real touch events, and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ListJobsTest {
    /**
     * Controller of the activity under test; start() sets it and the permission test replaces it,
     * so tearDown always destroys the current one.
     */
    private ActivityController<MainActivity> c;
    private MainActivity a;

    /**
     * Runs before every test, so each test starts with paused frames that move only when the main
     * looper is idled.
     */
    @Before
    public void setUp() {
        // Drags and swipes animate on frames; they only move with the test's clock.
        ShadowChoreographer.setPaused(true);
        // A 16 ms frame delay matches the 16 ms step in gesture, so each idle step there lets
        // about one frame run.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @After
    public void tearDown() {
        // Runs after every test, so start() must have set c; the pause, stop, destroy order
        // follows the activity lifecycle.
        c.pause().stop().destroy();
    }

    /**
     * Every other helper reads a, which is why each test begins by calling this.
     */
    void start() {
        c = TestApp.start();
        a = c.get();
    }

    RecyclerView list() {
        return a.findViewById(R.id.list_recycler_view);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so asking
     * for a row off screen ends in a NullPointerException here.
     */
    View row(int flat) {
        return list().findViewHolderForAdapterPosition(flat).itemView;
    }

    /**
     * The cast fails if id names a view that is not a TextView.
     */
    String text(int flat, int id) {
        return ((TextView) row(flat).findViewById(id)).getText().toString();
    }

    /** A tap on the part of the row that slides. */
    void tap(int flat) {
        // The click goes to child 0, the same view whose translation the pin test checks after a
        // swipe.
        TestApp.click(((ViewGroup) row(flat)).getChildAt(0));
    }

    /**
     * Returns the provider's own object, so tests compare identities with assertSame to follow one
     * frame as it moves.
     */
    AbstractExpandableDataProvider.GroupData group(int g) {
        return a.getDataProvider().getGroupItem(g);
    }

    /**
     * Looks the snackbar's text view up in the decor view; with no snackbar shown the lookup gives
     * null and the call throws.
     */
    String snack() {
        return ((TextView) a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text))
                .getText().toString();
    }

    /**
     * The shadow vibrator shows whether the add button's feedback ran, which is how the feedback
     * setting is seen.
     */
    boolean vibrating() {
        return shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** A finger put down at x0, y0 of the list, moved to x1, y1 in ten steps of 16 ms, and lifted. */
    void gesture(float x0, float y0, float x1, float y1) {
        // All events share down time t, as one gesture needs; each later event takes the clock
        // after the looper has moved on.
        long t = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Idling the main looper 16 ms before each move gives the list time to pass touch slop
            // and run drag frames; for a swipe from x 600 to 100 the moves land at 550, 500 and so
            // on down to 100.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            list().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        list().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        // Settling after the lift lets the release animations end before a test reads positions or
        // counts.
        TestApp.settle();
    }

    void swipe(int flat, float x0, float x1) {
        // The y is the row's vertical middle in list coordinates so the finger lands on that row;
        // at 360 dp and xhdpi the list is 720 px wide, so 600 to 100 moves about 500 px left.
        float y = row(flat).getTop() + row(flat).getHeight() / 2f;
        gesture(x0, y, x1, y);
    }

    /** Drags a group row by its frame number (or, off it, by its title) dy pixels down. */
    void drag(int flat, int viewId, float dy) {
        View handle = row(flat).findViewById(viewId);
        // The handle sits inside a parent inside the row, so its x adds the parent's left to its
        // own left plus half its width.
        float x = ((View) handle.getParent()).getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        // The y adds the row's top, the parent's top and the handle's top, then half the handle's
        // height, reaching the handle's centre; gesture then moves straight down by dy.
        float y = row(flat).getTop() + ((View) handle.getParent()).getTop() + handle.getTop() + handle.getHeight() / 2f;
        gesture(x, y, x, y + dy);
    }

    /** Opens Settings from the options menu. */
    ActivityController<SettingsActivity> openSettings() {
        // Selecting the menu item directly, rather than clicking it, still makes MainActivity
        // start Settings for a result.
        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The request code must be SETTINGS_ACTIVITY, since back() answers MainActivity under that
        // code.
        assertEquals(MainActivity.SETTINGS_ACTIVITY, started.requestCode);
        // MainActivity is paused and stopped as Android does when another activity covers it.
        c.pause().stop();
        // Settings is built from the very intent MainActivity sent.
        return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
    }

    /** Leaves Settings with the back key: the result reaches MainActivity as cancelled. */
    void back(ActivityController<SettingsActivity> s) {
        // Settings is destroyed before MainActivity restarts, as a back press leaves them.
        s.pause().stop().destroy();
        c.restart();
        // The result is delivered between restart and resume, the point at which Android hands a
        // result to the returning activity.
        shadowOf(a).receiveResult(s.get().getIntent(), Activity.RESULT_CANCELED, null);
        c.resume();
        TestApp.settle();
    }

    RLMStoryboardCard card(int i) {
        // Reads the stored card i of slot 0, not the on-screen list, so asserting on it checks
        // that a change was written.
        return RLMDataBaseManager.getSlotByIndex(0).getCardList().realmGet$cardList().get(i);
    }

    @Test
    public void addPutsAFrameAfterTheTappedOneOrWithTheSettingOffAtTheEnd() {
        start();
        // Vibration is checked straight after the click, before settle runs.
        a.findViewById(R.id.fab).performClick();
        assertTrue(vibrating());
        TestApp.settle();
        // This adds the second frame; the first came from the click above.
        ProjectsJobsTest.addFrames(a, 1);
        assertEquals("New frame added", snack());
        AbstractExpandableDataProvider.GroupData first = group(0), second = group(1);

        // Expanding frame 0 gives 2 groups plus 5 children, 7 rows; children sit at flats 1 to 5,
        // so the length child, child 3, is at flat 4.
        tap(0);
        assertEquals(7, list().getAdapter().getItemCount());
        assertEquals("DURATION: 00:01", text(4, R.id.list_text));
        // Collapsing leaves frame 0 the last active one, so the next add goes right after it:
        // first stays at 0, the new frame takes 1 and second moves to 2.
        tap(0);
        assertEquals(2, list().getAdapter().getItemCount());
        ProjectsJobsTest.addFrames(a, 1);
        assertSame(first, group(0));
        assertSame(second, group(2));
        assertEquals("Untitled", text(1, R.id.list_title));
        // With all groups collapsed flats equal groups; second, at flat 2, starts at 00:02 after
        // two one-second frames.
        assertEquals("START TIME: 00:02", text(2, R.id.list_time));
        String[] fields = {"IMAGE: ", "ACTION: ", "SOUND: ", "DURATION: 00:01", "EXTRAS: "};
        // A new frame's five children hold only their headers, except the length, which starts at
        // one second.
        for (int i = 0; i < 5; i++) assertEquals(fields[i], a.getDataProvider().getChildItem(1, i).getText());

        // Both settings are changed on the Settings screen and reach MainActivity only through
        // back().
        ActivityController<SettingsActivity> s = openSettings();
        ((CheckBoxPreference) s.get().findPreference("add_new_frame_at_last_active_position")).setChecked(false);
        ((CheckBoxPreference) s.get().findPreference("media_feedback_pref")).setChecked(false);
        back(s);
        // Frame 0 is active again, yet with the setting off the add goes to the end: second stays
        // at 2 and there are 4 frames, all stored.
        tap(0);
        a.findViewById(R.id.fab).performClick();
        assertFalse(vibrating());
        TestApp.settle();
        assertSame(second, group(2));
        assertEquals(4, a.getDataProvider().getGroupCount());
        assertEquals(4, ProjectsJobsTest.cards(0));
    }

    @Test
    public void addWithoutStoragePermissionOnlyWarnsUntilItIsGranted() {
        start();
        ProjectsJobsTest.addFrames(a, 2);
        // The activity is rebuilt after the permission is denied so that its start-up runs without
        // write access.
        c.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        TestApp.settle();
        // Start-up asks for the storage permission and loads none of slot 0's two frames while it
        // is missing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, a.getDataProvider().getGroupCount());
        TestApp.click(a.findViewById(R.id.fab));
        assertEquals("Not enough permissions, change in Settings", snack());
        assertEquals(0, a.getDataProvider().getGroupCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 with a granted result stands for the user's answer; after it the two
        // stored frames load as 2 rows.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestApp.settle();
        assertEquals(2, list().getAdapter().getItemCount());
        ProjectsJobsTest.addFrames(a, 1);
        assertEquals(3, a.getDataProvider().getGroupCount());
    }

    @Test
    public void aTappedFieldIsEditedAndSavedAndAPinnedOneOnlyUnpins() {
        start();
        ProjectsJobsTest.addFrames(a, 2);
        // tap(1) expands frame 1; frame 0 stays collapsed, so frame 1's children take flats 2 to 6
        // and flat 3 is its ACTION child.
        tap(1);
        tap(3);
        View d = ProjectsJobsTest.dialog(a, "dialog");
        EditText edit = d.findViewById(R.id.text_enter_edit);
        assertEquals("ACTION: ", edit.getText().toString());
        edit.setText("ACTION: runs away");
        // OK writes the edit both to the row and to stored card 1.
        TestApp.click(d.findViewById(R.id.text_enter_ok));
        assertEquals("ACTION: runs away", text(3, R.id.list_text));
        assertEquals("ACTION: runs away", card(1).getAction());

        // Flat 4 is frame 1's SOUND child, child 2; a left swipe pins it.
        swipe(4, 600, 100);
        assertTrue(a.getDataProvider().getChildItem(1, 2).isPinnedToSwipeLeft());
        // A tap on a pinned child only unpins it: no text dialog opens, so no fragment has the
        // tag.
        tap(4);
        assertFalse(a.getDataProvider().getChildItem(1, 2).isPinnedToSwipeLeft());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /**
     * Opens the length dialog at flat and picks minutes before seconds; NumberPicker clamps a
     * value below its minimum, so with 0 minutes the seconds, whose lowest value is then 1, turn 0
     * into 1.
     */
    void pickLength(int flat, int minutes, int seconds) {
        tap(flat);
        View d = ProjectsJobsTest.dialog(a, "lengthPicker");
        NumberPicker m = d.findViewById(R.id.length_minutes);
        // The old value is kept so the listener hears the change from old to the new minutes.
        int old = m.getValue();
        m.setValue(minutes);
        // reported as a user's scroll reports it
        if (shadowOf(m).getOnValueChangeListener() != null) shadowOf(m).getOnValueChangeListener().onValueChange(m, old, minutes);
        ((NumberPicker) d.findViewById(R.id.length_seconds)).setValue(seconds);
        TestApp.click(d.findViewById(R.id.length_okButton));
    }

    @Test
    public void aFramesLengthMovesTheStartOfEveryLaterFrame() {
        start();
        ProjectsJobsTest.addFrames(a, 3);
        // Expanding frame 0 puts its length child at flat 4 and frames 1 and 2 at flats 6 and 7.
        tap(0);
        pickLength(4, 1, 30);
        assertEquals("DURATION: 01:30", text(4, R.id.list_text));
        // Frame 0 now lasts 90 s, so frame 1 starts at 01:30 and frame 2, one second later, at
        // 01:31.
        assertEquals("START TIME: 01:30", text(6, R.id.list_time));
        assertEquals("START TIME: 01:31", text(7, R.id.list_time));
        assertEquals("DURATION: 01:30", card(0).getTime());

        // whole minutes can be picked, and kept when the dialog opens again
        pickLength(4, 2, 0);
        assertEquals("DURATION: 02:00", text(4, R.id.list_text));
        // Reopening the dialog shows 0 seconds, so OK without changes keeps the length at a whole
        // two minutes.
        tap(4);
        View d = ProjectsJobsTest.dialog(a, "lengthPicker");
        assertEquals(0, ((NumberPicker) d.findViewById(R.id.length_seconds)).getValue());
        TestApp.click(d.findViewById(R.id.length_okButton));
        assertEquals("DURATION: 02:00", text(4, R.id.list_text));
        // no length of 0:00 can be picked: with no minutes the seconds start at 1
        pickLength(4, 0, 0);
        // The picked 0:00 becomes 00:01, so frame 2 starts at 00:02 again.
        assertEquals("DURATION: 00:01", text(4, R.id.list_text));
        assertEquals("START TIME: 00:02", text(7, R.id.list_time));
    }

    @Test
    public void swipeRightRemovesAFrameAndUndoBringsItBackOnce() {
        start();
        ProjectsJobsTest.addFrames(a, 2);
        AbstractExpandableDataProvider.GroupData removed = group(0);
        // A swipe right from 100 to 650 removes frame 0; the remaining frame is renumbered #1,
        // starts at 00:00 and is the only stored card.
        swipe(0, 100, 650);
        assertEquals(1, a.getDataProvider().getGroupCount());
        assertEquals("Frame removed", snack());
        assertEquals("#1", text(0, R.id.list_number));
        assertEquals("START TIME: 00:00", text(0, R.id.list_time));
        assertEquals(1, ProjectsJobsTest.cards(0));

        // The action view is kept in a local so the same button can be clicked a second time.
        View undo = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        TestApp.click(undo);
        // Undo puts the same object back first; the other frame starts at 00:01 again and both
        // cards are stored.
        assertSame(removed, group(0));
        assertEquals("START TIME: 00:01", text(1, R.id.list_time));
        assertEquals(2, ProjectsJobsTest.cards(0));
        // the undo slot is empty now: a second tap restores nothing
        TestApp.click(undo);
        assertEquals(2, a.getDataProvider().getGroupCount());
    }

    @Test
    public void swipeLeftPinsAFrameAndATapOnlyUnpinsIt() {
        start();
        ProjectsJobsTest.addFrames(a, 2);
        // A left swipe on frame 1 pins it without removing it, and its sliding child stays shifted
        // left.
        swipe(1, 600, 100);
        assertTrue(group(1).isPinnedToSwipeLeft());
        assertEquals(2, a.getDataProvider().getGroupCount());
        assertTrue(((ViewGroup) row(1)).getChildAt(0).getTranslationX() < 0);
        // The first tap only unpins, moving the child back to 0 without expanding; the second tap
        // expands, giving 2 + 5 = 7 rows.
        tap(1);
        assertFalse(group(1).isPinnedToSwipeLeft());
        assertEquals(0, ((ViewGroup) row(1)).getChildAt(0).getTranslationX(), 0);
        assertEquals(2, list().getAdapter().getItemCount());
        tap(1);
        assertEquals(7, list().getAdapter().getItemCount());
    }

    @Test
    public void aFrameDraggedByItsNumberMovesAndTheStartTimesFollow() {
        start();
        ProjectsJobsTest.addFrames(a, 3);
        tap(0);
        // Frame 0 gets 5 seconds and is collapsed again, so flats equal groups during the drags.
        pickLength(4, 0, 5);
        tap(0);
        AbstractExpandableDataProvider.GroupData first = group(0);
        // a move that starts on the title scrolls the list, it moves no frame
        drag(0, R.id.list_title, row(0).getHeight() * 1.5f);
        assertSame(first, group(0));

        // Dragged by its number 1.5 row heights down, frame 0 passes frame 1: it becomes #2,
        // starts at 00:01 after the one-second frame, and the frame after it starts at 00:06.
        drag(0, R.id.list_number, row(0).getHeight() * 1.5f);
        assertSame(first, group(1));
        assertEquals("#2", text(1, R.id.list_number));
        assertEquals("START TIME: 00:01", text(1, R.id.list_time));
        assertEquals("START TIME: 00:06", text(2, R.id.list_time));
        // Stored card 1 holds the 5 s length, showing the new order was saved.
        assertEquals("DURATION: 00:05", card(1).getTime());
    }

    @Test
    public void settingsShowsTheFourPreferencesAndReturningResizesTheImages() {
        start();
        ProjectsJobsTest.addFrames(a, 2);
        // The density turns the layout's dp sizes into pixels; xhdpi makes it 2.
        float dp = a.getResources().getDisplayMetrics().density;
        View image = row(0).findViewById(R.id.list_image);
        // nothing chosen yet: the unset values fall back to size 1 and 3:2
        ActivityController<SettingsActivity> s = openSettings();
        back(s);
        // Size 1 gives a 64 dp high image and 3:2 a width of 64 × 1.5 = 96 dp.
        assertEquals(Math.round(64 * dp), image.getHeight());
        assertEquals(Math.round(96 * dp), image.getWidth());

        s = openSettings();
        // Both check boxes start checked.
        assertTrue(((CheckBoxPreference) s.get().findPreference("media_feedback_pref")).isChecked());
        assertTrue(((CheckBoxPreference) s.get().findPreference("add_new_frame_at_last_active_position")).isChecked());
        ((ListPreference) s.get().findPreference("image_size")).setValue("2");
        ((ListPreference) s.get().findPreference("image_aspect")).setValue("1.778");
        back(s);
        image = row(0).findViewById(R.id.list_image);
        // Size 2 gives 128 dp, 256 px, high; aspect 1.778 gives 128 × 2 × 1.778 = 455.168, rounded
        // to 455 px wide.
        assertEquals(Math.round(128 * dp), image.getHeight());
        assertEquals(Math.round(128 * dp * 1.778f), image.getWidth());
    }
}
