/*
 * Buttons on the apk_xazi download screen: kind 0 cancels the download and any other kind retries
 * it. A retry is refused while the downloading flag is set. Otherwise any leftover temp file is
 * deleted, and startDownload is posted through ApkXaziRunnable kind 0 to run 500 ms later.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.sd.sota.app.apk_xazi;

import java.io.File;

public final class ApkXaziClickListener implements View.OnClickListener {

    public final int kind;
    public final apk_xazi owner;

    public ApkXaziClickListener(apk_xazi owner, int code) {
        this.kind = code;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        apk_xazi self = owner;
        switch (kind) {
            case 0: {
                self.cancelDownload();
                break;
            }
            default: {
                if (self.downloading.get()) {
                    Toast.makeText(self, "下载中，请稍后再试", Toast.LENGTH_SHORT).show();
                } else {
                    File f = self.tempFile;
                    // Deleting the old temp file means the retry does not find the earlier partial
                    // data at that path.
                    if (f != null && f.exists()) self.tempFile.delete();
                    Toast.makeText(self, "重新下载...", Toast.LENGTH_SHORT).show();
                    Runnable r = new ApkXaziRunnable(self, 0);
                    self.mainHandler.postDelayed(r, 500);
                }
                break;
            }
        }
    }
}
