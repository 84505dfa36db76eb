package app.helper;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.sd.sota.R;
import com.sd.sota.main_png;

/**
 * 点击监听器
 *
 * <p>通过 {@code mode} 区分两种场景：</p>
 * <ul>
 *   <li>{@link #MODE_AD_CIRCLE}：跳转广告链接</li>
 *   <li>其他取值：关闭当前 Activity</li>
 * </ul>
 */
public final class ActionClickListener implements View.OnClickListener {

    /** 模式：跳转链接 */
    private static final int MODE_AD_CIRCLE = 0;

    /** 模式标识 */
    public final int mode;
    /** 宿主 Activity */
    public final main_png screen;

    /**
     * 构造点击监听器
     *
     * @param screen 宿主 Activity
     * @param mode   模式，取值 {@link #MODE_AD_CIRCLE}，其他取值为关闭 Activity
     */
    public ActionClickListener(main_png screen, int mode) {
        this.mode = mode;
        this.screen = screen;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case MODE_AD_CIRCLE:
                // 广告位跳转链接
                try {
                    // If starting the activity throws, e.g. when no app can handle adLink, a short
                    // toast is shown instead.
                    screen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(screen.adLink)));
                } catch (Exception e) {
                    Toast.makeText(screen, "无法打开链接", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // 关闭当前Activity
                screen.finish();
                // This is called right after finish so the custom animation applies to this close.
                screen.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
                break;
        }
    }
}
