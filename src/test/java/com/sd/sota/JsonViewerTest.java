/*
 * Tests the JSON viewer, which shows the static main.loadResult left by the last home load. The
 * content is shown pretty-printed, with fetch time and size. A text starting "ERROR:", or a null
 * result, shows a message instead. Refresh fetches past the cache, and long press copies the
 * content. Tests set main.loadResult before starting the viewer, because the viewer reads it at
 * creation.
 */
package com.sd.sota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.view.View;

import com.sd.sota.settings.settings_guanyin;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class JsonViewerTest extends AppTestBase {

    /** The way the app reaches it: a long press on the about screen's user-agreement entry. */
    json openFromAbout() {
        settings_guanyin about = start(settings_guanyin.class);
        onMain(() -> {
            // A long press, not a click, enters the test mode; a click on the same entry opens the
            // agreement.
            about.findViewById(R.id.layoutUserAgreement).performLongClick();
        });
        assertEquals("进入测试模式", toast());
        return follow(json.class);
    }

    @Test
    public void showsTheLoadedConfigPrettyPrintedWithTimeAndSize() throws Exception {
        home(server.sampleConfig());
        json viewer = openFromAbout();
        String shown = text(viewer, R.id.tvJsonContent);
        assertEquals(json.formatJson(main.loadResult), shown);
        // Pretty printing uses a two-space indent, so the first key starts on its own line.
        assertTrue(shown.startsWith("{\n  \""));
        assertTrue(text(viewer, R.id.tvTime).matches("获取时间: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The size is the byte length of the shown text, in the platform's default charset.
        assertEquals("数据大小: " + json.formatSize(shown.getBytes().length), text(viewer, R.id.tvSize));
    }

    @Test
    public void failedOrMissingLoadShowsItsText() {
        main.loadResult = "ERROR: HTTP 502";
        json failed = start(json.class);
        // The text after "ERROR:" is kept with its leading space, hence the double space after the
        // colon.
        assertEquals("main加载失败:  HTTP 502", text(failed, R.id.tvJsonContent));
        assertEquals("获取时间: 失败", text(failed, R.id.tvTime));

        main.loadResult = null;
        json none = start(json.class);
        assertTrue(text(none, R.id.tvJsonContent).startsWith("暂无数据"));
        assertEquals("数据大小: 0 B", text(none, R.id.tvSize));
    }

    @Test
    public void refreshFetchesPastTheCacheOrSaysWhyItFailed() throws Exception {
        server.config(server.sampleConfig());
        // Fills the cache with the first config. The viewer's refresh must then bypass that cache
        // to see the new base_url.
        app.helper.ApiClient.getInstance().fetchConfig(false);
        server.config(server.sampleConfig().put("base_url", "http://fresh.example/"));
        json viewer = start(json.class);
        click(viewer, R.id.tvRefresh);
        waitUntil("the refresh", () -> viewer.progressBar.getVisibility() == View.GONE);
        // The served body comes from org.json, which writes each slash as "\/", and the shown text
        // keeps them escaped.
        assertTrue(text(viewer, R.id.tvJsonContent).contains("http:\\/\\/fresh.example\\/"));

        server.route("/app/api.php", 500, "");
        click(viewer, R.id.tvRefresh);
        waitUntil("the refresh", () -> viewer.progressBar.getVisibility() == View.GONE);
        assertEquals("刷新失败: HTTP 500", text(viewer, R.id.tvJsonContent));
        assertEquals("获取时间: 失败", text(viewer, R.id.tvTime));
    }

    @Test
    public void longPressCopiesTheTextButNotAPlaceholder() {
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // With no result the placeholder is shown, but a long press refuses to copy it.
        main.loadResult = null;
        json none = start(json.class);
        onMain(() -> {
            none.contentView.performLongClick();
        });
        assertEquals("没有可复制的内容", toast());

        main.loadResult = "{\"success\":true}";
        json viewer = start(json.class);
        onMain(() -> {
            viewer.contentView.performLongClick();
        });
        assertEquals("已复制到剪贴板", toast());
        // What gets copied is the formatted text, not the raw result.
        assertEquals(json.formatJson(main.loadResult), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
