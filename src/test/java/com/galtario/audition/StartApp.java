/*
 * Grants the app's permissions and writes a three-second tone to the root of external storage,
 * then starts FileSelector and runs its main looper for a while before drawing the window.
 */
package com.galtario.audition;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: launches FileSelector under Robolectric and writes a screenshot of its
 * screen to target/start-screen.png. Not part of the test run (the pom excludes it); README says how
 * to start it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestAudio.tone(new File(Environment.getExternalStorageDirectory(), "sample.mp3"), 3);
        FileSelector activity = Robolectric.buildActivity(FileSelector.class).setup().get();
        // Fifty rounds of idling the main looper and sleeping 100 ms give about five seconds of
        // real time, so work the activity started can post its results before the screen is drawn.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with native graphics mode, drawing into
        // it yields real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory, then made absolute so the printed path can be opened
        // directly.
        File out = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot of the start screen: " + out);
    }
}
