/*
 * Fills rows for a list of praise notices (PraiseListItem) by supplying getDataSize and bindItem
 * to BaseCommentAdapter. Each row shows the praising user's name, avatar, level icon, time, source
 * title and the praised content. A tap on the avatar or name opens that user's profile, and a tap
 * on the row opens a comment or score detail page. The mode given at construction picks the
 * wording and destination: 1 for personal-page praises, any other value for comic praises.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.qualelor.cartoon.bean.PraiseListItem;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.ui.cartoon.ScoreDetailActivity;
import cn.qualelor.cartoon.ui.comment.BookCommentDetailsActivity;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util2.LevelUtils;

import java.util.ArrayList;

public class PraiseListAdapter extends BaseCommentAdapter{
	ArrayList<PraiseListItem> praises ;
	Context context ;
	/**
	 * Fixed for the adapter's lifetime. Only the value 1 is tested, and all other values follow
	 * the comic branch.
	 */
	private final int mode ;

	/**
	 * @param mode 1为个人页面的评论，其他为漫画评论
	 */
	public PraiseListAdapter(Context context,int mode) {
		this.context = context ;
		this.mode = mode;
	}
	public void setPraises(ArrayList<PraiseListItem> praises) {
		this.praises = praises;
	}
	@Override
	protected int getDataSize() {
		// Returns 0 while the list is null or empty, otherwise its size.
		return praises ==null ||praises.size() ==0 ? 0:praises.size() ;
	}
	@Override
	protected void bindItem(CommentHolder holder, final int position) {
		String user = praises.get(position).getNickname();
		if (user!=null) {
			holder.nameText.setText(StringUtils.formatText(user));
		}
		String iconUrl = praises.get(position).getHead();
		if (iconUrl !=null) {
			holder.userImage.setImageURI(Uri.parse(iconUrl));
		}
		// The level id from getUser_lv_title is mapped to a drawable through LevelUtils.
		int levelIcon = LevelUtils.getLevelIconRes(praises.get(position).getUser_lv_title().getExp_lv_id());
		holder.levelIcon.setImageResource(levelIcon);

		// Opens the profile of the praising user, passed as the targetid extra.
		holder.userImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,PersonalNewHomeActivity.class);
				intent.putExtra("targetid",praises.get(position).getUserid());
				AppUtils.startActivity(context,PersonalNewHomeActivity.class,intent);
			}
		});
		// The name opens the profile for getUserid.
		holder.nameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,PersonalNewHomeActivity.class);
				intent.putExtra("targetid",praises.get(position).getUserid());
				AppUtils.startActivity(context,PersonalNewHomeActivity.class,intent);
			}
		});

		// event_time is in seconds. Multiplying by 1000L does the math in long, since any seconds
		// value above about 2,147,483 would overflow int when multiplied by 1000.
		String timeText = StringUtils.formatTime(StringUtils.fromMillis(praises.get(position).getEvent_time() * 1000L));
		if (timeText!=null) {
			holder.timeText.setText(timeText);
		}
		String from = praises.get(position).getTitle();
		if (from !=null) {
			// The title is wrapped as 来自《title》.
			holder.fromText.setText("来自《" + from + "》");
		}
		holder.titleText.setText(praises.get(position).getContent());

		StringUtils.formatText(praises.get(position).getContent()) ;

		// Only mode 1 with type 1 reads 赞了你的评分. Every other combination reads 赞了你的评论.
		if (mode ==1 && praises.get(position).getType() ==1) { //打分的评论
			holder.praiseText.setText("赞了你的评分");
		}else {
			holder.praiseText.setText("赞了你的评论");
		}
		holder.contentText.setVisibility(View.GONE);
		// The praised content's author is shown followed by a colon. contentText is hidden above.
		holder.originalPostText.setText(praises.get(position).getTarget_nickname()+":");
		// context must be an Activity here, since it is cast to start the detail page. Mode 1
		// sends type 0 to comment details with pagetype 0 and request code 1, and any other type
		// to score details with book id, title and target user id. Other modes open comment
		// details with pagetype 1 and request code 2 only for type 0, and ignore other types.
		holder.commentItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode == 1 ) {// 个人页面的评分:
					if (praises.get(position).getType()==0) {
						Intent intent = new Intent(context,BookCommentDetailsActivity.class);
						intent.putExtra("id",praises.get(position).getId());
						intent.putExtra("pagetype",0);
						((Activity)context).startActivityForResult(intent, 1);
					}else {
						Intent intent = new Intent(context,ScoreDetailActivity.class);
						intent.putExtra("bookid",praises.get(position).getBook_id());
						intent.putExtra("bookname",praises.get(position).getTitle());
						intent.putExtra("userid",praises.get(position).getTarget_userid());
						((Activity)context).startActivity(intent);
					}
				}else {//漫画页面
					if (praises.get(position).getType()==0) {
						Intent intent = new Intent(context,BookCommentDetailsActivity.class);//评论
						intent.putExtra("id",praises.get(position).getId());
						intent.putExtra("pagetype",1);
						((Activity)context).startActivityForResult(intent, 2);
					}

				}

			}
		});

	}

}
