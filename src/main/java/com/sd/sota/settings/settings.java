/*
 * Builds the main settings screen: it inflates the layout, looks up each row and icon, and gives
 * every clickable view its own SettingsClickListener with a distinct integer code from 0 to 9, so
 * one listener class can tell the rows apart. After wiring, it paints the ad and animation toggle
 * icons from stored preferences and shows the current DPI value. The public prefs field is
 * assigned before any listener is attached.
 */
package com.sd.sota.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sd.sota.R;

import settings2.DpiActivity;
import settings2.SettingsClickListener;

public class settings extends DpiActivity {
    public static final int DEFAULT_MODE = 0;

    public ImageView backButton;
    public LinearLayout apkManagerLayout;
    public LinearLayout uploadLayout;
    public LinearLayout guanyinLayout;
    public LinearLayout fileTransferLayout;
    public LinearLayout game2048Layout;

    // 广告开关相关控件
    public LinearLayout adSwitchLayout;
    public ImageView adSwitchIcon;
    
    // 动画开关相关控件
    public LinearLayout animationLayout;
    public ImageView animationIcon;

    // 分辨率调整相关控件
    public TextView resolutionValue;
    public ImageView resolutionMinus;
    public ImageView resolutionPlus;

    public SharedPreferences prefs;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView; requesting a window feature after content is set throws
        // an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings);

        // Private preferences file "app_prefs", which holds both toggle keys read below.
        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);

        backButton = findViewById(R.id.ivBack);

        apkManagerLayout = findViewById(R.id.layoutApkManager);
        uploadLayout = findViewById(R.id.layoutUpload);
        guanyinLayout = findViewById(R.id.layoutGuanyin);
        fileTransferLayout = findViewById(R.id.layoutFileTransfer);
        game2048Layout = findViewById(R.id.layoutGame2048);

        adSwitchLayout = findViewById(R.id.layoutAdSwitch);
        adSwitchIcon = findViewById(R.id.ivAdSwitch);
        
        animationLayout = findViewById(R.id.layoutAnimation);
        animationIcon = findViewById(R.id.ivAnimation);

        resolutionValue = findViewById(R.id.tvResolutionValue);
        resolutionMinus = findViewById(R.id.ivResolutionMinus);
        resolutionPlus = findViewById(R.id.ivResolutionPlus);

        // Codes 0 to 5 are bound to the fixed rows without the null checks that guard the optional
        // controls further down.
        bindClickListener(new SettingsClickListener(this, 0), backButton);
        bindClickListener(new SettingsClickListener(this, 1), apkManagerLayout);
        bindClickListener(new SettingsClickListener(this, 2), guanyinLayout);
        bindClickListener(new SettingsClickListener(this, 3), uploadLayout);
        bindClickListener(new SettingsClickListener(this, 4), fileTransferLayout);
        bindClickListener(new SettingsClickListener(this, 5), game2048Layout);

        // The ad row gets code 6 only when both its layout and its icon exist, and it is attached
        // with setOnClickListener directly rather than through bindClickListener.
        if (adSwitchLayout != null && adSwitchIcon != null) {
            adSwitchLayout.setOnClickListener(new SettingsClickListener(this, 6));
        }
        
        if (animationLayout != null && animationIcon != null) {
            animationLayout.setOnClickListener(new SettingsClickListener(this, 7));
        }

        // Codes 8 and 9 are the DPI decrease and increase buttons; each is bound only if present
        // in the layout.
        if (resolutionMinus != null) {
            bindClickListener(new SettingsClickListener(this, 8), resolutionMinus);
        }
        if (resolutionPlus != null) {
            bindClickListener(new SettingsClickListener(this, 9), resolutionPlus);
        }

        if (adSwitchIcon != null) {
            // A missing key defaults to true, so on a fresh install both toggles show the "on"
            // drawable.
            boolean adEnabled = prefs.getBoolean("ad_enabled", true);
            adSwitchIcon.setImageResource(adEnabled ? R.drawable.ic_on : R.drawable.ic_off);
        }
        
        if (animationIcon != null) {
            boolean animationEnabled = prefs.getBoolean("animation_enabled", true);
            animationIcon.setImageResource(animationEnabled ? R.drawable.ic_on : R.drawable.ic_off);
        }


        // Runs last, after all views are found, so the label shows the DPI value current at
        // creation.
        updateResolutionText();
    }
    
    // 更新分辨率显示文本
    public final void updateResolutionText() {
        if (resolutionValue != null) {
            // getCustomDpi comes from DpiActivity; the null check keeps screens whose layout lacks
            // the label from failing.
            resolutionValue.setText(String.valueOf(getCustomDpi()));
        }
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the flip animations replace the default transition
        // of the finishing activity.
        overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
    }
}
