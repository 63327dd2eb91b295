/*
 * Shows the message thread of a feedback report in a RecyclerView, one item_report_detail row per
 * message. Type 0 marks a message from the user, which is right-aligned with no avatar; any other
 * type is left-aligned and shows the avatar given to setOpHead. setItems replaces the list,
 * appendItems adds to its end, and addItem inserts one message with an item-level insert
 * notification.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ReportDetailInfo;
import cn.qualelor.cartoon.common.DateUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 反馈详情的消息：用户发出的靠右，客服回复的靠左并显示客服头像
 */
public class ReportDetailAdapter extends RecyclerView.Adapter<ReportDetailAdapter.DetailHolder> {

    private Context context;
    private List<ReportDetailInfo> items = new ArrayList<ReportDetailInfo>();
    /**
     * Avatar address for replies; while it is null or empty, reply rows get no image set.
     */
    private String opHead;

    public ReportDetailAdapter(Context context) {
        this.context = context;
    }

    public void setOpHead(String opHead) {
        this.opHead = opHead;
    }

    public void setItems(List<ReportDetailInfo> list) {
        items.clear();
        appendItems(list);
    }

    public void appendItems(List<ReportDetailInfo> list) {
        // A null list adds nothing but still triggers a full refresh, so setItems(null) leaves an
        // empty thread.
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addItem(int position, ReportDetailInfo info) {
        // position must lie between 0 and the current size, or List.add throws
        // IndexOutOfBoundsException.
        items.add(position, info);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public DetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DetailHolder(LayoutInflater.from(context).inflate(R.layout.item_report_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(DetailHolder holder, int position) {
        ReportDetailInfo info = items.get(position);
        boolean fromUser = info.getType() == 0;
        holder.itemLayout.setGravity(fromUser ? Gravity.RIGHT : Gravity.LEFT);
        holder.headImage.setVisibility(fromUser ? View.GONE : View.VISIBLE);
        if (!fromUser && !TextUtils.isEmpty(opHead)) {
            holder.headImage.setImageURI(Uri.parse(opHead));
        }
        holder.contentText.setText(info.getContent());
        // The stored time is passed as seconds to the relative formatter.
        holder.timeText.setText(DateUtils.formatRelativeSeconds(info.getTime()));
    }

    class DetailHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        SimpleDraweeView headImage;
        TextView contentText;
        TextView timeText;

        DetailHolder(View view) {
            super(view);
            itemLayout = (LinearLayout) view.findViewById(R.id.ll_item);
            headImage = (SimpleDraweeView) view.findViewById(R.id.iv_head);
            contentText = (TextView) view.findViewById(R.id.tv_content);
            timeText = (TextView) view.findViewById(R.id.tv_time);
        }
    }
}
