/*
 * A single Robolectric test that starts the app as Android would. It prepares the host with a
 * temporary back-office data directory, resolves the package's launcher activity, builds it
 * through full setup and idles the main looper. It then draws the window's decor view into a
 * bitmap and saves it as a PNG under target/start, named after the activity class. Last, it prints
 * the class, the file path and the visible text. The back office is stopped in a finally block, so
 * it ends even when launching fails.
 */
package com.teldetor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import backoffice.BackOffice;

/**
 * Starts the app in its host: launches the manifest's launcher activity as Android would, then
 * writes a screenshot of the screen it reaches and prints its path and the screen's visible text.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackOffice backOffice = Host.start(app, Files.createTempDirectory("backoffice").toFile());
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher class name comes from the manifest through the package manager, so no
            // activity is named in the test.
            String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
            // setup runs create, start, postCreate, resume and visible; the launcher intent is
            // passed so the activity receives the intent Android would give it.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
            // Idling runs work the activity posted while starting, so the screenshot shows the
            // screen it settles on.
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is made absolute so the printed location can be opened from any directory.
            File png = new File("target/start/" + activity.getClass().getSimpleName() + ".png").getAbsoluteFile();
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            System.out.println("Screenshot: " + png);
            printText(screen);
        } finally {
            backOffice.stop();
        }
    }

    private static void printText(View view) {
        // isShown also accounts for hidden ancestors, so a hidden view and its whole subtree print
        // nothing.
        if (!view.isShown())
            return;
        // Empty texts are skipped, and each text is indented two spaces under the header lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        // Children are visited depth first in index order, so texts print in view-tree order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printText(((ViewGroup) view).getChildAt(i));
    }
}
