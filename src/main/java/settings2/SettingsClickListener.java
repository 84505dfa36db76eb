/*
 * Handles every tap on the settings screen through one listener class, with the button chosen by
 * the actionId given at construction. Ids 0 to 5 close the screen or open another one with the
 * flip transition. Ids 6 and 7 flip boolean switches in the activity's prefs and refresh their
 * icons. Id 8 lowers the density by 10, and any other id raises it by 10.
 */
package settings2;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.sd.sota.R;
import com.sd.sota.html_next.html_main;
import com.sd.sota.play.play_a;
import com.sd.sota.settings.settings;
import com.sd.sota.settings.settings_apk;
import com.sd.sota.settings.settings_guanyin;
import com.sd.sota.settings.settings_jexo;

public final class SettingsClickListener implements View.OnClickListener {
    public final int actionId;
    public final settings activity;

    public SettingsClickListener(settings activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (actionId) {
            case 0: // Back
                activity.finish();
                // overridePendingTransition follows right after finish or startActivity, so the
                // flip animation replaces the default one for that change.
                activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            case 1: // APK Management
                activity.startActivity(new Intent(activity, settings_apk.class));
                activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            case 2:
                activity.startActivity(new Intent(activity, settings_guanyin.class));
                activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            case 3:
                activity.startActivity(new Intent(activity, settings_jexo.class));
                activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            case 4:
                activity.startActivity(new Intent(activity, html_main.class));
                activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            case 5:
                activity.startActivity(new Intent(activity, play_a.class));
                activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            case 6: // Ad Switch
                // An unset key reads as true, so the first tap turns the switch off.
                boolean adEnabled = activity.prefs.getBoolean("ad_enabled", true);
                activity.prefs.edit().putBoolean("ad_enabled", !adEnabled).apply();
                if (activity.adSwitchIcon != null) {
                    // The icon is set from a fresh read of the stored value rather than from the
                    // local flag.
                    boolean newState = activity.prefs.getBoolean("ad_enabled", true);
                    activity.adSwitchIcon.setImageResource(newState ? R.drawable.ic_on : R.drawable.ic_off);
                }
                // The message is chosen from the value before the toggle: if it was on, the text
                // reports it turned off.
                Toast.makeText(activity, adEnabled ? "公告已关闭，重启应用生效" : "公告已开启，重启应用生效", Toast.LENGTH_SHORT).show();
                break;
            case 7: // Animation Switch
                // The key name matches the one DpiActivity.isAnimationEnabled reads.
                boolean animationEnabled = activity.prefs.getBoolean("animation_enabled", true);
                activity.prefs.edit().putBoolean("animation_enabled", !animationEnabled).apply();
                if (activity.animationIcon != null) {
                    boolean newState = activity.prefs.getBoolean("animation_enabled", true);
                    activity.animationIcon.setImageResource(newState ? R.drawable.ic_on : R.drawable.ic_off);
                }
                Toast.makeText(activity, animationEnabled ? "动画效果已关闭，重启生效" : "动画效果已开启，重启生效", Toast.LENGTH_SHORT).show();
                break;
            case 8: // Resolution Minus
                int curDpiMinus = activity.getCustomDpi() - 10;
                // The lower bound here is 240: from 250 the step gives 240 and is applied, but
                // from 240 it would give 230, so only the limit toast is shown.
                if (curDpiMinus >= 240) {
                    activity.setCustomDpi(curDpiMinus);
                    activity.updateResolutionText();
                    Toast.makeText(activity, "DPI: " + curDpiMinus, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "已达到最小DPI", Toast.LENGTH_SHORT).show();
                }
                break;
            // Any actionId outside 0..8 lands here.
            default: // Resolution Plus
                int curDpiPlus = activity.getCustomDpi() + 10;
                // The upper bound is 480: 470 steps to 480, but 480 would reach 490 and is
                // refused.
                if (curDpiPlus <= 480) {
                    activity.setCustomDpi(curDpiPlus);
                    activity.updateResolutionText();
                    Toast.makeText(activity, "DPI: " + curDpiPlus, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "已达到最大DPI", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
