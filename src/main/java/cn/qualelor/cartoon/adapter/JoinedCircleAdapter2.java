/*
 * Lists the circles a user has joined, each with a head image, a name and a role tag, and opens
 * the circle's detail screen on tap. The tag's text and background come from is_master. The detail
 * screen is started with the circle id and a refresh flag.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpJoinedCircleBean;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 加入过的圈子的adapter
 *
 */
public class JoinedCircleAdapter2 extends RecyclerView.Adapter {
    private List<ZpJoinedCircleBean> circles = null;
    private Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((CircleViewHolder) holder, position);
    }

    public JoinedCircleAdapter2(Context context, List<ZpJoinedCircleBean> circles) {
        this.context = context;
        this.circles = circles;
    }

    public CircleViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_joined_circle, parent, false);
        return new CircleViewHolder(itemView);
    }

    public void bindItemViewHolder(CircleViewHolder holder, final int position) {
        // Head image and name are passed as they are, without empty checks.
        holder.image.setImageURI(Uri.parse(circles.get(position).getHead()));
        holder.nameView.setText(circles.get(position).getName());
        // is_master 0 hides the tag, 1 shows 圈主 on rect_gray_8, and 2 shows 小圈主 on rect_gray_14.
        // Any other value leaves the tag's visibility, text and background as the recycled row
        // last had them.
        if(circles.get(position).getIs_master() == 0)
            holder.masterTag.setVisibility(View.GONE);
        else if(circles.get(position).getIs_master() == 1) {
            holder.masterTag.setVisibility(View.VISIBLE);
            holder.masterTag.setText("圈主");
            holder.masterTag.setBackgroundResource(R.drawable.rect_gray_8);
        }
        else if(circles.get(position).getIs_master() == 2) {
            holder.masterTag.setVisibility(View.VISIBLE);
            holder.masterTag.setText("小圈主");
            holder.masterTag.setBackgroundResource(R.drawable.rect_gray_14);
        }

        // The circle is read again at tap time from the shared list, using the bind-time position.
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    Intent i = new Intent(context, SquareCircleDetailActivity.class);
			    i.putExtra("circleId", circles.get(position).getCid());
				// needRefresh is passed as true on every open, together with circleId taken from
				// getCid.
				i.putExtra("needRefresh", true);
			    context.startActivity(i);
			}
		});
    }

    @Override
    public int getItemCount() {
        return (circles == null) ? 0 : circles.size();
    }

    class CircleViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout relativeLayout;
        private LinearLayout linearLayout;
        private SimpleDraweeView image;
        private TextView nameView;
        private TextView masterTag;

        public CircleViewHolder(View itemView) {
            super(itemView);
            relativeLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayout);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.linlayou);
            image = (SimpleDraweeView) itemView.findViewById(R.id.simpview);
            nameView = (TextView) itemView.findViewById(R.id.t_name);
            masterTag = (TextView) itemView.findViewById(R.id.t_isquan);
        }
    }
}
