/*
 * Shows card history entries in a RecyclerView, each row with its content text, a friendly form of
 * its insert time and a checkbox. onCreateViewHolder and onBindViewHolder forward to createHolder
 * and bindHolder, which build and fill a CardViewHolder. Selection state comes from outside the
 * adapter: setSelectMode toggles checkbox visibility, and setCheckedPositions supplies a map whose
 * keys are the checked positions. Both are read on each bind. Taps pass the entry and its position
 * to the listener set through setItemClickListener.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CardHistoryInfo;
import cn.qualelor.cartoon.common.TimeUtils;

import java.util.HashMap;
import java.util.List;

public class CardHistoryAdapter extends com.arecyclerview.BaseRecyclerAdapter<CardHistoryInfo> {

    private OnCardClickListener itemClickListener;
    private boolean selectMode = false;
    /**
     * Keyed by row position, and a position counts as checked when its value is non-null.
     * bindHolder calls get on this map for every row, so it has to be set before the first bind.
     */
    private HashMap<Integer, Integer> checkedPositions;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CardHistoryAdapter(Context context) {
        super(context);
    }

    public CardViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_history, parent, false);
        return new CardViewHolder(view);
    }

    public void onDataReset() {

    }

    public List<CardHistoryInfo> getDataList() {
        return dataList;
    }

    public void setDataList(List<CardHistoryInfo> list) {
        setData(list);
    }

    /**
     * Rows after the removed one are re-bound, because each row's click listener keeps its
     * position.
     */
    public void removeItem(int position) {
        dataList.remove(position);
        notifyItemRemoved(position);
        // The size is read after the removal, so removing position 2 from five items re-binds
        // positions 2 and 3.
        notifyItemRangeChanged(position, dataList.size() - position);
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public void setCheckedPositions(HashMap<Integer, Integer> checkedPositions) {
        this.checkedPositions = checkedPositions;
    }

    public void bindHolder(CardViewHolder holder, final int position) {
        CardHistoryInfo info = dataList.get(position);
        holder.contentView.setText(info.getContent());
        // insert_time is multiplied by 1000 as a long, treating it as seconds: 1500 becomes
        // 1,500,000 milliseconds before it is formatted.
        holder.timeView.setText(TimeUtils.toFriendlyTime(TimeUtils.formatMillis(info.getInsert_time() * 1000l)));

        // Visibility is applied only while binding, so a call to setSelectMode shows up on rows as
        // they are bound afterwards.
        if (selectMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        }else {
            holder.checkBox.setVisibility(View.GONE);
        }
        // Setting the checked state on every bind overwrites whatever a recycled row showed
        // before.
        holder.checkBox.setChecked(checkedPositions.get(position) != null);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // The item is looked up again through dataList.get at tap time, not taken from this
                    // bind.
                    itemClickListener.onItemClick(dataList.get(position), position);
                }
            }
        });
    }

    class CardViewHolder extends RecyclerView.ViewHolder {
        private final TextView contentView, timeView;
        private final CheckBox checkBox;

        public CardViewHolder(View view) {
            super(view);
            contentView = (TextView) view.findViewById(R.id.tv_content);
            timeView = (TextView) view.findViewById(R.id.tv_time);
            checkBox = (CheckBox) view.findViewById(R.id.icon_select);
        }
    }

    public void setItemClickListener(OnCardClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnCardClickListener {
        void onItemClick(CardHistoryInfo info, int position);
    }
}
