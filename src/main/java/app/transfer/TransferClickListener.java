package app.transfer;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.sd.sota.R;
import com.sd.sota.html_next.html_main;
import com.sd.sota.html_next.html_wenje;

import app.helper.ActionRunnable;

/**
 * Buttons of the transfer screens: 0 back (as the back key), 1 the receive screen, 2 the send
 * screen, 3 the received files, 4 starts or stops the server, 5 picks a file, any other kind sends
 * it.
 */
public final class TransferClickListener implements View.OnClickListener {

    public final int kind;
    public final html_main activity;

    public TransferClickListener(html_main activity, int code) {
        this.kind = code;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        html_main act = activity;
        switch (kind) {
            case 0:
                act.onBackPressed();
                break;
            case 1:
                act.setContentView(R.layout.html_receive);
                act.state = 1;
                act.bindClickListener(new TransferClickListener(act, 0), act.findViewById(R.id.ivBack));
                act.serverAddressText = act.findViewById(R.id.tvServerAddress);
                act.startServerButton = act.findViewById(R.id.btnStartServer);
                act.receiveProgressLayout = act.findViewById(R.id.layoutReceiveProgress);
                act.receiveProgressBar = act.findViewById(R.id.pbReceive);
                act.receiveProgressText = act.findViewById(R.id.tvReceiveProgress);
                act.receiveStatusText = act.findViewById(R.id.tvReceiveStatus);
                if (act.server != null) {
                    act.startServerButton.setText("停止服务器");
                }
                act.bindClickListener(new TransferClickListener(act, 4), act.startServerButton);
                break;
            case 2:
                act.setContentView(R.layout.html_send);
                act.state = 2;
                act.bindClickListener(new TransferClickListener(act, 0), act.findViewById(R.id.ivBack));
                act.targetAddressInput = act.findViewById(R.id.etTargetAddress);
                act.selectedFileText = act.findViewById(R.id.tvSelectedFile);
                act.pickFileButton = act.findViewById(R.id.btnPickFile);
                act.sendFileButton = act.findViewById(R.id.btnSendFile);
                act.sendProgressLayout = act.findViewById(R.id.layoutSendProgress);
                act.sendProgressBar = act.findViewById(R.id.pbSend);
                act.sendProgressText = act.findViewById(R.id.tvSendProgress);
                if (act.selectedFile != null) {
                    act.selectedFileText.setText(act.selectedFile.getName());
                }
                act.bindClickListener(new TransferClickListener(act, 5), act.pickFileButton);
                act.bindClickListener(new TransferClickListener(act, 6), act.sendFileButton);
                break;
            case 3:
                act.startActivity(new Intent(act, html_wenje.class));
                act.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
            case 4:
                if (act.server != null) {
                    act.stopServer();
                    act.serverAddressText.setText("服务器已停止");
                } else {
                    act.server = new FileServerThread(act);
                    act.server.start();
                    act.startServerButton.setText("停止服务器");
                    act.serverAddressText.setText("正在启动...");
                }
                break;
            case 5: {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("*/*");
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                // onActivityResult copies the chosen file into the cache under request code 100.
                act.startActivityForResult(pick, 100);
                break;
            }
            default: {
                String host = act.targetAddressInput.getText().toString().trim();
                if (act.selectedFile == null || !act.selectedFile.exists()) {
                    Toast.makeText(act, "请先选择文件", Toast.LENGTH_SHORT).show();
                } else if (host.isEmpty()) {
                    Toast.makeText(act, "请输入对方地址", Toast.LENGTH_SHORT).show();
                } else {
                    act.sendFileButton.setEnabled(false);
                    act.sendProgressLayout.setVisibility(View.VISIBLE);
                    act.sendProgressBar.setProgress(0);
                    act.sendProgressText.setText("0%");
                    new Thread(new ActionRunnable(act, host, 7)).start();
                }
                break;
            }
        }
    }
}
