/*
 * Tests the home screen against the local server. The checks cover category cards that open their
 * list, the banner flipper that follows the ad preference, and the update dialog, which compares
 * the served official version with the app's. They also cover the error text, refresh and help for
 * a failed load, and the toolbar. Each test routes the server before calling home, and tests that
 * load twice call freshProcess between the loads.
 */
package com.sd.sota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.sd.sota.app.apk_xazi;
import com.sd.sota.app.app_xoso;
import com.sd.sota.settings.settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends AppTestBase {

    @Test
    public void categoriesShowAsCardsThatOpenTheirList() throws Exception {
        // Two categories in the sample config give two cards; index 1 is the second category, id
        // "2".
        main home = home(server.sampleConfig());
        assertEquals(2, (int) read(() -> home.listContainer.getChildCount()));
        assertEquals("休闲游戏", read(() -> ((TextView) home.listContainer.getChildAt(1).findViewById(R.id.tvName)).getText().toString()));
        assertFalse(shown(home, R.id.tvError));

        // The card passes both the category's name and its id, as strings, to the list screen.
        click(home.listContainer.getChildAt(1).findViewById(R.id.cardItem));
        Intent list = nextStarted();
        assertEquals(com.sd.sota.app.app.class.getName(), list.getComponent().getClassName());
        assertEquals("休闲游戏", list.getStringExtra("category_name"));
        assertEquals("2", list.getStringExtra("category_id"));
    }

    @Test
    public void bannersShowWithIndicatorOnlyWhileTheAdSwitchIsOn() throws Exception {
        main home = home(server.sampleConfig());
        assertTrue(shown(home, R.id.viewFlipper));
        // Two banners give an indicator of "1/2" while the first one shows.
        assertEquals("1/2", text(home, R.id.tvIndicator));

        // The preference is read at start, so a fresh process is needed before the banners
        // disappear. The category cards still load.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("ad_enabled", false).commit();
        freshProcess();
        main quiet = home(server.sampleConfig());
        assertFalse(shown(quiet, R.id.viewFlipper));
        assertFalse(shown(quiet, R.id.tvIndicator));
        assertEquals(2, (int) read(() -> quiet.listContainer.getChildCount()));
    }

    @Test
    public void newerOfficialVersionOffersTheUpdateDownload() throws Exception {
        JSONObject config = server.sampleConfig();
        // The app is at 1.0.7. 1.0.10 must count as newer, so the parts are compared as numbers:
        // 10 > 7, even though a plain string comparison would put "1.0.10" first.
        config.getJSONObject("official_app").put("version", "1.0.10");
        home(config);
        AlertDialog update = dialog();
        assertTrue(message(update).toString().contains("最新版本: 1.0.10"));
        press(update, DialogInterface.BUTTON_POSITIVE);
        Intent download = nextStarted();
        assertEquals(apk_xazi.class.getName(), download.getComponent().getClassName());
        assertEquals(server.url("/files/sota.apk"), download.getStringExtra("download_url"));
    }

    @Test
    public void olderOfficialVersionWarnsAndEqualSaysNothing() throws Exception {
        JSONObject config = server.sampleConfig();
        // The sample config already carries 1.0.7, the app's own version, so no dialog appears.
        home(config);
        assertNull(dialog());

        config.getJSONObject("official_app").put("version", "1.0.6");
        freshProcess();
        home(config);
        assertTrue(message(dialog()).toString().contains("当前版本与服务器版本不匹配！"));
    }

    @Test
    public void failuresShowTheirMessageWithRefreshAndHelp() throws Exception {
        // A 500 with an empty body produces the connection-failure text with the status appended.
        server.route("/app/api.php", 500, "");
        main home = home();
        assertEquals("服务器连接失败\n HTTP 500", text(home, R.id.tvError));
        assertTrue(shown(home, R.id.btnRefresh));
        assertTrue(shown(home, R.id.tvHelpHint));

        // A successful response with an empty categories array still counts as a failure, with its
        // own second line.
        server.config(server.sampleConfig().put("categories", new JSONArray()));
        click(home, R.id.btnRefresh);
        waitUntil("the reload", () -> home.progressBar.getVisibility() == View.GONE);
        assertEquals("服务器连接失败\n没有找到任何分类", text(home, R.id.tvError));

        // With no active network the message changes to the no-network text. No request result is
        // shown.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        click(home, R.id.btnRefresh);
        waitUntil("the reload", () -> home.progressBar.getVisibility() == View.GONE);
        assertEquals("无网络连接\n请检查网络设置后点击刷新", text(home, R.id.tvError));
    }

    @Test
    public void refreshLoadsAgainAfterAFailure() throws Exception {
        server.route("/app/api.php", 500, "");
        main home = home();
        // The same screen recovers on refresh once the server answers. The error text and the
        // refresh button both hide again.
        server.config(server.sampleConfig());
        click(home, R.id.btnRefresh);
        waitUntil("the categories", () -> home.listContainer.getChildCount() == 2);
        assertFalse(shown(home, R.id.tvError));
        assertFalse(shown(home, R.id.btnRefresh));
    }

    @Test
    public void helpDialogOffersDownloadSourcesAndNetworkSettings() throws Exception {
        server.route("/app/api.php", 500, "");
        main home = home();
        click(home, R.id.tvHelpHint);
        // The first dialog's positive button leads to a second dialog. That dialog's positive
        // button opens one download source and its negative button opens the other.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://store.example", nextStarted().getDataString());

        click(home, R.id.tvHelpHint);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://mirror.example/files", nextStarted().getDataString());

        click(home, R.id.tvHelpHint);
        // The first dialog's neutral button goes straight to the system wireless settings.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void toolbarOpensSearchAndSettingsAndExitsAfterConfirming() throws Exception {
        main home = home(server.sampleConfig());
        click(home, R.id.xoso);
        assertEquals(app_xoso.class.getName(), nextStarted().getComponent().getClassName());
        click(home, R.id.settings);
        assertEquals(settings.class.getName(), nextStarted().getComponent().getClassName());

        // Exit asks first. Only the positive button finishes the home screen.
        click(home, R.id.exit);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
        click(home, R.id.exit);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }
}
