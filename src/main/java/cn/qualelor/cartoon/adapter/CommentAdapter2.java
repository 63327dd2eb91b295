/*
 * Binds a list of Comment objects into recycled list rows that show avatar, author badge, level
 * icon, nickname, formatted time, gif-capable content and reply count. A row offers delete when
 * the signed-in user's id equals the comment's user id, and report otherwise. Both actions start
 * background tasks tagged with the source type given to the constructor. A successful delete
 * removes the comment from the shared list, notifies the OnDeleteListener and refreshes the rows,
 * so the caller's list stays in step with the adapter.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.net.Uri;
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
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CommentAdapter2 extends BaseAdapter{
	public static int FLAG_ON = 1;
	public static int FLAG_OFF = 0;
	private Activity activity;
	/**
	 * Held by reference, so a delete that removes an entry here also changes the caller's list.
	 */
	private List<Comment> comments;
	/**
	 * Forwarded through setMode to both the delete and the report tasks.
	 */
	private int sourceType;
	/**
	 * Built once in the constructor and reused; each delete click attaches a new listener, so
	 * confirm acts on the comment whose button was tapped last.
	 */
	private PromptDialog deleteDialog;
	private OnDeleteListener deleteListener;
	/**
	 * Report reason labels, loaded once; the dialog reports the chosen reason back as an int that
	 * goes straight to the report task.
	 */
	private String[] reportReasons;
	/** 评论详情里的回复列表: 回复没有回复数 */
	private boolean detailMode;
	
	public CommentAdapter2(Activity activity, List<Comment> comments,int mode, OnDeleteListener deleteListener) {
		this.activity = activity;
		this.comments = comments;
		this.sourceType = mode;
		this.deleteListener = deleteListener;
		
		// Yes/no labels and the prompt text are set once here, so getView only has to swap the
		// listener.
		deleteDialog = new PromptDialog(activity, true);
		deleteDialog.setCancelText(R.string.no);
		deleteDialog.setConfirmText(R.string.yes);
		deleteDialog.setPromptText(R.string.del_comment_confirm);
		reportReasons = this.activity.getResources().getStringArray(R.array.report_comment);
	}

	/**
	 * Takes effect on the next getView; it does not refresh the rows by itself.
	 */
	public void setDetailMode(boolean detailMode) {
		this.detailMode = detailMode;
	}

	@Override
	public int getCount() {
		return this.comments.size();
	}

	@Override
	public Object getItem(int position) {
		return this.comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after a comment is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final CommentViewHolder holder;
		// Subviews are looked up once per inflated row and cached in its tag; recycled rows reuse
		// that holder.
		if (convertView == null) {
			convertView = AppUtils.getLayoutInflater(activity)
					.inflate(R.layout.my_comment_item, null);
			
			holder = new CommentViewHolder();
			holder.avatarImage = (SimpleDraweeView) convertView.findViewById(R.id.head_comment_img);
			holder.contentContainer = convertView.findViewById(R.id.comment_layout);
			holder.nameText = (TextView) convertView.findViewById(R.id.name_comment_txt);
			holder.timeText = (TextView) convertView.findViewById(R.id.time_comment_txt);
			holder.contentText = (GifTextView) convertView.findViewById(R.id.comment_txt);
			holder.commentNumText = (TextView) convertView.findViewById(R.id.comment_num_txt);
			holder.editLayout = convertView.findViewById(R.id.edit_layout);
			holder.deleteButton = convertView.findViewById(R.id.delete_comment);
			holder.reportButton = convertView.findViewById(R.id.report_comment);
			holder.authorImage = (ImageView) convertView.findViewById(R.id.author_img);
			holder.levelImage = (ImageView) convertView.findViewById(R.id.level_img);
			convertView.setTag(holder);
		} else {
			holder = (CommentViewHolder) convertView.getTag();
		}
		
		// Every field is rebound on each call because a recycled row still shows the previous
		// comment; this is why both branches below set the visibility of both buttons.
		final Comment comment = comments.get(position);
		final PublishCooldown cooldown = comment.getCooldown();
		Uri uri = Uri.parse(comment.getAvatarUrl());
		holder.avatarImage.setImageURI(uri);
		// A user type of 2 shows the author badge; any other value hides it.
		if(comment.getUserType() == 2)
			holder.authorImage.setVisibility(View.VISIBLE);
		else
			holder.authorImage.setVisibility(View.GONE);
		holder.levelImage.setImageResource(comment.getLevelResId());
		holder.nameText.setText(StringUtils.formatText(comment.getNickname()));
		
		String time = CartoonHelper.formatTimestamp(comment.getTime());
		holder.timeText.setText(time);		
		holder.contentText.insertGif(StringUtils.formatText(comment.getContent()));
		holder.commentNumText.setText(comment.getCommentNum()+"");
		// Reply counts are hidden in detail mode, because replies carry no count of their own.
		holder.commentNumText.setVisibility(detailMode ? View.GONE : View.VISIBLE);
		
		final AppContext appContext = AppUtils.getAppContext(activity);
		// own comments can be deleted, others can only be reported
		if(appContext.getUserId() == comment.getUserId()) {
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.reportButton.setVisibility(View.GONE);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delete goes ahead only if the comment's cooldown check passes and the user
					// is logged in; otherwise the click does nothing.
					if(cooldown.checkCooldown(activity) && appContext.isUserLogged())
					{
						deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
							@Override
							public void dismiss(PromptDialog promptDialog) {
								
							}
							
							@Override
							public void createDialog(PromptDialog promptDialog) {
								
							}
							
							@Override
							public void confirm(PromptDialog promptDialog) {
								CommentDeleteTask deleteTask = new CommentDeleteTask(activity,appContext.getUserId(),comment.getCommentId(),new CommentDeleteTask.Callback() {
									
									@Override
									public void success(int userId, int commentId, boolean hasReply) {

										// Removing by object rather than by position still finds
										// the right entry if the list has changed since this row
										// was bound.
										comments.remove(comment);

										if(deleteListener != null)
											deleteListener.onDelete(userId,commentId);

										// Refreshes after the listener runs, so the rows redraw
										// without the deleted comment.
										notifyDataSetChanged();
									}
								});
								deleteTask.setMode(sourceType);
								deleteTask.start();
							}
							
							@Override
							public void cancel(PromptDialog promptDialog) {
								
							}
						});
						deleteDialog.show();
					}
				}
			});
		} else {
			holder.deleteButton.setVisibility(View.GONE);
			holder.reportButton.setVisibility(View.VISIBLE);
			holder.reportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reporting requires a login; checkLogin decides whether the dialog opens.
					if(AppUtils.checkLogin(activity)){
						PromptSelectTextDialog promptSelectTextDialog = new PromptSelectTextDialog(activity,-1,reportReasons, new PromptSelectTextDialog.OnPromptSelectDialogListener() {
							@Override
							public void back() {
								
							}
							@Override
							public void autoChangeSelected(int reason) {
								ReportCommentTask reportTask = new ReportCommentTask(activity,appContext.getUserId(),comment.getCommentId(),reason);
								reportTask.setMode(sourceType);
								reportTask.execute();
							}
						});
						promptSelectTextDialog.setTitleTxt(R.string.report_title);
						promptSelectTextDialog.show();
					}
				}
			});
		}	
		
		return convertView;
	}

	public interface OnDeleteListener {
		void onDelete(int userId,int commentId);
	}

	/**
	 * Row subviews cached as the row's tag; filled once when the row is inflated.
	 */
	private class CommentViewHolder {
		public SimpleDraweeView avatarImage;
		public View contentContainer;
		public TextView nameText;
		public TextView timeText;
		public GifTextView contentText;
		public TextView commentNumText;
		public View editLayout;
		public View deleteButton;
		public View reportButton;
		private ImageView authorImage;
		private ImageView levelImage;
	}
	
	
}
