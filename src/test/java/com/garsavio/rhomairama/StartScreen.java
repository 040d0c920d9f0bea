/*
 * Opens one activity class of this package through ScreenTestHelper, prints the visible texts of
 * its window and draws the window's decor view into a PNG. The helper is closed in finally, so it
 * is released even when loading the class, drawing or writing fails.
 */
package com.garsavio.rhomairama;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the screen named by -Dscreen (Audio260785 by default)
 * the way Android's launcher does, under Robolectric, with the stand-in server at the address that
 * the string stub_server names, and runs the services it starts (its playlist manager); prints the
 * texts it shows and writes {@code target/<screen>.png} (for example target/Audio260785.png).
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio260785");
        ScreenTestHelper helper = new ScreenTestHelper();
        try {
            // With -Dscreen=Audio260785 this loads com.garsavio.rhomairama.Audio260785. A missing
            // class throws ClassNotFoundException, and a class that is not an Activity makes
            // asSubclass throw ClassCastException.
            Activity activity = helper.open(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class));
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The decor view must already be laid out, because a zero width or height makes
            // createBitmap throw IllegalArgumentException.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The path is relative to the working directory, and the target folder must exist or
            // FileOutputStream throws.
            File png = new File("target", screen + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality 100 is ignored.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            helper.close();
        }
    }

    /**
     * Walks the tree depth-first, parents before children. A view that is INVISIBLE or GONE hides
     * its whole subtree, and a TextView with empty text prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
