/*
 * Handles the permission screen's buttons. Kind 0 checks storage access for the running Android
 * version, then either proceeds or sends the user to grant it. Any other kind shows a notice and
 * closes the screen. Proceeding means calling saveAgreementAndStart on the activity. On 23–29 the
 * grant result comes back through the activity's permission callback.
 */
package app.helper;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.sd.sota.PermissionActivity;

public final class StoragePermissionClickListener implements View.OnClickListener {
    public final int kind;
    public final PermissionActivity activity;

    public StoragePermissionClickListener(final PermissionActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        switch (kind) {
            case 0:
                // On 30+ only all-files access counts. Below 23 storage is granted at install. On
                // 23–29 WRITE_EXTERNAL_STORAGE must be granted.
                if (Build.VERSION.SDK_INT >= 30 ? Environment.isExternalStorageManager()
                        : Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    activity.saveAgreementAndStart();
                } else if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        // The click does not wait for the user's choice; access is checked again
                        // on the next press.
                        final Intent intent = new Intent(
                                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                        Toast.makeText(activity, "请开启「允许管理所有文件」", Toast.LENGTH_LONG).show();
                    } catch (final Exception e) {
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                    }
                } else if (Build.VERSION.SDK_INT >= 23) {
                    // On 23–29 WRITE_EXTERNAL_STORAGE is asked for with request code 100, the code
                    // PermissionActivity.onRequestPermissionsResult handles.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                } else {
                    activity.saveAgreementAndStart();
                }
                break;
            default:
                // Any kind other than 0 is the refusal path: it shows a notice and closes the
                // activity.
                Toast.makeText(activity, "需要同意并授予权限才能使用......", Toast.LENGTH_LONG).show();
                activity.finish();
                break;
        }
    }
}
