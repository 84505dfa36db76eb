/*
 * Long-pressing an APK entry opens a confirmation dialog naming the file. Confirming hands the
 * file and its row view to DeleteFileListener, and cancelling just closes the dialog.
 */
package settings2;

import android.app.AlertDialog;
import android.view.View;

import com.sd.sota.settings.settings_apk;

import java.io.File;

public final class ApkLongClickListener implements View.OnLongClickListener {
    public final settings_apk activity;
    public final String fileName;
    public final File apkFile;
    public final View itemView;

    public ApkLongClickListener(settings_apk activity, String fileName, File apkFile, View itemView) {
        this.activity = activity;
        this.fileName = fileName;
        this.apkFile = apkFile;
        this.itemView = itemView;
    }

    @Override
    public final boolean onLongClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("删除安装包");
        builder.setMessage("确定要删除 " + fileName + " 吗？");
        // The row view goes along so it can be removed after a successful delete.
        builder.setPositiveButton("确定", new DeleteFileListener(this, apkFile, itemView));
        builder.setNegativeButton("取消", null);
        builder.show();
        // Returning true consumes the long press, so no regular click follows.
        return true;
    }
}
