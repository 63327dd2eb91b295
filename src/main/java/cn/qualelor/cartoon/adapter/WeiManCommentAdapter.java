/*
 * Lists comments on a work with face, name, text, time and a praise label, reusing row views. The
 * item id is the comment's own id. Tapping the praise label hands the comment to the callback and
 * then redraws the list.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.bean.CommentItem;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Comments of a weiman work: face, name, text, time and a praise count that can be tapped.
 */
public class WeiManCommentAdapter extends BaseAdapter {

	/** Told that the praise of a comment was tapped. */
	public interface CommentCallback {
		void onPraiseClick(CommentItem comment);
	}

	/**
	 * Used to inflate the row layout.
	 */
	private final Context context;
	private final List<CommentItem> comments;
	/**
	 * Must not be null: every praise tap calls it directly.
	 */
	private final CommentCallback callback;

	public WeiManCommentAdapter(Context context, List<CommentItem> comments, CommentCallback callback) {
		this.context = context;
		this.comments = comments;
		this.callback = callback;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the comment, not from its position in the list.
		return comments.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.weiman_comment_item, parent, false);
		}
		final CommentItem comment = comments.get(position);
		// An empty face URL leaves the head image unchanged.
		if (!TextUtils.isEmpty(comment.getFace())) {
			((SimpleDraweeView) convertView.findViewById(R.id.weiman_comment_head)).setImageURI(Uri.parse(comment.getFace()));
		}
		((TextView) convertView.findViewById(R.id.weiman_comment_name)).setText(comment.getUserName());
		((TextView) convertView.findViewById(R.id.weiman_comment_content)).setText(comment.getContent());
		((TextView) convertView.findViewById(R.id.weiman_comment_time)).setText(ApiClient.formatTime(comment.getTime()));
		TextView praise = (TextView) convertView.findViewById(R.id.weiman_comment_praise);
		// The label prefix depends on whether the comment is praised, e.g. a praised comment with
		// 12 praises shows "已赞 12".
		praise.setText((comment.isPraised() ? "已赞 " : "赞 ") + comment.getPraiseCount());
		praise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onPraiseClick(comment);
				// Redraws after the callback, so any change it made to the comment's praise state
				// or count shows at once.
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
