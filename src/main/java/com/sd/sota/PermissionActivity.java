/*
 * Consent and storage-permission gate shown before the main screen. If the user agreed earlier
 * (flag in "app_prefs") and storage access is currently held, it goes straight to main. Otherwise
 * it shows a notice read from the asset sota.txt, with a built-in fallback text, and binds the
 * agree and deny buttons to StoragePermissionClickListener modes 0 and 1. A granted result for
 * request code 100 saves the agreement and opens main.
 */
package com.sd.sota;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.helper.StoragePermissionClickListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import settings2.DpiActivity;

public class PermissionActivity extends DpiActivity {
    public Button agreeButton, denyButton;
    public SharedPreferences prefs;
    public TextView contentView;

    @Override
	
    public final void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content view is set, or the framework throws.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a);

        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
		
		 contentView = findViewById(R.id.tvContent);
		agreeButton = findViewById(R.id.btnAgree);
        denyButton = findViewById(R.id.btnDeny);

        // 检查是否已经同意过并已授予权限
        boolean hasAgreed = prefs.getBoolean("permission_agreed", false);
        
        boolean hasPermission;
        // The check depends on the API level: from API 30 the app needs all-files access; from 23
        // to 29 it needs the runtime WRITE_EXTERNAL_STORAGE grant; below 23 the permission is
        // granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+
            hasPermission = Environment.isExternalStorageManager();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                          PackageManager.PERMISSION_GRANTED;
        } else {
            // 低于 Android 6.0 默认授予
            hasPermission = true;
        }
        
        // Both conditions are required because the saved flag can outlive a permission the user
        // later revoked in settings.
        if (hasAgreed && hasPermission) {
            // 已同意且已授权，直接进入主界面
            openMain();
            return;
        }

       // readLine strips line endings and each line is re-appended with "\n". CRLF text therefore
       // becomes LF and always ends with a newline.
       try {
            InputStream is = getAssets().open("sota.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            is.close();
            contentView.setText(sb.toString());
        } catch (IOException e) {
			  contentView.setText("欢迎使用苏打商店\n\n需要储存权限来下载和安装应用");
        }

        bindClickListener(new StoragePermissionClickListener(this, 0), agreeButton);
        bindClickListener(new StoragePermissionClickListener(this, 1), denyButton);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored here apart from the super call.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(this, "授予成功~", Toast.LENGTH_SHORT).show();
                saveAgreementAndStart();
            } else {
                Toast.makeText(this, "需要储存权限才能使用应用", Toast.LENGTH_LONG).show();
            }
        }
    }

  /**
   * apply() writes to disk asynchronously, but the in-memory preference is updated at once, so a
   * later getBoolean in this process sees true.
   */
  public final void saveAgreementAndStart() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("permission_agreed", true);
        editor.apply();
        openMain();
    }

  /**
   * finish() removes this gate from the back stack, so pressing back in main does not return here.
   */
  public final void openMain() {
		startActivity(new Intent(this, main.class));
        finish();
    }
}
