/*
 * Tests the download screen, apk_xazi, and DownloadCallback. A download writes through a temp file
 * into a Download folder on device storage, named after the app, and gets a _1 suffix when that
 * name is taken. It then hands a content URI to the installer and closes. Cancel removes the
 * partial temp file, a 404 triggers another request, a 500 shows a retry button, and a missing
 * link or network ends in a failure dialog. DownloadCallback is also checked on its own, as a
 * header list or a call set chosen by its constructor argument.
 */
package com.sd.sota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.sd.sota.app.apk_xazi;

import download.DownloadCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Download and install (apk_xazi with DownloadCallback as okhttp3's Callback). */
public class DownloadTest extends AppTestBase {

    /**
     * Kept as a field so removeDownloads can delete everything the tests wrote there after each
     * test.
     */
    final File folder = new File(deviceStorage(), "Download/星河应用");
    /**
     * 300 KB, filled with 7s by download, so the size line reads 300.0 KB / 300.0 KB and the saved
     * bytes can be compared in full.
     */
    final byte[] apkBytes = new byte[300 * 1024];

    @After
    public void removeDownloads() {
        deleteTree(folder);
    }

    /**
     * Each call routes the apk path to a 200 response with apkBytes before starting the screen
     * with the link and the app name.
     */
    apk_xazi download(String url) {
        Arrays.fill(apkBytes, (byte) 7);
        server.route("/files/tool.apk", 200, apkBytes);
        return start(new Intent(RuntimeEnvironment.getApplication(), apk_xazi.class)
                .putExtra("download_url", url).putExtra("app_name", "示例工具"));
    }

    @Test
    public void finishedDownloadIsRenamedAndHandedToTheInstaller() throws Exception {
        apk_xazi screen = download(server.url("/files/tool.apk"));
        waitUntil("the download", () -> screen.statusView.getText().toString().equals("下载完成"));
        assertEquals("100%", text(screen, R.id.tvProgress));
        assertEquals(100, screen.progressBar.getProgress());
        assertEquals("300.0 KB / 300.0 KB", text(screen, R.id.tvSizeInfo));
        File saved = new File(folder, "示例工具.apk");
        assertTrue(Arrays.equals(apkBytes, Files.readAllBytes(saved.toPath())));
        // A single entry in the folder shows no temp file is left beside the final apk.
        assertEquals(1, folder.list().length);
        Intent installer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer receives a percent-encoded content URI from the app's file provider, with
        // read permission granted, rather than a file path.
        assertEquals("content://com.sd.sota.fileprovider/external/Download/%E6%98%9F%E6%B2%B3%E5%BA%94%E7%94%A8/%E7%A4%BA%E4%BE%8B%E5%B7%A5%E5%85%B7.apk",
                installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The screen finishes only after a delay, so the check waits through later(2000).
        later(2000);
        assertTrue(screen.isFinishing());

        // A second download under the same name must not overwrite the first; it is saved with a
        // _1 suffix.
        apk_xazi again = download(server.url("/files/tool.apk"));
        waitUntil("the second download", () -> again.statusView.getText().toString().equals("下载完成"));
        assertTrue(new File(folder, "示例工具_1.apk").isFile());
    }

    @Test
    public void cancelDeletesTheTempFileAndCloses() {
        // The latch is released only after cancel, so the download is mid-stream, with bytes
        // already in the temp file, when cancel is clicked.
        server.hold = new CountDownLatch(1);
        apk_xazi screen = download(server.url("/files/tool.apk"));
        waitUntil("the download to begin", () -> screen.tempFile != null && screen.tempFile.length() > 0);
        File temp = screen.tempFile;
        click(screen, R.id.btnCancel);
        waitUntil("the cancel", () -> "下载已取消".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        server.hold.countDown();
        later(500);
        assertTrue(screen.isFinishing());
        // The temp file captured before cancel must be gone once the screen closes.
        assertFalse(temp.exists());
    }

    @Test
    public void notFoundDownloadsAgainAndServerErrorsOfferRetry() throws Exception {
        // A 404 makes the screen show a toast and request again, seen as at least two requests.
        // Switching the route to 500 then shows the status code and reason with a retry button.
        server.route("/files/tool.apk", 404, "");
        apk_xazi screen = start(new Intent(RuntimeEnvironment.getApplication(), apk_xazi.class)
                .putExtra("download_url", server.url("/files/tool.apk")).putExtra("app_name", "示例工具"));
        waitUntil("a second request", () -> server.count("/files/tool.apk") >= 2);
        assertEquals("验证刷新，重新连接...", toast());
        server.route("/files/tool.apk", 500, "");
        waitUntil("the error", () -> screen.retryButton.getVisibility() == View.VISIBLE);
        assertEquals("服务器错误: 500 (Internal Server Error)", text(screen, R.id.tvStatus));

        // Retry, once the route serves 200 again, shows a toast and restarts the download to
        // completion.
        server.route("/files/tool.apk", 200, apkBytes);
        click(screen, R.id.btnRetry);
        assertEquals("重新下载...", toast());
        later(500);
        waitUntil("the download", () -> screen.statusView.getText().toString().equals("下载完成"));
    }

    @Test
    public void missingLinkOrNetworkEndsInTheFailureDialog() {
        // Without a download_url extra the screen goes straight to the failure dialog, and its
        // positive button finishes the screen.
        apk_xazi noLink = start(new Intent(RuntimeEnvironment.getApplication(), apk_xazi.class));
        AlertDialog failed = dialog();
        assertEquals("没有收到下载链接", message(failed).toString());
        press(failed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(noLink.isFinishing());

        // A null active network makes even a valid link end in the dialog with the network
        // message.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        download(server.url("/files/tool.apk"));
        assertEquals("网络不可用，请检查网络连接", message(dialog()).toString());
    }

    @Test
    public void headerPairsAndCallSet() {
        // Argument 0 makes target a flat name, value list; argument 3 makes it a LinkedHashSet of
        // calls.
        DownloadCallback headers = new DownloadCallback(0);
        headers.addHeader("Accept", " */* ");
        headers.addHeader("X-Tag", "a");
        headers.addHeader("x-tag", "b");
        assertEquals(Arrays.asList("Accept", "*/*", "X-Tag", "a", "x-tag", "b"), headers.target);
        // setHeader drops every pair whose name matches regardless of case and appends one, so
        // both X-Tag and x-tag go and X-TAG, c ends the list.
        headers.setHeader("X-TAG", "c");
        assertEquals(Arrays.asList("Accept", "*/*", "X-TAG", "c"), headers.target);
        // removeHeader also matches names regardless of case.
        headers.removeHeader("accept");
        assertEquals(Arrays.asList("X-TAG", "c"), headers.target);
        // An empty name, a name with a space, a value with a line break and a non-ASCII value must
        // each throw IllegalArgumentException and leave the list unchanged.
        for (String[] bad : new String[][]{{"", "v"}, {"Bad Name", "v"}, {"X", "line\nbreak"}, {"X", "中文"}}) {
            try {
                headers.setHeader(bad[0], bad[1]);
                throw new AssertionError("accepted " + Arrays.toString(bad));
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(Arrays.asList("X-TAG", "c"), headers.target);

        DownloadCallback calls = new DownloadCallback(3);
        Call call = new OkHttpClient().newCall(new Request.Builder().url(server.url("/")).build());
        ((LinkedHashSet<Call>) calls.target).add(call);
        // removeCall takes the added call back out, leaving the set empty.
        calls.removeCall(call);
        assertTrue(((LinkedHashSet<?>) calls.target).isEmpty());
        assertTrue(headers.target instanceof ArrayList);
    }
}
