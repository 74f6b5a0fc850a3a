/*
 * The class setup starts the local web API server and points the brisaria.domain system property
 * at it before any activity exists. The single test then builds the launcher activity and pumps
 * the main looper, and the class teardown stops the server. The Config qualifiers set the screen
 * size and density, and native graphics mode lets the decor view draw real pixels.
 */
package com.brisaria.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.brisaria.stubs.TBWebApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app: Robolectric is the Android host here. Starts the web API stand-in on
 * 127.0.0.1, launches the manifest's launcher activity with the app's own Application, lets the screen settle
 * and writes it to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static final TBWebApiServer server = new TBWebApiServer();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick any free port, which getPort then reads back.
        server.start(0);
        System.setProperty("brisaria.domain", "http://127.0.0.1:" + server.getPort());
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity, this is null and the test stops on the
        // next line.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        // Each of the 100 rounds runs whatever is queued on the main looper, then sleeps 10 ms so
        // work on other threads can post its results back. The rounds take about a second in all.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
