/*
 * Tests the APK manager over real files written to device storage, and the about screen with its
 * entries. It also tests the upload-info and sponsor screens. Helpers read assets, create sized
 * files with set times, and read a row's text.
 */
package com.sd.sota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.sd.sota.settings.settings_apk;
import com.sd.sota.settings.settings_guanyin;
import com.sd.sota.settings.settings_jexo;
import com.sd.sota.settings.settings_zanzui;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The APK manager, the about screen and the static screens reached from settings. */
public class ScreensTest extends AppTestBase {

    /**
     * Reads a whole asset as UTF-8, so the screens' text can be compared byte for byte.
     */
    static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes size zero bytes and sets the modification time, which the manager sorts by.
     */
    File apk(File folder, String name, int size, long modified) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(modified);
        return file;
    }

    /**
     * Reads on the main thread the text of one view in the given row.
     */
    String row(settings_apk screen, int index, int id) {
        return read(() -> ((TextView) screen.container.getChildAt(index).findViewById(id)).getText().toString());
    }

    @Test
    public void apkManagerListsInstallsAndDeletesThePackages() throws Exception {
        File folder = new File(deviceStorage(), "Download/苏打商店");
        folder.mkdirs();
        try {
            // The 1536-byte file must show as 1.5 KB (1536 / 1024).
            apk(folder, "old.apk", 1536, 1_000_000_000_000L);
            apk(folder, "NEW.APK", 2048, 1_700_000_000_000L);
            // Newest of all, but not an APK, so it must not be listed.
            apk(folder, "notes.txt", 10, 1_800_000_000_000L);
            settings_apk screen = start(settings_apk.class);
            // Rows are newest first, so NEW.APK comes before old.apk. The ".APK" match ignores
            // case, but only the lowercase ".apk" is stripped from the shown name.
            assertEquals(2, (int) read(() -> screen.container.getChildCount()));
            assertEquals("NEW.APK", row(screen, 0, R.id.tvApkName));
            assertEquals("old", row(screen, 1, R.id.tvApkName));
            assertEquals("1.5 KB", row(screen, 1, R.id.tvApkSize));
            assertFalse(shown(screen, R.id.tvEmpty));

            click(screen.container.getChildAt(1));
            // The install intent is started after a short delay, so the test waits before reading
            // it.
            later(80);
            Intent installer = nextStarted();
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The folder name is percent-encoded as UTF-8 in the provider URI.
            assertEquals("content://com.sd.sota.fileprovider/external/Download/%E8%8B%8F%E6%89%93%E5%95%86%E5%BA%97/old.apk",
                    installer.getDataString());

            onMain(() -> {
                screen.container.getChildAt(0).performLongClick();
            });
            // The negative button cancels the delete and the file stays.
            press(dialog(), DialogInterface.BUTTON_NEGATIVE);
            assertTrue(new File(folder, "NEW.APK").exists());
            onMain(() -> {
                screen.container.getChildAt(0).performLongClick();
            });
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals("删除成功", toast());
            assertFalse(new File(folder, "NEW.APK").exists());
            // After a delete the list reloads, so the old file moves to row 0.
            assertEquals("old", row(screen, 0, R.id.tvApkName));
            onMain(() -> {
                screen.container.getChildAt(0).performLongClick();
            });
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(0, (int) read(() -> screen.container.getChildCount()));
            assertTrue(shown(screen, R.id.tvEmpty));
        } finally {
            // The folder is shared device storage, so it is removed even when an assertion fails.
            deleteTree(folder);
        }
    }

    @Test
    public void apkManagerWithoutPackagesShowsTheEmptyText() {
        // Sets up storage without the download folder, which must still give the empty text.
        deviceStorage();
        assertTrue(shown(start(settings_apk.class), R.id.tvEmpty));
    }

    @Test
    public void aboutShowsVersionAndLogAndItsEntriesWork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        settings_guanyin about = start(settings_guanyin.class);
        assertEquals("版本 1.0.7", text(about, R.id.tvVersion));
        assertEquals(asset("genxin.txt"), text(about, R.id.tvUpdateLog));

        // Opening the agreement clears the stored consent, so the consent screen asks again.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("permission_agreed", true).commit();
        click(about, R.id.layoutUserAgreement);
        assertFalse(app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("permission_agreed", true));
        assertEquals(PermissionActivity.class.getName(), nextStarted().getComponent().getClassName());

        click(about, R.id.layoutJoinGroup);
        assertEquals("QQ群号已复制: 123456789", toast());
        assertEquals("123456789", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        click(about, R.id.layoutSponsor);
        assertEquals(settings_zanzui.class.getName(), nextStarted().getComponent().getClassName());
        click(about, R.id.layoutWebsite);
        assertEquals("http://app-site.example", nextStarted().getDataString());

        // From here, Robolectric throws when no activity can handle an intent. The website entry
        // must catch that and show its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(about, R.id.layoutWebsite);
        assertEquals("无法打开官网", toast());
        click(about, R.id.ivBack);
        assertTrue(about.isFinishing());
    }

    @Test
    public void uploadInfoAndSponsorScreensShowTheirContentAndClose() throws Exception {
        settings_jexo upload = start(settings_jexo.class);
        assertEquals(asset("jexo.txt"), text(upload, R.id.tvContent));
        click(upload, R.id.ivBack);
        assertTrue(upload.isFinishing());

        settings_zanzui sponsor = start(settings_zanzui.class);
        assertNotNull(((ImageView) sponsor.findViewById(R.id.ivWechat)).getDrawable());
        assertNotNull(((ImageView) sponsor.findViewById(R.id.ivAlipay)).getDrawable());
        // The sponsor screen's system back must finish it, just as the upload screen's back icon
        // does.
        onMain(() -> sponsor.onBackPressed());
        assertTrue(sponsor.isFinishing());
    }
}
