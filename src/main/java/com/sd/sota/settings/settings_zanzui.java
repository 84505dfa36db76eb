/*
 * Static screen whose only behaviour is closing: the back icon uses ActivityFinishClickListener
 * code 6, and system back plays the flip transition.
 */
package com.sd.sota.settings;

import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.sd.sota.R;

import app.ui.ActivityFinishClickListener;

import settings2.DpiActivity;

public class settings_zanzui extends DpiActivity {
    public static final int DEFAULT_MODE = 0;

    public ImageView backButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_zanzui);

        backButton = findViewById(R.id.ivBack);
        bindClickListener(new ActivityFinishClickListener(this, 6), backButton);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the flip animations apply to this activity's closing.
        overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
    }
}
