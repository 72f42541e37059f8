/*
 * Starts MainActivity from a launcher intent and waits until the first start has downloaded the
 * data and restored the selected routes. It skips the tutorial if it is shown, then draws the
 * decor view of the tracking map and three drawer pages into PNG files. settle advances looper
 * time and real time together before each capture, so that both main-thread and background work
 * can finish.
 */
package ua.in.citybus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ua.in.citybus.lviv.R;

/**
 * The start command (README): launches the app as a user would, against the backend stand-in,
 * opens each drawer page in turn and saves a PNG of each screen under target/screenshots.
 * Run with `mvn test -Dtest=AppTour` (not part of the test suite).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppTour extends AppTestBase {

    @Test
    public void tour() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("ua.in.citybus.lviv", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The first start downloads the default city's data, then restores its route selection.
        await(() -> !CityBusApplication.getInstance().getSelectedRouteIds().isEmpty());
        settle();
        // The first-run tutorial covers the map: skip it, as a user may.
        View skip = activity.findViewById(R.id.showcase_skip);
        if (skip != null) {
            skip.performClick();
            idle(1000);
        }
        File folder = new File("target/screenshots");
        // The mkdirs result is not checked: an existing folder is fine, and earlier files of the
        // same name are overwritten.
        folder.mkdirs();
        save(activity, new File(folder, "1-tracking-map.png"));
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_routes, R.id.nav_search, R.id.nav_stops};
        // The file names pair with items by index; the numbers only order the screens and do not
        // run from 1 to n.
        String[] names = {"2-routes", "3-search", "5-stops"};
        for (int i = 0; i < items.length; i++) {
            activity.onNavigationItemSelected(drawer.getMenu().findItem(items[i]));
            settle();
            save(activity, new File(folder, names[i] + ".png"));
        }
    }

    /**
     * Lets background loads finish and the screen draw: about 3 s of both clocks.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            idle(100);
            Thread.sleep(100);
        }
    }

    private static void save(MainActivity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, and NATIVE graphics mode makes
        // draw() produce real pixels; createBitmap throws if either size is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
