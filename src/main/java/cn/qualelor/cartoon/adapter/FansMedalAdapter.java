/*
 * Lists a user's fan medals with each medal's titles, contribution progress and time left, plus a
 * toggle to wear or take off the medal. One row at a time is tracked as worn through wornPosition,
 * which binding sets from the data and the wear callbacks update. A tap sends a request through
 * FansMedalRepository. On success, the callback edits the shared list and refreshes the affected
 * rows. requestPending lets only one such request run at a time. currentTime is supplied by the
 * caller and is the base for every remaining-time label.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpFansMedalBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DateUtils;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.presenter.FansMedalRepository;

import java.util.List;

public class FansMedalAdapter extends RecyclerView.Adapter {
    private List<ZpFansMedalBead> medals = null;
    private Context context;
    /**
     * Reference time for the remaining-time labels. It stays 0 until setCurrentTime is called, so
     * rows bound before that show endtime minus 0.
     */
    private long currentTime = 0;
    /**
     * -1 means no worn row is known. Binding a worn medal sets this to that row, so if several
     * medals in the data are worn, the last one bound wins.
     */
    private int wornPosition = -1; //标记是否有勋章被佩戴在身上
    /**
     * True while no wear request is in flight. It is cleared on a tap and set back in both the
     * success and failure callbacks.
     */
    private boolean requestPending = true;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((FansMedalViewHolder) holder, position);
    }

    public FansMedalAdapter(Context context, List<ZpFansMedalBead> medals) {
        this.medals = medals;
        this.context = context;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    /**
     * Takes effect for rows bound afterwards; rows already on screen keep their time text until
     * they are rebound.
     */
    public void setCurrentTime(long time) {
        this.currentTime = time;
    }

    public FansMedalViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fans_medal, parent, false);
        return new FansMedalViewHolder(itemView);
    }

    public void bindItemViewHolder(FansMedalViewHolder holder, final int position) {
        ZpFansMedalBead medal = medals.get(position);
        holder.circleView.setText(medal.getFans_name());
        holder.loveView.setText("" + medal.getCur_title());
        holder.nameView.setText("" + medal.getBook_title());
        // For example, contribute 120 and next_exp 200 give "贡献值 120/200".
        holder.contributionView.setText("贡献值 " + medal.getContribute() + "/" + medal.getNext_exp());
        holder.timeView.setText(DateUtils.formatRemainingTime(medal.getEndtime() - currentTime));
        // is_wear 0 shows the selected style with the wear label. Any other value shows the
        // take-off label and records this row as the worn one.
        if (medal.getIs_wear() == 0) {
            holder.wearView.setSelected(true);
            holder.wearView.setText("佩戴");
        }
        else {
            holder.wearView.setSelected(false);
            holder.wearView.setText("卸下");
            wornPosition = position;
        }

        holder.wearView.setOnClickListener(new WearClickListener(position));
    }

    @Override
    public int getItemCount() {
        return (medals == null) ? 0 : medals.size();
    }

    /**
     * 佩戴、卸下勋章
     */
    class WearClickListener implements View.OnClickListener {
        private int position = 0; //元素所处位置

        public WearClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.t_iswith:
                    // A second tap while a request is in flight is ignored, on any row.
                    if(requestPending) {
                        requestPending = false;
                        FansMedalRepository repository = new FansMedalRepository();
                        AppContext appContext = AppUtils.getAppContext(context);
                        ZpFansMedalBead medal = medals.get(position);
                        // The choice follows the data at tap time: is_wear 1 sends 0 to take the
                        // medal off, and any other value sends 1 to wear it.
                        if(medal.getIs_wear() == 1) {
                            //卸下勋章
                            repository.requestWearMedal(appContext.getUserId(), medal.getId(), 0, new LoadCallback() {
                                @Override
                                public void onSuccess(String data) {
                                    // The size check skips the local update if the list has shrunk
                                    // to this position or below since the tap.
                                    if(medals.size() > position) {
                                        //更新数据源和界面元素
                                        medals.get(position).setIs_wear(0);
                                        FansMedalAdapter.this.notifyItemChanged(position);
                                        wornPosition = -1;
                                    }
                                    requestPending = true;
                                }

                                @Override
                                public void onFailure(String code) {
                                    AppUtils.showToast(context, "卸下勋章失败");
                                    requestPending = true;
                                }
                            });
                        }
                        else {
                            //佩戴勋章
                            repository.requestWearMedal(appContext.getUserId(), medal.getId(), 1, new LoadCallback() {
                                @Override
                                public void onSuccess(String data) {
                                    // Wearing one medal takes off the previous one locally. With
                                    // wornPosition 2 and a tap on row 5, row 2 is set to 0 and
                                    // refreshed, row 5 is set to 1 and refreshed, and wornPosition
                                    // becomes 5.
                                    if(wornPosition != -1 && medals.size() > wornPosition) {
                                        medals.get(wornPosition).setIs_wear(0);
                                        FansMedalAdapter.this.notifyItemChanged(wornPosition);
                                    }

                                    if(medals.size() > position) {
                                        //更新数据源和界面元素
                                        medals.get(position).setIs_wear(1);
                                        FansMedalAdapter.this.notifyItemChanged(position);
                                        wornPosition = position;
                                    }
                                    requestPending = true;
                                }

                                @Override
                                public void onFailure(String code) {
                                    AppUtils.showToast(context, "佩戴勋章失败");
                                    requestPending = true;
                                }
                            });
                        }
                    }
                    break;
            }
        }
    }

    class FansMedalViewHolder extends RecyclerView.ViewHolder {
        private TextView circleView, loveView, nameView, contributionView, timeView, wearView;

        public FansMedalViewHolder(View itemView) {
            super(itemView);
            circleView = (TextView) itemView.findViewById(R.id.t_circle);
            loveView = (TextView) itemView.findViewById(R.id.t_love);
            nameView = (TextView) itemView.findViewById(R.id.t_name);
            contributionView = (TextView) itemView.findViewById(R.id.t_contribution);
            timeView = (TextView) itemView.findViewById(R.id.t_time);
            wearView = (TextView) itemView.findViewById(R.id.t_iswith);
        }
    }
}
