package com.sd.sota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.transfer.FileServerThread;

import com.sd.sota.html_next.html_main;
import com.sd.sota.html_next.html_wenje;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** File transfer (settings -> html_main): receive, send, and the received files (html_wenje). */
public class TransferTest extends AppTestBase {

    html_main transfer;
    final File folder = new File(deviceStorage(), "Download/苏打商店");

    @After
    public void stopReceiving() throws Exception {
        deleteTree(folder);
        if (transfer != null && transfer.server != null) {
            FileServerThread thread = transfer.server;
            onMain(() -> transfer.stopServer());
            thread.join(5000);
        }
    }

    void startReceiving() {
        transfer = start(html_main.class);
        click(transfer, R.id.btn_receive);
        assertEquals(1, transfer.state);
        click(transfer, R.id.btnStartServer);
        waitUntil("the server", () -> transfer.serverAddressText.getText().toString().matches("本机地址: [0-9.]+:8080"));
        assertEquals("停止服务器", text(transfer, R.id.btnStartServer));
    }

    File picked(String name, byte[] content) throws Exception {
        File outside = Files.createTempDirectory("pick").toFile();
        File file = new File(outside, name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void receiveScreenRunsTheServerAndSavesWhatArrives() throws Exception {
        startReceiving();
        byte[] content = new byte[700 * 1024];
        new Random(1).nextBytes(content);
        html_main sender = start(html_main.class);
        click(sender, R.id.btn_send);
        html_main.sendFile(sender, "127.0.0.1", picked("照片.jpg", content));
        waitUntil("the file", () -> transfer.receiveStatusText.getText().toString().equals("已接收: 照片.jpg"));
        assertEquals("100%", text(transfer, R.id.tvReceiveProgress));
        assertArrayEquals(content, Files.readAllBytes(new File(transfer.downloadDir, "照片.jpg").toPath()));

        onMain(() -> transfer.onBackPressed());
        assertEquals(0, transfer.state);
        click(transfer, R.id.btn_receive);
        FileServerThread thread = transfer.server;
        click(transfer, R.id.btnStartServer);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals("启动服务器", text(transfer, R.id.btnStartServer));
    }

    @Test
    public void sendScreenSendsThePickedFileToTheTypedAddress() throws Exception {
        startReceiving();
        onMain(() -> transfer.onBackPressed());
        click(transfer, R.id.btn_send);
        click(transfer, R.id.btnSendFile);
        assertEquals("请先选择文件", toast());

        click(transfer, R.id.btnPickFile);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        byte[] content = "hello, 苏打".getBytes("UTF-8");
        Uri chosen = Uri.fromFile(picked("note.txt", content));
        onMain(() -> shadowOf(transfer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen)));
        assertEquals("note.txt", text(transfer, R.id.tvSelectedFile));
        click(transfer, R.id.btnSendFile);
        assertEquals("请输入对方地址", toast());

        onMain(() -> ((EditText) transfer.findViewById(R.id.etTargetAddress)).setText("127.0.0.1"));
        click(transfer, R.id.btnSendFile);
        waitUntil("the send", () -> transfer.sendProgressText.getText().toString().equals("发送成功"));
        assertEquals(100, transfer.sendProgressBar.getProgress());
        waitUntil("the file", () -> new File(transfer.downloadDir, "note.txt").length() == content.length);
        assertArrayEquals(content, Files.readAllBytes(new File(transfer.downloadDir, "note.txt").toPath()));
    }

    @Test
    public void sendingToNoReceiverSaysItFailed() throws Exception {
        html_main sender = start(html_main.class);
        click(sender, R.id.btn_send);
        // A provider whose display name holds a parent-folder part: the copy stays in the cache.
        Uri chosen = Uri.parse("content://picker.example/1");
        ShadowContentResolver.registerProviderInternal("picker.example", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
                cursor.addRow(new Object[]{"../a.bin"});
                return cursor;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        shadowOf(sender.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(new byte[10]));
        onMain(() -> sender.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(chosen)));
        assertEquals(new File(sender.getCacheDir(), "a.bin"), sender.selectedFile);
        assertEquals(10, sender.selectedFile.length());
        onMain(() -> ((EditText) sender.findViewById(R.id.etTargetAddress)).setText("127.0.0.1"));
        click(sender, R.id.btnSendFile);
        waitUntil("the failure", () -> sender.sendProgressText.getText().toString().startsWith("发送失败: "));
        assertTrue(text(sender, R.id.tvSendProgress).contains("refused"));
        assertTrue(read(() -> sender.sendFileButton.isEnabled()));
    }

    @Test
    public void receivedFilesAreListedAndOpenThroughTheFileProvider() throws Exception {
        folder.mkdirs();
        Files.write(new File(folder, "a.txt").toPath(), new byte[1536]);
        Files.write(new File(folder, "b.apk").toPath(), new byte[0]);
        html_main home = start(html_main.class);
        click(home, R.id.btn_view_files);
        html_wenje files = follow(html_wenje.class);
        ListView list = files.findViewById(R.id.list_files);
        assertEquals(2, list.getAdapter().getCount());
        int txt = ((File) list.getAdapter().getItem(0)).getName().equals("a.txt") ? 0 : 1;
        assertEquals("1.5 KB", read(() -> ((TextView) list.getAdapter().getView(txt, null, list).findViewById(R.id.tv_file_size)).getText().toString()));
        assertEquals("0 B", read(() -> ((TextView) list.getAdapter().getView(1 - txt, null, list).findViewById(R.id.tv_file_size)).getText().toString()));

        onMain(() -> list.performItemClick(null, txt, 0));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content://com.sd.sota.fileprovider/external/Download/%E8%8B%8F%E6%89%93%E5%95%86%E5%BA%97/a.txt", view.getDataString());
        onMain(() -> list.performItemClick(null, 1 - txt, 0));
        assertEquals("application/vnd.android.package-archive", nextStarted().getType());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName chooser = new ComponentName("android", "android.Chooser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chooser, filter);
        onMain(() -> list.performItemClick(null, txt, 0));
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
        click(files, R.id.ivBack);
        assertTrue(files.isFinishing());
    }
}
