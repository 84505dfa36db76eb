/*
 * Opens the apk_xazi download screen when any dialog button is pressed. It passes the stored URL
 * and a fixed app name as extras, without checking which button was pressed.
 */
package app.helper;

import android.content.DialogInterface;
import android.content.Intent;

import com.sd.sota.app.apk_xazi;
import com.sd.sota.main;

/**
 * 对话框按钮点击后打开下载页面的监听器
 */
public final class DownloadStartListener
        implements DialogInterface.OnClickListener {

    public final main activity;
    public final String downloadUrl;

    public DownloadStartListener(main activity, String downloadUrl) {
        this.activity = activity;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, apk_xazi.class);
        intent.putExtra("download_url", this.downloadUrl);
        intent.putExtra("app_name", "示例应用");
        activity.startActivity(intent);
    }
}
