/*
 * Supplies a RecyclerView adapter skeleton for comment lists in which every row is inflated from
 * one comment-item layout and wrapped in a CommentHolder. Subclasses supply only the item count
 * and the per-row binding. onCreateViewHolder goes through createCommentHolder, onBindViewHolder
 * casts and goes through bindHolder to bindItem, and getItemCount reports getDataSize.
 */
package cn.qualelor.cartoon.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.util2.LevelUtils;

import com.facebook.drawee.view.SimpleDraweeView;

public abstract class BaseCommentAdapter extends RecyclerView.Adapter{

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds only while holders come from createCommentHolder; returning another
		// holder type there would make this throw ClassCastException.
		bindHolder((CommentHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		return createCommentHolder(parent, type);
	}
	
	/**
	 * The view type is ignored, so every row uses the same layout; passing parent with
	 * attachToRoot false gives correct layout params without adding the view.
	 */
	public CommentHolder createCommentHolder(ViewGroup parent, int type) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_newsquare_comment, parent, false);
		return new CommentHolder(view);
	}
	
	public void bindHolder(CommentHolder holder, int position) {
		bindItem(holder, position);
	}
	
	/**
	 * Looks up each child view once when the holder is created, so binding only assigns values;
	 * being an inner class, it needs an adapter instance to be created.
	 */
	class CommentHolder extends RecyclerView.ViewHolder {
		SimpleDraweeView userImage, rezImage;
		TextView nameText, timeText, praiseText, fromText, contentText,
				 originalPostText, titleText, circleText, loveText;
		ImageView levelIcon,activeIcon;
		LinearLayout commentItemLayout,grayLayout,medalLayout;
		public CommentHolder(View view) {
			super(view);
			this.userImage = (SimpleDraweeView) view.findViewById(R.id.iv_userimage);
			this.rezImage = (SimpleDraweeView) view.findViewById(R.id.iv_rez);
			this.nameText = (TextView) view.findViewById(R.id.tv_name);
			this.levelIcon = (ImageView) view.findViewById(R.id.iv_level);
			this.timeText = (TextView) view.findViewById(R.id.tv_time);
			this.fromText = (TextView) view.findViewById(R.id.tv_from);
			this.contentText = (TextView) view.findViewById(R.id.tv_content);
			this.originalPostText = (TextView) view.findViewById(R.id.tv_yuantie);
			this.titleText = (TextView) view.findViewById(R.id.tv_title);
			this.commentItemLayout = (LinearLayout) view.findViewById(R.id.ll_comment_item);
			this.grayLayout = (LinearLayout) view.findViewById(R.id.ll_gray);
			this.activeIcon = (ImageView) view.findViewById(R.id.iv_active);
			this.praiseText = (TextView) view.findViewById(R.id.tv_praise);
			this.medalLayout = (LinearLayout) view.findViewById(R.id.l_xunzhang);
			this.circleText = (TextView) view.findViewById(R.id.t_circle);
			this.loveText = (TextView) view.findViewById(R.id.t_love);
		}
	}
	
	protected abstract int getDataSize();
	
	protected abstract void bindItem(CommentHolder holder, int position);
	
	public int getItemCount() {
		return getDataSize();
	}
	
	/**
	 * 返回资源类型
	 */
	protected int getItemType(int level) {
		// Delegates to LevelUtils to map a level number to a drawable resource id.
		return LevelUtils.getLevelRes(level);
	}
}
