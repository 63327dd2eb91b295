/*
 * Binds comments into rows with avatar, nickname, floor, time, author badge, level icon and a
 * reply line prefixed with the target's nickname. Rows owned by the logged-in user offer delete,
 * which passes through the cooldown, a shared confirmation dialog and CommentDeleteTask. The
 * comment is removed locally only when the task reports success. Other rows offer report, which
 * requires login and sends the chosen reason index through ReportCommentTask. fromType is passed
 * to both tasks as their mode, and OnCommentActionListener hears of deletions and row clicks.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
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
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CommentAdapter8 extends BaseAdapter{
	private Context context;
	private List<Comment> comments;
	/**
	 * Passed unchanged as the mode of every delete and report task started from this adapter.
	 */
	private int fromType = 0;
	
	private class CommentViewHolder {
		public GifTextView replyContent;
		public TextView nameTxt;
		public TextView floorTxt;
		public SimpleDraweeView coverImg;
		public TextView timeTxt;
		public ImageView authorImg;
		public ImageView userLevel;
		public TextView chiefTxt;
		public View deleteComment;
		public View reportComment;
	}
	
	/**
	 * One dialog is shared by every row. Each delete click replaces its listener, so confirm
	 * always acts on the comment of the row clicked last.
	 */
	private PromptDialog deleteDialog;
	/**
	 * Loaded once in the constructor; its order must match the reason index that ReportCommentTask
	 * receives.
	 */
	private final String[] reportReasons;
	protected CommentAdapter8.OnCommentActionListener listener;
	
	public CommentAdapter8(Context context,List<Comment> comments,int fromType, CommentAdapter8.OnCommentActionListener listener) {
		this.context = context;
		this.comments = comments;
		this.fromType = fromType;
		this.listener = listener;
		deleteDialog = new PromptDialog(context, true);
		deleteDialog.setCancelText(R.string.no);
		deleteDialog.setConfirmText(R.string.yes);
		deleteDialog.setPromptText(R.string.del_comment_confirm);
		reportReasons = this.context.getResources().getStringArray(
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
	public View getView(int position, View convertView, ViewGroup parent){
		if (convertView == null) {
			convertView = AppUtils.getLayoutInflater(this.context).inflate(R.layout.book_comment_details_grid, null);
			CommentViewHolder holder = new CommentViewHolder();
			holder.coverImg = (SimpleDraweeView) convertView.findViewById(R.id.head_img);
			holder.replyContent = (GifTextView)convertView.findViewById(R.id.reply_content);
			holder.nameTxt = (TextView) convertView.findViewById(R.id.name_txt);
			holder.timeTxt = (TextView) convertView.findViewById(R.id.time_txt);
			holder.deleteComment = convertView.findViewById(R.id.delete_comment);
			holder.reportComment = convertView.findViewById(R.id.report_comment);
			holder.floorTxt = (TextView) convertView.findViewById(R.id.floor_txt);
			holder.authorImg = (ImageView)convertView.findViewById(R.id.author_img);
			holder.userLevel = (ImageView) convertView.findViewById(R.id.user_level);
			holder.chiefTxt = (TextView)convertView.findViewById(R.id.chief_txt);
			convertView.setTag(holder);
		}
		// Read from the tag on every call, whether the row was just built or recycled.
		CommentViewHolder holder = (CommentViewHolder) convertView.getTag();
		final Comment comment = comments.get(position);
		final PublishCooldown cooldown = comment.getPublishCooldown();
		
		//设置头像
		Uri uri = Uri.parse(comment.getAvatarUrl());
		holder.coverImg.setImageURI(uri);
		holder.coverImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The intent carries the commenter's id under "targetid", and
				// AppUtils.startActivity receives both the class and the intent.
				Intent intent = new Intent(context, PersonalNewHomeActivity.class);
				intent.putExtra("targetid", comment.getUserId());
				AppUtils.startActivity(context, PersonalNewHomeActivity.class, intent);
			}
		});
		//设置用户等级icon 
		holder.userLevel.setImageResource(comment.getUserLevelIcon());
		
		//在这里添加gif图片显示
		if(!StringUtils.isEmpty(comment.getReplyText())){
		}
		String replyCont = comment.getContent();
		// The prefix is colored separately from the content. For nickname "Ann" the prefix is 8
		// characters long, so the last insertGif argument is 6.
		String before = "对 " + comment.getTargetNickname() + " 说:";
		
		String total = before+replyCont;
		int beforecolor = context.getResources().getColor(R.color.comment_target_color);
		holder.replyContent.insertGif(total,beforecolor,1,before.length()-2);
		holder.replyContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCommentClicked(v, comment);
				}
			}
		});
		holder.nameTxt.setText(comment.getNickname());
		// The floor is shown as the number followed by "#", for example 12#.
		holder.floorTxt.setText(comment.getFloor()+"#");
		String time = CartoonHelper.formatTimestamp(comment.getTime() , false);
		holder.timeTxt.setText(time);
		
		//==作者显示=
		if (comment.getChiefFlag() == 2) {
			holder.authorImg.setVisibility(View.VISIBLE);
		}
		else {
			holder.authorImg.setVisibility(View.GONE);
		}
		final AppContext appContext = AppUtils.getAppContext(context);
		// Own comments show delete and hide report, and the else branch below does the reverse, so
		// a recycled row always gets both visibilities reset.
		if(appContext.getUserId() == comment.getUserId()) {
			holder.deleteComment.setVisibility(View.VISIBLE);
			holder.reportComment.setVisibility(View.GONE);
		}
		
		//删除评论
		if(appContext.getUserId() == comment.getUserId()) {
			holder.deleteComment.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// The cooldown is checked before login. If the cooldown refuses, or the user
					// is not logged in, no dialog appears.
					if (!cooldown.tryProceed(context)) {
						return;
					}
					if(appContext.isUserLogged()) {
						deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
							
							@Override
							public void dismiss(PromptDialog dialog) {
								
							}
							
							@Override
							public void createDialog(PromptDialog dialog) {
								
							}
							
							@Override
							public void confirm(PromptDialog dialog) {
								// The current user's id is read again at confirm time, not when
								// the row was bound.
								CommentDeleteTask task = new CommentDeleteTask(context, appContext.getUserId(), comment.getCommentId(), new CommentDeleteTask.Callback() {	
									@Override
									public void success(int userId, int commentId, boolean hasReply) {//顺利删除
											// Removal runs only on success, and only then is the
											// list redrawn. The listener receives the user id and comment id
											// from the callback, not from this adapter.
											comments.remove(comment);
											if (listener != null) {
												listener.onCommentDeleted(userId, commentId);
											}
										notifyDataSetChanged();
									}
								});
								task.setMode(fromType);
								task.start();
							}

							@Override
							public void cancel(PromptDialog dialog) {
								
							}
						});
						deleteDialog.show();
					}
				}
			});
		} else {
			//举报
			holder.deleteComment.setVisibility(View.GONE);
			holder.reportComment.setVisibility(View.VISIBLE);
			holder.reportComment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//举报登录
					if (!AppUtils.checkLogin(context)) {
						return;
					}
					PromptSelectTextDialog promptSelectTextDialog = new PromptSelectTextDialog(context,
							-1, reportReasons,
							new PromptSelectTextDialog.OnPromptSelectDialogListener() {
								@Override
								public void back() {
									
								}
								@Override
								public void autoChangeSelected(int position) {
									// position here is the index chosen in the dialog, not the row
									// position, and is sent as the report reason.
									ReportCommentTask task = new ReportCommentTask(context, appContext.getUserId(), comment.getCommentId(), position);
									task.setMode(fromType);
									task.execute();
								}
							});
					promptSelectTextDialog.setTitleTxt(R.string.report_title);
					promptSelectTextDialog.show();
				}
			});
		}
		
		return convertView;
	}
	
	/**
	 * listener may be null, and every call site checks it before invoking.
	 */
	public interface OnCommentActionListener {
		public void onCommentDeleted(int userId, int commentId);   //删除评论
		public void onCommentClicked(View view, Comment comment); //评论整体点击
	}
}
