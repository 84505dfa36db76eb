/*
 * Tests the settings screen and the per-screen behaviour it controls through the shared
 * "app_prefs" preferences. It covers the ad and animation switches with their icons and toasts,
 * DPI steps of 10, the entries to other screens, and the stored density applied on each screen. It
 * also checks which click listener back icons get. Tests write preferences before starting a
 * screen, because screens read them at creation.
 */
package com.sd.sota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import app.ui.ActivityFinishClickListener;
import app.ui.ScaleAnimationClickListener;

import com.sd.sota.html_next.html_main;
import com.sd.sota.play.play_a;
import com.sd.sota.settings.settings;
import com.sd.sota.settings.settings_apk;
import com.sd.sota.settings.settings_guanyin;
import com.sd.sota.settings.settings_jexo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Settings (main settings icon -> settings) and the density and animation every screen applies. */
public class SettingsTest extends AppTestBase {

    /**
     * The same file the app writes, so tests can preset values and read back what a click stored.
     */
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

    int icon(Activity screen, int id) {
        // Returns the drawable resource id the image was created from, so ic_on and ic_off can be
        // told apart.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchesFlipTheirPreferenceIconAndSaySo() {
        settings screen = start(settings.class);
        assertEquals(R.drawable.ic_on, icon(screen, R.id.ivAdSwitch));
        click(screen, R.id.layoutAdSwitch);
        // Both switches default to on, so the first click turns them off.
        assertEquals(false, prefs.getBoolean("ad_enabled", true));
        assertEquals(R.drawable.ic_off, icon(screen, R.id.ivAdSwitch));
        assertEquals("公告已关闭，重启应用生效", toast());
        click(screen, R.id.layoutAdSwitch);
        assertEquals(true, prefs.getBoolean("ad_enabled", false));
        assertEquals("公告已开启，重启应用生效", toast());

        click(screen, R.id.layoutAnimation);
        assertEquals(false, prefs.getBoolean("animation_enabled", true));
        assertEquals(R.drawable.ic_off, icon(screen, R.id.ivAnimation));
        assertEquals("动画效果已关闭，重启生效", toast());
    }

    @Test
    public void dpiMovesInStepsOfTenWithinItsRange() {
        prefs.edit().putInt("custom_dpi", 250).commit();
        // The DPI change recreates the screen, and the new instance applies 240 to its own display
        // metrics.
        Activity screen = clickAndRecreate(start(settings.class), R.id.ivResolutionMinus);
        assertEquals(240, prefs.getInt("custom_dpi", 0));
        assertEquals("DPI: 240", toast());
        assertEquals("240", text(screen, R.id.tvResolutionValue));
        assertEquals(240, screen.getResources().getDisplayMetrics().densityDpi);
        // 240 is the lowest the minus button allows, so the stored value stays put.
        click(screen, R.id.ivResolutionMinus);
        assertEquals("已达到最小DPI", toast());
        assertEquals(240, prefs.getInt("custom_dpi", 0));

        prefs.edit().putInt("custom_dpi", 480).commit();
        // At 480 the plus button refuses. From 470 it steps to exactly 480.
        click(screen, R.id.ivResolutionPlus);
        assertEquals("已达到最大DPI", toast());
        prefs.edit().putInt("custom_dpi", 470).commit();
        assertEquals("480", text(clickAndRecreate(screen, R.id.ivResolutionPlus), R.id.tvResolutionValue));
    }

    @Test
    public void entriesOpenTheirScreensAndBackCloses() {
        settings screen = start(settings.class);
        // The entries and screens arrays are parallel: the entry at index i must open the screen
        // at index i.
        int[] entries = {R.id.layoutApkManager, R.id.layoutGuanyin, R.id.layoutUpload, R.id.layoutFileTransfer, R.id.layoutGame2048};
        Class<?>[] screens = {settings_apk.class, settings_guanyin.class, settings_jexo.class, html_main.class, play_a.class};
        for (int i = 0; i < entries.length; i++) {
            click(screen, entries[i]);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        click(screen, R.id.ivBack);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void storedDensityIsClampedAndAppliedOnEveryScreen() {
        // Each pair is stored then applied: 200 is kept, 700 is clamped to 640, and 100 is raised
        // to 120. This range is wider than the 240 to 480 the buttons allow.
        int[][] storedAndApplied = {{200, 200}, {700, 640}, {100, 120}};
        for (int[] dpi : storedAndApplied) {
            prefs.edit().putInt("custom_dpi", dpi[0]).commit();
            assertEquals(dpi[1], start(settings_jexo.class).getResources().getDisplayMetrics().densityDpi);
        }
    }

    @Test
    public void clicksGetThePressScaleOnlyWithAnimationsOn() {
        settings_jexo animated = start(settings_jexo.class);
        // With animations on, the back icon gets the scaling listener; with them off, a plain
        // finishing listener.
        assertTrue(shadowOf((android.view.View) animated.findViewById(R.id.ivBack)).getOnClickListener() instanceof ScaleAnimationClickListener);
        prefs.edit().putBoolean("animation_enabled", false).commit();
        settings_jexo plain = start(settings_jexo.class);
        assertTrue(shadowOf((android.view.View) plain.findViewById(R.id.ivBack)).getOnClickListener() instanceof ActivityFinishClickListener);
    }
}
