package app.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.sd.sota.app.app;
import com.sd.sota.app.app_xoso;

import app.helper.BitmapLoadTask;

import settings2.DpiActivity;

/**
 * Loads one row icon through the host's imageCache (app or app_xoso). The bitmap is set only while
 * the view is still tagged for this task, so a recycled row never shows another row's icon.
 */
public final class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    public final BitmapCacheSizer cache;
    public final ImageView imageView;
    public final String tag;

    public ImageLoadTask(DpiActivity host, ImageView imageView, String tag) {
        this.cache = host instanceof app ? ((app) host).imageCache
                : ((app_xoso) host).imageCache;
        this.imageView = imageView;
        this.tag = tag;
    }

    @Override
    public final Bitmap doInBackground(String... urls) {
        String url = urls[0];
        Bitmap cached = (Bitmap) cache.get(url);
        if (cached != null) {
            return cached;
        }
        // The icon mode of BitmapLoadTask does the download; its result is cached for later rows.
        Bitmap bitmap = new BitmapLoadTask(2).doInBackground(url);
        if (bitmap != null) {
            cache.put(url, bitmap);
        }
        return bitmap;
    }

    @Override
    public final void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && !isCancelled() && tag.equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
