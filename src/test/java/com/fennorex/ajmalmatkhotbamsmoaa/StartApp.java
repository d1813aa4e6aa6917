/*
 * Walks the whole app under Robolectric with native graphics and saves what each window shows. It
 * resolves the launch intent from the package manager, opens and saves that activity, then for
 * every launcher row clicks it, opens the activity it started, taps the first track, saves that
 * screen and tears it down before the next row. Screenshots go to target/screens as PNG files
 * named after each activity class.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start under Robolectric (run by name, see README): launches the activity of the manifest's
 * MAIN/LAUNCHER entry, opens each screen it lists, plays the screen's first track, and saves a
 * screenshot of each window under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity launcher = open(launch).get();
        save(launcher, "launcher");
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // getCount covers every launcher row, so each listed screen is opened once.
        for (int position = 0; position < list.getCount(); position++) {
            list.performItemClick(null, position, position);
            // getNextStartedActivity takes the intent off the launcher's queue, so each click's
            // intent is used once.
            ActivityController<? extends Activity> screen = open(shadowOf(launcher).getNextStartedActivity());
            host.run();
            ScreenDriver.list(screen.get()).getChildAt(0).performClick();
            host.run();
            save(screen.get(), screen.get().getClass().getSimpleName());
            // Each screen is torn down before the next opens, so only one screen is live at a
            // time.
            screen.pause().stop().destroy();
        }
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
    }

    private static void save(Activity activity, String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File folder = new File("target/screens");
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(folder, name + ".png").getAbsolutePath());
    }
}
