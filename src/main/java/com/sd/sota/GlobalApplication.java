/*
 * Sets up process-wide crash handling and a startup task when the application starts, and clears
 * the configuration cache held by the ApiClient singleton when the system reports memory pressure
 * or termination. onCreate first makes sure the shared CrashState exists and installs a
 * CrashHandler as the default uncaught-exception handler. It then replaces any task stored in
 * CrashState with a fresh ActionRunnable, which it posts on the main thread. CrashActivity shows a
 * crash log passed in its intent, can copy it, and restarts the app on back. writeBytes is a
 * standalone helper that writes a byte array to a file.
 */
package com.sd.sota;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.helper.ActionRunnable;
import app.helper.ApiClient;
import app.helper.CrashHandler;
import app.helper.CrashState;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class GlobalApplication extends Application {

  /**
   * Bound to the main looper, so code on any thread can use it to run work on the UI thread.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate() {
        super.onCreate();
      // CrashState is created lazily before the handler is installed, so onCreate always has a
      // shared state object to read.
      if (CrashState.instance == null) {
        CrashState.instance = new CrashState();
      }
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this.getApplicationContext()));

      if (CrashState.instance == null) {
        CrashState.instance = new CrashState();
      }
      CrashState crashState = CrashState.instance;
      // 先停止旧任务，再投递新任务
      ActionRunnable previous = crashState.task;
      // The old task's payload is cast to AtomicBoolean; any other payload type throws
      // ClassCastException here and aborts onCreate.
      if (previous != null) {
        ((AtomicBoolean) previous.payload).set(false);
        crashState.task = null;
      }
      ActionRunnable task = crashState.task = new ActionRunnable(getApplicationContext());
      // Because onCreate itself runs on the main thread, the posted task runs after onCreate
      // returns, but ahead of any messages already waiting in the queue.
      mainHandler.postAtFrontOfQueue(task);
		// The returned instance is discarded; the call only creates the singleton early, with any
		// side effects its constructor has.
		ApiClient.getInstance();
    }
	
	 @Override
    public final void onLowMemory() {
      super.onLowMemory();
      // cachedConfig and cacheTime are always cleared together, here and in onTerminate and
      // onTrimMemory.
      ApiClient apiClient = ApiClient.getInstance();
      apiClient.cachedConfig = null;
      apiClient.cacheTime = 0;
    }

	 @Override
    public final void onTerminate() {
      // The cache is cleared before super.onTerminate; on real devices the system usually ends the
      // process without calling this method.
      ApiClient apiClient = ApiClient.getInstance();
      apiClient.cachedConfig = null;
      apiClient.cacheTime = 0;
      super.onTerminate();
    }

    @Override
    public final void onTrimMemory(final int level) {
      super.onTrimMemory(level);
      // The levels are ordered UI_HIDDEN (20) < BACKGROUND (40) < MODERATE (60) < COMPLETE (80).
      // The cache is cleared at 20, 60 and 80, but not at 40 or at the RUNNING_* levels (5, 10,
      // 15).
      if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
          || level >= android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
	      ApiClient apiClient = ApiClient.getInstance();
	      apiClient.cachedConfig = null;
	      apiClient.cacheTime = 0;
      }
    }

	/**
	 * Full-screen viewer for a crash report. It reads the text from Intent.EXTRA_TEXT, shows it
	 * selectable and scrollable in both directions, offers a copy action, and on back relaunches
	 * the app and kills the current process.
	 */
	public static final class CrashActivity extends Activity {

      /**
       * Null when the launching intent carries no EXTRA_TEXT.
       */
      public String crashLog;

      @Override
      public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_DeviceDefault);
        setTitle("App Crash");
        Intent intent = getIntent();
        crashLog = intent.getStringExtra(Intent.EXTRA_TEXT);

        ScrollView root = new ScrollView(this);
        root.setFillViewport(true);

        // The TextView sits inside a HorizontalScrollView, so long stack-trace lines scroll
        // sideways instead of wrapping.
        HorizontalScrollView horizontal = new HorizontalScrollView(this);
        TextView content = new TextView(this);
        // 16 dp is converted to pixels and rounded to the nearest whole pixel. For example,
        // density 1.3 gives 20.8 + 0.5 = 21.3, which truncates to 21 rather than 20.
        int padding = (int) (16 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
        content.setPadding(padding, padding, padding, padding);
        content.setText(crashLog);
        content.setTextIsSelectable(true);
        content.setTypeface(Typeface.DEFAULT);
        content.setLinksClickable(true);

        horizontal.addView(content);
        root.addView(horizontal, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setContentView(root);
      }

      @Override
		public final boolean onCreateOptionsMenu(Menu menu) {
			menu.add(0, android.R.id.copy, 0, android.R.string.copy)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return super.onCreateOptionsMenu(menu);
		}

      @Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == android.R.id.copy) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// The package name serves only as the clip's label; the clip's text is the full
				// crash log.
				ClipData clip = ClipData.newPlainText(getPackageName(), crashLog);
				clipboard.setPrimaryClip(clip);
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

      @Override
      public final void onBackPressed() {
        // If there is no launcher intent, the app only closes. killProcess ends the process that
        // showed the crash, so the relaunched app starts in a new process. System.exit is reached
        // only if killProcess returns.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
        }
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
      }
	}
	
	/**
	 * Creates missing parent directories, ignoring the result of mkdirs, then copies data into the
	 * file in 8 KB chunks, overwriting any existing content. Errors from opening or writing
	 * propagate to the caller. Errors while closing are swallowed, so a failure during the final
	 * close is not reported.
	 */
	public static void writeBytes(File file, byte[] data) throws IOException {
		File parentDir = file.getParentFile();
    if (parentDir != null && !parentDir.exists()) {
      parentDir.mkdirs();
    }
    InputStream is = new ByteArrayInputStream(data);
    OutputStream fos = new FileOutputStream(file);
    try {
      byte[] buff = new byte[8192];
      int ret_read;
      while ((ret_read = is.read(buff)) != -1) {
				fos.write(buff, 0, ret_read);
      }
    } finally {
      for (Closeable closeable : new Closeable[]{is, fos}) {
        if (closeable != null) {
          try {
            closeable.close();
          } catch (IOException ignore) {
          }
        }
      }
    }
  }
}
