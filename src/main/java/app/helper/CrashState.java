/*
 * Keeps the default uncaught-exception handler captured at class load, for CrashHandler's
 * fallback.
 */
package app.helper;

public final class CrashState {
    public static CrashState instance;
    public static final Thread.UncaughtExceptionHandler defaultHandler =
            Thread.getDefaultUncaughtExceptionHandler();
    public ActionRunnable task;
}
