package app.transfer;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.sd.sota.html_next.html_main;

/**
 * Shows html_main's transfer messages: 1 send progress (arg1 percent), 4 sending ended, 6 a send
 * status text; from FileServerThread 2 listening address, 3 receiving, 5 a received file, 7 error.
 */
public final class TransferMessageHandler implements Handler.Callback {

    public final html_main activity;

    public TransferMessageHandler(html_main activity) {
        this.activity = activity;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        html_main act = activity;
        switch (msg.what) {
            case 1:
                act.sendProgressBar.setProgress(msg.arg1);
                act.sendProgressText.setText(msg.arg1 + "%");
                return true;
            case 2:
                act.serverAddressText.setText("本机地址: " + msg.obj);
                return true;
            case 3:
                act.receiveProgressLayout.setVisibility(View.VISIBLE);
                act.receiveProgressBar.setIndeterminate(true);
                act.receiveProgressText.setText((String) msg.obj);
                return true;
            case 4:
                act.sendFileButton.setEnabled(true);
                return true;
            case 5:
                act.receiveProgressBar.setIndeterminate(false);
                act.receiveProgressBar.setProgress(100);
                act.receiveProgressText.setText("100%");
                act.receiveStatusText.setText("已接收: " + msg.obj);
                return true;
            case 6:
                act.sendProgressText.setText((String) msg.obj);
                return true;
            default:
                act.receiveStatusText.setText((String) msg.obj);
                return true;
        }
    }
}
