package com.sd.sota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.helper.ApiClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: a fresh TestServer per test, and helpers that drive the app as a user
 * would (start screens, read and click views on the main thread, wait).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class AppTestBase {

    public TestServer server;

    @Before
    public void startServer() throws Exception {
        freshProcess();
        server = new TestServer();
    }

    /**
     * Closes the screens a test left open, so their timers and servers stop with it and nothing of
     * theirs draws on the main thread while Robolectric resets it for the next test.
     */
    @After
    public void finishScreens() {
        onMain(() -> {
            for (Stage stage : new Stage[]{Stage.CREATED, Stage.STARTED, Stage.RESUMED, Stage.PAUSED, Stage.STOPPED}) {
                for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                    // finish() only marks a screen here; its controller takes it through onDestroy
                    // and removes its window.
                    ((ActivityController<?>) ReflectionHelpers.getField(Shadow.extract(screen), "controller")).close();
                }
            }
        });
        instrumentation().waitForIdleSync();
        server.close();
    }


    public static Instrumentation instrumentation() {
        return InstrumentationRegistry.getInstrumentation();
    }

    /** Clears what the app keeps in static fields across screens, as a fresh process would. */
    public static void freshProcess() {
        main.loadResult = null;
        ApiClient.instance = null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        return (T) instrumentation().startActivitySync(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Opens the home screen with this config on the server and waits until it has loaded. */
    public main home(JSONObject config) {
        server.config(config);
        return home();
    }

    public main home() {
        main home = start(main.class);
        waitUntil("the home screen to load", () -> home.progressBar.getVisibility() == View.GONE);
        return home;
    }

    /** Starts the screen that the app asked for last, after checking it is the expected one. */
    public static <T extends Activity> T follow(Class<T> screen) {
        Intent next = nextStarted();
        if (next == null || !next.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getName() + " to be started, was " + next);
        }
        return start(next);
    }

    /** The screen in front now (after a recreate it is a new instance). */
    public static Activity resumed() {
        return read(() -> ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .iterator().next());
    }

    /**
     * Clicks a control that recreates its screen, and returns the new screen once it is in front and
     * has the window focus, the last step of Robolectric's recreate.
     */
    public static Activity clickAndRecreate(Activity screen, int id) {
        click(screen, id);
        waitUntil("the recreated screen", () -> {
            java.util.Collection<Activity> front = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
            return !front.isEmpty() && !front.contains(screen) && front.iterator().next().hasWindowFocus();
        });
        return resumed();
    }

    public static void onMain(Runnable action) {
        instrumentation().runOnMainSync(action);
    }

    public static <T> T read(Supplier<T> read) {
        Object[] out = new Object[1];
        onMain(() -> {
            out[0] = read.get();
        });
        @SuppressWarnings("unchecked") T value = (T) out[0];
        return value;
    }

    /** Clicks on the main thread, then lets what the click posted run (dialog buttons post theirs). */
    public static void click(View view) {
        onMain(() -> {
            view.performClick();
        });
        instrumentation().waitForIdleSync();
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    public static String text(Activity activity, int id) {
        return read(() -> ((TextView) activity.findViewById(id)).getText().toString());
    }

    public static boolean shown(Activity activity, int id) {
        return read(() -> activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** Lets the app's clock run on, so what it posted with a delay becomes due and runs. */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Polls the condition on the main thread until it holds, for at most 15 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!read(() -> condition.getAsBoolean())) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Intent nextStarted() {
        instrumentation().waitForIdleSync();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String toast() {
        instrumentation().waitForIdleSync();
        return ShadowToast.getTextOfLatestToast();
    }

    public static AlertDialog dialog() {
        instrumentation().waitForIdleSync();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    public static void press(AlertDialog dialog, int which) {
        click(dialog.getButton(which));
    }

    /** Makes the phone's /storage/emulated/0 the device's mounted external storage. */
    public static File deviceStorage() {
        File root = new File("/storage/emulated/0");
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return root;
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** A small PNG of one colour, for the images the server hands out. */
    public static byte[] png(int rgb) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
