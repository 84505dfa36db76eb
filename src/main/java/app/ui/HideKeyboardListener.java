package app.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.sd.sota.app.app_xoso;

/**
 * The search key of app_xoso's field hides the soft keyboard; filtering already follows typing.
 */
public final class HideKeyboardListener implements TextView.OnEditorActionListener {

    public final app_xoso activity;

    public HideKeyboardListener(app_xoso activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.searchInput.getWindowToken(), 0);
        return true;
    }
}
