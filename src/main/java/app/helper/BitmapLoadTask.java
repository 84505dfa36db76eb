/*
 * Downloads one image over HTTP on a background thread and shows the decoded bitmap in an
 * ImageView on the main thread. The mode picked at construction decides two things: whether a
 * failed download prints a stack trace, and whether the view's height is resized to the image's
 * aspect ratio. The (int) constructor leaves target null, so the caller must assign it before
 * calling execute. The ImageView constructor sets both target and the icon mode. A failed download
 * or decode gives null, which onPostExecute treats as nothing to show.
 */
package app.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步图片加载任务
 *
 * <p>根据 {@code mode} 区分三种加载场景：</p>
 * <ul>
 *   <li>{@link #MODE_AD_ICON}：直接显示图片（加载失败时不打印异常）</li>
 *   <li>{@link #MODE_BANNER}：显示图片并按图片宽高比调整高度</li>
 *   <li>{@link #MODE_ICON}：直接显示图片</li>
 * </ul>
 */
public final class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

    /** 模式：直接显示图片，不打印异常 */
    private static final int MODE_AD_ICON = 0;
    /** 模式：按宽高比缩放 */
    private static final int MODE_BANNER = 1;
    /** 模式：应用图标加载 */
    private static final int MODE_ICON = 2;

    /** 加载模式 */
    public final int mode;
    /** 目标 ImageView */
    public ImageView target;

    /** 按指定模式构造，目标 ImageView 需另行设置 */
    public BitmapLoadTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final Bitmap doInBackground(String... params) {
        // Only the first argument is read. execute must be given at least one URL, or this line
        // throws ArrayIndexOutOfBoundsException.
        String url = params[0];
        Bitmap bmp = null;
        switch (this.mode) {
            case MODE_AD_ICON:
                try {
                    URL u = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    // Connecting and reading each give up after 10000 ms. A timeout surfaces as an
                    // exception, and the result becomes null.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoInput(true);
                    InputStream is = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, so a response that is
                    // not an image also ends as null without any exception.
                    bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();
                } catch (Exception e) {
                    // Errors in this mode are dropped silently. The other two modes print the
                    // stack trace before returning null.
                    bmp = null;
                }
                break;
            case MODE_BANNER:
                try {
                    URL u = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoInput(true);
                    InputStream is = conn.getInputStream();
                    bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    bmp = null;
                }
                break;
            default:
                try {
                    URL u = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoInput(true);
                    InputStream is = conn.getInputStream();
                    bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    bmp = null;
                }
                break;
        }
        return bmp;
    }

    @Override
    public final void onPostExecute(Bitmap result) {
        switch (this.mode) {
            case MODE_AD_ICON:
                // Both checks are needed: a failed download delivers null, and a task built with
                // the (int) constructor may run with no target set.
                if (result != null && target != null) {
                    target.setImageBitmap(result);
                }
                break;
            case MODE_BANNER:
                if (result != null && target != null) {
                    target.setImageBitmap(result);
                    // 根据图片宽高比重新设置 ImageView 高度
                    int imgW = result.getWidth();
                    // For example, a 600x200 bitmap gives a ratio of 0.333. In a view 900 px wide,
                    // the new height is 300 px.
                    float ratio = (float) result.getHeight() / imgW;
                    int targetHeight = (int) (target.getWidth() * ratio);
                    ViewGroup.LayoutParams params = target.getLayoutParams();
                    params.height = targetHeight;
                    // The layout params are set again so the view requests a new layout with the
                    // changed height. The width is left as it was.
                    target.setLayoutParams(params);
                }
                break;
            default:
                if (result != null && target != null) {
                    target.setImageBitmap(result);
                }
                break;
        }
    }

    /**
     * 构造图片加载任务（应用图标模式）
     */
    public BitmapLoadTask(ImageView imageView) {
        // This constructor always selects MODE_ICON. That mode prints stack traces like
        // MODE_BANNER, but it shows the image without resizing, like MODE_AD_ICON.
        this.mode = MODE_ICON;
        this.target = imageView;
    }
}
