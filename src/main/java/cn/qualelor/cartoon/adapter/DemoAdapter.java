/*
 * Shows a fixed list of text rows in a RecyclerView. The constructor seeds twenty labels, and
 * every row is an ItemViewHolder bound to one string. Two methods grow the list and then refresh
 * the whole view.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.R;

import java.util.ArrayList;
import java.util.List;

public class DemoAdapter extends RecyclerView.Adapter {
    /**
     * Backing list read by getItemCount and bindItemViewHolder; it starts as "item1" through
     * "item20".
     */
    private List<String> items = null;
    private LayoutInflater inflater;


    public DemoAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<String>();
        for (int i = 0; i < 20; i++) {
            items.add("item" + (i + 1));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns the ItemViewHolder built by
        // createItemViewHolder for every view type.
        bindItemViewHolder((ItemViewHolder) holder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets the RecyclerView add the row itself, while parent
        // still supplies the layout params.
        View view = inflater.inflate(R.layout.item_recycler_layout, parent, false);
        return new ItemViewHolder(view);
    }

    public void bindItemViewHolder(ItemViewHolder holder, int position) {
        holder.label.setText(items.get(position));
        // The tag keeps the position the row was bound at, so code holding only the view can find
        // its row.
        holder.itemView.setTag(position);
    }


    /**
     * The argument is grown with the current items, so it must be mutable; current [a, b] and
     * argument [x] leave both lists as [x, a, b].
     */
    public void replaceItems(List<String> items) {
        //new items first, followed by the existing ones
        items.addAll(this.items);
        // Calling removeAll with the list itself empties it before the merged argument is copied
        // back in.
        this.items.removeAll(this.items);
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<String> items){
        //append
        this.items.addAll(items);
        notifyDataSetChanged();
    }
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView label = null;

        public ItemViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.item_tv);
        }
    }
}
