/*
 * Shows a download failure on the apk_xazi screen named by the callback's target. Kind 0 prefixes
 * the error as a download failure and any other kind as a save failure. Both reveal the retry
 * button so the user can start again.
 */
package app.ui;

import android.view.View;

import com.sd.sota.app.apk_xazi;

import download.DownloadCallback;

public final class DownloadStatusRunnable implements Runnable {

    public final int kind;
    public final DownloadCallback holder;
    public final String error;

    public DownloadStatusRunnable(DownloadCallback holder, String error, int code) {
        this.kind = code;
        this.holder = holder;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((apk_xazi) holder.target).statusView.setText("下载失败: " + error);
                ((apk_xazi) holder.target).retryButton.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                ((apk_xazi) holder.target).statusView.setText("保存失败: " + error);
                ((apk_xazi) holder.target).retryButton.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
}
