/*
 * Streams an okhttp response body into the temp file of an apk_xazi object and posts status,
 * progress or completion runnables to its UI thread. The same class also manages a name/value
 * header list or a set of calls, depending on which constructor built it. The callback path checks
 * the activity's cancelRequested flag before writing, on every chunk and before each progress
 * post, so a cancelled download stops without reporting anything. The activity's downloading,
 * downloadedBytes, contentLength, progressValue and finished fields are updated from the okhttp
 * callback thread.
 */
package download;

import android.os.SystemClock;

import com.sd.sota.app.apk_xazi;

import app.ui.DownloadCompleteRunnable;
import app.ui.DownloadProgressRunnable;
import app.ui.DownloadStatusRunnable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DownloadCallback implements Callback {
   /**
    * Holds an apk_xazi, an ArrayList or a LinkedHashSet depending on the constructor; each method
    * casts it to the kind it needs, so calling a method on the wrong kind throws
    * ClassCastException.
    */
   public final Object target;

   public DownloadCallback(Object target) {
      this.target = target;
   }

   /**
    * Appends the name and then the trimmed value, so names sit at even indexes and values at odd
    * ones; duplicate names are kept.
    */
   public void addHeader(String name, String value) {
      ArrayList list = (ArrayList)this.target;
      list.add(name);
      list.add(value.trim());
   }

   /**
    * Only valid when target is the LinkedHashSet built by kind 3; the lock is this callback
    * object.
    */
   public synchronized void removeCall(Call call) {
      ((LinkedHashSet)this.target).remove(call);
   }

   public void onFailure(Call call, IOException e) {
      apk_xazi downloadActivity = (apk_xazi)this.target;
      // 如果取消标志已设置，直接返回，不显示任何错误
      if (downloadActivity.cancelRequested.get()) {
         return;
      }
      
      // Cleared before the status runnable is posted, so the flag already reads false when that
      // runnable runs.
      downloadActivity.downloading.set(false);
      String errorMsg = "网络连接失败";
      if (e.getMessage() != null && !e.getMessage().isEmpty()) {
         String msg = e.getMessage();
         // Any non-empty message is shown as-is unless a keyword below matches; the checks run in
         // order, so a message containing both "timeout" and "closed" gets the timeout text.
         errorMsg = msg;
         // 检查是否是连接关闭或超时
         if (msg.contains("timeout")) {
            errorMsg = "连接超时，请检查网络后重试";
         } else if (msg.contains("No route to host")) {
            errorMsg = "无法连接到服务器";
         } else if (msg.contains("closed")) {
            errorMsg = "连接已断开";
         }
      }
      // The trailing 0 marks a network failure; the save-failure path below posts the same
      // runnable type with 1.
      downloadActivity.runOnUiThread(new DownloadStatusRunnable(this, errorMsg, 0));
   }

   public void onResponse(Call call, Response response) {
      apk_xazi downloadActivity = (apk_xazi)this.target;
      // 如果已经被取消，关闭response并直接返回
      if (downloadActivity.cancelRequested.get()) {
         if (response != null) {
            response.close();
         }
         return;
      }

      int code = response.code();
      ResponseBody body = response.body();

      // 404 is handled before the 2xx range and posts the completion runnable with 0, where a
      // finished download posts 1.
      if (code == 404) {
         response.close();
         downloadActivity.downloading.set(false);
         downloadActivity.runOnUiThread(new DownloadCompleteRunnable(this, 0));
         return;
      }

      if (code >= 200 && code < 300) {
         InputStream inputStream = null;
         BufferedOutputStream bufferedOutputStream = null;
         try {
            boolean canShowProgress = false;
            // okhttp reports -1 when the length is unknown, which skips the disk-space check and
            // selects the size-only progress path.
            long contentLength = body.contentLength();
            downloadActivity.contentLength = contentLength;
            
            // 检查磁盘空间是否足够
            File downloadDir = downloadActivity.getDownloadDir();
            if (downloadDir != null && downloadActivity.contentLength > 0) {
               long availableSpace = downloadDir.getFreeSpace();
               // Keeps 100 MB spare on top of the body size: a 50 MB download needs 150 MB free.
               long requiredSpace = downloadActivity.contentLength + 100 * 1024 * 1024; // 预留100MB
               
               if (availableSpace < requiredSpace) {
                  response.close();
                  downloadActivity.showError("磁盘空间不足，无法下载该文件");
                  return;
               }
            }
            
            inputStream = body.source().inputStream();
            // FileOutputStream without append truncates tempFile, so every response starts the
            // file from empty.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(downloadActivity.tempFile), 16384);
            byte[] buffer = new byte[16384];
            long lastUpdateTime = 0;
            long updateInterval = 200;
            // Reset for each response so the percentage and the final size check count only this
            // body.
            downloadActivity.downloadedBytes = 0;
            if (downloadActivity.contentLength > 0) {
               canShowProgress = true;
            }
            
            while (true) {
               int read = inputStream.read(buffer);
               if (read == -1) {
                  break;
               }
               
               // 检查是否在下载过程中被取消
               if (downloadActivity.cancelRequested.get()) {
                  // On cancel no completion or error runnable is posted and the partial tempFile
                  // stays on disk.
                  try {
                     bufferedOutputStream.close();
                     inputStream.close();
                     response.close();
                  } catch (IOException e) {
                     // 忽略关闭异常
                  }
                  return;
               }
               
               bufferedOutputStream.write(buffer, 0, read);
               downloadActivity.downloadedBytes += (long)read;
               long currentTime = SystemClock.elapsedRealtime();
               
               if (canShowProgress) {
                  // Throttles posts to one per 200 ms, except that the chunk which reaches exactly
                  // contentLength always passes, so the final percentage is reported.
                  if (currentTime - lastUpdateTime <= updateInterval && downloadActivity.downloadedBytes != downloadActivity.contentLength) {
                     continue;
                  }
                  lastUpdateTime = currentTime;
                  // Multiplies in long before dividing: 5,000,000 of 20,000,000 bytes gives
                  // 500,000,000 / 20,000,000 = 25.
                  int progress = (int)((long)100 * downloadActivity.downloadedBytes / downloadActivity.contentLength);
                  // Posts only when the whole percent changes, so many chunks inside one percent
                  // produce one update.
                  if (progress != downloadActivity.progressValue) {
                     downloadActivity.progressValue = progress;
                     String progressText = apk_xazi.formatSize(downloadActivity.downloadedBytes) + " / "
                           + apk_xazi.formatSize(downloadActivity.contentLength);
                     if (!downloadActivity.cancelRequested.get()) {
                        downloadActivity.runOnUiThread(new DownloadProgressRunnable(this, progress, progressText, 0));
                     }
                  }
               } else {
                  // With no known length only the byte count is posted, at most every 500 ms, with
                  // -1 in place of a percentage.
                  if (currentTime - lastUpdateTime <= 500) {
                     continue;
                  }
                  
                  lastUpdateTime = currentTime;
                  String sizeText = apk_xazi.formatSize(downloadActivity.downloadedBytes);
                  if (!downloadActivity.cancelRequested.get()) {
                      DownloadProgressRunnable progressRunnable = new DownloadProgressRunnable(this, -1, sizeText, 0);
                      downloadActivity.runOnUiThread(progressRunnable);
                  }
               }
            }
            
            bufferedOutputStream.flush();
            if (!downloadActivity.cancelRequested.get()) {
               downloadActivity.finished = true;
               downloadActivity.downloading.set(false);
               // 验证文件大小
               if (canShowProgress && downloadActivity.tempFile.length() != downloadActivity.contentLength) {
                  throw new IOException("文件大小不匹配: 期望 " + downloadActivity.contentLength
                        + ", 实际 " + downloadActivity.tempFile.length());
               }
               
               downloadActivity.runOnUiThread(new DownloadCompleteRunnable(this, 1));
            }
         } catch (Exception exception) {
            downloadActivity.downloading.set(false);
            // Deletes the partial file so a failed save leaves nothing behind.
            if (downloadActivity.tempFile != null && downloadActivity.tempFile.exists()) {
               downloadActivity.tempFile.delete();
            }
            String failMessage = exception.getMessage();
            String message = failMessage != null ? failMessage : "文件保存失败";

            downloadActivity.runOnUiThread(new DownloadStatusRunnable(this, message, 1));
         } finally {
            // Runs on every exit from the try, including the disk-space and cancel returns, so
            // streams may be closed a second time; close errors are swallowed.
            try {
               if (bufferedOutputStream != null) {
                  bufferedOutputStream.close();
               }
               if (inputStream != null) {
                  inputStream.close();
               }
               response.close();
            } catch (IOException e) {
               // 忽略关闭异常
            }
         }
         return;
      }
      
      // Any other status passes the code and reason phrase to the progress runnable with flag 1.
      downloadActivity.downloading.set(false);
      response.close();
      downloadActivity.runOnUiThread(new DownloadProgressRunnable(this, response.code(), response.message(), 1));
   }

   public void removeHeader(String name) {
      // Steps over pairs; after removing a matching name and its value, i -= 2 rechecks the same
      // index: [A,1,B,2] minus "a" becomes [B,2] and index 0 is tested again.
      for (int i = 0; i < ((ArrayList)this.target).size(); i += 2) {
         if (name.equalsIgnoreCase((String)((ArrayList)this.target).get(i))) {
            ((ArrayList)this.target).remove(i);
            ((ArrayList)this.target).remove(i);
            i -= 2;
         }
      }
   }

   public void setHeader(String name, String value) {
      // okhttp3's own header checks: a bad name or value throws IllegalArgumentException.
      new Headers.Builder().set(name, value);
      // Removes every pair with this name, ignoring case, before appending, so exactly one pair
      // remains.
      removeHeader(name);
      addHeader(name, value);
   }

   public DownloadCallback(int kind) {
      switch (kind) {
         case 3:
            // 3：保存请求集合；其他：保存名称/值交替的列表
            this.target = new LinkedHashSet<>();
            return;
         default:
            // Capacity 20 fits ten name/value pairs before the list grows.
            this.target = new ArrayList<>(20);
            return;
      }
   }
}
