/*
 * Displays the full text of the asset jexo.txt in one TextView. The back button is tied to
 * ActivityFinishClickListener code 5. If the asset cannot be opened or read, a retry message is
 * shown instead.
 */
package com.sd.sota.settings;

import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.sd.sota.R;

import app.ui.ActivityFinishClickListener;

import settings2.DpiActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class settings_jexo extends DpiActivity {
    public static final int DEFAULT_MODE = 0;

    public ImageView backButton;
    public TextView contentText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_jexo);

        backButton = (ImageView) findViewById(R.id.ivBack);
        contentText = (TextView) findViewById(R.id.tvContent);

        bindClickListener(new ActivityFinishClickListener(this, 5), backButton);

        // 读取 assets 中的 jexo.txt
        StringBuilder content = new StringBuilder();
        try {
            InputStream is = getAssets().open("jexo.txt");
            // Read as UTF-8 line by line, with "\n" added back after each line because readLine
            // removes the terminators.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            reader.close();
            is.close();
            
            // Set only after the whole file is read, so a read error never leaves partial text.
            contentText.setText(content.toString());
        } catch (IOException e) {
            e.printStackTrace();
            contentText.setText("加载失败，请重试");
        }
    }
}
