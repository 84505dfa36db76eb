/*
 * Click handler shared by two screens. Kind 0 on the apk screen opens the payload image URL in a
 * borderless dialog. Every other kind on settings_apk installs the payload file, optionally after
 * a press animation. The payload's type depends on kind, a String for 0 and a File otherwise, and
 * a wrong type throws ClassCastException.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import app.helper.ActionRunnable;
import app.helper.BitmapLoadTask;

import com.sd.sota.R;
import com.sd.sota.app.apk;
import com.sd.sota.settings.settings_apk;

import java.io.File;

import settings2.DpiActivity;

public final class ApkDialogClickListener implements View.OnClickListener {

    public final int kind;
    public final DpiActivity host;
    public final Object payload;

    public ApkDialogClickListener(DpiActivity host, Object payload, int code) {
        this.kind = code;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                apk self = (apk) host;
                AlertDialog.Builder builder = new AlertDialog.Builder(self);
                View v = self.getLayoutInflater().inflate(R.layout.apk_png, null);
                ImageView img = (ImageView) v.findViewById(R.id.ivFullImage);
                new BitmapLoadTask(img).execute((String) payload);
                builder.setView(v);
                AlertDialog dialog = builder.create();
                // A transparent window background leaves only the inflated layout visible instead
                // of the default dialog frame.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // Tapping the image or anywhere on the inflated root dismisses the dialog.
                img.setOnClickListener(new DialogDismissListener(dialog, 0));
                v.setOnClickListener(new DialogDismissListener(dialog, 1));
                dialog.show();
                break;
            }
            default: {
                settings_apk self = (settings_apk) host;
                if (self.isAnimationEnabled()) {
                    // Pivots at half the view's own size scale about its centre, down to 95%.
                    ScaleAnimation anim = new ScaleAnimation(1.0F, 0.95F, 1.0F, 0.95F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                    long dur = 80;
                    // With one reverse repeat the press lasts 160 ms: 80 ms down to 95% and 80 ms
                    // back.
                    anim.setDuration(dur);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(1);
                    view.startAnimation(anim);
                    Runnable go = new ActionRunnable(this, (File) payload, 9);
                    // Posting after dur runs the action as the shrink half ends, while the view
                    // springs back. Without animation the install runs at once.
                    view.postDelayed(go, dur);
                } else {
                    settings_apk.installApk(self, (File) payload);
                }
                break;
            }
        }
    }
}
