/*
 * Lists the files received into a fixed folder under external Download and opens one when it is
 * tapped. onCreate builds the title bar, fills the files list with the folder's regular files and
 * refreshes the adapter, and taps go to an ItemClickDispatcher. openFile builds a view intent for
 * the chosen file: APKs get the package-archive type, and when no app can view the file it falls
 * back to a share chooser.
 */
package com.sd.sota.html_next;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.sota.R;

import app.ui.ActivityFinishClickListener;
import app.ui.ApkListAdapter;
import app.ui.ItemClickDispatcher;

import settings2.DpiActivity;

import java.io.File;
import java.util.ArrayList;

public class html_wenje extends DpiActivity {
    public static final int ZERO = 0;

   

        public ImageView backView;
        public TextView titleView;
        public ListView fileList;
    public File saveDir;
    public ApkListAdapter adapter;
    /**
     * Filled once in onCreate with File objects; notifyDataSetChanged is called after the fill.
     */
    public final ArrayList files = new ArrayList();

    @Override public final void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_wenje);
        saveDir = new File(Environment.getExternalStorageDirectory(), "Download/苏打商店");
        if (!saveDir.exists()) saveDir.mkdirs();
        
        // 初始化标题栏
        backView = (ImageView) findViewById(R.id.ivBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        fileList = (ListView) findViewById(R.id.list_files);
        titleView.setText("已接收文件");
        
        // 设置返回按钮
        bindClickListener(new ActivityFinishClickListener(this, 2), backView);
        
        // 初始化列表适配器
        adapter = new ApkListAdapter(this, 2);
        fileList.setAdapter(adapter);

        // Cleared first so the list holds only this scan's files.
        files.clear();
        // listFiles returns null when the folder cannot be read, which leaves the list empty.
        // Subfolders are skipped.
        File[] listed = saveDir.listFiles();
        if (listed != null) {
            for (int index = 0; index < listed.length; index++) {
                File file = listed[index];
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // 列表项点击打开文件
        fileList.setOnItemClickListener(new ItemClickDispatcher(this, 2));
    }

    public static void openFile(html_wenje activity, File file) {
        String name = file.getName();
        Intent fileIntent = new Intent(Intent.ACTION_VIEW);
        Uri data;

        
        if (Build.VERSION.SDK_INT >= 24) {
            data = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(file);
        }
        
        
        if (name.endsWith(".apk") || name.endsWith(".APK")) {
            fileIntent.setDataAndType(data, "application/vnd.android.package-archive");
            fileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(fileIntent);
            } catch (Exception ex) {
                Toast.makeText(activity, "安装失败: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        String mimeType;
        if (name.endsWith(".txt")) {
            mimeType = "text/plain";
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            mimeType = "image/jpeg";
        } else if (name.endsWith(".png")) {
            mimeType = "image/png";
        } else if (name.endsWith(".gif")) {
            mimeType = "image/gif";
        } else if (name.endsWith(".mp4")) {
            mimeType = "video/mp4";
        } else if (name.endsWith(".mp3")) {
            mimeType = "audio/mpeg";
        } else if (name.endsWith(".pdf")) {
            mimeType = "application/pdf";
        } else if (name.endsWith(".doc") || name.endsWith(".docx")) {
            mimeType = "application/msword";
        } else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
            mimeType = "application/vnd.ms-excel";
        } else {
            mimeType = "*/*";
        }

        fileIntent.setDataAndType(data, mimeType);
        fileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(fileIntent);
        } catch (Exception e) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, data);
            if (Build.VERSION.SDK_INT >= 24) {
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivity(Intent.createChooser(shareIntent, "分享文件"));
        }
    }
}
