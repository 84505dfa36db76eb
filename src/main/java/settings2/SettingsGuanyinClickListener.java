/*
 * Dispatches taps on the settings_guanyin screen by actionId. 0 closes it, 1 resets the stored
 * permission agreement and opens PermissionActivity, 2 copies a group number to the clipboard and
 * 3 opens settings_zanzui. Any other id, including negative ones, opens the website in a viewer
 * app.
 */
package settings2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.sd.sota.PermissionActivity;
import com.sd.sota.R;
import com.sd.sota.settings.settings_guanyin;
import com.sd.sota.settings.settings_zanzui;

public final class SettingsGuanyinClickListener implements View.OnClickListener {
    public final int actionId;
    public final settings_guanyin activity;

    public SettingsGuanyinClickListener(settings_guanyin activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (actionId == 0) { // Back
            activity.finish();
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        } else if (actionId == 1) { // Allow Again
            SharedPreferences prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // permission_agreed is stored as false before PermissionActivity starts, so the
            // agreement reads as not given when that screen opens.
            editor.putBoolean("permission_agreed", false);
            editor.apply();
            activity.startActivity(new Intent(activity, PermissionActivity.class));
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        } else if (actionId == 2) { // QQ Group
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("QQ群", "123456789");
            // The ClipData label is only a description; the number itself is the copied text and
            // is also shown in a long toast.
            cm.setPrimaryClip(clipData);
            Toast.makeText(activity, "QQ群号已复制: 123456789", Toast.LENGTH_LONG).show();
        } else if (actionId == 3) {
            activity.startActivity(new Intent(activity, settings_zanzui.class));
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        } else { // Official Website
            // startActivity throws when no app can handle ACTION_VIEW for the URI; the catch turns
            // that into a short toast.
            try {
                Uri uri = Uri.parse("http://app-site.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "无法打开官网", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
