/*
 * Posts download feedback to the apk_xazi screen named by the callback's target. Kind 0 shows
 * progress and size text unless a cancel has been requested. Any other kind reports a server
 * error, with the progress field carrying the code shown, and reveals the retry button.
 */
package app.ui;

import android.view.View;

import com.sd.sota.app.apk_xazi;

import download.DownloadCallback;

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
                // Updates that arrive after a cancel request are dropped, so a late update does
                // not redraw progress after cancelling.
                if (!((apk_xazi) holder.target).cancelRequested.get()) {
                    apk_xazi self = (apk_xazi) holder.target;
                    // A negative progress leaves the bar and percentage untouched, while the
                    // status and size text still update.
                    if (progress >= 0 && self.progressBar != null) {
                        self.progressBar.setProgress(progress);
                        self.progressText.setText(progress + "%");
                    }
                    self.statusView.setText("下载中...");
                    if (message != null && self.sizeInfoView != null) {
                        self.sizeInfoView.setText(message);
                    }
                }
                break;
            }
            default: {
                String errText = "服务器错误: " + progress;
                // A null or empty message adds nothing. Otherwise the message follows the code in
                // parentheses.
                if (message != null && !message.isEmpty()) {
                    errText = errText + " (" + message + ")";
                }
                ((apk_xazi) holder.target).statusView.setText(errText);
                ((apk_xazi) holder.target).retryButton.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
}
