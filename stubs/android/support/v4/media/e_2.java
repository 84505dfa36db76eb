/*
 * Stand-in (stubs/): the support library's permission helper, which the first commit calls under
 * the shrunk name android.support.v4.media.e_2. No registry serves it under that name, so this
 * small replacement hands on to support-compat's ContextCompat and ActivityCompat.
 */
package android.support.v4.media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class e_2 {

    /** The WRITE_EXTERNAL_STORAGE grant result: 0 (PERMISSION_GRANTED) or -1. */
    public static int a(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Asks for the permissions with request code 100, the code PermissionActivity handles. */
    public static void e(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, 100);
    }
}
