/*
 * Shows recall gift rewards as centred TextViews created in code, one row per reward, each showing
 * its description.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.bean.RewordInfo;

import java.util.List;

/**
 * 召回礼包的奖励，每项一行文字
 */
public class RewardAdapter extends RecyclerView.Adapter<RewardAdapter.RewardHolder> {

    private Context context;
    private List<RewordInfo> rewards;

    public RewardAdapter(Context context, List<RewordInfo> rewards) {
        this.context = context;
        this.rewards = rewards;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never reached with it.
        return rewards == null ? 0 : rewards.size();
    }

    @Override
    public RewardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No layout params are set here; the RecyclerView's layout manager supplies defaults when
        // the view is attached.
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        // Padding is in pixels, not dp, so row height varies with screen density.
        view.setPadding(0, 16, 0, 16);
        return new RewardHolder(view);
    }

    @Override
    public void onBindViewHolder(RewardHolder holder, int position) {
        holder.textView.setText(rewards.get(position).getDescription());
    }

    class RewardHolder extends RecyclerView.ViewHolder {
        TextView textView;

        RewardHolder(TextView view) {
            super(view);
            textView = view;
        }
    }
}
