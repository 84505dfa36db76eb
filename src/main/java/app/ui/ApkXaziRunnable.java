/*
 * Deferred apk_xazi action: kind 0 calls startDownload and any other kind finishes the activity.
 * Retries post kind 0 after 500 ms, and download completion posts kind 2 to close the screen after
 * 2 s.
 */
package app.ui;

import com.sd.sota.app.apk_xazi;

public final class ApkXaziRunnable implements Runnable {

    public final int kind;
    public final apk_xazi owner;

    public ApkXaziRunnable(apk_xazi owner, int code) {
        this.kind = code;
        this.owner = owner;
    }

    @Override
    public final void run() {
        apk_xazi self = owner;
        switch (kind) {
            case 0: {
                self.startDownload();
                break;
            }
            case 1: {
                self.finish();
                break;
            }
            default: {
                self.finish();
                break;
            }
        }
    }
}
