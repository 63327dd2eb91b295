/*
 * Fills the shared comment rows with praises the user's posts received: who praised, when, and the
 * praised content. Tapping a row opens that post's detail screen with show_circle set.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cn.qualelor.cartoon.bean.ZpThumbUpBean;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.util2.PersonalHomeClickListener;

import java.util.List;

/**
 * 我的帖子收到的赞: 点赞人、时间、被赞的帖子; 点击打开帖子
 */
public class ThumbUpAdapter extends BaseCommentAdapter {

	private final List<ZpThumbUpBean> items;
	private final Context context;

	public ThumbUpAdapter(List<ZpThumbUpBean> items, Context context) {
		this.items = items;
		this.context = context;
	}

	@Override
	protected int getDataSize() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	protected void bindItem(CommentHolder holder, int position) {
		final ZpThumbUpBean item = items.get(position);
		// An empty head URL leaves the avatar image unchanged.
		if (!TextUtils.isEmpty(item.getHead())) {
			holder.userImage.setImageURI(Uri.parse(item.getHead()));
		}
		holder.userImage.setOnClickListener(new PersonalHomeClickListener(context, String.valueOf(item.getUserid())));
		holder.nameText.setText(StringUtils.toDisplayText(item.getNickname()));
		// The time is treated as seconds and scaled to milliseconds before formatting.
		holder.timeText.setText(StringUtils.millisToDateString(item.getTime() * 1000L));
		holder.praiseText.setText("赞了你的帖子");
		holder.titleText.setText(StringUtils.toDisplayText(item.getContent()));
		holder.commentItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CardDetailActivity.class);
				// The work id identifies which post the detail screen opens.
				intent.putExtra("work_id", item.getWork_id());
				intent.putExtra("show_circle", true);
				context.startActivity(intent);
			}
		});
	}
}
