/*
 * Handles taps on entries produced by a DataLoadTask. Action 0 opens the category screen with the
 * entry's name and id. Any other action treats the entry as an image: with non-empty text it opens
 * the image screen, with only a link it hands that link to an outside viewer, and with neither it
 * does nothing.
 */
package app.helper;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.sd.sota.R;
import com.sd.sota.app.app;
import com.sd.sota.main;
import com.sd.sota.main_png;

import java.util.HashMap;

/**
 * 分类项与图片项点击监听器
 */
public final class CategoryClickListener implements View.OnClickListener {
    /**
     * 0 selects the category path; every other value selects the image path.
     */
    public final int action;
    /**
     * Values are cast to String when read, so a non-String under "name", "id", "text", "link" or
     * "url" throws ClassCastException at click time.
     */
    public final HashMap item;
    public final DataLoadTask loader;

    public CategoryClickListener(final DataLoadTask loader,
                                  final HashMap item, final int action) {
        this.action = action;
        this.loader = loader;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Assumes the loader's host is a main activity, otherwise the cast throws.
        main home = (main) loader.host;
        switch (action) {
            case 0:
                Intent intentApp = new Intent(home, app.class);
                intentApp.putExtra("category_name",
                        (String) item.get("name"));
                intentApp.putExtra("category_id",
                        (String) item.get("id"));
                home.startActivity(
                        intentApp);
                // Called right after startActivity so the flip animation applies to this
                // transition.
                home.overridePendingTransition(
                        R.drawable.flip_in,
                        R.drawable.flip_out);
                break;
            default:
                String text = (String) item.get("text");
                String imageLink = (String) item.get("link");
                // Text takes priority: an entry with both text and link opens the in-app screen
                // and only passes the link along as an extra.
                if (text != null && !text.isEmpty()) {
                    Intent intent = new Intent(home, main_png.class);
                    intent.putExtra("image_url",
                            (String) item.get("url"));
                    intent.putExtra("text", text);
                    // An empty link is left out rather than put as an empty extra.
                    if (imageLink != null && !imageLink.isEmpty()) {
                        intent.putExtra("link", imageLink);
                    }
                    home.startActivity(intent);
                    home.overridePendingTransition(R.drawable.flip_in,
                            R.drawable.flip_out);
                } else if (imageLink != null && !imageLink.isEmpty()) {
                    // If no app can handle the URI, startActivity throws and a short toast is
                    // shown instead of crashing.
                    try {
                        Uri uri = Uri.parse(imageLink);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                        home.startActivity(viewIntent);
                    } catch (Exception e) {
                        Toast.makeText(home, "无法打开链接", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
