/*
 * Feeds list views from three screens, with kind choosing the source: 0 shows app's items, 1 shows
 * app_xoso's filteredItems, and any other kind shows html_wenje's files. The first two share one
 * row layout whose views are cached in an ApkItemViewHolder tag. Their rows read the name, size
 * and icon URL from HashMap entries under the keys text, daxou and ic. File rows show each file's
 * name and a size scaled to B, KB, MB or GB.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sd.sota.R;
import com.sd.sota.app.app;
import com.sd.sota.app.app_xoso;
import com.sd.sota.html_next.html_wenje;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

import settings2.DpiActivity;

public final class ApkListAdapter extends BaseAdapter {

    /**
     * Fixed at construction. host must be the matching activity class, or every cast in the
     * switches throws ClassCastException.
     */
    public final int kind;
    public final DpiActivity host;

    public ApkListAdapter(DpiActivity host, int code) {
        super();
        this.kind = code;
        this.host = host;
    }

    @Override
    public final int getCount() {
        switch (kind) {
            case 0: return ((app) host).items.size();
            case 1: return ((app_xoso) host).filteredItems.size();
            default: return ((html_wenje) host).files.size();
        }
    }

    @Override
    public final Object getItem(int position) {
        switch (kind) {
            case 0: return ((app) host).items.get(position);
            case 1: return ((app_xoso) host).filteredItems.get(position);
            default: return ((html_wenje) host).files.get(position);
        }
    }

    /**
     * Item ids are just positions, so they change whenever the backing list is reordered or
     * filtered.
     */
    @Override
    public final long getItemId(int position) {
        switch (kind) {
            case 0: return position;
            case 1: return position;
            default: return position;
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        switch (kind) {
            case 0: {
                app act = (app) host;
                ApkItemViewHolder holder;
                // A new row is inflated and its views looked up once. Recycled rows take the
                // holder from the tag instead of calling findViewById again.
                if (convertView == null) {
                    convertView = act.getLayoutInflater().inflate(R.layout.app_apk, parent, false);
                    holder = new ApkItemViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.tvName);
                    holder.size = (TextView) convertView.findViewById(R.id.tvSize);
                    holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
                    convertView.setTag(holder);
                } else {
                    holder = (ApkItemViewHolder) convertView.getTag();
                }
                HashMap map = (HashMap) act.items.get(position);
                holder.title.setText((String) map.get("text"));
                // A missing daxou key shows a fixed placeholder text instead.
                holder.size.setText(map.containsKey("daxou") ? (String) map.get("daxou") : "未知大小");
                String url = map.containsKey("ic") ? (String) map.get("ic") : null;
                // Rows without an ic URL tag the icon with their position string, so the tag is
                // never null.
                String tag = url != null ? url : String.valueOf(position);
                holder.icon.setTag(tag);
                // The launcher icon is set first so that a recycled row never keeps the previous
                // row's picture.
                holder.icon.setImageResource(R.drawable.ic_launcher);
                if (url != null && url.length() > 0) {
                    // A recycled holder may still have a load running for its earlier row. That
                    // load is cancelled before the new task replaces it in the holder.
                    if (holder.loadTask != null) holder.loadTask.cancel(true);
                    ImageLoadTask task = new ImageLoadTask(act, holder.icon, tag);
                    holder.loadTask = task;
                    task.execute(url);
                }
                break;
            }
            case 1: {
                app_xoso act = (app_xoso) host;
                ApkItemViewHolder holder;
                if (convertView == null) {
                    convertView = act.getLayoutInflater().inflate(R.layout.app_apk, parent, false);
                    holder = new ApkItemViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.tvName);
                    holder.size = (TextView) convertView.findViewById(R.id.tvSize);
                    holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
                    convertView.setTag(holder);
                } else {
                    holder = (ApkItemViewHolder) convertView.getTag();
                }
                // Same steps as kind 0, but reading filteredItems so that positions match getCount
                // and getItem for this kind.
                HashMap map = (HashMap) act.filteredItems.get(position);
                holder.title.setText((String) map.get("text"));
                holder.size.setText(map.containsKey("daxou") ? (String) map.get("daxou") : "未知大小");
                String url = map.containsKey("ic") ? (String) map.get("ic") : null;
                String tag = url != null ? url : String.valueOf(position);
                holder.icon.setTag(tag);
                holder.icon.setImageResource(R.drawable.ic_launcher);
                if (url != null && url.length() > 0) {
                    if (holder.loadTask != null) holder.loadTask.cancel(true);
                    ImageLoadTask task = new ImageLoadTask(act, holder.icon, tag);
                    holder.loadTask = task;
                    task.execute(url);
                }
                break;
            }
            default: {
                html_wenje act = (html_wenje) host;
                if (convertView == null) {
                    // There is no holder here: the name and size views are looked up on every
                    // call, and the row is inflated without a parent.
                    convertView = act.getLayoutInflater().inflate(R.layout.html_wenje_a, null);
                }
                File file = (File) act.files.get(position);
                TextView nameView = (TextView) convertView.findViewById(R.id.tv_file_name);
                TextView sizeView = (TextView) convertView.findViewById(R.id.tv_file_size);
                nameView.setText(file.getName());
                long length = file.length();
                String size;
                // Empty or missing files report zero length and show 0 B, which also keeps log10
                // away from zero.
                if (length <= 0) {
                    size = "0 B";
                } else {
                    String[] units = {"B", "KB", "MB", "GB"};
                    double log = Math.log10(length);
                    double logBase = Math.log10(1024);
                    // The unit is the whole number of 1024 powers in the length. For example, 1536
                    // bytes gives 3.186 / 3.010, so index 1, and 1536 / 1024 prints as 1.5 KB. 500
                    // bytes gives index 0 and prints as 500 B.
                    int unitIndex = (int)(log / logBase);
                    // #.## keeps at most two decimals and drops trailing zeros, so 2.50 prints as
                    // 2.5.
                    DecimalFormat fmt = new DecimalFormat("#.##");
                    double val = length / Math.pow(1024, unitIndex);
                    size = fmt.format(val) + " " + units[unitIndex];
                }
                sizeView.setText(size);
                break;
            }
        }
        return convertView;
    }
}
