/*
 * Caches a row's views and pending icon load for recycled list rows.
 */
package app.ui;

import android.widget.ImageView;
import android.widget.TextView;

public final class ApkItemViewHolder {
    public TextView title;
    public TextView size;
    public ImageView icon;
    public ImageLoadTask loadTask;
}
