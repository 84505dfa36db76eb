/*
 * Home screen. onCreate binds the banner flipper's paging buttons, refresh, help, exit, search and
 * settings to MainClickListener modes 0 to 6. It also starts a 60-second npc timer once per
 * process and then runs DataLoadTask. Parsed categories and banners live in instance lists, while
 * the raw response is kept in a static field that the json screen reads. The static helpers take
 * the activity as a parameter and cover link opening, update and mismatch dialogs, version
 * comparison, and the error state. The banner timer and flipper are stopped in onDestroy.
 */
package com.sd.sota;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sd.sota.npc.npc;

import app.helper.DataLoadTask;
import app.helper.DownloadStartListener;
import app.helper.MainClickListener;
import app.helper.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import settings2.DpiActivity;

public class main extends DpiActivity {
    /**
     * Static so the json screen can read the latest raw response after this activity moves on. A
     * value starting with "ERROR:" marks a failed load.
     */
    public static String loadResult;
    public LinearLayout listContainer;
    public ProgressBar progressBar;
    public TextView errorView;
	public ViewFlipper viewFlipper;
    public TextView indicatorView;
	public TextView prevButton;
	public TextView nextButton;
    public Button refreshButton;  
	public ImageView settingsButton;
    public TextView helpHintView;  

    public SharedPreferences prefs;
    public String latestVersion;
    public String updateUrl;
	/**
	 * At most one banner timer is meant to be active; startAutoFlip cancels the previous one
	 * before creating another.
	 */
	public Timer flipTimer;
    public final ArrayList<HashMap<String, String>> categories = new ArrayList<>();
    public final ArrayList<HashMap<String, String>> bannerItems = new ArrayList<>();
    /**
     * Its size drives both auto-flip, which needs two or more entries, and the total in the
     * indicator.
     */
    public final ArrayList<String> banners = new ArrayList<>();

	 @Override
	 public final void onPause() {
        super.onPause();
		
    }

	 @Override
	 public final void onDestroy() {
        super.onDestroy();
        // The timer thread would otherwise keep running TimerActionTask against a destroyed activity.
        if (flipTimer != null) {
            flipTimer.cancel();
            flipTimer = null;
        }
        if (viewFlipper != null) {
            viewFlipper.stopFlipping();  
        }
    }

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, which requestWindowFeature requires.
        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        listContainer = findViewById(R.id.listContainer);
		progressBar = findViewById(R.id.progressBar);
        errorView = findViewById(R.id.tvError);
		

      settingsButton = findViewById(R.id.settings);
		
		viewFlipper = findViewById(R.id.viewFlipper);
        indicatorView = findViewById(R.id.tvIndicator);
        prevButton = findViewById(R.id.btnPrev);
        nextButton = findViewById(R.id.btnNext);
        refreshButton = findViewById(R.id.btnRefresh);
        helpHintView = findViewById(R.id.tvHelpHint);   
        
		
		 viewFlipper.setInAnimation(this, R.drawable.flip_in);
        viewFlipper.setOutAnimation(this, R.drawable.flip_out);
		
		 bindClickListener(new MainClickListener(this, 0), prevButton);
        bindClickListener(new MainClickListener(this, 1), nextButton);
      
        // Refresh, help, exit and search are optional in the layout. Prev, next and settings are
        // bound without a null check, so those views must exist.
        if (refreshButton != null) {
            bindClickListener(new MainClickListener(this, 2), refreshButton);
        }
        if (helpHintView != null) {
            bindClickListener(new MainClickListener(this, 3), helpHintView);
        }
		
		ImageView exitButton = (ImageView) findViewById(R.id.exit);
		if (exitButton != null) {
            bindClickListener(new MainClickListener(this, 4), exitButton);
		}
		    
		ImageView searchButton = (ImageView) findViewById(R.id.xoso);
		if (searchButton != null) {
            bindClickListener(new MainClickListener(this, 5), searchButton);
		}
		
		prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
		
		bindClickListener(new MainClickListener(this, 6), this.settingsButton);
                
		// 启动每 60 秒执行一次的定时任务（仅启动一次）
        npc npcInstance;
        // The npc singleton is created under a class lock. Because npc.instance is static, the
        // loaded flag makes the timer start at most once per process, not once per activity
        // instance.
        synchronized (npc.class) {
            if (npc.instance == null) {
                npc.instance = new npc();
            }
            npcInstance = npc.instance;
        }
        if (!npcInstance.loaded) {
            npcInstance.loaded = true;
            // Runs immediately and then every 60000 ms. The Timer is not kept in any field, so it
            // keeps running after this activity is destroyed.
            new Timer().schedule(new TimerActionTask(npcInstance, 2), 0, 60000);
        }
		// Loading starts only after every view and listener above is in place.
		new DataLoadTask(this, 0).execute();
	}
	/**
	 * Catches failures to start the viewer, such as no app handling the URI, and shows a toast
	 * with the URL.
	 */
	public static void openLink(main main, String url) {
        try {
            main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(main, "无法打开链接: " + url, Toast.LENGTH_SHORT).show();
        }
    }

  public final void startAutoFlip() {
        if (banners.size() <= 1) return; // 只有一张图不需要轮播
        // Cancelling the previous timer keeps repeated calls from stacking several 4-second
        // tickers.
        if (flipTimer != null) {
            flipTimer.cancel();
        }
        flipTimer = new Timer();
        // TimerActionTask mode 0 runs on the Timer's background thread, first after 4 s and then
        // every 4 s.
        flipTimer.schedule(new TimerActionTask(this, 0), 4000, 4000);
    }

  public final void updateIndicator() {
        // getDisplayedChild is zero-based, so the third of five banners shows "3/5". The total
        // comes from banners, not from the flipper's child count.
        int current = viewFlipper.getDisplayedChild() + 1;
		int total = banners.size();
		indicatorView.setText(current + "/" + total);
    }

  /**
   * Shown with no version comparison. The positive button only dismisses the dialog.
   */
  public static void showMismatchDialog(main main, String cloudVersion) {
		String currentVersion = main.getAppVersion();
        new AlertDialog.Builder(main)
			.setTitle("警告")
            .setMessage("当前版本: " + currentVersion + "\n" +
                       "云端版本: " + cloudVersion + "\n\n" +
                       "当前版本与服务器版本不匹配！")
            .setPositiveButton("确定", null)
            .show();
    }

  /**
   * "Update" hands the URL to DownloadStartListener; "Later" only dismisses the dialog.
   */
  public static void showUpdateDialog(main main, String latestVersion, String updateUrl) {
		String currentVersion = main.getAppVersion();
        new AlertDialog.Builder(main)
			.setTitle("新版本！")
            .setMessage("当前版本: " + currentVersion + "\n" +
                       "最新版本: " + latestVersion + 
                       "\n\n是否立即更新？")
            .setPositiveButton("更新", new DownloadStartListener(main, updateUrl))
            .setNegativeButton("稍后", null)
            .show();
    }

  // 版本比较
  public static boolean isVersionOlder(main main1, String currentVersion, String latestVersion) {
	   // Compares dot-separated parts numerically and pads the shorter version with zeros. So
	   // "1.9" vs "1.10" is older (9 < 10), while "1.2" vs "1.2.0" is not. A non-numeric part or a
	   // null string throws inside the try. Since isOlder is set true only right before a break,
	   // any exception returns false; for example, "1.0-beta" vs "1.1" fails on "0-beta" and gives
	   // false.
	   boolean isOlder = false;
	  try {
	      
	      String[] current = currentVersion.split("\\.");
        String[] latest = latestVersion.split("\\.");
        
        int maxLength = Math.max(current.length, latest.length);
        
        for (int i = 0; i < maxLength; i++) {
            int currentPart = i < current.length ? Integer.parseInt(current[i]) : 0;
            int latestPart = i < latest.length ? Integer.parseInt(latest[i]) : 0;
            
            if (currentPart < latestPart) {
                isOlder = true;
				break;
            } else if (currentPart > latestPart) {
 break;
            }
        }
        } catch (Exception e) {
        }
        return isOlder;
    }

  // 获取软件版本号
	public final String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Used when the package lookup throws, so the dialogs still show a version string.
            return "1.0.0";
        }
    }

	/**
	 * Hides the content, flipper, indicator and paging buttons, and shows the error text plus
	 * refresh and help when they exist. A connected or still-connecting network means the server
	 * failed and the error detail is shown. A missing ConnectivityManager or no active network
	 * gives the no-network message instead.
	 */
	public static void showError(main main, String error) {
        main.progressBar.setVisibility(View.GONE);   
        main.listContainer.setVisibility(View.GONE);
        main.viewFlipper.setVisibility(View.GONE);   
        main.indicatorView.setVisibility(View.GONE); 
        main.prevButton.setVisibility(View.GONE);    
        main.nextButton.setVisibility(View.GONE);    
        main.errorView.setVisibility(View.VISIBLE);
        
        if (main.refreshButton != null) {
            main.refreshButton.setVisibility(View.VISIBLE);
        }
        if (main.helpHintView != null) {
            main.helpHintView.setVisibility(View.VISIBLE);
        }
        
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnectedOrConnecting()) {
                main.errorView.setText("服务器连接失败\n" + error);
            } else {
                main.errorView.setText("无网络连接\n请检查网络设置后点击刷新");
            }
        } else {
            main.errorView.setText("无网络连接\n请检查网络设置后点击刷新");
        }
    }
}
