/*
 * Runs on the apk_xazi download screen after a download event, using the activity taken from the
 * callback's target. Kind 0 reconnects by calling startDownload again. Any other kind completes
 * the download. It marks progress as complete and checks the temp file. It then names the file
 * after the label read from the APK, falling back to the known app name and then to a timestamp.
 * It renames the file beside the temp file without overwriting anything. Finally it hands the
 * result to the system package installer before closing the screen.
 */
package app.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.sd.sota.app.apk_xazi;

import download.DownloadCallback;

import java.io.File;

public final class DownloadCompleteRunnable implements Runnable {

    public final int kind;
    public final DownloadCallback holder;

    public DownloadCompleteRunnable(DownloadCallback holder, int code) {
        this.kind = code;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Toast.makeText((apk_xazi) holder.target, "验证刷新，重新连接...", Toast.LENGTH_SHORT).show();
                ((apk_xazi) holder.target).startDownload();
                break;
            }
            default: {
                apk_xazi self = (apk_xazi) holder.target;
                self.statusView.setText("下载完成，正在处理...");
                self.progressText.setText("100%");
                if (self.progressBar != null) {
                    self.progressBar.setProgress(100);
                }
                
                File tempFile = self.tempFile;
                // Without a temp file there is nothing to rename or install, so targetFile is
                // cleared and the remaining steps are skipped.
                if (tempFile == null || !tempFile.exists()) {
                    self.targetFile = null;
                    self.showError("文件无效，请重试");
                    break;
                }

                String apkLabel = null;
                if (tempFile.exists()) {
                    try {
                        PackageManager pm = self.getPackageManager();
                        // getPackageArchiveInfo parses the downloaded archive without installing
                        // it. If the file is not a readable package it returns null, which leaves
                        // apkLabel null.
                        PackageInfo pi = pm.getPackageArchiveInfo(tempFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        if (pi != null) {
                            if (Build.VERSION.SDK_INT >= 24) {
                                // Pointing sourceDir and publicSourceDir at the archive lets
                                // getApplicationLabel load the label from that file's resources.
                                pi.applicationInfo.sourceDir = tempFile.getAbsolutePath();
                                pi.applicationInfo.publicSourceDir = tempFile.getAbsolutePath();
                            }
                            apkLabel = pm.getApplicationLabel(pi.applicationInfo).toString();
                        }
                    } catch (Exception ignored) {}
                }

                String finalName = null;
                if (apkLabel != null && !apkLabel.isEmpty()) {
                    // Cleaning the label can leave nothing, in which case the next name source is
                    // tried.
                    String clean = apk_xazi.sanitizeFileName(apkLabel);
                    if (clean != null && !clean.isEmpty()) {
                        finalName = clean + ".apk";
                    }
                }
                
                if (finalName == null && self.appName != null && !self.appName.isEmpty()) {
                    String clean = apk_xazi.sanitizeFileName(self.appName);
                    if (clean != null && !clean.isEmpty()) {
                        finalName = clean + ".apk";
                    }
                }
                
                if (finalName == null) {
                    // As a last resort the name is app_ followed by the current time in
                    // milliseconds.
                    finalName = "app_" + System.currentTimeMillis() + ".apk";
                }

                File folder = tempFile.getParentFile();
                File targetFile = new File(folder, finalName);

                int counter = 1;
                // Names are made unique without overwriting: if Foo.apk exists, Foo_1.apk is
                // tried, then Foo_2.apk. The base is always cut from finalName, so suffixes do not
                // pile up.
                while (targetFile.exists()) {
                    String name = finalName.substring(0, finalName.lastIndexOf('.'));
                    String ext = finalName.substring(finalName.lastIndexOf('.'));
                    targetFile = new File(folder, name + "_" + counter + ext);
                    counter++;
                }

                // If renameTo fails, the download keeps its temp name and that file is still used
                // as the target.
                boolean renamed = tempFile.renameTo(targetFile);
                if (renamed) {
                    tempFile = targetFile;
                }

                self.targetFile = tempFile;
                
                // A zero-length result is rejected just like a missing one.
                if (tempFile == null || !tempFile.exists() || tempFile.length() <= 0) {
                    self.showError("文件无效，请重试");
                    break;
                }

                self.statusView.setText("下载完成");
                
                // 安装APK
                if (self.targetFile != null && self.targetFile.exists()) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri;
                        
                        if (Build.VERSION.SDK_INT >= 24) {
                            // Android 7.0+ 使用 FileProvider
                            uri = FileProvider.getUriForFile(self, 
                                "com.sd.sota.fileprovider",
                                self.targetFile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            uri = Uri.fromFile(self.targetFile);
                        }
                        
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // NEW_TASK lets the installer start in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        
                        // 启动安装页面
                        self.startActivity(intent);
                        
                        // 2 秒后关闭下载页面
                        self.mainHandler.postDelayed(new ApkXaziRunnable(self, 2), 2000);
                        
                    } catch (Exception e) {
                        // On any failure, the error and the saved file's path are shown and the
                        // screen closes at once rather than after the delay.
                        self.showError("安装失败: " + e.getMessage() + 
                            "\n文件保存在: " + self.targetFile.getPath());
                        self.finish();
                    }
                } else {
                    // Reached only if targetFile disappeared after the checks above.
                    self.showError("安装文件不存在");
                }
                break;
            }
        }
    }
}
