/*
 * Shows one app's details from the String extras of its launching Intent, copied into params, and
 * decides whether to offer a download, an update or an open. onCreate works in a fixed order: it
 * finds the views, copies the extras and collects screenshot URLs, and asks the PackageManager
 * whether the package named by "apkid" is installed. It then compares that package's versionName
 * with "apkbuild", fills the text views, builds one ImageView per screenshot in the flipper and
 * starts a four-second slide timer. getParam reads most values back out of params, and
 * startDownloadActivity passes the "https" value and the "text" name on to apk_xazi. The timer and
 * the flipper are stopped in onDestroy.
 */
package com.sd.sota.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sd.sota.R;

import app.helper.BitmapLoadTask;
import app.helper.*;

import app.ui.ApkActionListener;
import app.ui.ApkDialogClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TreeMap;

import settings2.DpiActivity;

/**
 * 应用详情页
 * 展示应用的完整信息，包括名称、包名、版本、大小、上传者、支持设备、
 * 最低API、完整简介、额外说明以及截图展示（图片轮播）
 */
public class apk extends DpiActivity {
    // ========== Fields ==========
    public TextView appNameView;
    public TextView packageView;
    public TextView versionView;
    public TextView sizeView;
    public TextView uploaderView;
    public TextView deviceView;
    public TextView apiView;
    public TextView descView;
    public TextView extraView;
    public LinearLayout extraLayout;
    public ImageView iconView;
    public ImageView backView;
    public Button downloadButton;
    public ViewFlipper imageFlipper;
    public TextView indicatorView;
    public TextView prevView;
    public TextView nextView;

    public static final int DEFAULT_VALUE = 0;

    /**
     * Every extra is stored here under its key as its String value, or null where the extra is not
     * a String, because Bundle.getString returns null for other types; it is filled only in
     * onCreate.
     */
    public final HashMap params = new HashMap();
    /**
     * Screenshot URLs in ascending order of the number after "png"; its size is also the flipper's
     * child count and the indicator's total.
     */
    public final ArrayList imageUrls = new ArrayList();

    /**
     * installed becomes true only after getPackageInfo succeeds; installedVersion is that
     * package's versionName, and buildVersion comes from getParam with a "" default, so it is
     * never null.
     */
    public boolean installed = false;
    public String installedVersion;
    public String buildVersion;
    public String appId;
    /**
     * At most one live timer: startAutoSlide cancels the old one before replacing it, and
     * onDestroy cancels and clears it.
     */
    public Timer slideTimer;

    /**
     * Reads the URL from the "https" extra and the name from "text"; a missing or empty URL only
     * shows a toast. The extra keys "download_url" and "app_name" must match what
     * apk_xazi.onCreate reads.
     */
    public static void startDownloadActivity(apk activity) {
        HashMap params = activity.params;
        String downloadUrl = (String)params.get("https");
        String appName = (String)params.get("text");
        if (downloadUrl == null || downloadUrl.length() <= 0) {
            Toast.makeText(activity, "下载链接不存在", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(activity, apk_xazi.class);
            intent.putExtra("download_url", downloadUrl);
            intent.putExtra("app_name", appName);
            activity.startActivity(intent);
            // overridePendingTransition has to follow startActivity directly to apply to this
            // transition.
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        }
    }

    // ========== Helper Methods ==========
    public final String getParam(String key, String defaultValue) {
        // Returns the trimmed value, or defaultValue when the key is missing, maps to null, trims
        // to empty or is the literal text "null"; e.g. "  1.2 " gives "1.2", and "null" gives the
        // default.
        if (params.containsKey(key) && params.get(key) != null) {
            String value = ((String)params.get(key)).trim();
            return value.length() > 0 && !value.equals("null") ? value : defaultValue;
        } else {
            return defaultValue;
        }
    }

    public final void startAutoSlide() {
        // Slides only with two or more screenshots, and cancels any earlier timer first, so
        // repeated calls never leave two timers ticking.
        if (this.imageFlipper != null && this.imageUrls.size() > 1) {
            if (this.slideTimer != null) {
                this.slideTimer.cancel();
            }

            // java.util.Timer runs TimerActionTask on its own background thread, first after 4000
            // ms and then every 4000 ms.
            this.slideTimer = new Timer();
            slideTimer.schedule(
                new TimerActionTask(this, 1), 4000, 4000
            );
        }
    }

    public final void updateIndicator() {
        if (this.imageFlipper != null && this.indicatorView != null) {
            // getDisplayedChild is zero-based, so the second of five screenshots shows "2/5".
            int currentPosition = this.imageFlipper.getDisplayedChild() + 1;
            int totalCount = this.imageUrls.size();
            this.indicatorView.setText(currentPosition + "/" + totalCount);
        }
    }

    // ========== Android Lifecycle ==========
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android throws if a window feature is requested
        // after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.apk);
        Bundle extras = this.getIntent().getExtras();
        this.backView = (ImageView)this.findViewById(R.id.ivBack);
        this.appNameView = (TextView)this.findViewById(R.id.tvAppName2);
        this.packageView = (TextView)this.findViewById(R.id.tvPackage);
        this.versionView = (TextView)this.findViewById(R.id.tvVersion);
        this.sizeView = (TextView)this.findViewById(R.id.tvSize);
        this.uploaderView = (TextView)this.findViewById(R.id.tvUploader);
        this.deviceView = (TextView)this.findViewById(R.id.tvDevice);
        this.apiView = (TextView)this.findViewById(R.id.tvApi);
        this.descView = (TextView)this.findViewById(R.id.tvDesc);
        this.extraView = (TextView)this.findViewById(R.id.tvExtra);
        this.iconView = (ImageView)this.findViewById(R.id.ivIcon);
        this.downloadButton = (Button)this.findViewById(R.id.btnDownload);
        this.imageFlipper = (ViewFlipper)this.findViewById(R.id.viewFlipper);
        this.indicatorView = (TextView)this.findViewById(R.id.tvIndicator);
        this.prevView = (TextView)this.findViewById(R.id.btnPrev);
        this.nextView = (TextView)this.findViewById(R.id.btnNext);
        this.extraLayout = (LinearLayout)this.findViewById(R.id.extraLayout);
        if (this.imageFlipper != null) {
            this.imageFlipper.setInAnimation(this, R.drawable.flip_in);
            this.imageFlipper.setOutAnimation(this, R.drawable.flip_out);
        }

        // Back, previous, next and, at the end, download each get their own ApkActionListener,
        // told apart by the numbers 1, 2, 3 and 0; previous and next are bound only when found in
        // the layout.
        bindClickListener(new ApkActionListener(this, 1), this.backView);
        if (this.prevView != null) {
            bindClickListener(new ApkActionListener(this, 2), this.prevView);
        }

        if (this.nextView != null) {
            bindClickListener(new ApkActionListener(this, 3), this.nextView);
        }

        if (extras != null) {
            // Screenshots by their number, as the bundle's keys come in no set order.
            TreeMap<Integer, String> screenshots = new TreeMap<Integer, String>();

            // Every extra is copied, not only screenshots. A key of "png" plus an integer is a
            // screenshot: png1, png2 and png10 come out as 1, 2, 10, where string order would give
            // 1, 10, 2. "pngA" is skipped, an empty URL is dropped, and keys that parse to the
            // same number (png1, png01) keep whichever is visited last.
            for (String key : extras.keySet()) {
                String value = extras.getString(key);
                this.params.put(key, value);
                if (key.startsWith("png") && key.length() > 3) {
                    String numStr = key.substring(3);

                    try {
                        int number = Integer.parseInt(numStr);
                        if (value != null && value.length() > 0) {
                            screenshots.put(number, value);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
            // TreeMap.values() iterates in ascending key order, which fixes the screenshot order
            // in imageUrls.
            this.imageUrls.addAll(screenshots.values());
        }

        // 获取应用信息
        this.appId = this.getParam("apkid", "");
        // Both default to "", unlike the display reads below, which default to "未知"; an empty
        // buildVersion splits into one empty part whose parse fails, so the comparison stays 0.
        this.buildVersion = this.getParam("apkbuild", "");

        // 检查是否已安装，并与构建版本比较
        if (this.appId != null && !this.appId.isEmpty() && !this.appId.equals("未知")) {
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, and the
                // catch below turns that into installed = false.
                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.appId, 0);
                this.installed = true;
                this.installedVersion = packageInfo.versionName;
                
                // 版本比较
                if (this.installedVersion != null && this.buildVersion != null) {
                    int comparison = 0;
                    try {
                        // split takes a regex, so the dot is escaped; a bare "." would match every
                        // character.
                        String[] installedParts = this.installedVersion.split("\\.");
                        String[] buildParts = this.buildVersion.split("\\.");
                        
                        // Missing trailing parts count as 0: installed "1.2" against build "1.2.1"
                        // compares 1=1, 2=2, then 0<1, giving -1; "1.2" against "1.2.0" stays 0,
                        // and a part like "2-beta" throws and falls back to 0.
                        int maxLength = Math.max(installedParts.length, buildParts.length);
                        for (int i = 0; i < maxLength; i++) {
                            int installedNum = 0;
                            int buildNum = 0;
                            
                            if (i < installedParts.length) {
                                installedNum = Integer.parseInt(installedParts[i]);
                            }
                            if (i < buildParts.length) {
                                buildNum = Integer.parseInt(buildParts[i]);
                            }
                            
                            if (installedNum < buildNum) {
                                comparison = -1;
                                break;
                            } else if (installedNum > buildNum) {
                                comparison = 1;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // 无法解析版本号时视为版本一致
                        comparison = 0;
                    }
                    
                    this.updateState = comparison;
                }
            } catch (PackageManager.NameNotFoundException e) {
                this.installed = false;
            }
        } else {
            this.installed = false;
        }

        // Set app info
        this.appNameView.setText(this.getParam("text", "未知应用"));
        this.packageView.setText("包名: " + this.getParam("apkid", "未知"));
        String fullBuildVersion = this.getParam("apkbuild", "未知");
        
        // 版本显示逻辑
        if (this.installed && this.updateState != 0) {
            // 已安装且版本不一致，显示版本信息和状态
            String versionText = "版本: " + fullBuildVersion;
            versionText += " (已安装: " + this.installedVersion + ")";
            this.versionView.setText(versionText);
        } else {
            // 未安装或版本一致，只显示版本号
            this.versionView.setText("版本: " + fullBuildVersion);
        }
        
        this.sizeView.setText("大小: " + this.getParam("daxou", "未知"));
        this.uploaderView.setText("上传者: " + this.getParam("zuozei", "未知"));
        // getParam returns "通用" for a missing or blank value, so either branch always sets a
        // device text.
        String buildDevice = this.getParam("build", "通用");
        if (!buildDevice.isEmpty() && !buildDevice.equals("通用")) {
            this.deviceView.setText("支持设备: " + buildDevice);
        } else {
            this.deviceView.setText("支持设备: 通用");
        }

        String apiVersion = this.getParam("api", "未知");
        this.apiView.setText("最低支持: " + apiVersion);
        String description = this.getParam("jexo_text", "");
        if (!description.isEmpty()) {
            this.descView.setText(description);
        } else {
            this.descView.setText("暂无简介");
        }

        String extra = this.getParam("extra", "");
        if (!extra.isEmpty()) {
            this.extraView.setText(extra);
            this.extraLayout.setVisibility(View.VISIBLE);
        } else {
            this.extraLayout.setVisibility(View.GONE);
        }

        // A non-empty "ic" URL goes to a BitmapLoadTask bound to iconView; without one the
        // launcher icon is shown.
        if (this.params.containsKey("ic") && this.params.get("ic") != null &&
            ((String)this.params.get("ic")).length() > 0) {
            new BitmapLoadTask(this.iconView)
                .execute((String)this.params.get("ic"));
        } else {
            this.iconView.setImageResource(R.drawable.ic_launcher);
        }

        if (this.imageUrls.size() > 0 && this.imageFlipper != null) {
            // Cleared first so the flipper's children line up one-to-one with imageUrls, whose
            // size updateIndicator shows as the total.
            this.imageFlipper.removeAllViews();

            for(int i = 0; i < this.imageUrls.size(); ++i) {
                String url = (String)this.imageUrls.get(i);
                ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Each screenshot's click listener is given that screenshot's own URL.
                imageView.setOnClickListener(new ApkDialogClickListener(this, url, 0));
                new BitmapLoadTask(imageView).execute(url);
                this.imageFlipper.addView(imageView);
            }

            this.imageFlipper.setVisibility(View.VISIBLE);
            if (this.indicatorView != null) {
                this.indicatorView.setVisibility(View.VISIBLE);
            }

            if (this.prevView != null) {
                this.prevView.setVisibility(View.VISIBLE);
            }

            if (this.nextView != null) {
                this.nextView.setVisibility(View.VISIBLE);
            }

            // Shows "1/N" at once; startAutoSlide only schedules the timer when N is greater than
            // 1.
            this.updateIndicator();
            this.startAutoSlide();
        }

        // 根据安装状态和版本比较设置按钮文字
        if (!this.installed) {
            // 未安装，显示"下载"
            this.downloadButton.setText("下载");
        } else if (this.updateState == 0) {
            // 已安装且版本一致（包括版本号缺失的情况），显示"打开"
            this.downloadButton.setText("打开");
        } else if (this.updateState < 0) {
            // 已安装但版本低于构建版本，显示"更新"
            this.downloadButton.setText("更新");
        } else {
            // 已安装但版本高于构建版本，显示"打开"
            this.downloadButton.setText("打开");
        }

        // Bound last, after the button text already reflects installed and updateState.
        bindClickListener(new ApkActionListener(this, 0), this.downloadButton);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A cancelled Timer cannot schedule again, so the field is cleared as well as cancelled;
        // this also stops ticks after the activity is gone.
        if (this.slideTimer != null) {
            this.slideTimer.cancel();
            this.slideTimer = null;
        }
        if (this.imageFlipper != null) {
            this.imageFlipper.stopFlipping();
        }
    }

    /**
     * -1 when the installed version is older than apkbuild, 1 when newer, and 0 when equal,
     * unparsable or not installed; it is set in onCreate before the version text and the button
     * text read it.
     */
    public int updateState = 0;
}
