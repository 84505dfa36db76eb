package com.sd.sota;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start (README): runs the servers' stand-in, sends the app's hosts to it, launches the app
 * through the manifest's launcher intent on a device holding all-files access, then prints the
 * first screen as text and writes it to target/start/first-screen.png. Not a test: nothing is
 * asserted or clicked.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Process standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/standin/StoreStandIn.java", "0").redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
            String first = out.readLine();
            System.out.println("stand-in: " + first);
            HostMapping.install(Integer.parseInt(first.substring("listening on ".length())));
            new Thread(() -> out.lines().forEach(line -> System.out.println("stand-in: " + line))).start();

            Application app = RuntimeEnvironment.getApplication();
            ShadowEnvironment.addExternalDir("sdcard");
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = InstrumentationRegistry.getInstrumentation().startActivitySync(launch);

            File png = new File("target/start/first-screen.png");
            png.getParentFile().mkdirs();
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                View root = activity.getWindow().getDecorView();
                System.out.println("first screen: " + activity.getClass().getName());
                print(root, "  ");
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream file = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            System.out.println("written: " + png.getAbsolutePath());
        } finally {
            standIn.destroy();
        }
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
