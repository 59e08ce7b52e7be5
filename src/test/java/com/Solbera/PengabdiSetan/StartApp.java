/*
 * Starts the app the way its launcher would. It resolves the manifest's MAIN/LAUNCHER activity for
 * the app's package, builds that activity with the launcher intent, and runs the main looper's
 * pending work. It then draws the window's decor view into a bitmap, writes it out as
 * target/screenshot.png, and prints the activity's name and the visible text on screen.
 */
package com.Solbera.PengabdiSetan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with Robolectric as the host: resolves the manifest's launcher
 * intent, starts that activity with the real Application, saves a screenshot of its window to
 * target/screenshot.png and prints the text on screen. Not part of the test run; README.md shows
 * how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        // Names the resolved activity in the intent, so the activity receives an explicit intent
        // like the one the system delivers.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        final Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        // Runs the work posted to the main looper during startup, so the window holds its content
        // before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        final View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size; Bitmap.createBitmap throws if either
        // side is zero.
        final Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        final File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Started " + info.activityInfo.name);
        printText(window);
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth-first and prints each non-empty TextView, button labels included,
     * with a two-space indent. A view that is not VISIBLE is skipped together with all of its
     * children.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
