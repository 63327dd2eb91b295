/*
 * Backs a drop-down suggestion list: items holds the full list and shown holds what the list
 * currently displays. Filtering asks the optional listener to pick entries, using filterItems when
 * there is no text and filterByText otherwise; if there is no listener or it returns null, the
 * first limit items are shown. Results are published into shown and the list is redrawn.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入框下拉联想列表的适配器: 输入框过滤时交给 AdapterFilterListener 挑出要显示的项(最多 limit 项,
 * limit 不大于 0 时不限); 监听返回 null 时显示前 limit 项
 */
public class SuggestAdapter<T> extends BaseAdapter implements Filterable {

    /**
     * Both methods receive the full item list and the current limit; returning null makes the
     * adapter fall back to its first-items rule.
     */
    public interface AdapterFilterListener<T> {
        /** 没有输入文字时 */
        List<T> filterItems(List<T> items, int limit);

        List<T> filterByText(CharSequence constraint, List<T> items, int limit);
    }

    private final Context context;
    private final int resource;
    /**
     * The complete source list; never null, because setItems replaces null with an empty list.
     */
    private List<T> items = new ArrayList<T>();
    /**
     * The entries actually displayed; getCount, getItem and getView all read this list.
     */
    private List<T> shown = new ArrayList<T>();
    /**
     * Zero or below means no cap.
     */
    private int limit;
    private AdapterFilterListener<T> filterListener;

    public SuggestAdapter(Context context, int resource, List<T> items) {
        this.context = context;
        this.resource = resource;
        setItems(items);
    }

    public void setItems(List<T> items) {
        // The given list is kept rather than copied, so later changes to it are seen by the next
        // filter run.
        this.items = items == null ? new ArrayList<T>() : items;
        // The visible list is recomputed from the current limit, so setLimit takes effect on the
        // next setItems or filter run, not immediately.
        shown = firstItems(this.items);
        notifyDataSetChanged();
    }

    /**
     * Does not refresh shown or redraw.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setFilterListener(AdapterFilterListener<T> listener) {
        this.filterListener = listener;
    }

    private List<T> firstItems(List<T> list) {
        // For example, limit 5 with 8 items gives the first 5; limit 0 or 3 items gives all of
        // them, always as a new list.
        return limit > 0 && list.size() > limit ? new ArrayList<T>(list.subList(0, limit)) : new ArrayList<T>(list);
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout resource must have a TextView as its root, because the view is cast directly.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(resource, parent, false));
        // Each item is shown through String.valueOf, so its toString text appears and a null item
        // shows "null".
        view.setText(String.valueOf(getItem(position)));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The Filter runs this off the UI thread, reading items, limit and the listener
                // from there.
                List<T> result = null;
                if (filterListener != null) {
                    // A null or zero-length constraint counts as no input.
                    result = constraint == null || constraint.length() == 0
                            ? filterListener.filterItems(items, limit)
                            : filterListener.filterByText(constraint, items, limit);
                }
                FilterResults results = new FilterResults();
                // A null result, or no listener at all, falls back to the first limit items.
                results.values = result != null ? result : firstItems(items);
                results.count = ((List<?>) results.values).size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, so swapping shown here keeps it in step with the redraw.
                shown = (List<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
