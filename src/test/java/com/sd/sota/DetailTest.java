/*
 * Tests the app detail screen, apk, which reads a list row's fields from intent extras. It labels
 * the name, package, version, size, uploader, device, minimum API, description and an optional
 * extra section. It loads the icon and screenshots into a flipper, and it sets its single button
 * by comparing the row's version with the installed one. row builds the base extras and lets each
 * test add or override pairs, and install registers a package version with the shadow package
 * manager.
 */
package com.sd.sota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;

import com.sd.sota.app.apk;
import com.sd.sota.app.apk_xazi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app detail screen (apk), opened with a list row's fields as extras. */
public class DetailTest extends AppTestBase {

    /**
     * Extras come as name, value pairs after the base ones; putExtra replaces an existing key, so
     * row("https", "") clears the download link.
     */
    Intent row(String... extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), apk.class)
                .putExtra("text", "示例工具").putExtra("apkid", "com.example.tool").putExtra("apkbuild", "2.0")
                .putExtra("daxou", "1.2 MB").putExtra("zuozei", "苏打").putExtra("api", "Android 5.0")
                .putExtra("https", server.url("/files/tool.apk"));
        for (int i = 0; i < extra.length; i += 2) {
            intent.putExtra(extra[i], extra[i + 1]);
        }
        return intent;
    }

    /**
     * Registering a PackageInfo for com.example.tool with this versionName makes the next detail
     * screen see that version as installed.
     */
    void install(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.tool";
        info.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void showsTheAppsFieldsAndIcon() throws Exception {
        server.route("/files/icon.png", 200, png(0x43A047));
        apk detail = start(row("ic", server.url("/files/icon.png"), "jexo_text", "小巧的工具", "extra", "需要储存权限",
                "build", "手机、平板"));
        assertEquals("示例工具", text(detail, R.id.tvAppName2));
        assertEquals("包名: com.example.tool", text(detail, R.id.tvPackage));
        assertEquals("版本: 2.0", text(detail, R.id.tvVersion));
        assertEquals("大小: 1.2 MB", text(detail, R.id.tvSize));
        assertEquals("上传者: 苏打", text(detail, R.id.tvUploader));
        assertEquals("支持设备: 手机、平板", text(detail, R.id.tvDevice));
        assertEquals("最低支持: Android 5.0", text(detail, R.id.tvApi));
        assertEquals("小巧的工具", text(detail, R.id.tvDesc));
        assertEquals("需要储存权限", text(detail, R.id.tvExtra));
        assertTrue(shown(detail, R.id.extraLayout));
        assertFalse(shown(detail, R.id.viewFlipper));
        waitUntil("the icon", () -> ((ImageView) detail.findViewById(R.id.ivIcon)).getDrawable() != null);

        // With no device, description or extra fields, the screen falls back to default texts and
        // hides the extra section.
        apk plain = start(row());
        assertEquals("支持设备: 通用", text(plain, R.id.tvDevice));
        assertEquals("暂无简介", text(plain, R.id.tvDesc));
        assertFalse(shown(plain, R.id.extraLayout));
    }

    @Test
    public void screenshotsFlipSlideAndOpenFullSize() throws Exception {
        server.route("/files/s1.png", 200, png(0x26A69A)).route("/files/s2.png", 200, png(0xFFB300));
        // Two screenshot extras make the flipper visible with the indicator at 1/2.
        apk detail = start(row("png1", server.url("/files/s1.png"), "png2", server.url("/files/s2.png")));
        assertTrue(shown(detail, R.id.viewFlipper));
        assertEquals("1/2", text(detail, R.id.tvIndicator));
        click(detail, R.id.btnNext);
        assertEquals("2/2", text(detail, R.id.tvIndicator));
        click(detail, R.id.btnPrev);
        assertEquals("1/2", text(detail, R.id.tvIndicator));
        // After the manual clicks return to 1/2, the wait shows the automatic slide takes more
        // than three seconds.
        long begin = System.currentTimeMillis();
        waitUntil("the automatic slide", () -> detail.indicatorView.getText().toString().equals("2/2"));
        assertTrue(System.currentTimeMillis() - begin > 3000);

        // Tapping a screenshot opens a dialog with the full image, and tapping that image
        // dismisses the dialog.
        click(detail.imageFlipper.getChildAt(0));
        AlertDialog full = dialog();
        assertTrue(full.isShowing());
        ImageView image = full.findViewById(R.id.ivFullImage);
        waitUntil("the full picture", () -> image.getDrawable() != null);
        click(image);
        assertFalse(full.isShowing());
        onMain(() -> detail.finish());
    }

    @Test
    public void buttonFollowsTheInstalledVersion() {
        // With nothing installed, the button offers download and starts apk_xazi with the row's
        // link and name.
        apk fresh = start(row());
        assertEquals("下载", text(fresh, R.id.btnDownload));
        click(fresh, R.id.btnDownload);
        Intent download = nextStarted();
        assertEquals(apk_xazi.class.getName(), download.getComponent().getClassName());
        assertEquals(server.url("/files/tool.apk"), download.getStringExtra("download_url"));
        assertEquals("示例工具", download.getStringExtra("app_name"));

        // Installed 1.9.9 is older than 2.0, so the button offers an update and the label shows
        // both versions. 2.0.1 is newer and 2.0 is equal, and both switch the button to open, so
        // the compare is not plain string equality.
        install("1.9.9");
        assertEquals("更新", text(start(row()), R.id.btnDownload));
        assertEquals("版本: 2.0 (已安装: 1.9.9)", text(start(row()), R.id.tvVersion));
        install("2.0.1");
        assertEquals("打开", text(start(row()), R.id.btnDownload));
        install("2.0");
        apk same = start(row());
        assertEquals("打开", text(same, R.id.btnDownload));

        // A launcher ResolveInfo for the package gives the open button an activity to start; the
        // started intent must name that package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.tool");
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = "com.example.tool";
        resolve.activityInfo.name = "com.example.tool.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, resolve);
        click(same, R.id.btnDownload);
        Intent opened = nextStarted();
        assertNotNull(opened);
        assertEquals("com.example.tool", opened.getComponent().getPackageName());
    }

    @Test
    public void missingDownloadLinkIsSaid() {
        // An empty https extra makes the button show a toast and start nothing.
        apk detail = start(row("https", ""));
        click(detail, R.id.btnDownload);
        assertEquals("下载链接不存在", toast());
        assertEquals(null, nextStarted());
    }
}
