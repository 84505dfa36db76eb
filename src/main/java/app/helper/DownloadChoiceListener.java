/*
 * Handles buttons of the network-error dialog and of the download dialog it leads to. Action 0
 * shows a second dialog whose buttons reuse this class with actions 2 and 3. Action 1 opens
 * wireless settings. Action 2 and any other value each open a download page through main.openLink.
 * The dialog and which arguments are not used.
 */
package app.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.sd.sota.main;

/**
 * 网络错误对话框中"下载新版本"/"检查网络"等按钮点击监听器
 */
public final class DownloadChoiceListener
        implements DialogInterface.OnClickListener {

    public final main activity;
    public final int action;

    public DownloadChoiceListener(final main activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        main act = activity;
        switch (action) {
            case 0:
                // The choice is carried by the new listeners' action codes: positive maps to 2 and
                // negative to 3, while the neutral button only dismisses.
                new AlertDialog.Builder(act).setTitle("选择下载方式")
                        .setMessage("请选择下载新版本的方式：")
                        .setPositiveButton("官方网站", new DownloadChoiceListener(act, 2))
                        .setNegativeButton("蓝奏云", new DownloadChoiceListener(act, 3))
                        .setNeutralButton("取消", null).show();
                break;
            case 1:
                // Some devices have no screen for this settings action, so the catch falls back to
                // a toast asking the user to open it by hand.
                try {
                    act.startActivity(
                            new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                } catch (Exception e) {
                    Toast.makeText(act, "请手动打开网络设置", Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                main.openLink(act, "http://store.example");
                break;
            // Action 3 and any unknown code end here.
            default:
                main.openLink(act, "https://mirror.example/files");
                break;
        }
    }
}
