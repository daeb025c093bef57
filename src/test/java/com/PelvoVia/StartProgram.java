/*
 * Each test creates the fake host bindings, launches the given main activity with the launcher's
 * intent, lets posted work run, then draws the whole window into a bitmap and saves it as PNG. The
 * fixed qualifiers make the screen 360 by 640 dp at xhdpi, that is 720 by 1280 pixels.
 */
package com.PelvoVia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.GarvaRio.General.Activity.VRFreeMainActivity;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Core.CVRApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the program as the launcher does, once for the free app (the manifest's application) and
 * once for the full variant, and writes a picture of each main screen to target/.
 * Run: mvn -q -B test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {

    private static void start(Class<? extends Activity> launcher, String picture) throws Exception {
        // Host must exist before the activity starts, so that its bindService calls receive the
        // service binders.
        new Host(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), launcher);
        // visible() attaches the window, so the decor view is laid out with a real size before it
        // is drawn.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // target/ is relative to the working directory of the test run; PNG is lossless, so the
        // quality of 100 has no effect.
        FileOutputStream out = new FileOutputStream("target/" + picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void freeApp() throws Exception {
        start(VRFreeMainActivity.class, "start-free.png");
    }

    @Test
    @Config(application = CVRApplication.class)
    public void fullVariant() throws Exception {
        start(MainActivity.class, "start-full.png");
    }
}
