/*
 * Runs a file-transfer screen that keeps received files in a fixed folder under external Download
 * and sends one picked file to another host over TCP. onCreate creates the handler and the folder,
 * then builds the main layout. The button listeners drive the other screens, and state tells
 * onBackPressed whether to rebuild the main layout or leave. A picked file comes back through
 * onActivityResult, is copied into the cache folder and becomes selectedFile. sendFile streams it
 * to port 8080 and posts progress to handler, and stopServer (also run from onDestroy) ends any
 * running FileServerThread.
 */
package com.sd.sota.html_next;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.sota.R;

import app.transfer.FileServerThread;
import app.transfer.TransferClickListener;
import app.transfer.TransferMessageHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import settings2.DpiActivity;

public class html_main extends DpiActivity {
    public static final int ZERO = 0;

    public TextView titleView;
    public ImageView backView;
    public Button receiveButton;
    public Button sendButton;
    public Button viewFilesButton;
    public TextView serverAddressText;
    public Button startServerButton;
    public View receiveProgressLayout;
    public ProgressBar receiveProgressBar;
    public TextView receiveProgressText;
    public TextView receiveStatusText;
    public EditText targetAddressInput;
    public TextView selectedFileText;
    public Button pickFileButton;
    public Button sendFileButton;
    public View sendProgressLayout;
    public ProgressBar sendProgressBar;
    public TextView sendProgressText;
    public FileServerThread server;
    public File downloadDir;
    public File selectedFile;
    /**
     * Receives sendFile's progress messages (what 1, arg1 a percent); it is created in onCreate,
     * so sending needs onCreate to have run first.
     */
    public Handler handler;
    // 0 表示主界面，其他值表示子界面
    public int state = 0;

    @Override public final void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        handler = new Handler(new TransferMessageHandler(this));
        downloadDir = new File(Environment.getExternalStorageDirectory(), "Download/苏打商店");
        if (!downloadDir.exists()) downloadDir.mkdirs();
        initViews();
    }
        /**
         * Rebuilds the main layout, so any sub-screen's views are dropped. Resetting state to 0 is
         * what lets the next back press leave the activity.
         */
        public final void initViews() {
        setContentView(R.layout.html_main);
        titleView = (TextView) findViewById(R.id.tvTitle);
        backView = (ImageView) findViewById(R.id.ivBack);
        titleView.setText("文件传输");
        bindClickListener(new TransferClickListener(this, 0), backView);
        receiveButton = (Button) findViewById(R.id.btn_receive);
        sendButton = (Button) findViewById(R.id.btn_send);
        viewFilesButton = (Button) findViewById(R.id.btn_view_files);
        bindClickListener(new TransferClickListener(this, 1), receiveButton);
        bindClickListener(new TransferClickListener(this, 2), sendButton);
        bindClickListener(new TransferClickListener(this, 3), viewFilesButton);
        state = 0;
    }
    
        /**
         * The running flag is cleared before the ServerSocket is closed, because closing it makes
         * an accept blocked on it throw. Close errors are ignored since the server is dropped
         * either way. Each null check skips its step when there is no server or the server screen
         * was never built.
         */
        public final void stopServer() {
        if (server != null) {
            server.running = false;
            try {
                ServerSocket serverSocket = server.serverSocket;
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (Exception e) {
            }
            server = null;
        }
        if (startServerButton != null) {
            startServerButton.setText("启动服务器");
        }
    }
    
         /**
          * Only the picker result with request code 100 and RESULT_OK is handled here. The content
          * is copied into the cache folder because sendFile needs a real File, and that copy is
          * what sendFile deletes afterwards.
          */
         @Override public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Uri select = intent.getData();
            if (select != null) {
                String path = getFileName(select);
                File copied = null;
                try {
                    String fileName = getFileName(select);
                    if (fileName == null) {
                        fileName = "temp_file";
                    }

                    // Only the base name is kept, so a provider's name cannot leave the cache folder.
                    File file = new File(getCacheDir(), new File(fileName).getName());
                    InputStream inputStream = getContentResolver().openInputStream(select);
                    if (inputStream != null) {
                        try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, bytesRead);
                            }
                        }
                        // Set only after a full copy, so a copy that throws leaves selectedFile
                        // null.
                        copied = file;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed pick clears any earlier selection instead of keeping it.
                selectedFile = copied;
                if (selectedFileText != null) {
                    if (selectedFile != null && selectedFile.exists()) {
                        selectedFileText.setText(selectedFile.getName());
                    } else {
                        selectedFileText.setText("未选择文件");
                        Toast.makeText(this, "无法读取文件: " + path, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onBackPressed() {
        // 子界面时返回主界面
        if (state == 0) {
            super.onBackPressed();
        } else {
            initViews();
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content URIs; otherwise it takes the text after the
     * last slash of the path, e.g. /storage/emulated/0/a.apk gives a.apk, and a path with no slash
     * is returned whole.
     */
    public final String getFileName(Uri uri) {
        String result = null;
        
        // 尝试通过ContentResolver获取真实文件名（如果是内容URI）
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        
        // 如果获取失败或是文件URI，则使用路径解析
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        
        return result;
    }
    @Override
    public final void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    /**
     * Frames the data as a 4-byte big-endian length of the UTF-8 name, then the name bytes, then
     * the raw content. No content length is sent, so the end of the content is marked only by the
     * socket closing. This is blocking network I/O, which Android rejects on the main thread.
     */
    public static void sendFile(html_main activity, String host, File file) throws IOException {
        // Both are closed however the sending ends.
        try (Socket socket = new Socket(host, 8080); FileInputStream fileInputStream = new FileInputStream(file)) {
            OutputStream outputStream = socket.getOutputStream();
        
            // 1. 发送文件名（使用UTF-8编码）
            byte[] nameBytes = file.getName().getBytes("UTF-8");
            int nameLength = nameBytes.length;
            // The length counts bytes, not characters: a 5-byte name gives 0, 0, 0, 5, and each
            // Chinese character adds 3 bytes.
            byte[] lengthBytes = {
                (byte) (nameLength >> 24),
                (byte) (nameLength >> 16),
                (byte) (nameLength >> 8),
                (byte) nameLength
            };
            outputStream.write(lengthBytes);
            outputStream.write(nameBytes);
        
            // 2. 发送文件内容
            byte[] buffer = new byte[8192]; // 8KB缓冲区
            int bytesRead;
            long totalBytesRead = 0;
            long fileSize = file.length();
        
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            
                // 更新UI进度
                int progress = (int) (totalBytesRead * 100L / fileSize);
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = progress;
                activity.handler.sendMessage(msg);
            }
        
            outputStream.flush();
        }
        
        // 删除临时文件
        if (file.getAbsolutePath().startsWith(activity.getCacheDir().getAbsolutePath())) {
            file.delete();
        }
    }

}
