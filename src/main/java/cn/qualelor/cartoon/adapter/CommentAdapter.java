/*
 * Fills a BaseAdapter list with comment rows and wires each row's actions. The avatar opens the
 * user's profile, a long press offers copying, the praise area toggles a like by HTTP POST, and a
 * menu or button leads to report or delete. getView recycles rows through a CommentViewHolder kept
 * as the view tag, then rebinds every field and listener from the Comment at that position. Delete
 * and report run CommentDeleteTask or ReportCommentTask with listType as their mode. A successful
 * delete removes the comment from the shared list and notifies the CommentDeletedListener.
 * GifTextViews are collected so the host activity's destroy callback can release them.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CommentManageDialog;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.ui.comment.CartoonAllCommentActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论列表适配器
 */
public class CommentAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Shared by reference with the caller; a successful delete removes the comment from this same
	 * list.
	 */
	private List<Comment> comments;
	/**
	 * Created on the first long press and reused for every row afterwards; only its copy listener
	 * changes per press.
	 */
	private CopyPopup copyDialog;
	private ItemClickListener itemClickListener;
	private CommentDeletedListener deleteListener;
	private AuthorLineClickListener authorListener;
	/**
	 * Created on the first tap of a more icon and reused; setComment and a new action listener are
	 * applied before each show.
	 */
	private CommentManageDialog moreDialog;
	/**
	 * Built once in the constructor with yes/no buttons and the delete prompt. showDeleteDialog
	 * replaces its listener each time, so confirm acts on the comment last chosen.
	 */
	private PromptDialog promptDialog;
	/**
	 * Loaded from R.array.report_comment and handed to each report dialog as its choices.
	 */
	private String[] reportReasons;
	/** 其他列表类型 */
	private int listType;
	/**
	 * When non-empty, it is appended to every row's time text after two spaces and "来自".
	 */
	private String source;
	/**
	 * Only decides whether a successful praise also sends the discuss analytics events; the first
	 * constructor leaves it false.
	 */
	private boolean isDiscuss;

	/**
	 * Each distinct GifTextView bound by getView is kept here until the host's destroy callback
	 * destroys them all and sets the field to null.
	 */
	public List<GifTextView> gifTexts = new ArrayList<GifTextView>();

	/**
	 * 准备要加入listview中的评论数据，因为有可能不止一条数据，所以需要设置成为一个列表对象
	 * 
	 * @param activity
	 * @param comments
	 * @param listType
	 *            为0时与其他值使用的点赞接口不同，同时决定删除、举报的模式
	 */
	public CommentAdapter(Activity activity, List<Comment> comments, int listType, CommentDeletedListener deleteListener) {
		this.activity = activity;
		this.comments = comments;
		this.listType = listType;
		this.deleteListener = deleteListener;
		// One confirmation dialog serves every delete in the list.
		this.promptDialog = new PromptDialog(activity, true);
		this.promptDialog.setCancelText(R.string.no);
		this.promptDialog.setConfirmText(R.string.yes);
		this.promptDialog.setPromptText(R.string.del_comment_confirm);
		reportReasons = this.activity.getResources().getStringArray(R.array.report_comment);
		appContext = AppContext.getInstance();
	}

	/** 构造方法；是否漫圈动态过来的 **/
	public CommentAdapter(Activity activity, boolean isDiscuss, List<Comment> comments, int listType, CommentDeletedListener deleteListener) {
		this.activity = activity;
		this.comments = comments;
		this.listType = listType;
		this.deleteListener = deleteListener;
		this.promptDialog = new PromptDialog(activity, true);
		this.promptDialog.setCancelText(R.string.no);
		this.promptDialog.setConfirmText(R.string.yes);
		this.promptDialog.setPromptText(R.string.del_comment_confirm);
		reportReasons = this.activity.getResources().getStringArray(R.array.report_comment);
		this.isDiscuss = isDiscuss;
		appContext = AppContext.getInstance();
	}

	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setAuthorListener(AuthorLineClickListener authorListener) {
		this.authorListener = authorListener;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * Fetched at construction; the ownership checks in getView read the current user id from it
	 * each time a row binds.
	 */
	private AppContext appContext;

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
		// Ids are positions, so they shift when a comment is deleted and are not stable per
		// comment.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		CommentViewHolder holder = null;
		
		// 复用convertView
		if (convertView == null) {

			// A new row is inflated only when there is no recycled view; the holder's lookups run
			// once here and are reused through the tag.
			convertView = AppUtils.getLayoutInflater(activity).inflate(R.layout.item_cartoon_comment_read_finish, null);
			holder = new CommentViewHolder();
			holder.medalLayout= (LinearLayout) convertView.findViewById(R.id.l_xunzhang);
			holder.circleText= (TextView) convertView.findViewById(R.id.t_circle);
			holder.loveText= (TextView) convertView.findViewById(R.id.t_love);
			holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.head_comment_img);
			holder.container = convertView.findViewById(R.id.comment_layout);
			holder.nameText = (TextView) convertView.findViewById(R.id.name_comment_txt);
			holder.timeText = (TextView) convertView.findViewById(R.id.time_comment_txt);
			holder.contentText = (GifTextView) convertView.findViewById(R.id.comment_txt);
			holder.commentNumText = (TextView) convertView.findViewById(R.id.comment_num_txt);
			holder.editLayout = convertView.findViewById(R.id.edit_layout);
			holder.deleteText = (TextView) convertView.findViewById(R.id.delete_comment_tv);
			holder.reportText = (TextView) convertView.findViewById(R.id.report_comment_tv);
			holder.authorAvatar = (SimpleDraweeView) convertView.findViewById(R.id.author_img);
			holder.stickyText = (TextView) convertView.findViewById(R.id.sticky_txt);
			holder.chiefText = (TextView) convertView.findViewById(R.id.chief_txt);
			
			/** 用户等级图标 */
			holder.levelIcon = (ImageView) convertView.findViewById(R.id.user_level);
			/**用户点赞区域*/
			holder.praiseLayout = (RelativeLayout) convertView.findViewById(R.id.praise_layout);
			/**用户点赞数*/
			holder.praiseNumText = (TextView) convertView.findViewById(R.id.praise_num_txt);
			holder.praiseIcon = (ImageView) convertView.findViewById(R.id.praise_pic);
			
			
			holder.authorLine = (RelativeLayout) convertView.findViewById(R.id.author_comment_line);
			holder.dividerLine = (LinearLayout) convertView.findViewById(R.id.line);
			holder.moreIcon = (ImageView) convertView.findViewById(R.id.iv_more_down);
			convertView.setTag(holder);

		} else {

			holder = (CommentViewHolder) convertView.getTag();
		}

		// Final so the click handlers below capture this row's comment and cooldown, not whatever
		// the recycled view shows later.
		final Comment comment = comments.get(position);
		final PublishCooldown cooldown = comment.getCooldown();
		
		Uri uri = Uri.parse(comment.getAvatarUrl());
		holder.avatar.setImageURI(uri);
		holder.avatar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity,PersonalNewHomeActivity.class);
				i.putExtra("targetid", comment.getUserId());
				AppUtils.startActivity(activity,PersonalNewHomeActivity.class,i);
			}
		});
		// User type 2 gets the pen drawable; other types load the certify icon only when its URL
		// is non-null. Both branches hide the author line and show the divider.
		if (comment.getUserType() == 2) {
			holder.authorAvatar.setImageResource(R.drawable.author_pen);
			holder.authorLine.setVisibility(View.GONE);
			holder.dividerLine.setVisibility(View.VISIBLE);
		} else {
			if (comment.getCertifyIconUrl() != null) {
				holder.authorAvatar.setImageURI(Uri.parse(comment.getCertifyIconUrl()));
			}

			holder.authorLine.setVisibility(View.GONE);
			holder.dividerLine.setVisibility(View.VISIBLE);
		}
		
		
		/**用户点赞数*/
		holder.praiseNumText.setText(comment.getPraiseCount()+"");
		// A praise state of 1 shows the filled icon; any other value shows the plain one.
		if(comment.getPraiseState()==1){
			//已经点赞
			holder.praiseIcon.setImageDrawable(activity.getResources().getDrawable(R.mipmap.iv_circle_detail_item_praised));
		} else {
			holder.praiseIcon.setImageDrawable(activity.getResources().getDrawable(R.mipmap.iv_circle_detail_item_praise));
		}
		
		
		if(comment.getSticky() > 0){
			holder.stickyText.setVisibility(View.VISIBLE);
		} else {
			holder.stickyText.setVisibility(View.GONE);
		}

		if (!StringUtils.isEmpty(comment.getCertification())) {
		}
		/** 用户等级图标 */
		holder.levelIcon.setImageResource(comment.getLevelIconRes());

		// Clears any LengthFilter a recycled view carries from the no-medal branch before setting
		// the new name.
		holder.nameText.setFilters(new InputFilter[0]);
		holder.nameText.setText(StringUtils.toDisplayText(comment.getNickname()));
		
		if(!TextUtils.isEmpty(comment.getCertifyIconUrl())){
			holder.nameText.setTextColor(activity.getResources().getColor(R.color.certification_color));
		}else {
			holder.nameText.setTextColor(activity.getResources().getColor(R.color.update_txt_color));
		}

		// Measured on the trimmed display text, which is what the truncation below cuts.
		int nameLength=0;
		String nameTxt=holder.nameText.getText().toString().trim();
		if(!TextUtils.isEmpty(nameTxt)){
			nameLength=nameTxt.length();
		}

		// With a medal, names over 6 characters are cut: a 10-character name "abcdefghij" shows as
		// "abcdef...". Without one the limit is 8, giving "abcdefgh...", and an 8-character
		// LengthFilter is set.
		if (comment.getMedal() != null && !TextUtils.isEmpty(comment.getMedal().getFans_name())) {
			holder.medalLayout.setVisibility(View.VISIBLE);
			holder.circleText.setText(comment.getMedal().getFans_name());
			holder.loveText.setText(comment.getMedal().getCur_title()+"");
			if(nameLength>6){
				String shortString=nameTxt.substring(0, 6);
				holder.nameText.setText(shortString+"...");
			}
			holder.medalLayout.setOnClickListener(new MedalClickListener(activity,comment.getMedal().getMedal_url()));
		} else {
			holder.medalLayout.setVisibility(View.GONE);
			if(nameLength>8){
				String shortString=nameTxt.substring(0, 8);
				holder.nameText.setText(shortString+"...");
			}
			holder.nameText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		}
		
		// For example a source of "web" gives the formatted time, two spaces, then "来自web".
		String time=CartoonHelper.formatTimestamp(comment.getTime());
		String timeText;
		if(!TextUtils.isEmpty(source)){
			timeText=time+"  来自"+source;
		} else {
			timeText=time;
		}
		holder.timeText.setText(timeText);

		
		/**使用gifTextView加载评论*/
		holder.contentText.insertGif(StringUtils.toDisplayText(comment.getContent()));
		// Recycled rows rebind the same GifTextView, so the contains check keeps each view in the
		// list only once.
		if (!gifTexts.contains(holder.contentText)) {
			gifTexts.add(holder.contentText);
		}
		
		((CartoonAllCommentActivity)activity).setDestroyListener(new CartoonAllCommentActivity.DestroyListener() {
			
			@Override
			public void onDestroyed() {
				// Every bind sets a new listener on the host activity, so only the latest one
				// stays registered; it destroys all collected GifTextViews and drops the list.
				for (GifTextView commentTxt : gifTexts) {
					commentTxt.destroy();
				}
				gifTexts.clear();
				gifTexts=null;
			}
		});
		
		holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The copy listener is replaced on each long press so it copies this row's raw
				// content rather than the display text.
				if(copyDialog == null)
				{
					copyDialog = new CopyPopup(activity);
				}
				if(copyDialog != null){
					copyDialog.showAtAnchor(v,activity);
					copyDialog.setCopyListener(new CopyPopup.CopyListener() {
						
						@Override
						public void copyClick() {
							AppUtils.copyToClipboard(activity, comment.getContent());
						}
					});
				}
				// Returning true consumes the long press so the click listener on the same text
				// does not fire as well.
				return true;
			}
		});
		
		holder.authorLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (authorListener != null) {
					authorListener.onAuthorLineClick();
				}
			}
		});

		holder.commentNumText.setText(comment.getReplyCount() + "");

		// Both the container and the content text report the row position, since the content text
		// has its own touch handling and would not pass clicks to the container.
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(position);
				}
			}
		});
		holder.contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });

		holder.praiseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A logged-out user is sent to the login screen and no request is made.
				if(!AppUtils.getAppContext(activity).isUserLogged()){
					//未登录
					AppUtils.openActivity(activity,LoginUI.class);
				} else {
					// The target state flips the current one: 0 becomes 1 (praise) and any other
					// value becomes 0 (unpraise).
					final int finalState;
					if(comment.getPraiseState()==0){
						//未赞
						finalState=1;
					} else {
						//已赞
						finalState=0;
					}
					int userid = AppUtils.getAppContext(activity).getUserId();
					// Offline taps only show a 2000 ms toast; the praise state is left untouched.
					if(!AppUtils.getAppContext(activity).isNetworkConnected()){
						AppUtils.showToast(activity,"网络连接失败，请检查设置",2000);
					} else {
						// 点赞
						HttpRequest2 request = new HttpRequest2(activity,
								null, new HttpRequest2.SuccessCallback() {
									
									@Override
									public void onSuccess(Object t) {
										// Local state changes only after the server succeeds. The
										// list refreshes only when the reply's data object holds
										// support, which also becomes the new count; without it
										// the state is stored but not redrawn until the next
										// refresh.
										if(finalState==1){
											comment.setPraiseState(1);
											//友盟统计漫圈动态点赞按钮数
											if(isDiscuss){
												MobclickAgent.onEvent(activity, "event_discuss_praise_button_num");
												EventTracker.track(activity,"event_discuss_praise_button_num",0, null);
											}
										} else {
											comment.setPraiseState(0);
										}
										String response=(String)t;
										try {
											JSONObject json=new JSONObject(response);
											if(json.has("data")){
												JSONObject data=json.getJSONObject("data");
												if(data.has("support")){
													int support=data.getInt("support");
													comment.setPraiseCount(support);
													notifyDataSetChanged();
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}}
						);
						
						// Errors are ignored, so a failed request leaves the icon and count as
						// they were.
						request.setErrorCallback(new HttpRequest2.ErrorCallback(){

							@Override
							public void onError(HttpResponse response) {
								
							}});

						// listType 0 posts to the comment praise URL; every other value uses the
						// give-praise endpoint.
						if(listType == 0){
							request.setUrl(ApiUrls.commentPraiseUrl);
						} else {
							request.setUrl(ApiEndpoints.givePraiseUrl);
						}
						// The request posts userid, commentid and type, where type is the target
						// state (1 or 0).
						request.addParam("userid", userid);
						request.addParam("commentid", comment.getCommentId());
						request.addParam("type", finalState);
						request.setPost(true);
						request.execute();
					}
				}
			}
		});

		//拥有所有者权限时通过更多菜单举报或删除
		int ownerId = comment.getOwnerId();
		// A logged-in user whose id equals the comment's owner id gets the more menu for both
		// report and delete, and the inline buttons are hidden.
		if(appContext.getUserId() > 0 && appContext.getUserId() == ownerId){
			holder.deleteText.setVisibility(View.GONE);
			holder.reportText.setVisibility(View.GONE);
			holder.moreIcon.setVisibility(View.VISIBLE);
			holder.moreIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog and its listener are prepared on each tap so the chosen action
					// applies to this row's comment.
					if(moreDialog == null)
					{
						moreDialog = new CommentManageDialog(activity);
					}
					moreDialog.setComment(comment);
					moreDialog.setActionListener(new CommentManageDialog.CommentActionListener() {
						
						@Override
						public void onActionSelected(int action) {
							// Menu action 0 means report. Any other action means delete.
							if(action == 0){
								//举报
								showReportDialog(comment);
							} else {
								showDeleteDialog(comment);
							}
						}
					});
					moreDialog.show();
				}
			});
		} else {
			// Without owner rights, the comment's own author sees delete; everyone else sees
			// report.
			holder.moreIcon.setVisibility(View.GONE);
			
			//删除自己权限--------------------------------------------------------------------------------------
			if(appContext.getUserId() > 0 && appContext.getUserId() == comment.getUserId()){
				holder.deleteText.setVisibility(View.VISIBLE);
				holder.reportText.setVisibility(View.GONE);
				holder.deleteText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Delete opens only when the cooldown lets the tap proceed and the user is
						// logged in; otherwise the tap does nothing.
						if(!cooldown.tryProceed(activity)) {
						} else {
							if(!appContext.isUserLogged()){
								
							} else {
								showDeleteDialog(comment);
							}
						}
					}
				});
			} else {
				//别人评论权限--------------------------------------------------------------------------------------
				holder.deleteText.setVisibility(View.GONE);
				
				//举报权限------------------------------------------------------------------------------------------
				holder.reportText.setVisibility(View.VISIBLE);
				
				holder.reportText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Report opens only when checkCommentPermission returns true and the user
						// is logged in.
						boolean result = AppUtils.checkCommentPermission(activity);
						if(result){
							if(!appContext.isUserLogged()){
							} else {
								//举报权限
								showReportDialog(comment);
							}
						}
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * Only confirm acts: it deletes as the current app user, and the task runs with listType as
	 * its mode.
	 */
	private void showDeleteDialog(final Comment comment){
		promptDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

			@Override
			public void dismiss(PromptDialog tDialog) {

			}

			@Override
			public void createDialog(PromptDialog tDialog) {

			}

			@Override
			public void confirm(PromptDialog tDialog) {

				CommentDeleteTask deleteTask = new CommentDeleteTask(activity,
						AppContext.getInstance().getUserId(), comment.getCommentId(),
						new CommentDeleteTask.Callback() {
					@Override
					public void success(int userId, int commentId, boolean hasReply) {
						// The comment is removed from the list only after the server reports
						// success. The callback's user id and comment id are then passed on before
						// the list refreshes.
						comments.remove(comment);
						if (deleteListener != null) {
							deleteListener.onCommentDeleted(userId, commentId);
						}
						notifyDataSetChanged();
					}
				});
				deleteTask.setMode(listType);
				deleteTask.start();

			}

			@Override
			public void cancel(PromptDialog tDialog) {

			}
		});
		promptDialog.show();
	}

	/**
	 * A new dialog is built on each call. The value it passes to autoChangeSelected is sent as the
	 * report reason, with the current user id, comment id and listType mode.
	 */
	private void showReportDialog(final Comment comment){
		PromptSelectTextDialog dialog = new PromptSelectTextDialog(activity, -1, reportReasons, new PromptSelectTextDialog.OnPromptSelectDialogListener() {

			@Override
			public void back() {

			}

			@Override
			public void autoChangeSelected(int reason) {
				ReportCommentTask reportTask = new ReportCommentTask(activity, AppContext.getInstance().getUserId(), comment.getCommentId(), reason);
				reportTask.setMode(listType);
				reportTask.execute();
			}
		});
		dialog.setTitleTxt(R.string.report_title);
		dialog.show();
	}

	/** 每一行viewgroup容器中的显示内容 */
	private class CommentViewHolder {
		public SimpleDraweeView avatar;
		public View container;
		public TextView nameText;
		public TextView timeText;
		public GifTextView contentText;
		public TextView commentNumText;
		public View editLayout;
		public TextView deleteText;
		public TextView reportText;
		private SimpleDraweeView authorAvatar;
		private TextView stickyText;
		private TextView chiefText;

		/** 用户等级图标 */
		private ImageView levelIcon;
		private  LinearLayout medalLayout;
		private TextView circleText;
		private TextView loveText;

		/**用户点赞区域*/
		private RelativeLayout praiseLayout;
		/**用户点赞数*/
		private TextView praiseNumText;
		private ImageView praiseIcon;

		/** 作者回复区域 */
		private RelativeLayout authorLine;
		/** 作者回复区域下面分割线 */
		private LinearLayout dividerLine;
		/** 下拉更多按钮 */
		private ImageView moreIcon;
	}

	/**
	 * Receives the row position when the row container or its content text is tapped.
	 */
	public interface ItemClickListener {
		public void onItemClick(int position);
	}

	/**
	 * Receives the user id and comment id from the delete task's success callback, after the
	 * comment has left the list.
	 */
	public interface CommentDeletedListener {
		public void onCommentDeleted(int userId, int commentId);
	}

	/**
	 * Called when the author reply line of a row is tapped.
	 */
	public interface AuthorLineClickListener {
		public void onAuthorLineClick();
	}

}
