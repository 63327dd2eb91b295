/*
 * Shows praise entries in a RecyclerView, one PraiseListItem per comment_praise_item row. Each
 * holder looks up its child views once; binding fills the avatar, both nicknames, GIF-aware
 * content, source title, time, an optional title badge and a level icon. Tapping the avatar opens
 * the user's personal home page with the user id. Tapping the row opens comment details, where
 * commentType, fixed at construction, picks the page type and request code: 1 gives pagetype 0
 * with request 1, any other value gives pagetype 1 with request 2, so the hosting activity can
 * tell the results apart.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.PraiseListItem;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.ui.comment.BookCommentDetailsActivity;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util2.LevelUtils;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class PraiseAdapter extends RecyclerView.Adapter {

	private Activity activity;
	/**
	 * Only the value 1 takes the first branch of the row click; every other value takes the
	 * second.
	 */
	private int commentType;
	private ArrayList<PraiseListItem> praiseList;
	

	public PraiseAdapter(Activity activity, ArrayList<PraiseListItem> praiseList, int commentType) {
		super();
		this.activity = activity;
		// The list is held by reference and its size is read on each getItemCount call.
		this.praiseList = praiseList;
		this.commentType = commentType;
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
		// The second argument is RecyclerView's view type; it is passed on and not used to pick a
		// layout.
		return createPraiseHolder(parent, position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,final int position) {
		// The cast holds because every holder this adapter creates comes from createPraiseHolder.
		bindPraiseItem((PraiseViewHolder) holder, position);
	}

	@Override
	public int getItemCount() {
		return praiseList.size();
	}

	
	public PraiseViewHolder createPraiseHolder(ViewGroup viewGroup, int itemType) {
		// Inflating against the parent with attach set to false gives the row the parent's layout
		// params while leaving attachment to RecyclerView.
		View view = LayoutInflater.from(activity).inflate(R.layout.comment_praise_item, viewGroup, false);
		return new PraiseViewHolder(view);
	}
	public int getLevelIcon(int exp_lv_id) {
		return LevelUtils.getLevelIcon(exp_lv_id);
	}

	public void bindPraiseItem(PraiseViewHolder holder, final int position) {
		// Captured as final so both click listeners act on the item bound here, not on whatever
		// the position holds at click time.
		final PraiseListItem item = praiseList.get(position);
		Uri uri = Uri.parse(item.getHead());
		holder.avatar.setImageURI(uri);
		holder.nameView.setText(StringUtils.formatText(praiseList.get(position).getNickname()));
		holder.targetNameView.setText(StringUtils.formatText(praiseList.get(position).getTarget_nickname()));
		holder.contentView.insertGif(StringUtils.formatText(praiseList.get(position).getContent()));
		// The title is wrapped as a source label; a title "X" shows as 来自:《X》.
		holder.fromView.setText("来自:《" + praiseList.get(position).getTitle() + "》");
		String datetime = CartoonHelper.formatTimestamp(praiseList.get(position).getEvent_time());
		
		holder.timeView.setText(datetime);
		// The badge is shown only for a non-empty current title and set to GONE otherwise, so a
		// recycled row does not keep an earlier badge.
		if (!StringUtils.isEmpty(praiseList.get(position).getUser_title().getCur_title())) {
			holder.titleView.setVisibility(View.VISIBLE);
			holder.titleView.setText(praiseList.get(position).getUser_title().getCur_title());
		} else {
			holder.titleView.setVisibility(View.GONE);
		}
		  
		// The experience level id is mapped to a drawable by LevelUtils and set as the level
		// image.
		holder.levelView.setImageResource(getLevelIcon(praiseList.get(position).getUser_lv_title().getExp_lv_id()));
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, PersonalNewHomeActivity.class);
				intent.putExtra("targetid", item.getUserid());
				activity.startActivity(intent);
			}
		});
		
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The request code passed to startActivityForResult is what the activity's
				// onActivityResult receives, 1 or 2 by comment type.
				if (commentType == 1) {
					Intent intent = new Intent(activity, BookCommentDetailsActivity.class);
					intent.putExtra("id", item.getId());
					intent.putExtra("pagetype", 0);
					activity.startActivityForResult(intent, 1);
				} else {
					Intent intent = new Intent(activity, BookCommentDetailsActivity.class);
					intent.putExtra("id", item.getId());
					intent.putExtra("pagetype", 1);
					activity.startActivityForResult(intent, 2);
				}
			}
		});
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it changes whenever items shift.
		return position;
	}

	/**
	 * Child views of one comment_praise_item row, found once in the constructor.
	 */
	public class PraiseViewHolder extends RecyclerView.ViewHolder {
		SimpleDraweeView avatar;
		TextView nameView;
		TextView timeView;
		TextView targetNameView;
		GifTextView contentView;
		TextView fromView;
		TextView titleView;
		ImageView levelView;
		LinearLayout layout;

		public PraiseViewHolder(View itemView) {
			super(itemView);
			avatar = (SimpleDraweeView) itemView.findViewById(R.id.head_comment_img);
			nameView = (TextView) itemView.findViewById(R.id.name_comment_txt);
			timeView = (TextView) itemView.findViewById(R.id.time_comment_txt);
			targetNameView = (TextView) itemView.findViewById(R.id.comment_username);
			contentView = (GifTextView) itemView.findViewById(R.id.comment_txt);
			fromView = (TextView) itemView.findViewById(R.id.tv_comment_from);
			titleView = (TextView) itemView.findViewById(R.id.chief_txt);
			levelView = (ImageView) itemView.findViewById(R.id.user_level);
			layout = (LinearLayout) itemView.findViewById(R.id.comment_layout);
		}
	}
}
