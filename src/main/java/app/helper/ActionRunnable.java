/*
 * Runs one of several small UI or background actions, chosen by an integer kind, on a target
 * object with a serializable payload. Callers build an instance and hand it to a thread or a
 * Handler. run() casts target and payload to the types that kind expects, so a mismatched pair
 * fails with ClassCastException. Kind 1 keeps a Looper running and turns each exception that
 * escapes it into a kind 0 toast posted to the main handler. Kinds 2 and 3 show a
 * JsonRefreshTask's outcome on its json screen, and the rest start activities, send or open files,
 * or install an APK.
 */
package app.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.sd.sota.GlobalApplication;
import com.sd.sota.R;
import com.sd.sota.app.apk;
import com.sd.sota.app.apk_xazi;
import com.sd.sota.app.app;
import com.sd.sota.app.app_xoso;
import com.sd.sota.html_next.html_main;
import com.sd.sota.html_next.html_wenje;
import com.sd.sota.json;
import com.sd.sota.settings.settings_apk;
import app.ui.ApkDialogClickListener;
import app.ui.ItemClickDispatcher;
import app.task.JsonRefreshTask;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch of run(); any value not matched by cases 0 to 8 goes to the APK install
     * branch.
     */
    public final int kind;
    public final Serializable payload;
    public final Object target;

    /**
     * The target and payload must match the types that the chosen kind casts them to.
     */
    public ActionRunnable(final Object target, final Serializable payload, final int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Kind 0 is posted by kind 1 with that runnable as target, so the Context sits one
                // level down.
                final Context context = (Context) ((ActionRunnable) target).target;
                final String errorText = ((Throwable) payload).toString();
                Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
                return;
            case 1:
                // 保持消息循环运行，循环中的异常以 Toast 提示而不退出
                final AtomicBoolean looping = (AtomicBoolean) payload;
                // Each pass re-enters Looper.loop(), and the loop ends only when the flag is false
                // after loop() returns or throws. The running thread must already have a Looper.
                while (looping.get()) {
                    try {
                        Looper.loop();
                    } catch (Throwable loopError) {
                        loopError.printStackTrace();
                        // While the flag stays true, the error is shown as a toast on the main
                        // thread and the loop restarts. Once the flag is false the error is
                        // rethrown, with checked throwables wrapped in a RuntimeException.
                        if (looping.get()) {
                            GlobalApplication.mainHandler.post(new ActionRunnable(this, loopError, 0));
                            continue;
                        } else if (loopError instanceof RuntimeException) {
                            throw (RuntimeException) loopError;
                        } else {
                            throw new RuntimeException(loopError);
                        }
                    }
                }
                break;
            case 2:
                // The target is a JsonRefreshTask, and the screen it updates is that task's own
                // target.
                final json screen = (json) ((JsonRefreshTask) target).target;
                screen.progressBar.setVisibility(View.GONE);
                final String result = (String) payload;
                // Error results carry the six-character "ERROR:" prefix, so "ERROR:timeout" is
                // shown as 获取失败: timeout.
                if (result.startsWith("ERROR:")) {
                    final String errorMsg = result.substring(6);
                    screen.contentView.setText("获取失败: " + errorMsg);
                    screen.timeView.setText("获取时间: " + screen.dateFormat.format(new Date()));
                } else {
                    try {
                        final String formatted = json.formatJson(result);
                        screen.contentView.setText(formatted);
                        screen.timeView.setText("获取时间: " + screen.dateFormat.format(new Date()));
                        // The size counts the bytes of the formatted text in the platform default
                        // charset, so a CJK character usually adds more than one byte.
                        final int length = formatted.getBytes().length;
                        screen.sizeView.setText("数据大小: " + json.formatSize(length));
                    } catch (Exception parseError) {
                        screen.contentView.setText("解析错误: " + parseError.getMessage());
                        screen.timeView.setText("获取时间: " + screen.dateFormat.format(new Date()));
                        screen.sizeView.setText("数据大小: 0 B");
                    }
                }
                return;
            case 3:
                final JsonRefreshTask task = (JsonRefreshTask) target;
                ((json) task.target).progressBar.setVisibility(View.GONE);
                ((json) task.target).contentView.setText("刷新失败: " + ((Exception) payload).getMessage());
                ((json) task.target).timeView.setText("获取时间: 失败");
                ((json) task.target).sizeView.setText("数据大小: 0 B");
                return;
            case 4:
                final apk_xazi downloadActivity = (apk_xazi) target;
                final String message = (String) payload;
                // The dialog is not cancelable, so it can be dismissed only through its button.
                new AlertDialog.Builder(downloadActivity).setTitle("下载失败")
                        .setMessage(message)
                        .setPositiveButton("确定", new FinishOnClickListener(this, 1))
                        .setCancelable(false)
                        .show();
                return;
            case 5:
                final ItemClickDispatcher appDispatcher = (ItemClickDispatcher) target;
                // The dispatcher's target is the DataLoadTask, whose host is the app activity.
                final app appActivity = (app) ((DataLoadTask) appDispatcher.target).host;
                final Intent intent = new Intent(appActivity, apk.class);
                // Every map entry becomes a string extra on the intent; a value that is not a
                // String throws ClassCastException.
                for (final String key : (Set<String>) ((HashMap) payload).keySet()) {
                    intent.putExtra(key, (String) ((HashMap) payload).get(key));
                }
                appActivity.startActivity(intent);
                appActivity.overridePendingTransition(
                        R.drawable.flip_in, R.drawable.flip_out);
                return;
            case 6:
                final ItemClickDispatcher xosoDispatcher = (ItemClickDispatcher) target;
                // Unlike kind 5, the dispatcher's target here is the activity itself.
                final app_xoso xosoActivity = (app_xoso) xosoDispatcher.target;
                final Intent searchIntent = new Intent(xosoActivity, apk.class);
                for (final String key : (Set<String>) ((HashMap) payload).keySet()) {
                    searchIntent.putExtra(key, (String) ((HashMap) payload).get(key));
                }
                xosoActivity.startActivity(searchIntent);
                xosoActivity.overridePendingTransition(
                        R.drawable.flip_in, R.drawable.flip_out);
                return;
            case 7:
                final html_main htmlMain = (html_main) target;
                try {
                    html_main.sendFile(htmlMain, (String) payload, htmlMain.selectedFile);
                    // Both outcomes post a what=6 message carrying the status text, then an empty
                    // message 4, and the handler receives them in that order.
                    final Message msg = new Message();
                    msg.what = 6;
                    msg.obj = "发送成功";
                    htmlMain.handler.sendMessage(msg);
                    htmlMain.handler.sendEmptyMessage(4);
                } catch (Exception error) {
                    final Message msg = new Message();
                    msg.what = 6;
                    msg.obj = "发送失败: " + error.getMessage();
                    htmlMain.handler.sendMessage(msg);
                    htmlMain.handler.sendEmptyMessage(4);
                }
                return;
            case 8:
                html_wenje.openFile((html_wenje) ((ItemClickDispatcher) target).target, (File) payload);
                return;
            default:
                // The listener's host is the settings screen, and the payload is the APK file to
                // install.
                settings_apk.installApk((settings_apk) ((ApkDialogClickListener) target).host,
                        (File) payload);
                break;
        }
    }

    /**
     * Builds the kind 1 looper runner with its flag set to true; setting that AtomicBoolean to
     * false lets the loop end.
     */
    public ActionRunnable(final Context context) {
        this.kind = 1;
        this.payload = new AtomicBoolean(true);
        this.target = context;
    }
}
