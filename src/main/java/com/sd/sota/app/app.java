/*
 * Shows a list screen for the category named in the "category_name" extra, or "应用列表" when there is
 * none, with a back view and a bitmap cache for its rows. onCreate creates the cache, finds the
 * views and sets the title. It then binds the back view to ActivityFinishClickListener(this, 0)
 * and starts DataLoadTask(this, 1), which is given this activity and so can reach items, baseUrl
 * and the views.
 */
package com.sd.sota.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sd.sota.R;

import app.helper.DataLoadTask;

import app.ui.ActivityFinishClickListener;
import app.ui.BitmapCacheSizer;

import java.util.ArrayList;

import settings2.DpiActivity;

public class app extends DpiActivity {
    // ========== Fields ==========
    public ListView listView;
    public ProgressBar progressBar;
    public TextView errorView;
    public TextView titleView;
    public ImageView backView;

    public static final int DEFAULT_VALUE = 0;

    public final ArrayList items = new ArrayList();
    public String categoryName;
    public BitmapCacheSizer imageCache;
    public String baseUrl = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.app);

        // maxMemory is in KiB and the cache gets one eighth of it: a 256 MiB heap gives 262144, so
        // 32768.
        int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024L);
        this.imageCache = new BitmapCacheSizer(maxMemory / 8, 0);
        this.listView = (ListView)this.findViewById(R.id.listView);
        this.progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
        this.errorView = (TextView)this.findViewById(R.id.tvError);
        this.titleView = (TextView)this.findViewById(R.id.tvTitle);
        this.backView = (ImageView)this.findViewById(R.id.ivBack);

        Intent intent = this.getIntent();
        this.categoryName = intent.getStringExtra("category_name");

        if (this.categoryName != null && this.categoryName.length() > 0) {
            this.titleView.setText(this.categoryName);
        } else {
            this.titleView.setText("应用列表");
        }

        bindClickListener(new ActivityFinishClickListener(this, 0), this.backView);

        new DataLoadTask(this, 1).execute();
    }
}
