package app.task;

import com.sd.sota.app.apk;
import com.sd.sota.json;
import com.sd.sota.main;

import app.helper.*;

/**
 * Kind 1 fetches the config again for the json screen (run on a worker thread); kind 2 shows the
 * next banner of main and any other kind the next screenshot of apk (both run on the UI thread).
 */
public final class JsonRefreshTask implements Runnable {
    public final int kind;
    public final Object target;

    public JsonRefreshTask(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                final json screen = (json) target;
                // forceRefresh skips the five-minute cache, so the screen shows what the server
                // holds now.
                try {
                    final String text = ApiClient.getInstance().fetchConfig(true).toString();
                    screen.runOnUiThread(new ActionRunnable(this, text, 2));
                } catch (Exception e) {
                    screen.runOnUiThread(new ActionRunnable(this, e, 3));
                }
                break;
            }
            case 2: {
                final main home = (main) ((TimerActionTask) target).owner;
                home.viewFlipper.showNext();
                home.updateIndicator();
                break;
            }
            default: {
                final apk detail = (apk) ((TimerActionTask) target).owner;
                detail.imageFlipper.showNext();
                detail.updateIndicator();
                break;
            }
        }
    }
}
