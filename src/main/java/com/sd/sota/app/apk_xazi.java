/*
 * Downloads from the URL in the "download_url" extra into a temporary file, with views for status,
 * size and progress. onCreate builds an OkHttpClient, adds a scheme to the URL if needed, wires
 * the cancel and retry buttons and calls startDownload. startDownload checks the network, picks a
 * writable folder, appends a date-based token to the URL and enqueues the request with a
 * DownloadCallback that is given this activity. The flags cancelRequested, downloading and
 * finished, together with tempFile, call and the byte counters, form the state shared with that
 * callback. cancelDownload and onDestroy end a running transfer, and showError moves messages onto
 * the UI thread.
 */
package com.sd.sota.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.sota.R;

import app.helper.ActionRunnable;

import app.ui.ApkXaziClickListener;
import app.ui.ApkXaziRunnable;
import app.ui.ScaleAnimationClickListener;

import download.DownloadCallback;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import settings2.DpiActivity;

/**
 * 应用下载页面
 */
public class apk_xazi extends DpiActivity {
    // ========== Fields ==========
    public TextView statusView;
    public TextView sizeInfoView;
    public ProgressBar progressBar;
    public TextView progressText;
    public Button cancelButton;
    public Button retryButton;

    public static final int DEFAULT_VALUE = 0;

    /**
     * Atomic because enqueue runs DownloadCallback on an OkHttp worker thread while buttons and
     * lifecycle run on the main thread; downloading also blocks a second startDownload while one
     * is running.
     */
    public final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    public final AtomicBoolean downloading = new AtomicBoolean(false);
    public boolean finished = false;
    public String downloadUrl;
    public String appName;

    /**
     * tempFile is a fresh "downloading_<millis>.tmp" for each attempt and is deleted on cancel;
     * contentLength -1 means the length is not known yet.
     */
    public File tempFile;
    public File targetFile;
    public long contentLength = -1;
    public long downloadedBytes = 0;
    public int progressValue = 0;
    public Handler mainHandler;
    public OkHttpClient httpClient;
    public Call call;

    // ========== Helper Methods ==========
    public static String formatSize(long bytes) {
        // Uses binary units: 1536 gives "1.5 KB" and 5242880 gives "5.0 MB"; zero and negative
        // sizes give "0 B".
        if (bytes <= 0) {
            return "0 B";
        } else if (bytes < 1024L) {
            return bytes + " B";
        } else if (bytes < 1048576L) {
            double kb = (double)bytes / 1024.0;
            return String.format("%.1f KB", kb);
        } else if (bytes < 1073741824L) {
            double mb = (double)bytes / 1048576.0;
            return String.format("%.1f MB", mb);
        } else {
            double gb = (double)bytes / 1.073741824E9;
            return String.format("%.1f GB", gb);
        }
    }

    /**
     * Returns null for null or empty input; otherwise it removes \ / : * ? " < > |, trims and
     * keeps at most 100 characters, so "a/b:c" becomes "abc" and a name made only of those
     * characters becomes empty.
     */
    public static String sanitizeFileName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        String sanitized = name.replaceAll("[\\\\/:*?\"<>|]", "").trim();
        if (sanitized.length() > 100) {
            sanitized = sanitized.substring(0, 100);
        }
        return sanitized;
    }

    public final void cancelDownload() {
        // The flag is set before the call is cancelled, so cancelRequested already reads true once
        // call.cancel() takes effect.
        this.cancelRequested.set(true);
        downloading.set(false);

        if (call != null) {
            call.cancel();
            call = null;
        }

        if (tempFile != null && tempFile.exists()) {
            // Partial data is removed; the next attempt writes to a new file name.
            tempFile.delete();
        }

        // Toast needs a thread with a Looper, normally the main thread; ApkXaziRunnable(this, 1)
        // is posted on mainHandler 500 ms later.
        Toast.makeText(this, "下载已取消", Toast.LENGTH_SHORT).show();
        mainHandler.postDelayed(new ApkXaziRunnable(this, 1), 500);
    }

    public final File getDownloadDir() {
        File dir;
        String state = Environment.getExternalStorageState();
        // Uses the public Downloads folder when external storage is mounted, otherwise the app's
        // internal files folder, each with the same subfolder; returns null if that folder can't
        // be made or isn't writable, which startDownload reports as an error.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File publicDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
            dir = new File(publicDir, "星河应用");
        } else {
            dir = new File(getFilesDir(), "星河应用");
        }

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        if (!dir.canWrite()) {
            return null;
        }
        return dir;
    }

    public final void showError(String message) {
        // runOnUiThread runs the action at once on the main thread and queues it from any other
        // thread, so the network callback can call this.
        runOnUiThread(new ActionRunnable(this, message, 4));
    }

    public final void startDownload() {
        // Ignores calls while a transfer is already running.
        if (this.downloading.get()) {
            return;
        }

        // Resets every counter and flag so a retry starts from zero.
        this.downloading.set(true);
        this.cancelRequested.set(false);
        this.finished = false;
        this.downloadedBytes = 0;
        this.contentLength = -1;
        this.progressValue = 0;

        this.retryButton.setVisibility(View.GONE);
        this.statusView.setText("正在连接...");
        this.progressText.setText("0%");
        if (this.sizeInfoView != null) {
            this.sizeInfoView.setText("");
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }

        ConnectivityManager cm = (ConnectivityManager)
            this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // Without a connected active network, control falls through to the network error at
            // the end.
            if (networkInfo != null && networkInfo.isConnected()) {
                File downloadDir = getDownloadDir();
                if (downloadDir == null) {
                    showError("无法创建下载目录");
                    return;
                }

                // The millisecond timestamp gives each attempt its own name, and any leftover file
                // with the same name is deleted first.
                String tempName = "downloading_" + System.currentTimeMillis() + ".tmp";
                this.tempFile = new File(downloadDir, tempName);

                if (this.tempFile.exists()) {
                    this.tempFile.delete();
                }

                // 生成token：当天日期加盐后取MD5，按日期取模截取10位
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
                Locale locale = Locale.US;
                // Always eight digits, year then month then day, so Long.parseLong below succeeds.
                String dateString = String.format(locale, "%04d%02d%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH));

                String salt = "YOUR_TOKEN_SALT";
                String input = dateString.concat(salt);
                String md5Hash = "";
                try {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    byte[] hashBytes = digest.digest(input.getBytes());
                    StringBuilder hex = new StringBuilder();
                    for (byte b : hashBytes) {
                        // A negative byte is formatted as its unsigned value, so each byte gives
                        // two hex digits and the hash is 32 characters long.
                        hex.append(String.format("%02x", b));
                    }
                    md5Hash = hex.toString();
                } catch (NoSuchAlgorithmException e) {
                }
                // The remainder is between 0 and 22, so the 10-character slice ends at index 32 at
                // most, within the 32-character hash.
                int startIndex = (int) (Long.parseLong(dateString) % 23);
                String token = md5Hash.substring(startIndex, startIndex + 10);

                // 根据链接是否已有查询参数选择分隔符
                String finalDownloadUrl;
                // For example "a.apk" gets "?token=…" and "a.apk?v=2" gets "&token=…".
                if (this.downloadUrl.contains("?")) {
                    finalDownloadUrl = this.downloadUrl + "&token=" + token;
                } else {
                    finalDownloadUrl = this.downloadUrl + "?token=" + token;
                }

                Request.Builder requestBuilder = new Request.Builder().url(finalDownloadUrl);
                requestBuilder.addHeader("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");

                requestBuilder.addHeader("Accept", "*/*");

                requestBuilder.addHeader("Connection", "keep-alive");

                Request request = requestBuilder.build();
                // call is kept so cancelDownload and onDestroy can cancel it; enqueue returns at
                // once and runs DownloadCallback on OkHttp's threads.
                this.call = this.httpClient.newCall(request);
                DownloadCallback callback = new DownloadCallback(this);
                this.call.enqueue(callback);
                return;
            }
        }

        this.showError("网络不可用，请检查网络连接");
    }

    // ========== Android Lifecycle ==========
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.apk_xazi);

        // The Handler is on the main looper, so delayed posts such as the one in cancelDownload
        // run on the UI thread.
        this.mainHandler = new Handler(this.getMainLooper());

        this.progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
        this.progressText = (TextView)this.findViewById(R.id.tvProgress);
        this.statusView = (TextView)this.findViewById(R.id.tvStatus);
        this.sizeInfoView = (TextView)this.findViewById(R.id.tvSizeInfo);
        this.cancelButton = (Button)this.findViewById(R.id.btnCancel);
        this.retryButton = (Button)this.findViewById(R.id.btnRetry);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect timeout 60 s, read and write 180 s each; retryOnConnectionFailure lets OkHttp
        // retry a failed connection attempt.
        builder.connectTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(180000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(180000L, TimeUnit.MILLISECONDS);
        builder.retryOnConnectionFailure(true);
        this.httpClient = builder.build();

        Intent intent = this.getIntent();
        this.downloadUrl = intent.getStringExtra("download_url");
        this.appName = intent.getStringExtra("app_name");

        if (this.downloadUrl != null) {
            if (!this.downloadUrl.startsWith("https://")
                    && !this.downloadUrl.startsWith("http://")) {
                this.downloadUrl = "http://" + this.downloadUrl;
            }
        }

        if (this.downloadUrl != null && !this.downloadUrl.isEmpty()) {
            // Cancel uses code 0 and retry code 1, each wrapped in a ScaleAnimationClickListener;
            // both are wired only when a URL exists.
            ApkXaziClickListener cancelListener = new ApkXaziClickListener(this, 0);
            if (this.cancelButton != null) {
                this.cancelButton.setOnClickListener(new ScaleAnimationClickListener(cancelListener, 0));
            }
            ApkXaziClickListener retryListener = new ApkXaziClickListener(this, 1);
            if (this.retryButton != null) {
                this.retryButton.setOnClickListener(new ScaleAnimationClickListener(retryListener, 0));
            }
            this.startDownload();
        } else {
            this.showError("没有收到下载链接");
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.mainHandler != null) {
            // Drops queued posts so none of them run on a destroyed activity.
            this.mainHandler.removeCallbacksAndMessages(null);
        }
        // Cancels only a live, unfinished transfer that is not already cancelled, so a completed
        // file is never deleted and the cancel toast is not repeated.
        if (this.call != null && this.downloading.get() && !this.finished && !this.cancelRequested.get()) {
            this.cancelDownload();
        }
    }
}
