/*
 * Shows past search terms in an AdapterView, with one text row per NameValue entry labelled by the
 * entry's value. Rows are reused by keeping a holder in each view's tag, and ids are simply the
 * positions.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.NameValue;

import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter {
    private Context context;
    private List<NameValue> items;
    public SearchHistoryAdapter(Context context, List<NameValue> items) {
        this.context = context;
        this.items = items;

    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever entries are added or removed ahead of a
        // row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchHistoryViewHolder holder;

        if (convertView == null) {
            holder = new SearchHistoryViewHolder();
            // On first use a row is inflated and its text view cached in the holder. Later calls
            // reuse convertView and read the holder back from the tag.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_searchhistory, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_historyName);
            convertView.setTag(holder);
        } else {
            holder = (SearchHistoryViewHolder) convertView.getTag();
        }
        // Only getValue is displayed; the entry's name is not shown here.
        holder.nameView.setText(items.get(position).getValue());
        return convertView;

    }

    class SearchHistoryViewHolder {
        TextView nameView;

    }
}
