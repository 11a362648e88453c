/*
 * Drives MainActivity's search and slideshow through Robolectric with a clock that only the tests
 * move. setUp pauses the choreographer, records every shadow media player through a create
 * listener set before the app starts, then starts the app with TestApp.start. addFrames fills the
 * project through the FAB and the dialog callbacks. search and openSlideshow open the next screens
 * from the intents MainActivity started, and each screen they open goes into opened so tearDown
 * can destroy it before the main activity. Timings in the slideshow tests are sums of idle calls,
 * so changing one shifts every later check.
 */
package net.galdero.dev.raystoryboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The search and the slideshow, driven from the started app: frames are added with the FAB and
 * filled in as the text and length dialogs would.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSlideshowJobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /** Every media player the slideshow creates; invalid calls report an error, as on a device. */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** The search and slideshow screens a test opened, left to tearDown. */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // Frames no longer move the clock by themselves: only the test's idleFor does.
        ShadowChoreographer.setPaused(true);
        // players is static and outlives each test instance, so it is emptied here; otherwise
        // players.get(0) could be a player from an earlier test.
        players.clear();
        // Registered before TestApp.start, so a player made while the app starts is caught too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        controller = TestApp.start();
        main = controller.get();
    }

    @After
    public void tearDown() {
        // Screens a test already destroyed itself, like the first slideshow screen in the audio
        // test, are skipped; the main activity is destroyed last.
        for (ActivityController<?> screen : opened) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        controller.pause().stop().destroy();
    }

    /** Adds frames with the FAB, each with action "action N" and the given duration. */
    void addFrames(String... durations) {
        // Each FAB click is settled before the next click and before the frame's text is set. For
        // example, addFrames("00:02", "00:03") gives frame 0 the text "action 0" and the length
        // "DURATION: 00:02", and frame 1 "action 1" and "DURATION: 00:03".
        for (int i = 0; i < durations.length; i++) {
            main.findViewById(R.id.fab).performClick();
            TestApp.settle();
            main.onTextEntered(i, 1, "action " + i);
            main.onLengthEntered(i, 3, "DURATION: " + durations[i]);
        }
        TestApp.settle();
    }

    static void idle(long ms) {
        // Moves the main looper's clock by ms and runs what falls due; with the choreographer
        // paused, this is the only thing that moves show time forward in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    SearchableActivity search(String query) {
        // Submitting the query makes MainActivity start SearchableActivity for a result.
        // Robolectric only records that intent, so the test checks its request code and query and
        // then builds the activity from the same intent itself.
        main.searchView.setQuery(query, true);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.SEARCH_ACTIVITY, started.requestCode);
        assertEquals(query, started.intent.getStringExtra(SearchManager.QUERY));
        opened.add(Robolectric.buildActivity(SearchableActivity.class, started.intent).setup());
        SearchableActivity search = (SearchableActivity) opened.get(opened.size() - 1).get();
        TestApp.settle();
        // The hidden progress bar shows the search has finished before the caller reads the
        // results.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.search_progress).getVisibility());
        return search;
    }

    ActivityController<SlideshowActivity> openSlideshow() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer entry only records a started intent; the slideshow screen is built from it
        // here.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_slideshow));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<SlideshowActivity> slideshow = Robolectric.buildActivity(SlideshowActivity.class, intent).setup();
        opened.add(slideshow);
        assertEquals("Project: Untitled", text(slideshow.get(), R.id.slide_header));
        // a user's first tap comes well after the image loader thread has made its handler
        Object loader = ReflectionHelpers.getField(slideshow.get(), "mLoadingThread");
        // Polls at most 100 times at 20 ms, about 2 s of real time, because the loader is a real
        // thread the looper does not drive; it gives up without failing, so a slow start shows up
        // later as a failed check.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(loader, "mBackgroundHandler") == null; i++) {
            LockSupport.parkNanos(20_000_000L);
        }
        return slideshow;
    }

    /** Waits for the slideshow's loader thread to have these frames' images in its cache. */
    static void awaitLoaded(int... positions) throws InterruptedException {
        for (int p : positions) {
            // The same 2 s real-time limit applies per frame, using Thread.sleep since the cache
            // is filled off the main thread; a frame still missing after that is not reported
            // here.
            for (int i = 0; i < 100 && SlideshowActivity.getBitmapFromMemCache(SlideshowActivity.getImageKey(p)) == null; i++) {
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void searchListsMatchingTextsAndATapJumpsToThatFrame() {
        // Eight one-second frames give enough rows that the main list, scrolled to the last
        // frames, has frame 2 out of view.
        addFrames("00:01", "00:01", "00:01", "00:01", "00:01", "00:01", "00:01", "00:01");
        // These texts go into frames 1, 2 and 8; the three results show that matching ignores case
        // ("DOOR") and finds the query inside a word ("backdoor"), with results in frame order.
        main.onTextEntered(0, 1, "Open the DOOR");
        main.onTextEntered(1, 2, "door slam");
        main.onTextEntered(7, 4, "backdoor");
        Bitmap image = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        // The image goes on group 1, the frame of the second result, so that row's avatar can be
        // checked.
        main.getDataProvider().putGroupImage(1, image);

        SearchableActivity search = search("door");
        RecyclerView results = search.findViewById(R.id.search_recycler_list_view);
        assertEquals(3, results.getChildCount());
        String[] expected = {"Open the DOOR", "door slam", "backdoor"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ((TextView) results.getChildAt(i).findViewById(R.id.search_text)).getText().toString());
        }
        View second = results.getChildAt(1);
        // Rows alternate: even positions have no background and odd ones have the blueGrey_50
        // tint.
        assertNull(results.getChildAt(0).findViewById(R.id.search_text).getBackground());
        assertEquals(search.getResources().getColor(R.color.blueGrey_50),
                ((ColorDrawable) second.findViewById(R.id.search_text).getBackground()).getColor());
        assertSame(image, ((BitmapDrawable) ((ImageView) second.findViewById(R.id.search_avatar)).getDrawable()).getBitmap());
        // the tinted row's holder, used again for an even row, loses the tint
        SearchAdapter adapter = (SearchAdapter) results.getAdapter();
        // Rebinding the tinted holder to position 2 must clear the tint it had from position 1; it
        // is then bound back to 1 so the avatar tap below still opens frame 2.
        adapter.onBindViewHolder((SearchAdapter.ViewHolder) results.getChildViewHolder(second), 2);
        assertNull(second.findViewById(R.id.search_text).getBackground());
        adapter.onBindViewHolder((SearchAdapter.ViewHolder) results.getChildViewHolder(second), 1);

        RecyclerView list = main.findViewById(R.id.list_recycler_view);
        assertNull(list.findViewHolderForAdapterPosition(1)); // the list shows the last frames
        // Tapping the avatar finishes the search with a result, which Robolectric does not
        // deliver, so the test hands it to MainActivity with receiveResult.
        second.findViewById(R.id.search_avatar).performClick();
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        TestApp.settle();
        View snackbar = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Frames are numbered from 1 here: group 1 is reported as frame 2, and the list then has
        // position 1 laid out.
        assertEquals("jumping to frame 2", ((TextView) snackbar).getText().toString());
        assertNotNull(list.findViewHolderForAdapterPosition(1));
        assertEquals(8 + 5, list.getAdapter().getItemCount());
        // frame 2 is the last active one: the next frame goes right after it
        main.findViewById(R.id.fab).performClick();
        TestApp.settle();
        // The new frame went in at index 2, so the frame that held "backdoor" moved from group 7
        // to group 8.
        assertEquals("backdoor", main.getDataProvider().getChildItem(8, 4).getText());

        RecyclerView none = search("zebra").findViewById(R.id.search_recycler_list_view);
        // A query with no match leaves the results adapter empty.
        assertEquals(0, none.getAdapter().getItemCount());
    }

    @Test
    public void slideshowPlaysTheFramesWithTheChosenAudioPausesResumesAndEnds() throws Exception {
        // Frames of 2, 3 and 1 s start at show times 0, 2000 and 5000 ms and end at 6000 ms.
        addFrames("00:02", "00:03", "00:01");
        ActivityController<SlideshowActivity> screen = openSlideshow();
        SlideshowActivity show = screen.get();
        show.findViewById(R.id.audio_file_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(show).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        Uri audio = Uri.parse("content://media/external/audio/media/7");
        // The shadow player needs media info for this uri, here a 60 s length, before it can play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(show).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(audio));
        // The label shows the uri's path, not the whole uri.
        assertEquals("/external/audio/media/7", text(show, R.id.slideshow_audio_file));
        show.findViewById(R.id.audio_file_button).performClick();
        pick = shadowOf(show).getNextStartedActivityForResult();
        // A cancelled second pick keeps the first choice: the reopened screen at the end still
        // shows it.
        shadowOf(show).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

        View top = show.findViewById(R.id.slide_main_image_top);
        View bottom = show.findViewById(R.id.slide_main_image_bottom);
        show.findViewById(R.id.play_button).performClick();
        assertEquals(View.INVISIBLE, show.findViewById(R.id.play_button).getVisibility());
        // This is a real wait, since the images of frames 1 and 2 come from the loader thread, not
        // the looper.
        awaitLoaded(0, 1);
        // the head start: frame 1 from show time 0. A tick can wait up to one 15 ms frame for the
        // layout its text asked for, so the checks come 20 ms after a tick.
        idle(1020);
        // Show time counts from 1000 ms after play, so here it is 20 ms.
        assertEquals("00:00:00", text(show, R.id.slide_timer));
        assertEquals("Frame # 1", text(show, R.id.slide_frame_info));
        assertEquals("DURATION: 00:02", text(show, R.id.slide_frame_length));
        assertEquals("action 0", text(show, R.id.slide_frame_content));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(audio, players.get(0).getSourceUri());

        idle(1000);
        // Paused at 1020 ms of show time.
        show.findViewById(R.id.pause_button).performClick();
        assertEquals("00:01:00", text(show, R.id.slide_timer));
        idle(5000);
        // Five seconds spent paused leave the timer where it was.
        assertEquals("00:01:00", text(show, R.id.slide_timer));
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        show.findViewById(R.id.pause_button).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Resumed at 1020 ms, 600 ms more give 1620 ms, short of the 1760 ms switch to frame 2
        // (2000 less 240).
        idle(600);
        assertEquals("Frame # 1", text(show, R.id.slide_frame_info));
        Bitmap frame1 = ((BitmapDrawable) ((ImageView) top).getDrawable()).getBitmap();
        idle(200); // frame 2 starts at 2 s: the switch is the first tick after 2 s less half the crossfade
        // Show time is now 1820 ms, past the 1760 ms switch.
        assertEquals("00:01:20", text(show, R.id.slide_timer));
        assertEquals("Frame # 2", text(show, R.id.slide_frame_info));
        assertEquals("DURATION: 00:03", text(show, R.id.slide_frame_length));
        assertEquals("action 1", text(show, R.id.slide_frame_content));
        // On the switch, frame 1's bitmap moves to the bottom view; the top view starts animating
        // at once and the bottom one a tick later.
        assertSame(frame1, ((BitmapDrawable) ((ImageView) bottom).getDrawable()).getBitmap());
        assertNotNull(top.getAnimation());
        idle(30);
        assertNotNull(bottom.getAnimation());

        idle(3000);
        // Show time is 4850 ms, past frame 3's switch at 4760 ms (5000 less 240).
        assertEquals("Frame # 3", text(show, R.id.slide_frame_info));
        assertEquals("action 2", text(show, R.id.slide_frame_content));
        idle(1000);
        // At 5850 ms the end switch at 5760 ms (6000 less 240) has passed: the show stops, the
        // controls reset and the player is released.
        assertEquals(View.VISIBLE, show.findViewById(R.id.play_button).getVisibility());
        assertEquals(View.INVISIBLE, show.findViewById(R.id.slide_timer).getVisibility());
        assertEquals(View.INVISIBLE, show.findViewById(R.id.pause_button).getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        screen.pause().stop().destroy();
        // The audio choice outlives the screen: a new slideshow screen shows it again.
        assertEquals("/external/audio/media/7", text(openSlideshow().get(), R.id.slideshow_audio_file));
    }

    @Test
    public void playOnAnEmptyProjectDoesNothing() {
        SlideshowActivity show = openSlideshow().get();
        // With no frames, play neither starts a player nor shows progress or a timer, even after 3
        // s.
        show.findViewById(R.id.play_button).performClick();
        idle(3000);
        assertEquals(View.VISIBLE, show.findViewById(R.id.play_button).getVisibility());
        assertEquals(View.INVISIBLE, show.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("", text(show, R.id.slide_timer));
        assertTrue(players.isEmpty());
    }

    @Test
    public void switchesComeHalfACrossfadeBeforeEachStartAndAfterTheLastLengthAndTheTimerCountsMinutes() {
        // Frames of 2, 65 and 1 s start at 0, 2000 and 67000 ms of show time and end at 68000 ms.
        // Each switch comes 240 ms earlier, and show time is idle time less the 1000 ms head
        // start.
        addFrames("00:02", "01:05", "00:01");
        SlideshowActivity show = openSlideshow().get();
        show.findViewById(R.id.play_button).performClick();
        idle(1020);
        // Show time is 20 ms, so the next switch is frame 2's at 1760 ms.
        assertEquals(2000 - 240, show.nextSwitchTimeMillis - show.setMillisBase);
        idle(1800);
        // Show time is 1820 ms, past 1760 ms: this is frame 2, whose 65 s put the next switch at
        // 66760 ms.
        assertEquals("Frame # 2", text(show, R.id.slide_frame_info));
        assertEquals(67000 - 240, show.nextSwitchTimeMillis - show.setMillisBase);
        // Brings show time to 65540 ms, 1 minute 5 seconds in, which the timer's first two fields
        // read as 01:05.
        idle(65540 - 1820);
        assertEquals("01:05:13", text(show, R.id.slide_timer));
        idle(2000);
        // Show time is 67540 ms, past 66760 ms: this is frame 3, with the end switch at 67760 ms.
        assertEquals("Frame # 3", text(show, R.id.slide_frame_info));
        assertEquals(68000 - 240, show.nextSwitchTimeMillis - show.setMillisBase);
        idle(200);
        // At 67740 ms, 20 ms before the end switch, the show is still running.
        assertEquals(View.INVISIBLE, show.findViewById(R.id.play_button).getVisibility());
        idle(100);
        // At 67840 ms, past 67760 ms, the show has ended and play is back.
        assertEquals(View.VISIBLE, show.findViewById(R.id.play_button).getVisibility());
    }
}
