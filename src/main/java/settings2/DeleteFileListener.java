/*
 * Runs when the delete dialog is confirmed: it deletes the APK file and, only on success, removes
 * its row from the container of settings_apk.
 */
package settings2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public final class DeleteFileListener implements DialogInterface.OnClickListener {
    public final ApkLongClickListener owner;
    public final File targetFile;
    public final View targetView;

    public DeleteFileListener(ApkLongClickListener owner, File file, View view) {
        this.owner = owner;
        this.targetFile = file;
        this.targetView = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // File.delete returns false instead of throwing when the file is missing or cannot be
        // removed.
        boolean deleted = targetFile.delete();

        if (deleted) {
            Toast.makeText(owner.activity, "删除成功", Toast.LENGTH_SHORT).show();
            owner.activity.container.removeView(targetView);

            // When the last row is gone, the empty-state view is shown.
            if (owner.activity.container.getChildCount() == 0) {
                owner.activity.emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(owner.activity, "删除失败", Toast.LENGTH_SHORT).show();
        }
    }
}
