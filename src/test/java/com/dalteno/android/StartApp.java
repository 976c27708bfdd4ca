/*
 * Finds the launcher activity from the package's launch intent and builds it with Robolectric. It
 * lets queued main-thread work run, then draws the window into a bitmap and writes it under
 * target/screenshots as a PNG.
 */
package com.dalteno.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, against the stub server: the application from the manifest, then
 * the launcher activity; saves a screenshot of the first screen. Not a test (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static {
        // Runs once when the class loads, before the test method; the returned URL is not kept.
        TestServer.url();
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent is null when the manifest has no launcher activity, and this line then
        // throws. A component that is not an Activity fails asSubclass.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and making it visible.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs work posted to the main looper so its effects are in the drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // createBitmap throws when the decor view has zero width or height, which happens if it
        // was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the file is named after the activity
        // class, as in MainActivity.png.
        File file = new File("target/screenshots/" + cls.getSimpleName() + ".png");
        // Creates the folder on the first run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + app.getClass().getSimpleName() + " started at "
                + cls.getSimpleName() + ": " + file.getAbsolutePath());
    }
}
