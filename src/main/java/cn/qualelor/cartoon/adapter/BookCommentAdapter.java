/*
 * Binds a list of Comment objects into ListView rows, styled by message type and laid out either
 * as a plain comment or as a reply quoting its original. The comment's own author sees a delete
 * control and everyone else sees a report control. Delete goes through a shared confirmation
 * dialog and a CommentDeleteTask, whose success callback removes the comment from the caller's
 * list and tells the OnCommentActionListener. Report picks a reason index from a string array and
 * starts a ReportCommentTask. Tapping the reply area opens BookCommentDetailsActivity for a result
 * and marks the comment read, and tapping the reply text hands the row position to the listener.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.ui.comment.BookCommentDetailsActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class BookCommentAdapter extends BaseAdapter{
	private Activity activity;
	/**
	 * The caller's list, held by reference: a successful delete removes the comment from it
	 * directly, so the caller sees the removal too.
	 */
	private List<Comment> comments;
	/**
	 * One confirmation dialog shared by all rows. Each delete click installs a fresh prompt
	 * listener bound to that row's comment before showing it, so confirm acts on the row last
	 * tapped.
	 */
	private PromptDialog promptDialog;
	private OnCommentActionListener listener;
	/**
	 * Passed unchanged to both tasks through setMode and to the details screen as the pagetype
	 * extra.
	 */
	private int pageType;
	/**
	 * Report reasons are loaded once from R.array.report_comment; the index chosen in the report
	 * dialog is what gets sent, not the text.
	 */
	private String[] reportReasons;
	
	/**
	 * Values 0 and 1. getView compares the message type against the literal 0, which equals
	 * TYPE_NORMAL, and styles every other type like a system notice.
	 */
	public static int TYPE_NORMAL = 0;
	public static int TYPE_SYSTEM = 1;
	
	public BookCommentAdapter(Activity activity , List<Comment> comments, int pageType, OnCommentActionListener listener){
		this.activity = activity;
		this.comments = comments;
		this.pageType = pageType;
		this.listener = listener;
		// The yes/no texts and prompt are set once here; only the dialog's listener changes later.
		promptDialog = new PromptDialog(activity,true);
		promptDialog.setCancelText(R.string.no);
		promptDialog.setConfirmText(R.string.yes);
		promptDialog.setPromptText(R.string.del_comment_confirm);
		reportReasons = this.activity.getResources().getStringArray(R.array.report_comment);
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
	public long getItemId(final int position) {
		// The row id is the position, so ids shift when a comment before it is deleted.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CommentViewHolder commentViewHolder = null;
		// View holder pattern: the view lookups run only when a row is first inflated, and
		// recycled rows reuse the holder stored in the tag.
		if (convertView == null) {
			convertView = AppUtils.getLayoutInflater(activity).inflate(R.layout.book_comment_message_item, null);
			commentViewHolder = new CommentViewHolder();
			commentViewHolder.headImg = (SimpleDraweeView) convertView.findViewById(R.id.head_comment_img);
			commentViewHolder.commentLayout = convertView.findViewById(R.id.comment_layout);
			commentViewHolder.nameTxt = (TextView) convertView.findViewById(R.id.name_comment_txt);
			commentViewHolder.replyUsername = (TextView) convertView.findViewById(R.id.reply_username);
			commentViewHolder.timeTxt = (TextView) convertView.findViewById(R.id.time_comment_txt);
			commentViewHolder.commentTxt = (GifTextView) convertView.findViewById(R.id.comment_txt);
			commentViewHolder.authorCommentTxt = (GifTextView) convertView.findViewById(R.id.author_comment_txt);
			commentViewHolder.commentNumTxt = (TextView) convertView.findViewById(R.id.comment_num_txt);
			commentViewHolder.authorCommentNumTxt = (TextView) convertView.findViewById(R.id.author_comment_num_txt);
			commentViewHolder.floorTxt = (TextView) convertView.findViewById(R.id.floor_txt);
			commentViewHolder.replyFloorTxt = (TextView) convertView.findViewById(R.id.reply_floor_txt);
			commentViewHolder.editLayout = convertView.findViewById(R.id.edit_layout);
			commentViewHolder.deleteView = convertView.findViewById(R.id.delete_comment);
			commentViewHolder.reportView = convertView.findViewById(R.id.report_comment);
			commentViewHolder.authorCommentPic = (ImageView) convertView.findViewById(R.id.author_comment_pic);
			commentViewHolder.replyLayout = (LinearLayout)convertView.findViewById(R.id.layout_commentreply);
			commentViewHolder.authorImg = (ImageView) convertView.findViewById(R.id.author_img);
			commentViewHolder.replyTxt = (TextView) convertView.findViewById(R.id.reply_txt);
			commentViewHolder.bookNameTxt  = (TextView) convertView.findViewById(R.id.bookname_txt);
			commentViewHolder.levelImg = (ImageView) convertView.findViewById(R.id.level_img);
			convertView.setTag(commentViewHolder);
		} else {
			commentViewHolder = (CommentViewHolder) convertView.getTag();
		}

		final Comment comment = comments.get(position);
		// Captured for the delete click, where tryProceed is checked before the login state.
		final PublishCooldown cooldown = comment.getCooldown();
		Uri uri = Uri.parse(comment.getAvatarUrl());
		commentViewHolder.headImg.setImageURI(uri);
		commentViewHolder.levelImg.setImageResource(comment.getLevelIconRes());
		// Both branches set the same eight colors, so a recycled row never keeps the palette of
		// another message type.
		if(comment.getMessageType() == 0){
			commentViewHolder.commentLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
			commentViewHolder.nameTxt.setTextColor(activity.getResources().getColor(R.color.item_comment_name));
			commentViewHolder.timeTxt.setTextColor(activity.getResources().getColor(R.color.item_book_time));
			commentViewHolder.authorCommentTxt.setTextColor(activity.getResources().getColor(R.color.item_book_time));
			commentViewHolder.replyUsername.setTextColor(activity.getResources().getColor(R.color.item_book_time));
			commentViewHolder.commentTxt.setTextColor(activity.getResources().getColor(R.color.item_book_time));
			commentViewHolder.bookNameTxt.setTextColor(activity.getResources().getColor(R.color.comment_from_txt_color));
			commentViewHolder.replyTxt.setTextColor(activity.getResources().getColor(R.color.reply_txt_color));
		}else{
			commentViewHolder.commentLayout.setBackgroundColor(activity.getResources().getColor(R.color.system_notice_bg_color));
			commentViewHolder.nameTxt.setTextColor(activity.getResources().getColor(R.color.system_notice_title_color));
			commentViewHolder.timeTxt.setTextColor(activity.getResources().getColor(R.color.system_notice_time_color));
			commentViewHolder.authorCommentTxt.setTextColor(activity.getResources().getColor(R.color.system_notice_title_color));
			commentViewHolder.replyUsername.setTextColor(activity.getResources().getColor(R.color.system_notice_content_color));
			commentViewHolder.commentTxt.setTextColor(activity.getResources().getColor(R.color.system_notice_content_color));
			commentViewHolder.bookNameTxt.setTextColor(activity.getResources().getColor(R.color.system_notice_time_color));
			commentViewHolder.replyTxt.setTextColor(activity.getResources().getColor(R.color.system_notice_title_color));
		}

		// A positive reply id marks a reply. The row then shows the original comment in commentTxt
		// with its count in commentNumTxt, and the reply itself in authorCommentTxt with its own
		// count. The reply-only views are made visible again because a recycled row may have
		// hidden them in the else branch.
		if (comment.getReplyId() > 0) {
		    commentViewHolder.authorCommentTxt.setVisibility(View.VISIBLE);
		    commentViewHolder.authorCommentNumTxt.setVisibility(View.VISIBLE);
		    commentViewHolder.replyFloorTxt.setVisibility(View.VISIBLE);
		    commentViewHolder.replyUsername.setVisibility(View.VISIBLE);
		    commentViewHolder.authorCommentPic.setVisibility(View.VISIBLE);

		   // Delete state 0 means the original comment still exists; any other value swaps in a
		   // fixed deleted notice instead of its text.
		   if(comment.getDeleteState() == 0){
			   commentViewHolder.commentTxt.insertGif(StringUtils.toDisplayText(comment.getOriginalContent()));
		   }else {
			   commentViewHolder.commentTxt.setText("该条评论已被删除！");
		   }
		    
		    commentViewHolder.authorCommentTxt.insertGif(StringUtils.toDisplayText(comment.getContent()));
		    commentViewHolder.authorCommentNumTxt.setText(comment.getCommentNum() + "");
		    commentViewHolder.floorTxt.setText(comment.getFloor() + "#");
		    commentViewHolder.replyFloorTxt.setText(comment.getReplyFloor() + "#");
		    commentViewHolder.nameTxt.setText(StringUtils.toDisplayText(comment.getUserName()));
		    String timeText = CartoonHelper.formatTimestamp(comment.getTime());
		    commentViewHolder.timeTxt.setText(timeText);
		    commentViewHolder.commentNumTxt.setText(comment.getOriginalCommentNum() + "");
		    commentViewHolder.replyUsername.setText(StringUtils.toDisplayText(comment.getReplyUserName()));

		    commentViewHolder.bookNameTxt.setText("来自《" + comment.getBookName()+ "》");
		}else{
		    // Plain comment: its own content goes in commentTxt and every reply-only view is
		    // hidden.
		    commentViewHolder.commentTxt.insertGif(StringUtils.toDisplayText(comment.getContent()));
		    commentViewHolder.authorCommentTxt.setVisibility(View.GONE);
		    commentViewHolder.authorCommentNumTxt.setVisibility(View.GONE);
		    commentViewHolder.floorTxt.setText(comment.getFloor() + "#");
		    commentViewHolder.replyFloorTxt.setVisibility(View.GONE);
		    commentViewHolder.nameTxt.setText(StringUtils.toDisplayText(comment.getUserName()));
		    String timeText = CartoonHelper.formatTimestamp(comment.getTime());
		    commentViewHolder.timeTxt.setText(timeText);
		    commentViewHolder.commentNumTxt.setText(comment.getCommentNum() + "");
		    commentViewHolder.replyUsername.setVisibility(View.GONE);
			commentViewHolder.authorCommentPic.setVisibility(View.GONE);
			commentViewHolder.bookNameTxt.setText("来自《" + comment.getBookName()+ "》");
		}

		// User type 2 shows the author badge. It is reset to GONE otherwise because rows are
		// recycled.
		if(comment.getUserType() == 2){
			commentViewHolder.authorImg.setVisibility(View.VISIBLE);
		}else{
			commentViewHolder.authorImg.setVisibility(View.GONE);
		}

		final AppContext appContext = AppUtils.getAppContext(activity);

		// The viewer's own comments get delete and others get report. The other control is always
		// hidden, so a recycled row never shows both.
		if(appContext.getUserId() == comment.getUserId()){
			commentViewHolder.deleteView.setVisibility(View.VISIBLE);
			commentViewHolder.reportView.setVisibility(View.GONE);
			commentViewHolder.deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The cooldown check runs first and the login check second; if either fails,
					// the click does nothing.
					if (cooldown.tryProceed(activity)) {
						if(appContext.isUserLogged()){
							// Replacing the listener on the shared dialog on each click binds
							// confirm to this row's comment.
							promptDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
								@Override
								public void createDialog(PromptDialog dialog) {
								}
								@Override
								public void confirm(PromptDialog dialog) {
									CommentDeleteTask task = new CommentDeleteTask(activity,appContext.getUserId(), comment.getCommentId(), new CommentDeleteTask.Callback() {

										@Override
										public void success(int userId,int commentId,boolean isReply) {
											// Removes the captured comment through
											// List.remove(Object) rather than by the bound
											// position, whose index may have shifted since this
											// row was bound. The listener hears of the deletion
											// before the list redraws.
											comments.remove(comment);
											if(listener != null){
												listener.onDeleted(userId, commentId);
											}
											BookCommentAdapter.this.notifyDataSetChanged();
										}
									});
									task.setMode(pageType);
									task.start();
								}
								
								@Override
								public void cancel(PromptDialog dialog) {
									
								}
								
								@Override
								public void dismiss(PromptDialog dialog) {
									
								}
							});
							promptDialog.show();
						}	
					}
				}
			});
		}else{
			commentViewHolder.deleteView.setVisibility(View.GONE);
			commentViewHolder.reportView.setVisibility(View.VISIBLE);
			commentViewHolder.reportView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// AppUtils.isActionAllowed gates reporting; when it returns false, no dialog
					// opens.
					if(AppUtils.isActionAllowed(activity)){
						PromptSelectTextDialog promptSelectDialog = new PromptSelectTextDialog(activity,
								-1,
								reportReasons,new PromptSelectTextDialog.OnPromptSelectDialogListener() {
							
							@Override
							public void autoChangeSelected(int position) {
								ReportCommentTask task = new ReportCommentTask(activity,appContext.getUserId(),comment.getCommentId(), position);
								task.setMode(pageType);
								task.execute();
							}

							@Override
							public void back() {
								
							}
						});
						promptSelectDialog.setTitleTxt(R.string.report_title);
						promptSelectDialog.show();
					}
				}
			});
		}
		
		// The listener is reattached on every bind, so it captures the comment now shown in this
		// recycled row.
		commentViewHolder.replyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,BookCommentDetailsActivity.class);
				// For a reply, the details screen opens on the original comment, with targetid
				// carrying the reply's target id; a plain comment opens on its own id.
				if (comment.getReplyId() > 0) {
				    intent.putExtra("id", comment.getOriginalCommentId());
				    intent.putExtra("targetid", comment.getTargetId());
				} else {
				    intent.putExtra("id", comment.getCommentId());
				}
				intent.putExtra("showtop", true);
				intent.putExtra("bookid", comment.getBookId());
				intent.putExtra("pagetype", pageType);
				// Started for a result under REQUEST_CODE_REPLY, so the hosting activity receives
				// whatever the details screen returns.
				activity.startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_REPLY); 
				// The comment is marked read as soon as the screen opens, and then the whole list
				// redraws.
				comment.setReadState(1);
				BookCommentAdapter.this.notifyDataSetChanged();
			}
		});
		
		commentViewHolder.replyTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					// Passes the row position rather than the comment, so the listener must index
					// into the same list the adapter holds.
					listener.onReplyClick(position);
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Caches one row's child views; it is stored as the row view's tag when the row is inflated.
	 */
	private class CommentViewHolder {
	    private SimpleDraweeView headImg;
	    private View commentLayout;
	    private TextView nameTxt;
	    private TextView replyUsername;
	    private TextView timeTxt;
	    private GifTextView commentTxt;
	    private GifTextView authorCommentTxt;
	    private TextView commentNumTxt;
	    private TextView authorCommentNumTxt;
	    private TextView floorTxt;
	    private TextView replyFloorTxt;
	    private View editLayout;
	    private View deleteView;
	    private View reportView;
	    private ImageView authorCommentPic;
	    private LinearLayout replyLayout;
	    private ImageView authorImg;
	    private TextView replyTxt;
	    private TextView bookNameTxt;
	    private ImageView levelImg;
	}
	
	/**
	 * Callbacks to the host: reply taps carry the row position, and completed deletions carry the
	 * ids that the delete task reported back.
	 */
	public interface OnCommentActionListener{
		void onReplyClick(int position);
		void onDeleted(int userId,int commentId);
	}
}
