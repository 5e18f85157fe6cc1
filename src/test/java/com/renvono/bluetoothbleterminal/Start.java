/*
 * Opens one activity named by the screen system property (MainActivity by default) after storing
 * the theme property in the settings file, then draws its whole window into a bitmap and writes it
 * as a PNG under target. NATIVE graphics mode lets the drawing produce real pixels.
 */
package com.renvono.bluetoothbleterminal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches MainActivity (or -Dscreen=NavSettingsActivity, ...) as the host does, with
 * the stored theme -Dtheme=SYSTEM, LIGHT or DARK, and draws its window to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void open() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("theme", System.getProperty("theme", "SYSTEM")).commit();
        // Throws ClassNotFoundException if no such class exists in this package, and
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> type =
                Class.forName("com.renvono.bluetoothbleterminal." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view, which setup has already laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream throws
        // FileNotFoundException.
        File png = new File("target", "screen-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png.getAbsolutePath());
    }
}
