/*
 * launch follows the chain of activities the app starts. Robolectric builds each one, show renders
 * it, and the first one is kept as home. Then launch feeds GPS fixes to home and taps a tile. show
 * lays a view tree out at the full display size, draws it into a bitmap, writes a PNG, and prints
 * the visible texts that collectTexts gathers depth-first. Every early return prints a "stopped"
 * line, so the output shows how far the start got.
 */
package com.obrivik.tripmaster;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.obrivik.laptimer.activities.AboutActivity;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.views.tiles.TiledLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's launch command (not part of the test run): starts the app in Robolectric as Android does,
 * the manifest's Application, then the launcher activity the manifest names, then each activity the app
 * itself starts over it (AboutActivity at every start, where the user agrees). Then the app runs for a
 * minute of app time on its home screen with a GPS fix a second arriving through Android's LocationManager,
 * and the System Status tile is tapped. Saves a screenshot of each screen under target/screens/ and prints
 * the texts on it. Where the start stops, it says where.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // Resolves the activity the manifest marks as the main launcher entry; null means there is
        // none.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            System.out.println("stopped: the manifest names no launcher activity");
            return;
        }
        // the user allows the location access that the app asks for at its start
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent next = intent;
        Activity home = null;
        int shown = 0;
        // At most five screens are followed, so activities that keep starting one another cannot
        // loop forever; the screen number also names each PNG.
        for (int screen = 1; next != null && screen <= 5; screen++) {
            // An intent with no component names no class to build here; it still uses up one of
            // the five screen numbers.
            if (next.getComponent() == null) {
                System.out.println("not shown (another app's screen): " + next);
                next = shadowOf(app).getNextStartedActivity();
                continue;
            }
            String name = next.getComponent().getClassName();
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("stopped: " + name + " is not in the build");
                return;
            }
            // setup() takes the activity through create, start, resume and visible before it is
            // drawn.
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            // Runs the main-looper tasks posted during startup so the screenshot includes their
            // effects.
            ShadowLooper.idleMainLooper();
            show(screen, activity.getClass().getName(), activity.getWindow().getDecorView());
            if (home == null)
                home = activity;
            if (activity instanceof AboutActivity) {
                System.out.println("    (the user taps Agree)");
                ((AboutActivity) activity).agree(null);
            }
            // Robolectric records startActivity calls instead of launching them; each call here
            // takes the next one, so screens follow in the order the app started them.
            next = shadowOf(app).getNextStartedActivity();
            // Keeps the last screen number used, so later screenshots continue the numbering.
            shown = screen;
        }
        // A finishing launcher activity does not count as the home screen.
        if (!(home instanceof LapTimerTiledActivity) || home.isFinishing()) {
            System.out.println("stopped: the home screen is not up");
            return;
        }

        // the home screen's window shown, as Android's window manager shows it once About is gone
        home.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Integer division drops the milliseconds, so fix times start on a whole second and rise
        // by 1000 ms per fix.
        long time = System.currentTimeMillis() / 1000 * 1000;
        for (int second = 0; second < 60; second++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // 0.00018° of latitude is about 20 m (a degree is about 111 km), which matches the 20
            // m/s speed at one fix per second.
            fix.setLatitude(48.0 + 0.00018 * second);
            fix.setLongitude(11.0);
            fix.setAltitude(500);
            fix.setAccuracy(4);
            fix.setSpeed(20);
            fix.setTime(time + second * 1000L);
            shadowOf(locationManager).simulateLocation(fix);
            // One second of main-looper time after each fix, so 60 fixes make the minute and the
            // app's timers that fall due run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        System.out.println("after a minute of app time with 60 GPS fixes (20 m/s heading north): "
                + (home.isFinishing() ? "the home screen is gone" : "the home screen is up"));
        show(++shown, home.getClass().getName(), home.getWindow().getDecorView());

        // The casts depend on this layout: if contentFragment holds no fragment or has no tiles
        // view, the run ends with an exception.
        TiledLayout tiles = (TiledLayout) ((LapTimerTiledActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.contentFragment).getView().findViewById(R.id.tiles);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView label = (TextView) tiles.getTileCell(i).findViewById(R.id.titleLabel);
            if (label != null && "System Status".contentEquals(label.getText())) {
                System.out.println("    (the user taps the System Status tile)");
                // Resetting before the click means the latest dialog read below can only be one
                // that this tap opened.
                ShadowDialog.reset();
                tiles.getTileCell(i).performClick();
                ShadowLooper.idleMainLooper();
            }
        }
        Dialog status = ShadowDialog.getLatestDialog();
        if (status == null || !status.isShowing())
            System.out.println("stopped: the System Status tile opened no screen");
        else
            show(++shown, status.getClass().getName(), status.getWindow().getDecorView());
    }

    private static void show(int screen, String name, View root) throws Exception {
        // The size comes from the class's qualifiers; at xxhdpi, 360 dp of width gives 1080
        // pixels.
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs force the whole tree to the full screen size; a tree with no size would
        // draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Uses the simple class name: screen 1 of com.obrivik.laptimer.activities.AboutActivity
        // becomes 1-AboutActivity.png. For a name with no dot, lastIndexOf gives -1, and +1 keeps
        // the whole name.
        File png = new File(dir, screen + "-" + name.substring(name.lastIndexOf('.') + 1) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screen + ": " + name + " -> " + png);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) System.out.println("    " + text);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with its subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Line breaks are flattened so that each text prints on one line.
            if (text != null && text.length() > 0) texts.add(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
