/*
 * Handles crashes by turning them into a report. On an uncaught exception it builds a text report
 * of device, versions and stack trace, writes it under the cache directory, starts the crash
 * activity with the report, then kills the process. If building, saving or killing throws, the
 * exception goes to the default handler that CrashState captured when it was loaded.
 */
package app.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.sd.sota.GlobalApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Shared by all instances; the pattern uses only underscores and a hyphen as separators, so
     * its output can be used in a file name.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss");
    public final Context context;
    public final File crashDir;

    public CrashHandler(final Context context) {
        this.context = context;
        // Reports go to <cacheDir>/crash.
        crashDir = new File(context.getCacheDir(), "crash");
    }

    public String buildReport(final Throwable throwable) {
        final Date now = new Date();
        String versionName = "unknown";
        int versionCode = 0;
        // If the package lookup fails, the report shows unknown (0) for the app version.
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (Throwable ignored) {
        }
        // LinkedHashMap keeps insertion order, so the fields print in the order they are put.
        final Map<String, String> infos = new LinkedHashMap<String, String>();
        infos.put("Time Of Crash", timeFormat.format(now));
        infos.put("Device", Build.MANUFACTURER + ", " + Build.MODEL);
        infos.put("Android Version", String.format("%s (%d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        infos.put("App Version", String.format("%s (%d)", versionName, versionCode));
        infos.put("Fingerprint", Build.FINGERPRINT);
        final StringBuilder report = new StringBuilder();
        for (final Map.Entry<String, String> entry : infos.entrySet()) {
            // A newline goes before every entry except the first, giving lines like "Device :
            // maker, model". A blank line and the stack trace follow.
            if (report.length() != 0) {
                report.append("\n");
            }
            report.append(entry.getKey());
            report.append(" :    ");
            report.append(entry.getValue());
        }
        report.append("\n\n");
        report.append(Log.getStackTraceString(throwable));
        return report.toString();
    }

    public void saveReport(final String report) {
        // The file name takes a fresh timestamp, which can differ by a second from the report's
        // Time Of Crash.
        final String timestamp = timeFormat.format(new Date());
        final String name = "crash_" + timestamp + ".txt";
        final File file = new File(crashDir, name);
        try {
            GlobalApplication.writeBytes(file, report.getBytes("UTF-8"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable e) {
        try {
            final String report = this.buildReport(e);
            this.saveReport(report);
            // A failure to start the crash activity is caught here, so the process is still
            // killed.
            try {
                final Intent intent = new Intent(context, GlobalApplication.CrashActivity.class);
                // An activity started from a non-Activity context needs NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_TEXT, report);
                context.startActivity(intent);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            e.printStackTrace();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } catch (Throwable inner) {
            final Thread.UncaughtExceptionHandler handler = CrashState.defaultHandler;
            if (handler != null) {
                handler.uncaughtException(thread, e);
            }
        }
    }
}
