/*
 * Binds a list of Comment objects to ListView rows. A row shows either a plain comment or, when
 * its reply flag is positive, a reply shown below the comment it quotes. Each getView call reuses
 * or builds a CommentViewHolder, fills it from the comment and attaches its click and long-press
 * listeners again, because recycled views keep the listeners of their previous row. All rows share
 * one copy popup and one confirm dialog, each pointed at the current row's comment just before
 * use. Row buttons start deletion, reporting or the detail screen; a successful delete removes the
 * item and calls the DeleteListener.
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
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.ui.comment.BookCommentDetailsActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter7 extends BaseAdapter {

	/**
	 * Collects the content views of reply rows so outside code can reach them; views are recycled,
	 * so the list holds each view once, not once per row.
	 */
	public List<GifTextView> gifTexts = new ArrayList<GifTextView>();
	
	private List<Comment> comments;
	private Activity activity;
	private int pageType;
	private DeleteListener deleteListener;
	private CopyPopup menuDialog;
	private PromptDialog promptDialog;
	private String[] reportOptions;

	/**
	 * A null list is replaced by an empty one, so getCount can call size() without a null check.
	 */
	public CommentAdapter7(Activity activity, List<Comment> comments, int pageType, DeleteListener deleteListener) {
		this.activity = activity;
		if (comments != null){
			this.comments = comments;
		}else{
			this.comments = new ArrayList<Comment>();
		}
		this.pageType = pageType;
		this.deleteListener = deleteListener;
		// The delete confirmation dialog is built once with its texts and reused for every row;
		// only its listener changes per click.
		promptDialog=new PromptDialog(activity,true);
		promptDialog.setCancelText(R.string.no);
		promptDialog.setConfirmText(R.string.yes);
		promptDialog.setPromptText(R.string.del_comment_confirm);
		// Report reasons are loaded once and offered in the report dialog; the chosen index is
		// sent with the report.
		reportOptions = this.activity.getResources().getStringArray(R.array.report_comment);
	}

	private ItemClickListener itemClickListener;
	
	public void setItemClickListener(ItemClickListener itemClickListener){
		this.itemClickListener = itemClickListener;
	}

	/**
	 * A null argument is ignored and the current list stays shown.
	 */
	public void setComments(List<Comment> comments) {
		if (comments != null) {
			this.comments = comments;
			notifyDataSetChanged();
		}
	}

	public void appendComments(List<Comment> comments) {
		if (comments != null) {
			if (this.comments != null) {
				// Adds into the same list object the adapter holds, which may be the list the
				// caller passed in, so that list grows as well.
				this.comments.addAll(comments);
			} else {
				this.comments = comments;
			}
			notifyDataSetChanged();
		}
	}

	public void addComment(Comment allyComment) {
		if (allyComment != null) {
			if (this.comments == null) {
				this.comments = new ArrayList<Comment>();
			}
			this.comments.add(allyComment);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return comments.size();
	}
	
	public interface ItemClickListener{
		public void onItemClick(int position);
	}
	
	public interface DeleteListener{
		public void onDeleted(int commentId,int pageType);
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		CommentViewHolder holder = null;

		// On a fresh view, every child is looked up once and the holder is stored as the view's
		// tag; recycled views get the holder back from the tag.
		if (view == null) {
			view = AppUtils.getInflater(activity).inflate(
					R.layout.book_author_comment_item, null);
			holder = new CommentViewHolder();
			holder.avatarImage = (SimpleDraweeView) view
					.findViewById(R.id.head_comment_img);
			holder.commentLayout = (View) view.findViewById(R.id.comment_layout);

			holder.nameText = (TextView) view.findViewById(R.id.name_comment_txt);
			holder.replyUserText = (TextView) view.findViewById(R.id.reply_username);

			holder.timeText = (TextView) view.findViewById(R.id.time_comment_txt);

			holder.contentText = (GifTextView) view.findViewById(R.id.comment_txt);
			holder.replyContentText = (GifTextView) view.findViewById(R.id.author_comment_txt);
			holder.countText = (TextView) view.findViewById(R.id.comment_num_txt);
			 holder.replyCountText = (TextView) view.findViewById(R.id.author_comment_num_txt);
			holder.floorText = (TextView) view.findViewById(R.id.floor_txt); 
			holder.replyFloorText = (TextView) view.findViewById(R.id.reply_floor_txt);

			holder.editLayout = (View) view.findViewById(R.id.edit_layout);
			holder.deleteButton = (View) view.findViewById(R.id.delete_comment);
			holder.reportButton = (View) view.findViewById(R.id.report_comment);
			holder.authorCommentPic =  (ImageView) view.findViewById(R.id.author_comment_pic);
			holder.replyLayout = (LinearLayout)view.findViewById(R.id.layout_commentreply);
			holder.authorImage = (SimpleDraweeView)view.findViewById(R.id.author_img);
			holder.levelImage = (ImageView)view.findViewById(R.id.user_level);
			holder.chiefText = (TextView)view.findViewById(R.id.chief_txt);
			holder.stickyText = (TextView)view.findViewById(R.id.sticky_txt);

			view.setTag(holder);
		} else {
			holder = (CommentViewHolder) view.getTag();
		}

		Comment comment = comments.get(position);
		final PublishCooldown cooldown = comment.getCooldown();



		// A missing or empty avatar clears the image, so a recycled row does not keep the previous
		// user's avatar.
		if (comment.getAvatar() != null && !comment.getAvatar().equals("")) {
			Uri uri = Uri.parse(comment.getAvatar());
			holder.avatarImage.setImageURI(uri);

		} else {
			holder.avatarImage.setImageURI((Uri) null);
		}
		// Reply row: contentText shows the quoted comment and replyContentText shows this
		// comment's own text, so the counts are crossed as well, with countText showing the quoted
		// comment's count and replyCountText showing this one's.
		if (comment.getReplyFlag()>0){
			holder.editLayout.setVisibility(View.GONE);
				holder.replyContentText.setVisibility(View.VISIBLE);
				holder.replyCountText.setVisibility(View.VISIBLE);
		    	holder.replyFloorText.setVisibility(View.GONE);
		    	holder.replyUserText.setVisibility(View.VISIBLE);
				holder.authorCommentPic.setVisibility(View.VISIBLE);

				// A quote-deleted value other than 0 shows a fixed notice in place of the quoted
				// text.
				if (comment.getQuoteDeleted()==0){
					holder.contentText.insertGif(StringUtils.formatText(comment.getQuoteContent()));
				}else {
					holder.contentText.setText("该条评论已被删除！");
				}
		    	if (!gifTexts.contains(holder.contentText)) {
		    		gifTexts.add(holder.contentText);
		    	}
		        holder.replyContentText.setOnClickListener(new View.OnClickListener() {

		     			public void onClick(View v) {
		     				if (itemClickListener!=null){
		     					itemClickListener.onItemClick(position);
		     				}
		     			}
		     		});
		        holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
     			@Override
     			public boolean onLongClick(View v) {
     				// The popup is created on first use and then shared; the copy listener is set
     				// again on every long press so it copies this row's text.
     				if (menuDialog == null) {
     					menuDialog = new CopyPopup(activity);
     				}
     				if (menuDialog != null) {
     					menuDialog.showAtAnchor(v, activity);
     					menuDialog.setCopyListener(new CopyPopup.CopyListener() {

     						@Override
     						public void copyClick() {

     							if (comment.getQuoteDeleted()==0){
     								AppUtils.copyToClipboard(activity, comment.getQuoteContent());
     							}else {
     								AppUtils.copyToClipboard(activity, "该条评论已被删除！");
     							}

     							
     						}
     					});
     				}
     				// Returning true consumes the long press, so the contentText click listener
     				// does not also fire.
     				return true;

     			}
     		});
				holder.replyContentText.insertGif(StringUtils.formatText(comment.getContent()));
				holder.replyContentText.setOnLongClickListener(new View.OnLongClickListener() {
			     			@Override
			     			public boolean onLongClick(View v) {
			     				if (menuDialog == null) {
			     					menuDialog = new CopyPopup(activity);
			     				}
			     				if (menuDialog != null) {
			     					menuDialog.showAtAnchor(v, activity);
			     					menuDialog.setCopyListener(new CopyPopup.CopyListener() {

			     						@Override
			     						public void copyClick() {

			     							AppUtils.copyToClipboard(activity, comment.getContent());

			     							
			     						}
			     					});
			     				}
			     				return true;

			     			}
			     		});
				holder.replyCountText.setText(""+comment.getCommentNum());
		    	holder.floorText.setText(comment.getFloor() + "#");
		    	holder.replyFloorText.setText(comment.getQuoteFloor() + "#");
				holder.nameText.setText(StringUtils.formatText(comment.getUserName()));
				
				String time = CartoonHelper.formatTimestamp(comment.getTime());

				holder.timeText.setText(time);
				holder.countText.setText(""+comment.getQuoteCommentNum());
				holder.replyUserText.setText(StringUtils.formatText(comment.getQuoteUserName()));
		}else {
			// Plain row: all reply-only views are hidden and contentText shows the comment itself.
			holder.editLayout.setVisibility(View.GONE);
			holder.contentText.insertGif(StringUtils.formatText(comment.getContent()));

		   	 	holder.contentText.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
				holder.replyContentText.setVisibility(View.GONE);
				holder.replyCountText.setVisibility(View.GONE);

				holder.floorText.setText(comment.getFloor() + "#");
		    	holder.replyFloorText.setVisibility(View.GONE);
				holder.nameText.setText(StringUtils.formatText(comment.getUserName()));
				
				String time = CartoonHelper.formatTimestamp(comment.getTime());

				holder.timeText.setText(time);
				holder.countText.setText(""+comment.getCommentNum());
				holder.replyUserText.setVisibility(View.GONE);
				holder.authorCommentPic.setVisibility(View.GONE);

			holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
			if (menuDialog == null) {
			menuDialog = new CopyPopup(activity);
			}
			if (menuDialog != null) {
			menuDialog.showAtAnchor(v, activity);
			menuDialog.setCopyListener(new CopyPopup.CopyListener() {

			@Override
			public void copyClick() {

							AppUtils.copyToClipboard(activity, comment.getContent());

						}
					});
				}
				return true;

			}
		});
		}
		// Set on every bind so the captured position matches the row now shown.
		holder.commentLayout.setOnClickListener(new View.OnClickListener() {

 			public void onClick(View v) {
 				if (itemClickListener!=null){
 					itemClickListener.onItemClick(position);
 				}
 			}
 		});
		
		holder.contentText.setOnClickListener(new View.OnClickListener() {

 			public void onClick(View v) {
 				if (itemClickListener!=null){
 					itemClickListener.onItemClick(position);
 				}
 			}
 		});


			// A user type of 2 gets a fixed pen drawable; otherwise the author image URL is
			// loaded, or the image is cleared when it is null.
			if (comment.getUserType()==2){
				holder.authorImage.setImageResource(R.drawable.author_pen);
			}else if (comment.getAuthorImg()!=null){

				holder.authorImage.setImageURI(Uri.parse(comment.getAuthorImg()));
			}else {
				holder.authorImage.setImageURI((Uri) null);
			}


			if (comment.getSticky()>0){
				holder.stickyText.setVisibility(View.VISIBLE);
			}else{
				holder.stickyText.setVisibility(View.GONE);
			}

				if (!StringUtils.isEmpty(comment.getMedalImage())){
				}
				// getLevelIcon is used directly as a drawable resource id.
				holder.levelImage.setImageResource(comment.getLevelIcon());





		final AppContext appContext = AppUtils.getAppContext(activity);

		// A comment whose user id equals the app's current user id gets a delete button; any other
		// gets a report button instead.
		if (appContext.getUserId() == comment.getUserId()) {// 若是自己的评论，显示删除按钮
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.reportButton.setVisibility(View.GONE);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The cooldown check runs first, so it is evaluated even when the user is not
					// logged in.
					if (cooldown.check(activity) && appContext.isUserLogged()) {
						// The shared dialog's listener is replaced here, so confirming acts on the
						// row whose delete button was last pressed.
						promptDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

							@Override
							public void createDialog(PromptDialog dialog) {
							}

							@Override
							public void confirm(PromptDialog dialog) {
								CommentDeleteTask commentDeleteTask = new CommentDeleteTask(activity,
										appContext.getUserId(), comment.getId(), new CommentDeleteTask.Callback() {

											@Override
											public void success(int userId, int commentId, boolean hasReply) {
												// Removes the comment object, then tells the
												// listener the deleted id and page type, and
												// refreshes the list after both.
												comments.remove(comment);
												if (deleteListener != null) {
													deleteListener.onDeleted(commentId, pageType);
												}
												notifyDataSetChanged();
											}
										});
								// The task is given the adapter's page type before it starts.
								commentDeleteTask.setMode(pageType);
								commentDeleteTask.start();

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
			});
		} else {
			holder.deleteButton.setVisibility(View.GONE);
			holder.reportButton.setVisibility(View.VISIBLE);
			holder.reportButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reporting requires a logged-in user; checkLogin decides and no dialog opens
					// otherwise.
					if (AppUtils.checkLogin(activity)) {
						PromptSelectTextDialog dialog = new PromptSelectTextDialog(activity, -1, reportOptions, new PromptSelectTextDialog.OnPromptSelectDialogListener() {

							@Override
							public void back() {

							}

							@Override
							public void autoChangeSelected(int selectedId) {
								// Choosing a reason sends the report at once with the chosen
								// index, without a further confirmation step.
								ReportCommentTask reportCommentTask = new ReportCommentTask(activity,appContext.getUserId() , comment.getId(),selectedId);
								reportCommentTask.setPageType(pageType);
								reportCommentTask.execute();
							}
						});
						dialog.setTitleTxt(R.string.report_title);
						dialog.show();
					}
					
				}
			});
		}
		holder.replyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(activity, BookCommentDetailsActivity.class);

				// For a reply, the detail screen opens on the quoted comment's id rather than the
				// reply's own id.
				if (comment.getReplyFlag()>0){
					intent.putExtra("id", comment.getQuoteId());
				}else {
					intent.putExtra("id", comment.getId());
				}

				intent.putExtra("pagetype", pageType);
				intent.putExtra("bookid", comment.getBookId());
				// Started for result, so the hosting activity receives the outcome in
				// onActivityResult under REQUEST_CODE_REPLY.
				activity.startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_REPLY);
			}
		});
		return view;
	}

	/**
	 * Holds the looked-up child views of one row; the instance is kept in the row's tag so a
	 * recycled view skips the findViewById calls.
	 */
	private class CommentViewHolder {
		public SimpleDraweeView avatarImage;// 头像
		public View commentLayout;// 某条评论
		public TextView nameText;// 评论者名称
		public TextView timeText;// 评论时间
		public GifTextView contentText;// 评论内容
		public TextView countText;
		public View editLayout;
		public View deleteButton;// 删除按钮
		public View reportButton;// 举报按钮

		private GifTextView replyContentText;//评论的评论
		private TextView replyUserText;//回复人
		private TextView replyCountText;
		private TextView floorText;
		private TextView replyFloorText;
		private ImageView authorCommentPic;
		private LinearLayout replyLayout;//点击评论事件，跳转详情
		private SimpleDraweeView authorImage;
		private ImageView levelImage;
		private TextView chiefText;//主笔
		private TextView stickyText;//标记置顶

	}
}
