package com.ralreria.colourvue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Runs the app's activities under Robolectric the way Android starts them. */
public class AppRunner {

    /** Starts the activity that the intent names, as Android would, and shows it. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        idle();
        return activity;
    }

    /** The manifest's launcher activity. */
    public static Activity startLauncher() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Waits, in real time, until the app asks for its next activity, and returns that intent. */
    public static Intent waitForNextStarted(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(100);
        }
        return null;
    }

    /** A gallery app that answers ACTION_GET_CONTENT with the given photo; returns the uri it hands back. */
    public static Uri galleryApp(File photo) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addDataType("image/*");
        ComponentName picker = new ComponentName("org.example.gallery", "org.example.gallery.Pick");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);
        Uri uri = Uri.parse("content://org.example.gallery/images/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(photo));
        return uri;
    }

    /** Lets worker threads finish and runs what they posted to the main thread. */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            // Delayed posts wait for the clock, which only moves when told.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the screen out at its display size and saves it as target/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The first draw asks for images that load on a worker thread; the second shows them.
        root.draw(new Canvas(bitmap));
        settle();
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
