/*
 * Handles the buttons of the apk details screen, with one listener instance per button chosen by
 * kind. Kind 0 reads the main button's current label to decide between launching the installed
 * package and starting a download. Kind 1 closes the screen with the flip transition. Kind 2 and
 * any other kind step the image flipper back or forward, refresh the indicator and restart the
 * auto-slide timer.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.sd.sota.R;
import com.sd.sota.app.apk;

public final class ApkActionListener implements View.OnClickListener {

    public final int kind;
    public final apk owner;

    public ApkActionListener(apk owner, int code) {
        this.kind = code;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                apk self = owner;
                // The label is the only state this method reads, so whatever sets the button text
                // decides which action a tap takes.
                String label = self.downloadButton.getText().toString();
                if (label.equals("打开")) {
                    if (self.appId != null && !self.appId.isEmpty()) {
                        try {
                            PackageManager pm = self.getPackageManager();
                            // getLaunchIntentForPackage returns null when the package is not
                            // installed or has no launchable activity, which leads to the toast
                            // below.
                            Intent launch = pm.getLaunchIntentForPackage(self.appId);
                            if (launch != null) {
                                self.startActivity(launch);
                            } else {
                                Toast.makeText(self, "无法启动应用", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(self, "启动失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(self, "无法获取包名", Toast.LENGTH_SHORT).show();
                    }
                } else if (label.equals("更新")) {
                    // The "更新" label and any other label besides "打开" both open the download
                    // screen.
                    apk.startDownloadActivity(self);
                } else {
                    apk.startDownloadActivity(self);
                }
                break;
            }
            case 1: {
                Activity ctx = owner;
                ctx.finish();
                ctx.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            }
            case 2: {
                apk self = owner;
                // With no flipper, or with zero or one image URL, taps do nothing.
                if (self.imageFlipper != null && self.imageUrls.size() > 1) {
                    self.imageFlipper.showPrevious();
                    self.updateIndicator();
                    // The current timer is cancelled and the field cleared before startAutoSlide
                    // runs, so the old timer stops before a new auto-slide is started.
                    if (self.slideTimer != null) {
                        self.slideTimer.cancel();
                        self.slideTimer = null;
                    }
                    self.startAutoSlide();
                }
                break;
            }
            default: {
                apk self = owner;
                if (self.imageFlipper != null && self.imageUrls.size() > 1) {
                    self.imageFlipper.showNext();
                    self.updateIndicator();
                    if (self.slideTimer != null) {
                        self.slideTimer.cancel();
                        self.slideTimer = null;
                    }
                    self.startAutoSlide();
                }
                break;
            }
        }
    }
}
