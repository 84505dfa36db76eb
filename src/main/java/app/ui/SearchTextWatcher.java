package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.sd.sota.app.app_xoso;

import java.util.HashMap;
import java.util.Locale;

/**
 * Filters the loaded apps of app_xoso by name as the user types; every typed word must occur in
 * the name, ignoring case.
 */
public final class SearchTextWatcher implements TextWatcher {

    public final app_xoso activity;

    public SearchTextWatcher(app_xoso activity) {
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public final void afterTextChanged(Editable s) {
        app_xoso act = activity;
        String input = s.toString().trim().toLowerCase(Locale.ROOT);
        act.filteredItems.clear();
        if (input.isEmpty()) {
            act.listView.setVisibility(View.GONE);
            act.errorView.setText("请输入关键词搜索");
            act.errorView.setVisibility(View.VISIBLE);
            return;
        }
        String[] words = input.split("\\s+");
        for (Object o : act.items) {
            HashMap item = (HashMap) o;
            String name = ((String) item.get("text")).toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String word : words) {
                match &= name.contains(word);
            }
            if (match) {
                act.filteredItems.add(item);
            }
        }
        if (act.resultAdapter == null) {
            act.resultAdapter = new ApkListAdapter(act, 1);
            act.listView.setAdapter(act.resultAdapter);
        } else {
            act.resultAdapter.notifyDataSetChanged();
        }
        if (act.filteredItems.isEmpty()) {
            act.listView.setVisibility(View.GONE);
            act.errorView.setText("没有找到相关应用");
            act.errorView.setVisibility(View.VISIBLE);
        } else {
            act.errorView.setVisibility(View.GONE);
            act.listView.setVisibility(View.VISIBLE);
        }
    }
}
