/*
 * Drives the category list screen (app) and the search screen (app_xoso) against the test server.
 * The list fetches api.php for one category and shows rows with name, size and an icon loaded
 * through an in-memory image cache. Tapping a row opens apk with the row's fields as extras, and
 * empty or failed responses replace the list with an error text. Search loads the apps, filters
 * them by name without regard to case as the field changes, hides the keyboard on the search
 * action and opens apk for the chosen result.
 */
package com.sd.sota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sd.sota.app.apk;
import com.sd.sota.app.app;
import com.sd.sota.app.app_xoso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The category list (main card -> app) and the search (main search icon -> app_xoso). */
public class CategoryListTest extends AppTestBase {

    /**
     * Routes the sample config and the category's api.php query, with the given status and a
     * success body holding the apps. It then starts app with the category name and id and waits
     * for the spinner to go, so either the list or the error is in place.
     */
    app list(String category, int status, JSONArray apps) throws Exception {
        server.config(server.sampleConfig());
        server.route("/app/api.php?category=" + category, status, new JSONObject().put("success", true).put("apps", apps).toString());
        app list = start(new Intent(RuntimeEnvironment.getApplication(), app.class)
                .putExtra("category_name", category).putExtra("category_id", "1"));
        waitUntil("the list to load", () -> list.progressBar.getVisibility() == View.GONE);
        return list;
    }

    /**
     * Reads the row's icon on the main thread and returns its Bitmap, or null until a
     * BitmapDrawable is set, so waits can compare it to the cache entry by identity.
     */
    Bitmap icon(View row) {
        return read(() -> {
            ImageView icon = row.findViewById(R.id.ivIcon);
            return icon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) icon.getDrawable()).getBitmap() : null;
        });
    }

    @Test
    public void listShowsTheCategorysAppsWithIconsAndOpensTheDetail() throws Exception {
        server.route("/files/icon101.png", 200, png(0x43A047)).route("/files/icon102.png", 200, png(0x8E24AA));
        // The second app has no size field, so its row must show the fallback text.
        JSONObject noSize = TestServer.app("102", "Tool Box", "实用工具");
        noSize.remove("size");
        app list = list("实用工具", 200, new JSONArray().put(TestServer.app("101", "示例工具", "实用工具")).put(noSize));
        assertEquals("实用工具", text(list, R.id.tvTitle));
        assertTrue(shown(list, R.id.listView));
        assertEquals(2, list.listView.getAdapter().getCount());
        String iconUrl = server.url("/files/icon101.png");
        // The items map keeps the icon URL under ic and the first screenshot under png1, both as
        // full server URLs.
        assertEquals(iconUrl, ((java.util.HashMap) list.items.get(0)).get("ic"));
        assertEquals(server.url("/files/shot101.png"), ((java.util.HashMap) list.items.get(0)).get("png1"));

        View row = read(() -> list.listView.getAdapter().getView(0, null, list.listView));
        assertEquals("示例工具", read(() -> ((TextView) row.findViewById(R.id.tvName)).getText().toString()));
        assertEquals("1.2 MB", read(() -> ((TextView) row.findViewById(R.id.tvSize)).getText().toString()));
        // Identity with the cache entry proves the row shows the cached Bitmap itself, not a
        // second decode.
        waitUntil("the icon", () -> list.imageCache.get(iconUrl) != null && icon(row) == list.imageCache.get(iconUrl));

        // The same row again comes from the cache; recycled for the second app it shows that app's icon.
        onMain(() -> list.listView.getAdapter().getView(0, row, list.listView));
        waitUntil("the cached icon", () -> icon(row) == list.imageCache.get(iconUrl));
        // Exactly one request for the icon proves the repeated getView was served from imageCache.
        assertEquals(1, server.count("/files/icon101.png"));
        // Reusing the same row view for position 1 checks that recycling replaces both the size
        // text and the icon with the second app's.
        onMain(() -> list.listView.getAdapter().getView(1, row, list.listView));
        assertEquals("未知", read(() -> ((TextView) row.findViewById(R.id.tvSize)).getText().toString()));
        String otherUrl = server.url("/files/icon102.png");
        waitUntil("the other icon", () -> list.imageCache.get(otherUrl) != null && icon(row) == list.imageCache.get(otherUrl));

        // Clicking row 0 passes that app's name, package and icon URL to apk as text, apkid and
        // ic.
        onMain(() -> list.listView.performItemClick(row, 0, 0));
        apk detail = follow(apk.class);
        assertEquals("示例工具", detail.getIntent().getStringExtra("text"));
        assertEquals("com.example.app101", detail.getIntent().getStringExtra("apkid"));
        assertEquals(iconUrl, detail.getIntent().getStringExtra("ic"));
    }

    @Test
    public void emptyAndFailedCategoriesSaySo() throws Exception {
        app empty = list("休闲游戏", 200, new JSONArray());
        assertEquals("这个分类下还没有应用", text(empty, R.id.tvError));
        assertFalse(shown(empty, R.id.listView));

        // freshProcess separates the two launches; the error text must carry the HTTP status even
        // though the 500 body still says success.
        freshProcess();
        app failed = list("休闲游戏", 500, new JSONArray());
        assertEquals("ERROR: HTTP 500", text(failed, R.id.tvError));
    }

    @Test
    public void searchFiltersByNameIgnoringCaseAndOpensTheDetail() throws Exception {
        server.config(server.sampleConfig());
        app_xoso search = start(app_xoso.class);
        waitUntil("the apps to load", () -> search.progressBar.getVisibility() == View.GONE);
        // Before any keyword is entered the list stays hidden and the prompt shows, even though
        // the apps are loaded.
        assertEquals("请输入关键词搜索", text(search, R.id.tvError));
        EditText field = search.findViewById(R.id.etSearch);

        // The mixed-case "tOOL bo" must still match "Tool Box" and nothing else.
        onMain(() -> field.setText("tOOL bo"));
        assertTrue(shown(search, R.id.listView));
        assertEquals(1, search.listView.getAdapter().getCount());
        assertFalse(shown(search, R.id.tvError));
        onMain(() -> field.setText("示例"));
        assertEquals("示例工具", ((java.util.HashMap) search.listView.getAdapter().getItem(0)).get("text"));

        // No match and an empty field both hide the list, but each shows a different text.
        onMain(() -> field.setText("nothing like it"));
        assertFalse(shown(search, R.id.listView));
        assertEquals("没有找到相关应用", text(search, R.id.tvError));
        onMain(() -> field.setText(""));
        assertFalse(shown(search, R.id.listView));
        assertEquals("请输入关键词搜索", text(search, R.id.tvError));

        // The soft keyboard is shown first so the search action can be seen to hide it.
        InputMethodManager imm = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
        onMain(() -> imm.showSoftInput(field, 0));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        onMain(() -> field.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        assertFalse(shadowOf(imm).isSoftInputVisible());

        onMain(() -> field.setText("box"));
        // A null view with position 0 still opens the filtered result, so the click is resolved by
        // position in the filtered data.
        onMain(() -> search.listView.performItemClick(null, 0, 0));
        assertEquals("Tool Box", follow(apk.class).getIntent().getStringExtra("text"));
    }
}
