package net.galdero.dev.raystoryboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExportScratchTest {
    static void shot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("/tmp/export-shots", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void explore() throws Exception {
        ActivityController<MainActivity> c = TestApp.start();
        MainActivity a = c.get();
        DialogFragment promo = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("promo");
        System.out.println("PROMO " + promo);
        if (promo != null) { shot(promo.getDialog().getWindow().getDecorView(), "promo.png"); promo.dismiss(); TestApp.settle(); }
        for (int i = 0; i < 3; i++) { a.findViewById(R.id.fab).performClick(); TestApp.settle(); }
        a.onTextEntered(0, 1, "ACTION: hero runs");
        a.onTextEntered(1, 2, "SOUND: thunder");
        a.onTextEntered(2, 4, "EXTRAS: night");
        TestApp.settle();
        NavigationView nav = a.findViewById(R.id.nav_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_export));
        TestApp.settle();
        DialogFragment ex = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("pdf_export");
        Dialog d = ex.getDialog();
        View root = d.getWindow().getDecorView();
        System.out.println("ROOT " + root.getWidth() + "x" + root.getHeight());
        shot(root, "export.png");
        try { root.findViewById(R.id.export_2pdf_button).performClick(); } catch (Exception e) { System.out.println("PDFEX " + e); }
        TestApp.settle();
        root.findViewById(R.id.export_2jpg_button).performClick();
        TestApp.settle();
        File dir = new File(ex.getArguments().getString("path"));
        System.out.println("DIR " + dir + " " + Arrays.toString(dir.listFiles()));
        for (File f : dir.listFiles()) System.out.println("F " + f + " " + f.length());
        shot(root, "export2.png");
        c.pause().stop().destroy();
    }
}
