package app.ui;

import android.app.Activity;
import android.view.View;

import com.sd.sota.R;
import com.sd.sota.app.app;
import com.sd.sota.app.app_xoso;
import com.sd.sota.html_next.html_wenje;
import com.sd.sota.play.play_a;
import com.sd.sota.settings.settings_apk;
import com.sd.sota.settings.settings_jexo;
import com.sd.sota.settings.settings_zanzui;

/**
 * Back-button handler: kind picks which activity type the host is cast to, so a mismatched host
 * throws ClassCastException.
 */
public final class ActivityFinishClickListener implements View.OnClickListener {

    public final int kind;
    public final Activity activity;

    public ActivityFinishClickListener(Activity activity, int code) {
        this.kind = code;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                Activity ctx = activity;
                app listActivity = (app) ctx;
                listActivity.finish();
                listActivity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            }
            case 1: {
                Activity ctx = activity;
                app_xoso searchActivity = (app_xoso) ctx;
                searchActivity.finish();
                searchActivity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            }
            // Codes 2 and 3 finish with the default transition, not the flip animation.
            case 2: {
                Activity ctx = activity;
                html_wenje htmlActivity = (html_wenje) ctx;
                htmlActivity.finish();
                break;
            }
            case 3: {
                Activity ctx = activity;
                play_a playActivity = (play_a) ctx;
                playActivity.finish();
                break;
            }
            case 4: {
                Activity ctx = activity;
                settings_apk settingsApp = (settings_apk) ctx;
                settingsApp.finish();
                settingsApp.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            }
            case 5: {
                Activity ctx = activity;
                settings_jexo jexoSettingsActivity = (settings_jexo) ctx;
                jexoSettingsActivity.finish();
                jexoSettingsActivity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            }
            default: {
                Activity ctx = activity;
                settings_zanzui zanzuiActivity = (settings_zanzui) ctx;
                zanzuiActivity.finish();
                zanzuiActivity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            }
        }
    }
}
