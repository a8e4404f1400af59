/*
 * Launches MainActivity and follows the chain of activities it starts, one screen at a time. For
 * each screen it lets posted work and background replies settle, prints the visible texts, and
 * saves the decor view as a PNG numbered by screen. Only the last intent each activity started is
 * followed.
 */
package kr.co.dalrino.starg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import kr.co.dalrino.starg.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of starting the app (the README's start command, not a test): the app is created
 * from the manifest, its launcher runs, and each screen it opens is printed and drawn to target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int screen = 1; a != null; screen++) {
            // Idles the looper, sleeps a real second for work done off the main thread, then idles
            // again so the results posted back are shown.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            View v = a.getWindow().getDecorView();
            System.out.println("[" + a.getClass().getSimpleName() + "] " + texts(v));
            // Needs the NATIVE graphics mode so draw fills real pixels. The bitmap takes the decor
            // view's laid-out size.
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            String file = "target/start-" + screen + "-" + a.getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  drawn to " + file);
            Intent next = shadowOf(a).getNextStartedActivity();
            // The loop ends when an activity starts nothing. The class named in the intent must be
            // an Activity subclass, or asSubclass throws.
            a = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }
}
