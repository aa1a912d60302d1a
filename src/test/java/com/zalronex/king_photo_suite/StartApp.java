/*
 * The launcher activity is found through the package manager rather than by name, so whatever the
 * manifest declares is what runs. The wait ends once every grid cell on screen has its thumbnail,
 * or after about 5 s.
 */
package com.zalronex.king_photo_suite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import appsserver.AppsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here (mvn -B test -Dtest=StartApp): the manifest's launcher activity, launched as
 * on a fresh install against the apps server stand-in; prints what it opened next and the grid's
 * names, and saves a picture of the start screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppsServer server = new AppsServer();
        // Set before the activity is built, because the app list is requested during setup.
        StartActivity.URL = server.url;
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity start = Robolectric.buildActivity(launcher, launch).setup().get();

        GridView grid = start.findViewById(R.id.app_list);
        // Only cells that are laid out count as children, so this checks the visible thumbnails
        // and needs at least one cell.
        StartActivityTest.idleUntil(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) return false;
            }
            return grid.getChildCount() > 0;
        });
        // Drains every started intent. An intent without a component, such as a store link, is
        // printed by its action.
        for (Intent next; (next = shadowOf(start).getNextStartedActivity()) != null; ) {
            System.out.println("The launch opened " + (next.getComponent() != null ? next.getComponent().getClassName() : next.getAction()));
        }
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println("In the grid: " + ((StartActivity.App) grid.getItemAtPosition(i)).getTitle());
        }

        View window = start.getWindow().getDecorView();
        // Sized to the decor view as laid out; native graphics mode makes the drawing produce real
        // pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }
}
