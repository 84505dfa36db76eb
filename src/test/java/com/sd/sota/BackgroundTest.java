/*
 * Exercises the app's background work under Robolectric. Launching the home activity must send one
 * NPC ping that carries the daily token. Trim-memory callbacks must drop ApiClient's cached config
 * only at certain levels. CrashHandler must build a text report and save it under the cache
 * directory, and the crash activity must show that report and copy it. ActionRunnable must keep a
 * looper thread alive after one of its messages throws. npc.instance and the ApiClient singleton
 * are static state, so each test resets or overwrites them before it acts.
 */
package com.sd.sota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;

import android.os.Handler;
import android.os.Looper;

import app.helper.ActionRunnable;
import app.helper.ApiClient;
import app.helper.CrashHandler;

import com.sd.sota.npc.npc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedLooper;

/** The parts that run behind the screens: the NPC ping, memory trimming and the crash handling. */
public class BackgroundTest extends AppTestBase {

    @Test
    public void homeStartsTheNpcPingWithTheDailyToken() throws Exception {
        // Clearing the static instance first means the assertion below checks the object this
        // launch created, not one left over from an earlier test.
        npc.instance = null;
        server.config(server.sampleConfig());
        start(main.class);
        // The request path must match exactly, token included, and the count must reach exactly
        // one, so a token built differently never satisfies the wait.
        waitUntil("the NPC ping", () -> server.count("/app/npc_api.php?token=" + npc.getDailyToken()) == 1);
        assertTrue(npc.instance.loaded);
    }

    @Test
    public void memoryPressureClearsTheConfigCacheOnlyAtHighLevels() {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        ApiClient client = ApiClient.getInstance();
        // The split is by constant, not by a threshold: TRIM_MEMORY_BACKGROUND (40) lies between
        // UI_HIDDEN (20) and MODERATE (60), yet it must keep the cache.
        int[] keep = {ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_BACKGROUND};
        int[] clear = {ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, ComponentCallbacks2.TRIM_MEMORY_MODERATE,
                ComponentCallbacks2.TRIM_MEMORY_COMPLETE};
        for (int level : keep) {
            // A fresh object before every level keeps one level's result from masking the next.
            client.cachedConfig = new JSONObject();
            app.onTrimMemory(level);
            assertNotNull("level " + level, client.cachedConfig);
        }
        for (int level : clear) {
            client.cachedConfig = new JSONObject();
            // cacheTime is set to a nonzero value so the check below proves the clear also resets
            // the timestamp, not just the object.
            client.cacheTime = 1;
            app.onTrimMemory(level);
            assertNull("level " + level, client.cachedConfig);
            assertEquals(0, client.cacheTime);
        }
        // onLowMemory and onTerminate must each clear the config too, whatever the trim level.
        client.cachedConfig = new JSONObject();
        app.onLowMemory();
        assertNull(client.cachedConfig);
        client.cachedConfig = new JSONObject();
        app.onTerminate();
        assertNull(client.cachedConfig);
    }

    @Test
    public void crashReportHoldsTheDeviceAndAppFieldsAndIsSavedUnderCache() throws Exception {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        CrashHandler handler = new CrashHandler(app);
        // The report comes from a real exception, so its stack trace must follow the header fields
        // after a blank line, and the App Version line pins the exact version string.
        String report = handler.buildReport(new IllegalStateException("boom"));
        assertTrue(report.startsWith("Time Of Crash :    "));
        assertTrue(report.contains("\nDevice :    "));
        assertTrue(report.contains("\nAndroid Version :    "));
        assertTrue(report.contains("\nApp Version :    1.0.7 (1)\n"));
        assertTrue(report.contains("\nFingerprint :    "));
        assertTrue(report.contains("\n\njava.lang.IllegalStateException: boom\n\tat "));

        handler.saveReport(report);
        // Exactly one file in the crash subfolder of the cache directory means saveReport wrote a
        // single file, named crash_ followed by a four-digit group and then two-digit groups for
        // the timestamp.
        File[] saved = new File(app.getCacheDir(), "crash").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("crash_\\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d\\.txt"));
        // Reading the file back as UTF-8 and comparing it whole proves the file holds the report
        // unchanged.
        assertEquals(report, new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void crashScreenShowsTheReportAndCopiesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobalApplication.CrashActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "the report");
        GlobalApplication.CrashActivity crash = start(intent);
        assertEquals("the report", crash.crashLog);
        // The copy menu id goes straight to onOptionsItemSelected, which must return true and put
        // the report on the primary clip.
        assertTrue(read(() -> crash.onOptionsItemSelected(new RoboMenuItem(android.R.id.copy))));
        ClipboardManager clipboard = crash.getSystemService(ClipboardManager.class);
        assertEquals("the report", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void crashGuardKeepsItsLooperRunningAndToastsTheError() throws Exception {
        // As on a device, a throwing message leaves the looper's queue usable; the guard decides.
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        // guard.run is called on the new thread after Looper.prepare, so it drives that thread's
        // loop; the latch holds the test until the Handler exists.
        ActionRunnable guard = new ActionRunnable(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda hand the Handler it creates back to the test thread.
        Handler[] handler = new Handler[1];
        CountDownLatch ready = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            Looper.prepare();
            handler[0] = new Handler(Looper.myLooper());
            ready.countDown();
            guard.run();
        });
        thread.start();
        ready.await();
        AtomicBoolean after = new AtomicBoolean();
        // The first message throws and the second only sets a flag, so the flag turning true
        // proves that later messages still run on the same loop.
        handler[0].post(() -> {
            throw new IllegalStateException("thrown in a message");
        });
        handler[0].post(() -> after.set(true));
        // The toast text is the exception's toString: class name, colon, message.
        waitUntil("the toast", () -> "java.lang.IllegalStateException: thrown in a message".equals(
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        waitUntil("the next message", after::get);
        assertTrue(thread.isAlive());

        ((AtomicBoolean) guard.payload).set(false);
        handler[0].getLooper().quit();
        thread.join(5000);
        // The static ignore setting is restored so later tests see uncaught looper exceptions
        // again.
        ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
    }
}
