/*
 * Loads the launcher icon of an APK file on a background thread and sets it on an ImageView.
 * doInBackground parses the archive through the PackageManager of settings_apk and returns a
 * Drawable or null. onPostExecute runs on the UI thread and applies the result.
 */
package settings2;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.sd.sota.settings.settings_apk;

import java.io.File;

public final class ApkIconLoader extends AsyncTask {
    public final settings_apk activity;
    public final ImageView iconView;

    public ApkIconLoader(settings_apk activity, ImageView iconView) {
        this.activity = activity;
        this.iconView = iconView;
    }

    @Override
    public final Object doInBackground(Object[] files) {
        // Expects the argument array itself to be a File[]; only the first file is used.
        File file = ((File[]) files)[0];
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo packInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
            // getPackageArchiveInfo gives null for a file it cannot parse, which ends in a null
            // result.
            if (packInfo != null) {
                ApplicationInfo appInfo = packInfo.applicationInfo;
                // Points the resource paths at the archive so loadIcon can read it.
                appInfo.sourceDir = file.getAbsolutePath();
                appInfo.publicSourceDir = file.getAbsolutePath();
                return appInfo.loadIcon(pm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final void onPostExecute(Object icon) {
        Drawable drawable = (Drawable) icon;
        if (drawable != null && iconView != null) {
            iconView.setImageDrawable(drawable);
        }
    }
}
