/*
 * Binds a list of Comment objects to list rows, each showing the author's avatar, one coloured
 * line holding both names and the content, the formatted time, an author badge and, for the
 * current user's own comments, a delete button. Rows cache their child views in a holder stored as
 * the view tag. Tapping the avatar opens the author's home page, and tapping the content passes
 * the comment to the listener for a reply. Delete goes through a cooldown check, a login check and
 * a shared confirm dialog before a CommentDeleteTask runs. On success the comment is removed from
 * the list and the listener is told.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CommentDetailsAdapter extends BaseAdapter {

	private Context context;
	private List<Comment> comments;
	/**
	 * One confirm dialog is built in the constructor and shared by all rows; each delete click
	 * replaces its prompt listener, so confirm acts on the comment of the row clicked last.
	 */
	private PromptDialog dialog;
	protected OnCommentActionListener listener;
	private String[] reportReasons;
	/**
	 * Handed to every CommentDeleteTask through setMode; the constructor always overwrites the
	 * default of 2.
	 */
	private int replyType = 2;

	public CommentDetailsAdapter(Context context, List<Comment> comments,
			int replyType, OnCommentActionListener listener) {
		this.context = context;
		this.comments = comments;
		this.replyType = replyType;
		this.listener = listener;
		dialog = new PromptDialog(context, true);
		dialog.setCancelText(R.string.no);
		dialog.setConfirmText(R.string.yes);
		dialog.setPromptText(R.string.del_comment_confirm);
		reportReasons = context.getResources().getStringArray(
				R.array.report_comment);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Child views are looked up only for a freshly inflated row; recycled rows reuse the
		// holder from their tag.
		if (convertView == null) {
			LayoutInflater layoutInflater = AppUtils
					.getLayoutInflater(context);
			convertView = layoutInflater.inflate(
					R.layout.square_comment_details_item, null);
			CommentDetailsViewHolder commentDetail = new CommentDetailsViewHolder();
			commentDetail.avatarView = (SimpleDraweeView) convertView
					.findViewById(R.id.head_img);
			commentDetail.contentView = (GifTextView) convertView
					.findViewById(R.id.reply_content);
			commentDetail.nameView = (GifTextView) convertView
					.findViewById(R.id.name_txt);
			commentDetail.timeView = (TextView) convertView
					.findViewById(R.id.time_txt);
			commentDetail.deleteView = convertView
					.findViewById(R.id.delete_comment);
			commentDetail.authorBadge = (ImageView) convertView
					.findViewById(R.id.author_img);

			convertView.setTag(commentDetail);
		}
		CommentDetailsViewHolder holder = (CommentDetailsViewHolder) convertView
				.getTag();
		final Comment comment = comments.get(position);
		// Read once per bind and checked first in the delete click; if tryProceed returns false
		// the click does nothing.
		final PublishCooldown cooldown = comment.getCooldown();
		Uri avatarUri = Uri.parse(comment.getHeadUrl());
		holder.avatarView.setImageURI(avatarUri);
		holder.avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						PersonalNewHomeActivity.class);
				// The author's user id travels in the "targetid" extra.
				intent.putExtra("targetid", comment.getUserId());
				AppUtils.startActivity(context, PersonalNewHomeActivity.class,
						intent);
			}
		});
		String content = comment.getContent();
		String rName = comment.getReplyName();
		// The separator between the two names adds six characters, two spaces on each side of a
		// two-character word.
		String sb = comment.getName() + "  回复  " + rName + ":";
		String cont = sb + content;
		// The offsets passed are 0, the name's length, the name's length plus 4, and the index of
		// the trailing colon; for name "Ann" and reply name "Bob", sb has 3 + 6 + 3 + 1 = 13
		// characters, so the call gets 0, 3, 7 and 12.
		holder.nameView.insertGif(cont, Color.parseColor("#53c6fc"), 0,
				comment.getName().length(), comment.getName().length() + 4,
				sb.length() - 1);
		// With no listener set, a tap on the content is ignored.
		holder.contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onReplyClicked(v, comment);
			}
		});
		String timeS = CartoonHelper.formatTimestamp(comment.getTime(), false);
		holder.timeView.setText(timeS);

		// User type 2 shows the author badge and any other value hides it; setting visibility in
		// both branches keeps reused rows from showing a stale badge.
		if (comment.getUserType() == 2) {
			holder.authorBadge.setVisibility(View.VISIBLE);
		} else {
			holder.authorBadge.setVisibility(View.GONE);
		}

		final AppContext appContext = AppUtils.getAppContext(context);
		// The delete button is shown only when the app's current user id equals the comment's user
		// id; the else branch hides it again on reused rows.
		if (appContext.getUserId() == comment.getUserId()) {
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The checks run in order: cooldown, then login, then the confirm dialog; a
					// failed check returns without showing anything from this code.
					if (cooldown.tryProceed(context)) {
						if (appContext.isUserLogged()) {
							dialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

								@Override
								public void dismiss(PromptDialog dialog) {
								}

								@Override
								public void createDialog(PromptDialog dialog) {
								}

								@Override
								public void confirm(PromptDialog dialog) {
									// The task is created only after the user confirms, with the
									// current user's id and the comment's id, and it uses
									// replyType as its mode.
									CommentDeleteTask task = new CommentDeleteTask(
											context, appContext.getUserId(),
											comment.getCommentId(),
											new CommentDeleteTask.Callback() {

												@Override
												public void success(int userId,
														int commentId, boolean hasReply) {
													// Removes by object rather than index, so the
													// removal is not affected by position shifts. The
													// task's user id and comment id are passed to
													// the listener unchanged.
													comments.remove(comment);
													if (listener != null) {
														listener.onCommentDeleted(
																userId,
																commentId);
													}
													// The refresh comes after the listener call, so the
													// deleted row disappears once the listener has seen
													// the ids.
													notifyDataSetChanged();
												}
											});
									task.setMode(replyType);
									task.start();
								}

								@Override
								public void cancel(PromptDialog dialog) {

								}
							});
							dialog.show();
						}
					}
				}
			});
		} else {
			holder.deleteView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Holds the views found once per inflated row so later binds skip findViewById.
	 */
	private class CommentDetailsViewHolder {
		public SimpleDraweeView avatarView;
		public GifTextView contentView;
		public GifTextView nameView;
		public TextView timeView;
		public View deleteView;
		public ImageView authorBadge;
	}

	/**
	 * 回复回调接口，用来回调回复事件
	 * 
	 */
	public interface OnCommentActionListener {
		/**
		 * Called when a comment's content is tapped, with the tapped view and that row's comment.
		 */
		void onReplyClicked(View view, Comment comment);

		/**
		 * Called after a delete succeeds, with the ids the task reported, after the comment has
		 * left the list and before the list is refreshed.
		 */
		void onCommentDeleted(int userId, int commentId);
	}
}
