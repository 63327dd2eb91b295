/*
 * Shows a list of strings, one per row, and forwards row taps to an optional ItemClickListener.
 * The listener receives the tapped item view rather than a position, so callers must work out the
 * tapped item from the view.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.listener.ItemClickListener;

import java.util.List;

public class TextListAdapter extends RecyclerView.Adapter {
    private List<String> items = null;
    @SuppressWarnings("unused")
    private Context context;
    private ItemClickListener itemClickListener;

    public TextListAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((TextViewHolder) holder, position);
    }

    public TextViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_text_item, parent, false);
        return new TextViewHolder(itemView);
    }

    /**
     * position must be below items.size(); the string goes to setText as it is.
     */
    public void bindItemViewHolder(TextViewHolder holder, int position) {
        String text = items.get(position);
        holder.textView.setText(text);
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    class TextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);
            // Taps on the whole row reach onClick below. The listener field is read at click time,
            // so setItemClickListener can be called after rows exist, and a null listener makes
            // taps do nothing.
            itemView.setOnClickListener(this);
            textView = (TextView) itemView.findViewById(R.id.list_txt);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v);
            }
        }
    }
}
