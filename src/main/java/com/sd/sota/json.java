/*
 * Debug viewer for the last raw response kept in main.loadResult. The response is shown
 * pretty-printed when it is JSON, along with a timestamp and a byte size. Back and refresh go
 * through NavClickListener modes 0 and 1, and a long press on the content goes to
 * ClipLongClickListener mode 0. Loading only reads the static field; this screen makes no network
 * call of its own.
 */
package com.sd.sota;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.helper.ClipLongClickListener;
import app.helper.NavClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import settings2.DpiActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class json extends DpiActivity {
    
    public TextView contentView, timeView, sizeView, refreshView;
	public ProgressBar progressBar;
	public ImageView backButton;
	

    /**
     * Formats in the device's default locale and time zone.
     */
    public final SimpleDateFormat dateFormat = 
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.json);
        
        // 初始化视图
		backButton = findViewById(R.id.ivBack);
		refreshView = findViewById(R.id.tvRefresh);
        timeView = findViewById(R.id.tvTime);
        sizeView = findViewById(R.id.tvSize);
        contentView = findViewById(R.id.tvJsonContent);
        progressBar = findViewById(R.id.progressBar);
		
		
		 bindClickListener(new NavClickListener(this, 0), backButton);
		
		bindClickListener(new NavClickListener(this, 1), refreshView);

		contentView.setOnLongClickListener(new ClipLongClickListener(this, 0));
 
         //加载数据
        loadData();
    }

    private void loadData() {
        // The static value leads to three outcomes: usable text, an "ERROR:"-prefixed failure
        // message, or null/empty meaning nothing was loaded yet.
        String loadResult = main.loadResult;
        
        if (loadResult != null && !loadResult.isEmpty() && !loadResult.startsWith("ERROR:")) {
            progressBar.setVisibility(View.GONE);
            
            try {
                String formattedJson = formatJson(loadResult);
                contentView.setText(formattedJson);
                
                // The timestamp is when this screen formatted the data, not when main fetched it.
                String currentTime = dateFormat.format(new Date());
                timeView.setText("获取时间: " + currentTime);
                
                // Measures the formatted text in the platform charset (UTF-8 on Android),
                // indentation included, not the original response. For example, a CJK character
                // counts as 3 bytes.
                int dataSize = formattedJson.getBytes().length;
                sizeView.setText("数据大小: " + formatSize(dataSize));
                
            } catch (Exception e) {
                contentView.setText("解析错误: " + e.getMessage());
                timeView.setText("错误");
                sizeView.setText("数据大小: 0 B");
            }
            
        } else if (loadResult != null && loadResult.startsWith("ERROR:")) {
            // Drops the six-character "ERROR:" prefix, e.g. "ERROR:timeout" becomes "timeout".
            String errorMsg = loadResult.substring(6);
            contentView.setText("main加载失败: " + errorMsg);
            timeView.setText("获取时间: 失败");
            sizeView.setText("数据大小: 0 B");
            
        } else {
            contentView.setText("暂无数据\n\n请先让main加载成功，再来查看JSON");
            timeView.setText("获取时间: 未获取");
            sizeView.setText("数据大小: 0 B");
        }
    }

    /**
     * Uses binary units and one decimal place: 1023 gives "1023 B", 1536 gives "1.5 KB", 1048576
     * gives "1.0 MB". String.format uses the default locale, so the decimal separator may be a
     * comma.
     */
    public static String formatSize(long bytes) {
        if (bytes <= 0) return "0 B";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
    
    /**
     * Only text whose very first character is '{' or '[' is parsed; text with leading whitespace
     * is returned unchanged. On a parse failure the original text is returned instead of an
     * exception. toString(2) indents nested levels by two spaces.
     */
    public static String formatJson(String jsonString) {
        try {
            if (jsonString == null || jsonString.isEmpty()) {
                return "空数据";
            }
            
            if (jsonString.startsWith("{")) {
                JSONObject json = new JSONObject(jsonString);
                return json.toString(2);
            } else if (jsonString.startsWith("[")) {
                JSONArray json = new JSONArray(jsonString);
                return json.toString(2);
            } else {
                return jsonString;
            }
        } catch (Exception e) {
            return jsonString;
        }
    }
}
