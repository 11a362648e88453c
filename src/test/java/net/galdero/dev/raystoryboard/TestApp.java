/*
 * Starts MainActivity with mounted storage and granted permissions, then settles the app by
 * running the main looper in 100 ms steps while any thread of the app is still working. start,
 * click and nav all end in settle, so a caller can check the result at once. settle decides
 * whether to keep going by looking at the stacks of all live threads.
 */
package net.galdero.dev.raystoryboard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Map;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a user would (permissions granted, storage mounted) and lets the work it posts, from the main
 * thread and from its helper threads, run.
 */
final class TestApp {

    static ActivityController<MainActivity> start() {
        // Storage and permissions are set before setup runs the activity's lifecycle, so its
        // startup sees them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs the main looper, with the clock moving on, until the threads the app started are done. */
    static void settle() {
        // Runs at least 10 rounds (1 s of looper time, 200 ms of real time) and at most 100 (10 s
        // of looper time). Past round 10 it stops as soon as no app thread is busy, and it never
        // fails if one still is.
        for (int i = 0; i < 10 || (i < 100 && appThreadBusy()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep gives the app's other threads time to run, which the looper clock
                // alone does not.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Whether a thread the app started is still at work (the slideshow's idle image loader aside). */
    private static boolean appThreadBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // Skips this thread, the slideshow's loader thread and threads that are not RUNNABLE,
            // so blocked or waiting threads count as idle; a RUNNABLE thread with a net.galdero
            // frame anywhere on its stack counts as busy.
            if (t.getKey() == Thread.currentThread() || t.getKey() instanceof SlideshowActivity.BackgroundThread
                    || t.getKey().getState() != Thread.State.RUNNABLE) continue;
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith("net.galdero.")) return true;
            }
        }
        return false;
    }

    /** Clicks a view, then lets the looper run (ButterKnife drops a second click until it has). */
    static void click(View v) {
        try {
            v.performClick();
        } finally {
            settle();
        }
    }

    /** Chooses a drawer entry as a user would. */
    static void nav(MainActivity a, int id) {
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id));
        settle();
    }
}
