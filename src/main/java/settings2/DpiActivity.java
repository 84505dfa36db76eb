/*
 * Base activity that rescales the whole UI to a user-chosen screen density stored in app_prefs
 * under custom_dpi. It also reads an animation switch from the same file. onCreate and onResume
 * both reapply the density and reread the switch, while setCustomDpi stores a new value and
 * recreates the activity so every view is inflated again at that density. Density values are
 * clamped to 120..640 wherever they are read or written.
 */
package settings2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import app.ui.ScaleAnimationClickListener;

public abstract class DpiActivity extends Activity {
    /**
     * 320 acts as an unset marker: while it holds 320 it is replaced by the display's current
     * densityDpi, and that value becomes the fallback when no custom_dpi is stored.
     */
    public static int defaultDpi = 320;
    public boolean animationEnabled = true;

    // 应用自定义DPI
    public final void applyCustomDpi() {
        try {
            // 确保默认DPI被正确获取
            if (defaultDpi == 320) {
                defaultDpi = getResources().getDisplayMetrics().densityDpi;
            }

            int customDpi = getSharedPreferences("app_prefs", MODE_PRIVATE)
                    .getInt("custom_dpi", defaultDpi);

            // 限制DPI范围在合理区间
            if (customDpi < 120) customDpi = 120;
            if (customDpi > 640) customDpi = 640;

            Resources resources = getResources();
            Configuration config = new Configuration(resources.getConfiguration());
            config.densityDpi = customDpi;
            // The resources configuration is updated first, then the live DisplayMetrics are
            // patched directly. density is dpi / 160, so 480 gives 3.0, and scaledDensity is set
            // to the same value so text scales with the layout.
            resources.updateConfiguration(config, resources.getDisplayMetrics());

            // 强制更新DisplayMetrics
            DisplayMetrics metrics = resources.getDisplayMetrics();
            metrics.densityDpi = customDpi;
            metrics.density = customDpi / 160f;
            metrics.scaledDensity = metrics.density;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int getCustomDpi() {
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        if (defaultDpi == 320) {
            defaultDpi = getResources().getDisplayMetrics().densityDpi;
        }
        int dpi = prefs.getInt("custom_dpi", defaultDpi);
        // Same clamp as applyCustomDpi, so a stored 700 is reported as 640.
        return dpi < 120 ? 120 : (dpi > 640 ? 640 : dpi);
    }
    public final boolean isAnimationEnabled() {
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // An unset key reads as true.
        return prefs.getBoolean("animation_enabled", true);
    }
    
    public final void bindClickListener(View.OnClickListener listener, View view) {
        if (view == null) return;
        // Uses the flag cached by onCreate or onResume; views bound before then see the field's
        // initial true.
        if (animationEnabled) {
            view.setOnClickListener(new ScaleAnimationClickListener(listener, 1));
        } else {
            view.setOnClickListener(listener);
        }
    }

    // 保存并应用新的DPI
    public final void setCustomDpi(int dpi) {
        // 限制DPI范围
        if (dpi < 120) dpi = 120;
        if (dpi > 640) dpi = 640;

        // 同步保存
        getSharedPreferences("app_prefs", MODE_PRIVATE)
                .edit()
                .putInt("custom_dpi", dpi)
                .commit();

        // 立即应用新DPI
        Resources resources = getResources();
        // The value is committed synchronously before recreate, so the rebuilt activity's onCreate
        // already reads it through applyCustomDpi.
        Configuration config = new Configuration(resources.getConfiguration());
        config.densityDpi = dpi;
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        // 强制更新密度相关参数
        DisplayMetrics metrics = resources.getDisplayMetrics();
        metrics.densityDpi = dpi;
        metrics.density = dpi / 160f;
        metrics.scaledDensity = metrics.density;

        // 强制重建布局（确保所有视图重新适配）
        recreate();
    }

    // 初始化时即应用DPI
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyCustomDpi();
        // 读取动画配置
        animationEnabled = isAnimationEnabled();
    }

    // 恢复时确保DPI生效
    @Override
    public void onResume() {
        super.onResume();
        // 再次应用DPI
        applyCustomDpi();
        // 重新读取动画配置
        animationEnabled = isAnimationEnabled();
    }
}
