/*
 * Shows a ranked circle list with a rank badge or number, avatar, name and ticket count, backed by
 * the dataList inherited from BaseRecyclerAdapter. Each row's rank comes from the bean's id: 1 to
 * 3 get image badges and higher values show as text. Avatars load from urlPrefix plus head_url,
 * and the avatar's tag remembers the last head_url loaded, so rebinding the same item skips a new
 * request. Taps go to an OnCircleItemClickListener with the position and circle_id.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CircleRankBean;
import cn.qualelor.cartoon.common.ImageUrlUtils;

import com.arecyclerview.BaseRecyclerAdapter;
import com.facebook.drawee.view.SimpleDraweeView;

public class CircleRankListAdapter extends BaseRecyclerAdapter<CircleRankBean> {

    /**
     * Prefix for avatar URLs; while it is null, avatars are cleared on bind.
     */
    String urlPrefix;
    int offset = 0;
    boolean showBadge;

    Context context;
    OnCircleItemClickListener listener;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CircleRankListViewHolder vh = (CircleRankListViewHolder) holder;
        bindListViewHolder(vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createListViewHolder(parent, viewType);
    }

    public CircleRankListAdapter(Context context, OnCircleItemClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }


    public CircleRankListViewHolder createListViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the item layout's own layout
        // parameters are kept.
        View v = LayoutInflater.from(context).inflate(R.layout.item_chongquanlist, parent, false);
        return new CircleRankListViewHolder(v);
    }


    public void bindListViewHolder(CircleRankListViewHolder holder, final int position) {
        // Rows are bound only when data exists; with an empty list the holder keeps whatever it
        // showed before.
        if (dataList == null || dataList.size() == 0) {
            return;
        }

        // The bean's id is the displayed rank, so the rank follows the data, not the adapter
        // position; for example id 2 shows circle_rank_2 and id 7 shows the text 7.
        int displayPos = dataList.get(position).getId();
        if (displayPos == 1) {
            holder.rankText.setVisibility(View.GONE);
            holder.rankImage.setVisibility(View.VISIBLE);
            holder.rankImage.setBackgroundResource(R.drawable.circle_rank_1);
        } else if (displayPos == 2) {
            holder.rankText.setVisibility(View.GONE);
            holder.rankImage.setVisibility(View.VISIBLE);
            holder.rankImage.setBackgroundResource(R.drawable.circle_rank_2);
        } else if (displayPos == 3) {
            holder.rankText.setVisibility(View.GONE);
            holder.rankImage.setVisibility(View.VISIBLE);
            holder.rankImage.setBackgroundResource(R.drawable.circle_rank_3);
        } else {
            holder.rankText.setVisibility(View.VISIBLE);
            holder.rankImage.setVisibility(View.GONE);
            holder.rankText.setText(displayPos + "");
        }

        // The tag holds the head_url last loaded into this avatar. A recycled holder with the same
        // url skips reloading, while a different url or a missing tag loads again.
        if (urlPrefix != null && dataList.get(position).getHead_url() != null) {
            if (holder.avatar.getTag() == null) {
                loadAvatar(position, holder);
            } else if (!dataList.get(position).getHead_url().equals(holder.avatar.getTag())) {
                loadAvatar(position, holder);
            }
        } else {
            // Clearing both the image and the tag makes the next item with a url always load.
            holder.avatar.setImageURI((Uri) null);
            holder.avatar.setTag(null);
        }

        // The content line is always hidden in this list.
        holder.contentText.setVisibility(View.GONE);

        holder.nameText.setText(dataList.get(position).getCircle_name());
        holder.ticketText.setText(dataList.get(position).getTicket_num() + "");

        // The position is captured at bind, and circle_id is read from dataList when tapped.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position, dataList.get(position).getCircle_id());
                }


            }
        });


    }

    /**
     * Builds the URL from the prefix plus head_url, resized to the avatar's layout-param width and
     * height, then stores the unprefixed head_url as the tag for the comparison in
     * bindListViewHolder.
     */
    private void loadAvatar(int position, CircleRankListViewHolder holder) {
        Uri uri = Uri.parse(ImageUrlUtils.resizeUrl(urlPrefix + dataList.get(position).getHead_url(), holder.avatar.getLayoutParams().width, holder.avatar.getLayoutParams().height));
        holder.avatar.setImageURI(uri);
        holder.avatar.setTag(dataList.get(position).getHead_url());
    }

    /**
     * Takes effect on the next bind; rows already shown keep their avatars.
     */
    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public void setShowBadge(boolean showBadge) {
        this.showBadge = showBadge;
    }

    @Override
    public int getItemCount() {
        // Unlike bind there is no null check here, so dataList must be non-null whenever the
        // RecyclerView asks for a count.
        return dataList.size();
    }

    class CircleRankListViewHolder extends RecyclerView.ViewHolder {

        TextView rankText;
        TextView nameText;
        TextView contentText;
        TextView ticketText;
        SimpleDraweeView avatar;
        ImageView rankImage;

        RelativeLayout container;
        View dividerLine;

        public CircleRankListViewHolder(View itemView) {
            super(itemView);
            rankText = (TextView) itemView.findViewById(R.id.tv_ranknumber);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_cqimage);
            nameText = (TextView) itemView.findViewById(R.id.tv_cqname);
            contentText = (TextView) itemView.findViewById(R.id.tv_cqcontent);
            ticketText = (TextView) itemView.findViewById(R.id.tv_chongpiao);
            rankImage = (ImageView) itemView.findViewById(R.id.iv_ranknumber);
            container = (RelativeLayout) itemView.findViewById(R.id.rl_item);
            dividerLine = itemView.findViewById(R.id.chongquan_line);

        }


    }

    public interface OnCircleItemClickListener {
        void onItemClick(int pos, int circleId);
    }

}
