/*
 * Shows the About screen. The back, user-agreement, join-group, sponsor and website rows get
 * SettingsGuanyinClickListener codes 0 to 4, and the user-agreement row also gets a long-press
 * ClipLongClickListener. The screen then shows the installed version name from PackageManager and
 * the update log read from the asset genxin.txt, each with a fixed fallback text on failure.
 */
package com.sd.sota.settings;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sd.sota.R;

import app.helper.ClipLongClickListener;

import settings2.DpiActivity;
import settings2.SettingsGuanyinClickListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class settings_guanyin extends DpiActivity {
    public static final int DEFAULT_MODE = 0;

    public ImageView backButton;
    public TextView versionText;
    public TextView updateLogText;
    public LinearLayout userAgreementLayout;
    public LinearLayout joinGroupLayout;
    public LinearLayout sponsorLayout;
    public LinearLayout websiteLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_guanyin);

        backButton = findViewById(R.id.ivBack);
        versionText = findViewById(R.id.tvVersion);
        updateLogText = findViewById(R.id.tvUpdateLog);
        userAgreementLayout = findViewById(R.id.layoutUserAgreement);
        joinGroupLayout = findViewById(R.id.layoutJoinGroup);
        sponsorLayout = findViewById(R.id.layoutSponsor);
        websiteLayout = findViewById(R.id.layoutWebsite);

        bindClickListener(new SettingsGuanyinClickListener(this, 0), backButton);

        // The optional rows are wired only if found. The user-agreement row takes its listeners
        // through setOnClickListener and setOnLongClickListener directly instead of
        // bindClickListener.
        if (userAgreementLayout != null) {
            userAgreementLayout.setOnClickListener(new SettingsGuanyinClickListener(this, 1));
            userAgreementLayout.setOnLongClickListener(new ClipLongClickListener(this, 1));
        }
        if (joinGroupLayout != null) {
            bindClickListener(new SettingsGuanyinClickListener(this, 2), joinGroupLayout);
        }
        if (sponsorLayout != null) {
            bindClickListener(new SettingsGuanyinClickListener(this, 3), sponsorLayout);
        }
        if (websiteLayout != null) {
            bindClickListener(new SettingsGuanyinClickListener(this, 4), websiteLayout);
        }

        // 更新版本信息
        try {
            // Flags 0 is enough because only versionName is read; any exception, such as
            // NameNotFoundException, falls back to the fixed version text.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            versionText.setText("版本 " + versionName);
        } catch (Exception e) {
            e.printStackTrace();
            versionText.setText("版本 1.0.0");
        }

        // 读取更新日志
        StringBuilder content = new StringBuilder();
        try {
            InputStream is = getAssets().open("genxin.txt");
            // The charset is set to UTF-8 so the Chinese log text decodes the same whatever the
            // platform default is.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so "\n" is added back; this also leaves one
                // trailing newline.
                content.append(line).append("\n");
            }
            reader.close();
            is.close();
            
            // An existing but empty asset shows the placeholder, while a missing asset throws
            // IOException and shows the error text instead.
            if (content.length() > 0) {
                updateLogText.setText(content.toString());
            } else {
                updateLogText.setText("暂无更新日志");
            }
        } catch (IOException e) {
            e.printStackTrace();
            updateLogText.setText("加载更新日志失败");
        }
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
    }
}
