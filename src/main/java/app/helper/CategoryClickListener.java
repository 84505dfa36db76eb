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
    public final int action;
    public final HashMap item;
    public final DataLoadTask loader;

    /**
     * loader.host must be a main. Action 0 reads item as a category with name and id; any other
     * action reads it as an image entry with text, link and url.
     */
    public CategoryClickListener(final DataLoadTask loader,
                                  final HashMap item, final int action) {
        this.action = action;
        this.loader = loader;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        HashMap def = item;
        DataLoadTask loader = this.loader;
        switch (action) {
            case 0:
                main ma = (main) loader.host;
                Intent intentApp = new Intent(ma, app.class);
                intentApp.putExtra("category_name",
                        (String) def.get("name"));
                intentApp.putExtra("category_id",
                        (String) def.get("id"));
                ((main) loader.host).startActivity(
                        intentApp);
                ((main) loader.host).overridePendingTransition(
                        R.drawable.flip_in,
                        R.drawable.flip_out);
                break;
            default:
                String text = (String) def.get("text");
                String imageLink = (String) def.get("link");
                main ma2 = (main) loader.host;
                // An entry with text opens the image page, and its link is passed only when
                // non-empty. An entry with only a link opens that link. An entry with neither does
                // nothing.
                if (text != null && !text.isEmpty()) {
                    Intent intent = new Intent(ma2, main_png.class);
                    intent.putExtra("image_url",
                            (String) def.get("url"));
                    intent.putExtra("text", text);
                    if (imageLink != null && !imageLink.isEmpty()) {
                        intent.putExtra("link", imageLink);
                    }
                    ma2.startActivity(intent);
                    ma2.overridePendingTransition(R.drawable.flip_in,
                            R.drawable.flip_out);
                } else if (imageLink != null && !imageLink.isEmpty()) {
                    // Parsing or launching can fail, for example when no app handles the link, so
                    // any failure becomes a toast.
                    try {
                        Uri uri = Uri.parse(imageLink);
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                        ma2.startActivity(intent2);
                    } catch (Exception e) {
                        Toast.makeText(ma2, "无法打开链接", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
