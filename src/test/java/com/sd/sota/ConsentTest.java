/*
 * Tests the launch consent screen, PermissionActivity. Agreeing stores permission_agreed in
 * app_prefs and opens main when all-files access is granted; without that access, it sends the
 * user to the settings page instead. Denying shows a toast and finishes, and a stored agreement
 * skips straight to main. The runtime storage permission result opens main only when the
 * permission is granted. setUp adds an external directory before each test, and agreed reads back
 * the stored flag.
 */
package com.sd.sota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class ConsentTest extends AppTestBase {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
    }

    PermissionActivity launch() {
        // Uses the package's launch intent, so each test also proves PermissionActivity is the
        // launcher entry.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    boolean agreed() {
        return app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("permission_agreed", false);
    }

    @Test
    public void agreeWithAllFilesAccessStoresAgreementAndOpensMain() {
        PermissionActivity consent = launch();
        click(consent, R.id.btnAgree);
        assertTrue(agreed());
        assertEquals(main.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(consent.isFinishing());
    }

    @Test
    public void agreeWithoutAllFilesAccessAsksForItsSettingsPage() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Setting MANAGE_EXTERNAL_STORAGE to MODE_IGNORED for the app's uid makes all-files access
        // read as not granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
        PermissionActivity consent = launch();
        click(consent, R.id.btnAgree);
        Intent asked = nextStarted();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", asked.getAction());
        // The settings intent targets this package through a package: URI, and the agreement stays
        // unstored and the screen open until access is granted.
        assertEquals("package:com.sd.sota", asked.getDataString());
        assertEquals("请开启「允许管理所有文件」", toast());
        assertFalse(agreed());
        assertFalse(consent.isFinishing());
    }

    @Test
    public void denyWarnsAndCloses() {
        PermissionActivity consent = launch();
        click(consent, R.id.btnDeny);
        assertEquals("需要同意并授予权限才能使用......", toast());
        assertTrue(consent.isFinishing());
        assertFalse(agreed());
    }

    @Test
    public void laterLaunchWithAgreementAndAccessGoesStraightToMain() {
        // commit writes the flag synchronously, so it is in place before the launch reads it.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("permission_agreed", true).commit();
        PermissionActivity consent = launch();
        assertEquals(main.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(consent.isFinishing());
    }

    @Test
    public void storageGrantResultOpensMainOnlyWhenGranted() {
        PermissionActivity consent = launch();
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        // Request code 100 with a denied result must only show a toast and start nothing; the same
        // code with a granted result stores the agreement and opens main.
        onMain(() -> consent.onRequestPermissionsResult(100, permissions, new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals("需要储存权限才能使用应用", toast());
        assertNull(nextStarted());

        onMain(() -> consent.onRequestPermissionsResult(100, permissions, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertEquals("授予成功~", toast());
        assertTrue(agreed());
        assertEquals(main.class.getName(), nextStarted().getComponent().getClassName());
    }
}
