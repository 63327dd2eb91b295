/*
 * Shows a list of circles, each with an avatar and a name, and reports taps to an
 * OnCircleClickListener with the circle's circle_id. The data and the avatar URL prefix arrive
 * together through setCircles, which sends no change notification. Each avatar URL is the prefix
 * plus the circle's head_url, resized to the avatar view's layout size.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CircleRankBean;
import cn.qualelor.cartoon.common.ImageUrlUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CircleRankAdapter extends RecyclerView.Adapter {

    Context context;
    List<CircleRankBean> circles;
    private OnCircleClickListener listener;

    /**
     * Prepended to each head_url; while it is null, binding leaves the avatar and name untouched.
     */
    String headUrlPrefix;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CircleRankViewHolder vh = (CircleRankViewHolder) holder;
        bindCircleViewHolder(vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCircleViewHolder(parent, viewType);
    }

    public CircleRankAdapter(Context context, OnCircleClickListener listener) {
        this.listener = listener;
        this.context = context;
    }

    public CircleRankViewHolder createCircleViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_chongquan, null);
        return new CircleRankViewHolder(v);
    }

    /**
     * The avatar request is sized from the view's layout-param width and height; for example,
     * values of 60 and 60 are what ImageUrlUtils.resizeUrl receives along with the joined URL.
     */
    public void bindCircleViewHolder(CircleRankViewHolder holder, final int position) {
        CircleRankBean circle = circles.get(position);

        if (circle != null && headUrlPrefix != null) {
            final int circleid = circle.getId();
            Uri uri = Uri.parse(ImageUrlUtils.resizeUrl(headUrlPrefix + circle.getHead_url(), holder.avatar.getLayoutParams().width, holder.avatar.getLayoutParams().height));
            holder.avatar.setImageURI(uri);

            if (circle.getCircle_name() != null) {
                holder.nameText.setText(circle.getCircle_name());
            }

        }

        // The position is fixed at bind time, and circle_id is read from the list when the tap
        // happens.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCircleClick(v, position, circles.get(position).getCircle_id());
                }

            }

        });

    }


    @Override
    public int getItemCount() {
        // Null and empty lists both give 0.
        return (circles == null || circles.size() == 0) ? 0 : circles.size();
    }

    class CircleRankViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView avatar;
        private TextView nameText;
        LinearLayout itemLayout;

        public CircleRankViewHolder(View itemView) {
            super(itemView);

            avatar = (SimpleDraweeView) itemView.findViewById(R.id.imageView);
            nameText = (TextView) itemView.findViewById(R.id.cq_name);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_item_chongquan);
        }
    }

    /**
     * Replaces the list and the prefix together; no change notification is sent here.
     */
    public void setCircles(List<CircleRankBean> circles, String headUrlPrefix) {
        this.circles = circles;
        this.headUrlPrefix = headUrlPrefix;
    }

    public interface OnCircleClickListener {
        void onCircleClick(View view, int pos, int circle_id);
    }
}
