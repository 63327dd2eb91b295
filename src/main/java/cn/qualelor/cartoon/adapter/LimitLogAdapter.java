/*
 * Lists time-limited coin grants, showing each entry's title, its coin amount with a plus sign and
 * the time left until it expires. The remaining time is the entry's end time minus the server time
 * last passed to setCurrentTime, formatted by DateUtils. setCurrentTime must be called before rows
 * bind, or the difference is taken from zero.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpChongLimitBead;
import cn.qualelor.cartoon.common.DateUtils;

/**
 * 限时书币记录: 每行是来源说明、书币数与离过期还有多久(按服务器时间算)
 */
public class LimitLogAdapter extends RecyclerView.Adapter<LimitLogAdapter.LogHolder> {
    private final List<ZpChongLimitBead.MList> items;
    private final Context context;
    /**
     * Same unit as each entry's end time; stays 0 until set.
     */
    private long currentTime;

    public LimitLogAdapter(List<ZpChongLimitBead.MList> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /** 服务器当前时间(秒) */
    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    @Override
    public LogHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LogHolder(LayoutInflater.from(context).inflate(R.layout.item_bill, parent, false));
    }

    @Override
    public void onBindViewHolder(LogHolder holder, int position) {
        ZpChongLimitBead.MList item = items.get(position);
        holder.titleText.setText(item.getTitle());
        holder.coinText.setText("+" + item.getCoin());
        // Example: end time 1000 and current time 400 pass 600 to the formatter; an entry already
        // past its end time passes a negative value.
        holder.timeText.setText(DateUtils.formatRemainingTime(item.getEndtime() - currentTime));
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; it is the caller's list, kept as given.
        return items.size();
    }

    static class LogHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView timeText;
        final TextView coinText;

        LogHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.point_bill_text);
            timeText = (TextView) view.findViewById(R.id.point_bill_day);
            coinText = (TextView) view.findViewById(R.id.daibi_num);
        }
    }
}
