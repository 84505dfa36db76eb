/*
 * Shows a search screen over a loaded list: items and filteredItems hold entries, resultAdapter is
 * an ApkListAdapter, and imageCache is sized from the heap. onCreate sizes the cache and finds the
 * views. It attaches SearchTextWatcher to the input, HideKeyboardListener to its editor action and
 * ItemClickDispatcher(this, 1) to the list, then starts DataLoadTask(this, 2), which is given this
 * activity.
 */
package com.sd.sota.app;

import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sd.sota.R;

import app.helper.DataLoadTask;

import app.ui.ActivityFinishClickListener;
import app.ui.ApkListAdapter;
import app.ui.BitmapCacheSizer;
import app.ui.HideKeyboardListener;
import app.ui.ItemClickDispatcher;
import app.ui.SearchTextWatcher;

import java.util.ArrayList;

import settings2.DpiActivity;

public class app_xoso extends DpiActivity {
    // ========== Fields ==========
    public EditText searchInput;
    public ListView listView;
    public ProgressBar progressBar;
    public TextView errorView;
    public ImageView backView;

    public static final int DEFAULT_VALUE = 0;

    public final ArrayList items = new ArrayList();
    public final ArrayList filteredItems = new ArrayList();
    public BitmapCacheSizer imageCache;
    public ApkListAdapter resultAdapter;
    public String baseUrl = "";

    // ========== Android Lifecycle ==========
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.app_xoso);
        int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024L);
        // Same sizing as in app, one eighth of max heap in KiB (256 MiB gives 32768), but with 1
        // as the second argument instead of 0.
        this.imageCache = new BitmapCacheSizer(maxMemory / 8, 1);
        this.backView = (ImageView)this.findViewById(R.id.ivBack);
        this.searchInput = (EditText)this.findViewById(R.id.etSearch);
        this.listView = (ListView)this.findViewById(R.id.listView);
        this.progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
        this.errorView = (TextView)this.findViewById(R.id.tvError);
        bindClickListener(new ActivityFinishClickListener(this, 1), this.backView);
        this.searchInput.addTextChangedListener(new SearchTextWatcher(this));
        this.searchInput.setOnEditorActionListener(new HideKeyboardListener(this));
        // All listeners are attached before DataLoadTask starts, so input during loading already
        // reaches them.
        this.listView.setOnItemClickListener(new ItemClickDispatcher(this, 1));
        new DataLoadTask(this, 2).execute();
    }
}
