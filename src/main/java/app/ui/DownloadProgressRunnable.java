package app.ui;

import android.view.View;

import com.sd.sota.app.apk_xazi;

import download.DownloadCallback;

/**
 * Posts download progress or a server error to the download screen; it touches views, so it must
 * run on the main thread.
 */
public final class DownloadProgressRunnable implements Runnable {

    public final int kind;
    public final DownloadCallback holder;
    public final int progress;
    public final String message;

    public DownloadProgressRunnable(DownloadCallback holder, int progress, String message, int code) {
        this.kind = code;
        this.holder = holder;
        this.progress = progress;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DownloadCallback cb = holder;
                // Once a cancel is requested, late progress updates are dropped so they cannot
                // overwrite the cancelled state.
                if (!((apk_xazi) cb.target).cancelRequested.get()) {
                    apk_xazi self = (apk_xazi) cb.target;
                    int pct = progress;
                    // A negative progress, meaning the percentage is unknown, leaves the bar and
                    // percent text unchanged.
                    if (pct >= 0 && self.progressBar != null) {
                        self.progressBar.setProgress(pct);
                        self.progressText.setText(pct + "%");
                    }
                    self.statusView.setText("下载中...");
                    String msg = message;
                    if (msg != null && self.sizeInfoView != null) {
                        self.sizeInfoView.setText(msg);
                    }
                }
                break;
            }
            default: {
                // Here progress holds the server status code, e.g. 404 with message "Not Found"
                // gives "…: 404 (Not Found)".
                String errText = "服务器错误: " + progress;
                String msg = message;
                if (msg != null && !msg.isEmpty()) {
                    errText = errText + " (" + msg + ")";
                }
                DownloadCallback cb = holder;
                ((apk_xazi) cb.target).statusView.setText(errText);
                ((apk_xazi) cb.target).retryButton.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
}
