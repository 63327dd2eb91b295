/*
 * Fills a suggestion list with search hints, one platform simple_list_item_1 row per hint, showing
 * only the hint's title.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.api2.TitleSubtitle;

import java.util.List;

/**
 * 输入搜索词时的提示
 */
public class SearchHintAdapter extends BaseAdapter {

    private final Context context;
    private final List<TitleSubtitle> hints;

    public SearchHintAdapter(Context context, List<TitleSubtitle> hints) {
        this.context = context;
        this.hints = hints;
    }

    @Override
    public int getCount() {
        return hints.size();
    }

    @Override
    public Object getItem(int position) {
        return hints.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        // The cast relies on simple_list_item_1 having a TextView as its root, so convertView
        // itself is the text view.
        TextView text = (TextView) convertView;
        text.setText(hints.get(position).getTitle());
        // The size is in scaled pixels and is set on every bind, so reused rows keep the same
        // size.
        text.setTextSize(14);
        return convertView;
    }
}
