package net.galdero.dev.raystoryboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchScratchTest {
    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/search-shots/" + name)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void search() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity main = c.get();
        for (int i = 0; i < 3; i++) { main.findViewById(R.id.fab).performClick(); TestApp.settle(); }
        main.onTextEntered(0, 1, "Open the DOOR");
        main.onTextEntered(1, 2, "door slam");
        main.onTextEntered(2, 1, "walk away");
        main.onLengthEntered(1, 3, "DURATION: 00:03");
        TestApp.settle();
        System.out.println("searchView=" + main.searchView);
        main.searchView.setQuery("door", true);
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("started " + r.intent + " code " + r.requestCode);
        ActivityController<SearchableActivity> sc = Robolectric.buildActivity(SearchableActivity.class, r.intent).setup();
        TestApp.settle();
        SearchableActivity s = sc.get();
        RecyclerView rv = s.findViewById(R.id.search_recycler_list_view);
        System.out.println("count " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount() + " progress " + s.findViewById(R.id.search_progress).getVisibility());
        shot(s, "search.png");
        rv.getChildAt(1).findViewById(R.id.search_text).performClick();
        System.out.println("finishing " + s.isFinishing() + " result " + shadowOf(s).getResultCode() + " " + shadowOf(s).getResultIntent());
        shadowOf(main).receiveResult(r.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        TestApp.settle();
        shot(main, "back.png");
        sc.pause().stop().destroy();
        c.pause().stop().destroy();
    }

    static String t(Activity a, int id) { TextView v = a.findViewById(id); return v.getText() + (v.getVisibility() == View.VISIBLE ? "" : "(hidden)"); }
    static void dump(SlideshowActivity s, String when) {
        System.out.println("SS " + when + ": timer=" + t(s, R.id.slide_timer) + " info=" + t(s, R.id.slide_frame_info) + " len=" + t(s, R.id.slide_frame_length)
            + " act=" + t(s, R.id.slide_frame_content) + " play=" + s.findViewById(R.id.play_button).getVisibility() + " pause=" + s.findViewById(R.id.pause_button).getVisibility()
            + " top=" + s.findViewById(R.id.slide_main_image_top).getVisibility() + " bottom=" + s.findViewById(R.id.slide_main_image_bottom).getVisibility());
    }
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void slideshow() throws Exception {
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity main = c.get();
        for (int i = 0; i < 3; i++) { main.findViewById(R.id.fab).performClick(); TestApp.settle(); }
        String[] lens = {"DURATION: 00:02", "DURATION: 00:03", "DURATION: 00:01"};
        for (int i = 0; i < 3; i++) { main.onTextEntered(i, 1, "action " + i); main.onLengthEntered(i, 3, lens[i]); }
        TestApp.settle();
        com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_slideshow));
        Intent intent = shadowOf(main).getNextStartedActivity();
        System.out.println("started " + intent);
        ActivityController<SlideshowActivity> sc = Robolectric.buildActivity(SlideshowActivity.class, intent).setup();
        SlideshowActivity s = sc.get();
        System.out.println("header " + t(s, R.id.slide_header));
        dump(s, "before");
        s.findViewById(R.id.play_button).performClick();
        dump(s, "played");
        idle(1000); Thread.sleep(100); dump(s, "t=1000");
        idle(500); dump(s, "t=1500");
        shot(s, "slide1.png");
        idle(400); dump(s, "t=1900");
        idle(300); shot(s, "slide2.png");
        s.findViewById(R.id.pause_button).performClick();
        dump(s, "paused");
        idle(5000); dump(s, "paused+5000");
        s.findViewById(R.id.pause_button).performClick();
        idle(1000); dump(s, "resumed+1000");
        idle(2000); dump(s, "resumed+3000");
        idle(1000); dump(s, "resumed+4000");
        idle(1000); dump(s, "resumed+5000");
        shot(s, "slide-end.png");
        s.findViewById(R.id.audio_file_button).performClick();
        ShadowActivity.IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
        System.out.println("audio " + r.intent + " " + r.requestCode);
        shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/external/audio/media/7")));
        System.out.println("audio path " + t(s, R.id.slideshow_audio_file));
        sc.pause().stop().destroy();
        SlideshowActivity s2 = Robolectric.buildActivity(SlideshowActivity.class, intent).setup().get();
        System.out.println("audio path again " + t(s2, R.id.slideshow_audio_file));
        c.pause().stop().destroy();
    }
}
