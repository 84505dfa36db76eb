/*
 * Closes the activity it was built with when a view is clicked, using kind to choose which
 * activity class to expect and whether to play a closing transition. Kinds 0, 1, 4 and 5, and
 * every value above 5 or below 0, finish and then apply the flip_in and flip_out resources as the
 * enter and exit animations. Kinds 2 and 3 finish with the default transition.
 */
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

public final class ActivityFinishClickListener implements View.OnClickListener {

    /**
     * Selects the switch arm. It must match the activity's class, because each arm casts and a
     * mismatch throws ClassCastException.
     */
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
                app listActivity = (app) activity;
                listActivity.finish();
                // overridePendingTransition is called right after finish so that the flip pair
                // replaces the system animation for this close.
                listActivity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            }
            case 1: {
                app_xoso searchActivity = (app_xoso) activity;
                searchActivity.finish();
                searchActivity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            }
            case 2: {
                html_wenje htmlActivity = (html_wenje) activity;
                htmlActivity.finish();
                break;
            }
            case 3: {
                play_a playActivity = (play_a) activity;
                playActivity.finish();
                break;
            }
            case 4: {
                settings_apk settingsApp = (settings_apk) activity;
                settingsApp.finish();
                settingsApp.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            }
            case 5: {
                settings_jexo jexoSettingsActivity = (settings_jexo) activity;
                jexoSettingsActivity.finish();
                jexoSettingsActivity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            }
            // Every kind not listed above lands here and is treated as a settings_zanzui.
            default: {
                settings_zanzui zanzuiActivity = (settings_zanzui) activity;
                zanzuiActivity.finish();
                zanzuiActivity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            }
        }
    }
}
