/*
 * Handles long presses on two screens, with the action picked by kind. Kind 0 copies the json
 * screen's text to the clipboard unless that text is a placeholder or an error. Any other kind
 * opens the json screen from the about screen as a test mode. The screen field is cast to the type
 * each kind expects.
 */
package app.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.sd.sota.R;
import com.sd.sota.json;
import com.sd.sota.settings.settings_guanyin;
import settings2.DpiActivity;

public final class ClipLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final DpiActivity screen;

    public ClipLongClickListener(final DpiActivity screen, final int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public boolean onLongClick(final View v) {
        // Both branches return true, which consumes the long press so no ordinary click follows
        // it.
        switch (kind) {
            case 0:
                final json jsonScreen = (json) screen;
                final String content = jsonScreen.contentView.getText().toString();
                // Placeholder texts are not copied: the empty text, the "暂无数据" notice, "加载中..." and
                // messages starting with "错误".
                if (content != null && !content.isEmpty() && !content.startsWith("暂无数据")
                        && !content.equals("加载中...") && !content.startsWith("错误")) {
                    final ClipboardManager clipboard = (ClipboardManager) jsonScreen
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // The label only names the clip; the copied content is the text itself.
                    final ClipData clip = ClipData.newPlainText("JSON数据", content);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(jsonScreen, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(jsonScreen, "没有可复制的内容", Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                // Any kind other than 0 expects the screen to be a settings_guanyin.
                final settings_guanyin about = (settings_guanyin) screen;
                about.startActivity(new Intent(about, json.class));
                about.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                Toast.makeText(about, "进入测试模式", Toast.LENGTH_SHORT).show();
                return true;
        }
    }
}
