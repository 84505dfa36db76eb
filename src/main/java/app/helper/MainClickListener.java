/*
 * Dispatches clicks on the main screen's buttons by action code. 0 and 1 step the banner flipper
 * back or forward, 2 starts a new DataLoadTask, 3 shows a network-help dialog and 4 asks before
 * exiting. 5 and any other value open other screens with a flip animation. It reads and writes
 * main's banners, viewFlipper and flipTimer directly, so these must be set up before the first
 * click.
 */
package app.helper;

import android.app.AlertDialog;
import android.content.Intent;

import com.sd.sota.R;
import com.sd.sota.app.app_xoso;
import com.sd.sota.main;
import com.sd.sota.settings.settings;

/**
 * main 按钮点击监听器，按 action 区分各按钮
 */
public final class MainClickListener implements android.view.View.OnClickListener {

    public final main activity;
    public final int action;

    public MainClickListener(final main activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View v) {
        main act = activity;
        switch (action) {
            case 0:
                // With zero or one banner there is nothing to flip to, so the click is ignored.
                if (act.banners.size() > 1) {
                    act.viewFlipper.showPrevious();
                    act.updateIndicator();
                    // The old timer is cancelled and cleared before startAutoFlip, so automatic
                    // flipping restarts from this manual step instead of keeping the old schedule.
                    if (act.flipTimer != null) {
                        act.flipTimer.cancel();
                        act.flipTimer = null;
                    }
                    act.startAutoFlip();
                }
                break;
            case 1:
                if (act.banners.size() > 1) {
                    act.viewFlipper.showNext();
                    act.updateIndicator();
                    if (act.flipTimer != null) {
                        act.flipTimer.cancel();
                        act.flipTimer = null;
                    }
                    act.startAutoFlip();
                }
                break;
            case 2:
                // Each click builds and executes a fresh task with mode 0.
                new DataLoadTask(act, 0).execute();
                break;
            case 3:
                // The positive button leads to the download-choice dialog (action 0) and the
                // neutral button to network settings (action 1); "稍后" only dismisses.
                new AlertDialog.Builder(act).setTitle("没法访问了？")
                        .setMessage("如果无法访问，可能是：\n\n你没有开网\n网络环境不咋地\n福建/四川/哈尔滨地区的，那就是完全用不了\n也可能是换后端了\n\n是否前往下载最新版本？")
                        .setPositiveButton("下载新版本", new DownloadChoiceListener(act, 0))
                        .setNegativeButton("稍后", null)
                        .setNeutralButton("检查网络", new DownloadChoiceListener(act, 1)).show();
                break;
            case 4:
                new AlertDialog.Builder(act).setTitle("退出").setMessage("确定要退出示例应用吗？")
                        .setPositiveButton(
                                "确定",
                                new FinishOnClickListener(this, 0))
                        .setNegativeButton("取消", null).show();
                break;
            case 5:
                act.startActivity(
                        new Intent(act, app_xoso.class));
                act.overridePendingTransition(R.drawable.flip_in,
                        R.drawable.flip_out);
                break;
            default:
                act.startActivity(
                        new Intent(act, settings.class));
                act.overridePendingTransition(R.drawable.flip_in,
                        R.drawable.flip_out);
                break;
        }
    }
}
