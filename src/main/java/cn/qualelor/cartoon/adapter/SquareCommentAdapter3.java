/*
 * Binds square comments to RecyclerView rows and handles the actions on each row. bindCommentView
 * fills a row from the shared comments list: level icon, an author name shortened to fit beside an
 * optional medal, content with emoticons and a reply prefix, and an action button whose icon or
 * label depends on displayMode and on whether the viewer wrote the comment. Taps on that button go
 * through showCommentMenu, which opens a delete dialog, a confirm dialog that leads to
 * deleteComment, or a report-reason dialog that calls reportComment. A successful delete removes
 * the entry from the list, tells removeListener and refreshes the whole list. After
 * setHighlightId, one matching comment is flashed once, using a Timer shared by all rows.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareComment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DateUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CommentDeleteDialog;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.dialog.DeleteDialog;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.emotion.utils.SimpleCommonUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;
import com.http.callback.JsonResponseCallback;

public class SquareCommentAdapter3 extends RecyclerView.Adapter {

	/**
	 * Used for inflation, resources, dialogs and the network tag; the highlight fade casts it to
	 * Activity, so it must be one when a highlight is shown.
	 */
	private Context context;
	/**
	 * The caller's list itself, since the constructor stores the reference; entries removed here
	 * on delete also disappear from the caller's list.
	 */
	private List<SquareComment.SquareCommentInfo> comments;
	private int floor;
	/**
	 * 显示模式 0 正常模式 1 展开模式
	 */
	private int displayMode;
	/**
	 * Timer, task and animation are shared by all rows, so only one highlight fade is in progress
	 * at a time; a newer highlight cancels the older pending task.
	 */
	private Timer timer;
	private TimerTask hideTask;
	private Animation fadeAnimation;
	/**
	 * 需要高光的评论Id
	 */
	private int highlightId;
	/**
	 * 是否还需显示高光
	 */
	private boolean highlightPending;
	/**
	 * Called with the row position and comment id when the content area is tapped.
	 */
	private OnCommentOptionListener commentListener;
	private CommentDeleteDialog deleteDialog;
	private OnCommentRemovedListener removeListener;
    /**
     * Created on the first long press and then reused; its copy listener is replaced on each long
     * press so it copies the pressed row's content.
     */
    private CopyPopup moreDialog;

	private AppContext appContext;
    /**
     * Compared with each comment's userid to choose between delete and report; it is read again on
     * every bind and menu open so a login or logout is taken into account.
     */
    private int currentUserId; 
	/**
	 * Created once here and reused for every own-comment delete, with a new ChoiceListener set
	 * each time it is shown.
	 */
	private DeleteDialog confirmDeleteDialog;
	/**
	 * Report reasons from an array resource; the index the user picks is sent as cause_type.
	 */
	private String[] reportReasons;
	 
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// Every holder comes from inflateViewHolder, so this cast holds for all rows.
		bindCommentView((CommentViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The view type is passed in the position parameter and is ignored, since all rows share
		// one layout.
		return inflateViewHolder(parent,viewType);
	}

	public void setRemoveListener(OnCommentRemovedListener removeListener) {
		this.removeListener = removeListener;
	}

    public SquareCommentAdapter3(Context ctx, List<SquareComment.SquareCommentInfo> commentList) {
        context = ctx;
        comments = commentList;
        // The user id is read here and read again on each bind, because the login state can change
        // while the adapter is alive.
        appContext = AppUtils.getAppContext(ctx);
        currentUserId = appContext.getUserId();
       confirmDeleteDialog = new DeleteDialog(context);
        confirmDeleteDialog.setFirstTitleResource(R.string.del_comment);
        confirmDeleteDialog.setSecondTitleResource(R.string.isDel_comment);
        reportReasons = context.getResources().getStringArray(R.array.report_comment_2);
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	/**
	 * 设置显示模式
	 * 
	 * @param displayMode
	 *            0 正常（可显示操作弹框） 1 展开模式
	 */
	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	/**
	 * Arms a one-shot highlight: the first bind of a comment with this id clears highlightPending,
	 * so later rebinds of that row do not flash again.
	 */
	public void setHighlightId(int id) {
		highlightId = id;
		highlightPending = true;
	}

	public void setCommentListener(OnCommentOptionListener commentListener) {
		this.commentListener = commentListener;
	}

	public CommentViewHolder inflateViewHolder(ViewGroup parent,final int position) {
		// Inflated without a parent, so the row root's layout params from the XML are not applied.
		View convertView = LayoutInflater.from(context).inflate(
				R.layout.item_card_detail_comment_2, null);
		return new CommentViewHolder(convertView);
	}

	public void bindCommentView(final CommentViewHolder holder,
                                final int position) {
		final SquareComment.SquareCommentInfo comment = comments.get(position);
		currentUserId = appContext.getUserId();
        try {
            // Any failure in the level lookup is logged, and the recycled holder's level icon is
            // cleared.
            int id = comment.getVIP(comment.getUser_lv_title().getExp_lv_id());
            holder.levelIcon.setImageResource(id);
        } catch (Exception e) {
            e.printStackTrace();
            holder.levelIcon.setImageDrawable(null);
        }
		holder.authorName.setText(StringUtils.toDisplayString(comment.username));
		holder.timeText.setText(DateUtils.formatShortSeconds(comment.creat_at));
		// The floor-host badge is set both ways because holders are recycled.
		if (comment.isAuthor()){
			holder.floorHostIcon.setVisibility(View.VISIBLE);
		}else{
			holder.floorHostIcon.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(comment.getUser_auth_url())) {
			holder.authorAvatar.setImageURI(Uri.parse(comment.getUser_auth_url()));
			holder.authorAvatar.setVisibility(View.VISIBLE);
			holder.authorName.setTextColor(context.getResources().getColor(R.color.certification_color));
		}else{
			holder.authorAvatar.setVisibility(View.INVISIBLE);
			holder.authorName.setTextColor(context.getResources().getColor(R.color.update_txt_color));
		}

        // The name is measured from the trimmed text already set; a 10-character name becomes its
        // first 8 characters plus "..." without a medal, or its first 6 plus "..." when the medal
        // takes space.
        String s = holder.authorName.getText().toString().trim();
        int count = 0;
        if (!TextUtils.isEmpty(s)) {
            count = s.length();
        }
        if (comment.getCur_medal_data() == null || TextUtils.isEmpty(comment.getCur_medal_data().getFans_name())) {
            holder.medalLayout.setVisibility(View.GONE);
            if (count > 8) {
                String substring = s.substring(0, 8);
                holder.authorName.setText(substring + "...");
            }
        }else {
            holder.medalLayout.setVisibility(View.VISIBLE);
            holder.circleText.setText(comment.getCur_medal_data().getFans_name());
            // Joining with an empty string passes a String, so setText never treats the value as a
            // resource id.
            holder.loveText.setText(comment.getCur_medal_data().getCur_title() + "");
            if (count > 6) {
                String substring = s.substring(0, 6);
                holder.authorName.setText(substring + "...");
            }
            holder.medalLayout.setOnClickListener(new MedalClickListener(context, comment.getCur_medal_data().getMedal_url()));
        }

		// A reply to another comment in the thread: "回复 name: text" is built and the span from 0
		// to 2 colours only the two-character reply prefix.
		if (comment.reply_main_id != comment.reply_id) {
			String content = "回复 "+comment.target_username +": "+ comment.content;
			SpannableStringBuilder sb = new SpannableStringBuilder(content);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.comment_txt_color));
			sb.setSpan(colorSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			SimpleCommonUtils.spannableEmoticonFilter(holder.contentText,
					sb, content);
		} else {
			SimpleCommonUtils.spannableEmoticonFilter(holder.contentText,
					StringUtils.toDisplayString(comment.content));
		}
		// Consumes the long press by returning true, so it does not also fire the content area's
		// click.
		holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (moreDialog == null){
					moreDialog = new CopyPopup(context);
				}
				if (moreDialog != null){
					moreDialog.showAtAnchor(v, context);
					moreDialog.setCopyListener(new CopyPopup.CopyListener() {
						@Override
						public void copyClick() {
							AppUtils.copyText(context,comment.content);
						}
					});
				}
				return true;
			}
		});
		holder.avatarView.setImageURI(Uri.parse(comment.head));
		// Floor number, reply count and choose icon are never shown in this layout use and are
		// hidden on every bind.
		holder.floorText.setVisibility(View.GONE);
		holder.replyCountText.setVisibility(View.GONE);

		holder.chooseIcon.setVisibility(View.GONE);
		// Avatar and name both open the author's profile, passing the comment's userid as
		// targetid.
		holder.avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, PersonalNewHomeActivity.class);
				i.putExtra("targetid", comment.userid);
				AppUtils.startActivity(context, PersonalNewHomeActivity.class, i);
			}
		});

		holder.authorName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, PersonalNewHomeActivity.class);
				i.putExtra("targetid", comment.userid);
				AppUtils.startActivity(context, PersonalNewHomeActivity.class, i);
			}
		});
		
		// This anonymous listener keeps the position from bind time; it is not updated if rows
		// shift until the next rebind.
		holder.contentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				
					commentListener.onCommentOption(position, comment.id);
				}
		});
		
		// A nonzero displayMode shows the icon and hides the text button; mode 0 labels the text
		// button delete ("删除") for the viewer's own comment and report ("举报") otherwise.
		if (displayMode != 0) { // 不可显示操作框
			holder.chooseText.setVisibility(View.GONE);
			holder.opusIcon.setVisibility(View.VISIBLE);
			if (displayMode ==1) {//展开状态
				holder.opusIcon.setImageResource(R.drawable.icon_expand);
			} else {
				holder.opusIcon.setImageResource(R.drawable.icon_expand);
			}

		} else {
			holder.chooseText.setVisibility(View.VISIBLE);
			holder.opusIcon.setVisibility(View.GONE);
			if (currentUserId == comment.userid) {
				holder.chooseText.setText("删除");
			}else{
				holder.chooseText.setText("举报");
			}
		}

		// Both action views lead to the same menu, and each first sends a logged-out user to
		// login.
		holder.opusIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(appContext.isUserLogged()){
					showCommentMenu(position, comment);
				}else{
					AppUtils.goToLogin(context);
				}
				
			}
		});
		holder.chooseText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(appContext.isUserLogged()){
					showCommentMenu(position, comment);
				}else{
					AppUtils.goToLogin(context);
				}
			}
		});
		
		// Flash sequence: the overlay becomes visible at once, after 1000 ms the fade starts on
		// the UI thread, it runs for 2000 ms, and at its end the overlay is hidden.
		if(highlightId ==comment.id && highlightPending){
			highlightPending = false;
			holder.highlightLayout.setBackgroundColor(context.getResources()
					.getColor(R.color.hilight_comment_color));
			holder.highlightLayout.setVisibility(View.VISIBLE);
			fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeAnimation.setDuration(2000);
			if (timer == null) {
				timer = new Timer();
			}
			// Any pending task is cancelled and a new one is scheduled, because a Timer task
			// cannot be scheduled twice.
			if (hideTask != null) {
				hideTask.cancel();
			}
				// The task runs on the Timer's background thread, so the animation is posted back
				// with runOnUiThread.
				hideTask = new TimerTask() {

					@Override
					public void run() {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								holder.highlightLayout
										.startAnimation(fadeAnimation);
							}
						});
					}
				};
				timer.schedule(hideTask, 1000);
			// The listener goes on the shared animation, so the view it hides is the holder from
			// the bind that created that animation.
			fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					holder.highlightLayout.setVisibility(View.GONE);
					if (timer != null) {
						hideTask.cancel();
					}
				}
			});
		} else {
			// Recycled rows that are not being highlighted must have the overlay hidden, or an old
			// highlight would show on a new comment.
			holder.highlightLayout.setVisibility(View.GONE);
		}

	}

	
	  /**
	   * Three paths: a nonzero displayMode opens CommentDeleteDialog; in mode 0 the author gets
	   * the shared confirm dialog leading to deleteComment; anyone else gets a report dialog whose
	   * chosen reason index goes to reportComment.
	   */
	  private void showCommentMenu(final int position, final SquareComment.SquareCommentInfo comment) {
		  currentUserId = appContext.getUserId();
		  if (displayMode != 0) {
			  showDeleteDialog(comment, position);
		  }else{
			  if(currentUserId == comment.userid){ 
            	if(confirmDeleteDialog !=null){
            		confirmDeleteDialog.setListener(new DeleteDialog.ChoiceListener() {
    				
    				@Override
    				public void onConfirm() {
    					deleteComment(comment,position);
    				}
    				
    				@Override
    				public void onCancel() {
    					confirmDeleteDialog.dismiss();
    					
    				}
    			});
            		confirmDeleteDialog.show();
            	}
			  }else{
				  PromptSelectTextDialog dialog = new PromptSelectTextDialog(context, -1,reportReasons, new PromptSelectTextDialog.OnPromptSelectDialogListener() {
			    		
			    		@Override
			    		public void back() {		    			
			    		}

			    		@Override
			    		public void autoChangeSelected(int reason) {		    			
			    			reportComment(comment, position, reason);
			    		}
			    	});
			    	dialog.setTitleTxt(R.string.report_title);
			    	dialog.show();
			  }
        }
    }
	 

	
	/**
	 * A new dialog is created for the comment passed in on each call, and its listener is set.
	 */
	private void showDeleteDialog(SquareComment.SquareCommentInfo info, final int position) {
		// onDeleted removes the entry at the position captured at bind time, tells removeListener,
		// then redraws every row with notifyDataSetChanged.
		deleteDialog = new CommentDeleteDialog(context, info);
		deleteDialog.setListener(new CommentDeleteDialog.CommentDeleteListener() {

			@Override
			public void onDeleted() {
				comments.remove(position);
				if (removeListener != null) {
					removeListener.onCommentRemoved();
				}
				notifyDataSetChanged();
			}
		});
		deleteDialog.show();
	}

	/**
	 * Implemented by the host to react to a tap on a comment's content.
	 */
	public interface OnCommentOptionListener {
		public void onCommentOption(int position,int cid);
	}

	/**
	 * Called after a comment is removed from the list, before the list is refreshed.
	 */
	public interface OnCommentRemovedListener {
		public void onCommentRemoved();
	}

	/**
	 * Sends a form POST with the comment id, the current user id and the selected reason index,
	 * tagged with the context.
	 */
	private void reportComment(final SquareComment.SquareCommentInfo info,final int position,int type){
		PostFormBuilder reportRequestBuilder = (PostFormBuilder)((PostFormBuilder)HttpClient.post().url(ApiUrls.REPORT_COMMENT))
				.addParam("target_type", String.valueOf(1))
				.addParam("target_id", String.valueOf(info.id))
				.addParam("userid", String.valueOf(currentUserId))
				.addParam("cause_type", String.valueOf(type))
				.tag(context);
		reportRequestBuilder.build().execute(new ResultCallback2(){
			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				System.out.println("---------------e" + e);
				if (!NetworkUtils.isNetworkAvailable(context)) {
				}
			}

			public void handleResponse(String response, int id) {
				// Only the response's "code" field is read: 0 shows report_success, 50 shows
				// report_successful_verification, and any other value shows operation_failure.
				int code = JsonUtils.getJsonInt(response, "code");
				if (code == 0) {
					AppUtils.showToast(context, R.string.report_success);
				} else if (code == 50) {
					AppUtils.showToast(context, R.string.report_successful_verification);
				} else {
					AppUtils.showToast(context, R.string.operation_failure);
				}
			}
		});
	}

	private void deleteComment(final SquareComment.SquareCommentInfo info,final int position) {
		// The request is signed and tagged with this adapter; the user id is the value last read
		// into currentUserId.
		PostFormBuilder deleteRequestBuilder = (PostFormBuilder)((PostFormBuilder)HttpClient.post().url(ApiUrls.DELETE_COMMENT))
				.addParam("userid", String.valueOf(currentUserId))
				.addParam("cid", String.valueOf(info.id)).sign(true, null).tag(this);
		deleteRequestBuilder.build().execute(new JsonResponseCallback(context){
			@Override
			public void onError(Call call, Exception e, int id) {
				super.onError(call, e, id);
			}
			@Override
			public void onResponse(Object response, int id) {
				// After the base callback handles the response, the entry is removed,
				// removeListener is told, the confirm dialog is closed if still open, and all rows
				// are redrawn.
				super.onResponse(response,id);
				comments.remove(position);
				if (removeListener != null) {
					removeListener.onCommentRemoved();
				}
				if(confirmDeleteDialog!=null &&confirmDeleteDialog.isShowing()) {
					confirmDeleteDialog.dismiss();
				}
				notifyDataSetChanged();
			}
		});
	}
	 
	@Override
	public long getItemId(int position) {
		// The id is only the position, so it identifies a slot and not a comment; after a removal
		// the same id refers to a different comment.
		return position;
	}

	@Override
	public int getItemCount() {
		return comments.size();
	}

	/**
	 * Holds the row's views, found once at creation so binds skip repeated lookups.
	 */
	class CommentViewHolder extends RecyclerView.ViewHolder {
		SimpleDraweeView avatarView;
		TextView authorName;
		TextView timeText;
		TextView contentText;
		LinearLayout contentLayout;
		ImageView opusIcon;
		TextView floorText;
		TextView replyCountText;
		ImageView chooseIcon;
		TextView chooseText;
		RelativeLayout highlightLayout;
		SimpleDraweeView authorAvatar;
		ImageView floorHostIcon;
		private LinearLayout medalLayout;
		private TextView circleText;
		private TextView loveText;
		private final ImageView levelIcon;
		public CommentViewHolder(View itemView) {
			super(itemView);
			levelIcon = (ImageView) itemView.findViewById(R.id.iv_level);

			avatarView = (SimpleDraweeView) itemView
                    .findViewById(R.id.square_hot_item_headerimg);
			authorName = (TextView) itemView
					.findViewById(R.id.square_hot_item_author);
			timeText = (TextView) itemView
					.findViewById(R.id.square_comment_time);
			contentText = (TextView) itemView.findViewById(R.id.tv_comment);
			contentLayout = (LinearLayout) itemView.findViewById(R.id.ll_content);
			floorText = (TextView) itemView.findViewById(R.id.tv_floor);
			opusIcon = (ImageView) itemView.findViewById(R.id.iv_comment_opus);
			replyCountText = (TextView) itemView
					.findViewById(R.id.tv_commentNum);
			chooseIcon = (ImageView) itemView.findViewById(R.id.imageView3);
			chooseText = (TextView) itemView.findViewById(R.id.tv_choose);
			highlightLayout = (RelativeLayout) itemView
					.findViewById(R.id.rl_hight);
			authorAvatar = (SimpleDraweeView) itemView.findViewById(R.id.author_img);
			floorHostIcon = (ImageView) itemView.findViewById(R.id.iv_floorHost);
            medalLayout = (LinearLayout) itemView.findViewById(R.id.l_xunzhang);
            circleText = (TextView) itemView.findViewById(R.id.t_circle);
            loveText = (TextView) itemView.findViewById(R.id.t_love);
		}
	}

}
