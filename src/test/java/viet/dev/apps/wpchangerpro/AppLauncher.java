/*
 * Finds the app's launcher activity through the package manager, starts it under Robolectric,
 * follows up to five further activity starts, then reports which fragments are shown and saves
 * screenshots. launch drives the run: start builds each activity through its lifecycle,
 * printFragments prints the fragment tree and returns the visible fragment, and screenshot renders
 * the window to a PNG.
 */
package viet.dev.apps.wpchangerpro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android's launcher would: not a test (surefire leaves it out); run it by name,
 * see README. Follows each activity that the current one starts, prints the screen that shows and
 * writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match only; get(0) throws when no launcher activity is declared for the
        // package.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Makes the intent explicit, because start reads the class name from getComponent().
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = start(launch);
        // The cap of five ends a chain of activities that keep starting others; splash to main is
        // one hop, and the loop stops when main starts nothing.
        for (int hops = 0; hops < 5; hops++) {
            // Each call takes the intent off the shadow's queue, so each start is followed once.
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            activity = start(next);
        }
        // Runs posted work so fragment transactions from setup are applied before fragments are
        // read.
        ShadowLooper.idleMainLooper();
        System.out.println("Activity: " + activity.getClass().getName());
        Fragment shown = printFragments(activity);
        if (shown != null && shown.getClass().getSimpleName().equals("StartFragment")) {
            // The start screen leads on to home when its button is pressed, as a user would.
            screenshot(activity, "target/start.png");
            shown.getView().findViewById(R.id.btnStart).performClick();
            ShadowLooper.idleMainLooper();
            printFragments(activity);
        }
        screenshot(activity, "target/screen.png");
    }

    /**
     * Returns null for an activity without a support fragment manager or with no visible fragment;
     * with several visible, the last one listed wins.
     */
    private static Fragment printFragments(Activity activity) {
        Fragment shown = null;
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                System.out.println("Fragment: " + fragment.getClass().getName() + (fragment.isVisible() ? " (shown)" : ""));
                if (fragment.isVisible()) {
                    shown = fragment;
                    for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                        System.out.println("  Page: " + child.getClass().getName());
                    }
                }
            }
        }
        return shown;
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // 720x1280 px is the 360x640 dp screen of the class's qualifiers at xhdpi, where one dp is
        // two pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(path);
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream throws.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Starting " + type.getName());
        // setup() runs create, start, postCreate and resume, so the activity is fully shown before
        // it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
