/*
 * Finishes an activity when a dialog button is pressed, reaching it through the object that built
 * the dialog.
 */
package app.helper;

import android.content.DialogInterface;

import com.sd.sota.app.apk_xazi;

/**
 * 对话框"确定"按钮点击后关闭对应 Activity 的监听器
 */
public final class FinishOnClickListener
        implements DialogInterface.OnClickListener {

    public final Object parent;
    public final int action;

    public FinishOnClickListener(Object parent, int action) {
        this.action = action;
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            // Expects parent to be a MainClickListener and finishes its main activity.
            case 0:
                ((MainClickListener) parent).activity.finish();
                break;
            // Expects an ActionRunnable whose target is an apk_xazi; any other parent type throws
            // ClassCastException.
            default:
                ((apk_xazi) ((ActionRunnable) parent).target).finish();
                break;
        }
    }
}
