package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.helper.ActionRunnable;

import java.io.Serializable;

/**
 * Hands the clicked row's item to ActionRunnable: kind 0 (category list, target the DataLoadTask)
 * runs kind 5, kind 1 (search list, target app_xoso) kind 6, any other kind (received files,
 * target html_wenje) kind 8.
 */
public final class ItemClickDispatcher implements AdapterView.OnItemClickListener {

    public final int kind;
    public final Object target;

    public ItemClickDispatcher(Object target, int code) {
        this.kind = code;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Serializable item = (Serializable) parent.getItemAtPosition(position);
        switch (kind) {
            case 0:
                new ActionRunnable(this, item, 5).run();
                break;
            case 1:
                new ActionRunnable(this, item, 6).run();
                break;
            default:
                new ActionRunnable(this, item, 8).run();
                break;
        }
    }
}
