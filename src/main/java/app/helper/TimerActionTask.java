/*
 * A Timer job whose work depends on action. Codes 0 and 1 post a JsonRefreshTask, with mode 2 or
 * 3, to the UI thread of a main or apk activity. Any other code runs a NpcApiFetcher on a new
 * thread.
 */
package app.helper;

import com.sd.sota.app.apk;
import com.sd.sota.main;

import app.task.JsonRefreshTask;
import network.NpcApiFetcher;

import java.util.TimerTask;

/**
 * TimerTask：按 action 在对应 Activity 的 UI 线程执行任务，或启动后台线程
 */
public final class TimerActionTask extends TimerTask {
    public final int action;
    /**
     * Must be a main for action 0 and an apk for action 1, or the cast throws.
     */
    public final Object owner;

    public TimerActionTask(Object owner, int action) {
        super();
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: // 在 main 的 UI 线程执行
                ((main) owner).runOnUiThread(
                        new JsonRefreshTask(TimerActionTask.this, 2));
                break;
            case 1: // 在 apk 的 UI 线程执行
                ((apk) owner).runOnUiThread(
                        new JsonRefreshTask(TimerActionTask.this, 3));
                break;
            default: // 启动后台线程
                new Thread(new NpcApiFetcher()).start();
                break;
        }
    }
}
