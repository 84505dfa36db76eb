/*
 * Handles the json screen's two buttons by kind. Kind 0 closes the screen with the flip animation.
 * Any other kind shows a loading state and starts a JsonRefreshTask on a new thread.
 */
package app.helper;

import android.view.View;

import com.sd.sota.R;
import com.sd.sota.json;
import app.task.JsonRefreshTask;

public final class NavClickListener implements View.OnClickListener {
    public final int kind;
    public final json screen;

    public NavClickListener(final json screen, final int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public void onClick(final View v) {
        switch (kind) {
            case 0:
                screen.finish();
                screen.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            default:
                // The loading text is set before the background request starts, so the screen
                // changes at once.
                screen.progressBar.setVisibility(View.VISIBLE);
                screen.contentView.setText("加载中...");
                screen.timeView.setText("获取时间: 请求中...");
                new Thread(new JsonRefreshTask(screen, 1)).start();
                return;
        }
    }
}
