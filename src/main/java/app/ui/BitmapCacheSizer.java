/*
 * LRU cache of bitmaps whose size is counted in kilobytes, so maxSize must be given in KB as well.
 * Both kinds measure size the same way.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCacheSizer extends LruCache {

    public final int kind;

    public BitmapCacheSizer(int maxSize, int code) {
        super(maxSize);
        this.kind = code;
    }

    @Override
    public final int sizeOf(Object key, Object value) {
        switch (kind) {
            case 0: {
                Bitmap bitmap = (Bitmap) value;
                int bytes = bitmap.getByteCount();
                // Integer division rounds down. A 100 by 100 ARGB_8888 bitmap is 40000 bytes and
                // counts as 39, and anything under 1024 bytes counts as 0.
                return bytes / 1024;
            }
            default: {
                Bitmap bitmap = (Bitmap) value;
                int bytes = bitmap.getByteCount();
                return bytes / 1024;
            }
        }
    }
}
