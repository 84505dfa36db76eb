/*
 * Lists the APK files found in a fixed download folder as inflated rows, each showing the file
 * name, a human-readable size and an icon loaded asynchronously. A tap opens
 * ApkDialogClickListener and a long press goes to ApkLongClickListener. The list is rebuilt in
 * both onCreate and onResume, clearing the container and apkFiles first, so the screen picks up
 * files added or removed while it was away. The static installApk helper starts the system
 * installer, using a FileProvider URI on API 24 and above.
 */
package com.sd.sota.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.sota.R;

import comparators.ModeComparator;

import app.ui.ActivityFinishClickListener;
import app.ui.ApkDialogClickListener;

import settings2.ApkIconLoader;
import settings2.ApkLongClickListener;
import settings2.DpiActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class settings_apk extends DpiActivity {
    public static final int DEFAULT_MODE = 0;

    public ImageView backButton;
    public TextView emptyView;
    public LinearLayout container;

    /**
     * Holds exactly the files shown, in display order; it is emptied and refilled on every load.
     */
    public final ArrayList<File> apkFiles = new ArrayList<File>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_apk);

        backButton = findViewById(R.id.ivBack);
        emptyView = findViewById(R.id.tvEmpty);
        container = findViewById(R.id.apkContainer);

        bindClickListener(new ActivityFinishClickListener(this, 4), backButton);

        loadApkList();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first launch the list is built twice;
        // later it refreshes whenever the user returns.
        loadApkList();
    }

    public final void loadApkList() {
        // Clearing both first stops rows from being duplicated on each reload.
        container.removeAllViews();
        apkFiles.clear();

        File apkDir = new File("/storage/emulated/0/Download/苏打商店/");
        // A missing folder, a null listFiles result (not a directory or unreadable) and an empty
        // folder each show the empty view and stop.
        if (!apkDir.exists()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        File[] files = apkDir.listFiles();
        if (files == null || files.length == 0) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        // 只保留 apk 文件
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // The extension test is case-insensitive, so "Game.APK" is kept, and directories are
            // skipped.
            if (f.isFile() && f.getName().toLowerCase().endsWith(".apk")) {
                apkFiles.add(f);
            }
        }

        // Sorting happens before any row is built, so row order follows ModeComparator(1).
        Collections.sort(apkFiles, new ModeComparator(1));

        // Reached when the folder holds files but none are APKs.
        if (apkFiles.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        // Hidden explicitly because an earlier load may have left it visible.
        emptyView.setVisibility(View.GONE);

        // 创建列表项
        for (int i = 0; i < apkFiles.size(); i++) {
            final File apkFile = apkFiles.get(i);
            View itemView = getLayoutInflater().inflate(R.layout.settings_apk_item, container, false);

            ImageView iconView = itemView.findViewById(R.id.ivApkIcon);
            TextView nameView = itemView.findViewById(R.id.tvApkName);
            TextView sizeView = itemView.findViewById(R.id.tvApkSize);

            final String fileName = apkFile.getName();
            // Unlike the filter, this check is case-sensitive, so "Game.APK" is displayed with its
            // extension.
            String displayName = fileName.endsWith(".apk") ? fileName.substring(0, fileName.length() - 4) : fileName;
            nameView.setText(displayName);

            long size = apkFile.length();
            String sizeText = "0 B";
            // Zero-length files keep "0 B", which also avoids log10(0) giving negative infinity.
            if (size > 0) {
                String[] units = {"B", "KB", "MB", "GB"};
                // The unit index is the floor of the base-1024 logarithm: 1,572,864 bytes gives
                // 6.197 / 3.010 ≈ 2.06, so index 2, 1572864 / 1048576 = 1.5, giving "1.5 MB",
                // while 1023 bytes stays at index 0 as "1023 B".
                int unitIndex = (int) (Math.log10(size) / Math.log10(1024));
                double formattedSize = size / Math.pow(1024, unitIndex);
                // "#.##" keeps at most two decimals and drops trailing zeros, so 2.50 shows as
                // "2.5".
                sizeText = new DecimalFormat("#.##").format(formattedSize) + " " + units[unitIndex];
            }
            sizeView.setText(sizeText);

            // 异步加载图标
            new ApkIconLoader(this, iconView).execute(new File[]{apkFile});

            itemView.setOnClickListener(new ApkDialogClickListener(this, apkFile, 1));
            itemView.setOnLongClickListener(new ApkLongClickListener(this, fileName, apkFile, itemView));

            container.addView(itemView);
        }
    }

    public static void installApk(settings_apk activity, final File apkFile) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apkFile);
            }
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // Needed because the helper may be called with any context-holding caller, and the
            // installer runs as its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(activity, "安装失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
