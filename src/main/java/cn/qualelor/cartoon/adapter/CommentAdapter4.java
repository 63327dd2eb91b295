/*
 * Binds a list of comments to recycled list rows, caching each row's views in a holder stored as
 * the row's tag. The comment type picks one of two layouts: type 0 shows a praise toggle whose
 * change is sent to the server and reflected locally, and any other type shows a reply preview
 * with its own click and copy handlers. Comparing the logged-in user id with the comment's ids
 * decides whether a row offers a manage menu, a delete button or a report button, and these lead
 * to the shared report and delete dialogs. A confirmed delete removes the comment from the
 * caller's own list and notifies the change listener. GIF text views bound in rows are collected
 * so release() can destroy them and close the copy popup.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CommentManageDialog;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class CommentAdapter4 extends BaseAdapter {

	private Activity activity;
	/**
	 * The list passed to the constructor is used as is, so a successful delete removes the entry
	 * from the caller's list too.
	 */
	private List<Comment> comments;
	/**
	 * Passed to the report and delete tasks through setMode, so both requests carry the same mode.
	 */
	private int sourceType;
	private OnCommentChangeListener changeListener;
	/**
	 * One confirm prompt, with its texts set once in the constructor; showDeleteDialog swaps its
	 * listener on each use so the confirm acts on the latest comment.
	 */
	private PromptDialog confirmDialog;
	/**
	 * Created on the first long press and shared by every row; each long press resets its copy
	 * listener, and release() dismisses it.
	 */
	private CopyPopup actionDialog;

	/**
	 * Loaded once from a string-array resource; the index the user picks in the report dialog is
	 * what gets sent with the report.
	 */
	private String[] reportReasons;
	/**
	 * Created on the first tap of a manage area and then reused, with its comment and action
	 * listener replaced on every open.
	 */
	private CommentManageDialog commentMenuDialog;
	private AppContext appContext;

	/**
	 * Row handlers read this field when clicked, not when bound, so a listener set after rows
	 * exist still works; while it is null, position clicks are ignored.
	 */
	public void setClickListener(OnPositionClickListener clickListener) {
		this.clickListener = clickListener;
	}

	private OnPositionClickListener clickListener;


	/**
	 * Builds the delete confirm prompt with yes/no texts and loads the report reasons up front, so
	 * the dialogs need no setup later.
	 */
	public CommentAdapter4(Activity activity, List<Comment> comments,
			int sourceType, CommentAdapter4.OnCommentChangeListener changeListener) {
		super();
		this.activity = activity;
		this.comments = comments;
		this.sourceType = sourceType;
		this.changeListener = changeListener;
		confirmDialog = new PromptDialog(this.activity, true);
		confirmDialog.setCancelText(R.string.no);
		confirmDialog.setConfirmText(R.string.yes);
		confirmDialog.setPromptText(R.string.del_comment_confirm);
		reportReasons = this.activity.getResources().getStringArray(
				R.array.report_comment);
		appContext = AppContext.getInstance();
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
		// The position doubles as the id, so ids move when a comment before it is deleted.
		return position;
	}

	/**
	 * Fills one row from comments.get(position); since rows are recycled, every view whose state
	 * depends on the comment has to be set in both directions here, or a row would keep values
	 * from the comment it showed before.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CommentViewHolder holder;
		// Views are looked up only when a row is first inflated; recycled rows get the same holder
		// back from the tag.
		if (convertView == null) {
			convertView = AppUtils.getLayoutInflater(this.activity).inflate(
					R.layout.strip_man_author_comment_item, null);
			holder = new CommentViewHolder();
			holder.medalLayout = (LinearLayout)convertView.findViewById(R.id.l_xunzhang);
			holder.circleText = (TextView)convertView.findViewById(R.id.t_circle);
			holder.loveText = (TextView)convertView.findViewById(R.id.t_love);
			holder.layout = (LinearLayout)convertView.findViewById(R.id.layout);
			holder.authorImage = (SimpleDraweeView) convertView
					.findViewById(R.id.author_img);
			holder.headImage = (SimpleDraweeView) convertView
					.findViewById(R.id.head_comment_img);
			holder.commentLayout = convertView.findViewById(R.id.comment_layout);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.name_comment_txt);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.time_comment_txt);
			holder.commentText = (GifTextView) convertView
					.findViewById(R.id.comment_txt);
			holder.commentNumText = (TextView) convertView
					.findViewById(R.id.comment_num_txt);
            holder.editLayout = convertView
                    .findViewById(R.id.edit_layout);
			holder.deleteView = convertView
					.findViewById(R.id.delete_comment);
			holder.reportView = convertView
					.findViewById(R.id.report_comment);
			holder.authorReportLayout = convertView
					.findViewById(R.id.ll_author_report);
			holder.stickyText = (TextView) convertView
					.findViewById(R.id.sticky_txt);
			holder.chiefText = (TextView) convertView
					.findViewById(R.id.chief_txt);
			holder.levelImage = (ImageView) convertView
					.findViewById(R.id.user_level);
			holder.relayCommentText = (GifTextView) convertView
					.findViewById(R.id.relay_comment_txt);
			holder.redCommentNumText = (TextView) convertView
					.findViewById(R.id.red_comment_num_txt);
			holder.fromText = (TextView) convertView
					.findViewById(R.id.from_txt);
			holder.replyLayout = (LinearLayout) convertView
					.findViewById(R.id.layout_commentreply);
            holder.praiseLayout = (LinearLayout) convertView
                    .findViewById(R.id.praise_num_ll);
            holder.praiseImage = (ImageView) convertView
                    .findViewById(R.id.praise_num_iv);
            holder.praiseText = (TextView) convertView
                    .findViewById(R.id.praise_num_tv);
			convertView.setTag(holder);
		} else {
			holder = (CommentViewHolder) convertView.getTag();
		}
		final Comment comment = comments.get(position);
		// Captured for the delete handler below, which asks it before opening the delete prompt.
		final PublishCooldown cooldown = comment.getCooldown();
		// Type 0 shows the edit area and praise row and hides the reply block; any other type does
		// the reverse.
		if(comment.getCommentType() == 0){

			if(holder.replyLayout.getVisibility() == View.VISIBLE){
				holder.replyLayout.setVisibility(View.GONE);
			}
            if(holder.editLayout.getVisibility() == View.GONE){
                holder.editLayout.setVisibility(View.VISIBLE);
            }
            if(holder.praiseLayout.getVisibility() == View.GONE){
                holder.praiseLayout.setVisibility(View.VISIBLE);
            }
			// A praise state of 1 shows the praised icon; every other value shows the plain icon.
			if(comment.getPraiseState() == 1){
                holder.praiseImage.setImageDrawable(
                        activity.getResources().getDrawable(R.mipmap.iv_circle_detail_item_praised));
            }else {
                holder.praiseImage.setImageDrawable(
                        activity.getResources().getDrawable(R.mipmap.iv_circle_detail_item_praise));
            }
            holder.praiseText.setText(String.valueOf(comment.getPraiseCount()));
            holder.praiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The requested state is the opposite of the current one: 0 asks for 1, and
                    // any other value asks for 0. Login is checked first, then the network, and
                    // each failure stops before any request.
                    final int praiseState;
                    final AppContext appcontext = AppContext.getInstance();
                    if (!appcontext.isUserLogged()) {
                        AppUtils.startActivity(activity, LoginUI.class);
                        return;
                    }
                    if (comment.getPraiseState() == 0) {
                        praiseState = 1;
                    } else {
                        praiseState = 0;
                    }
                    if (!AppUtils.getAppContext(activity).isNetworkConnected()){
                        AppUtils.showToast(activity, "网络连接失败，请检查设置", 2000);
                        return;
                    }
                    // Sends the user id, the comment id and the requested state as the type
                    // parameter; nothing local changes until a reply comes back.
                    HttpClient.get()
                            .url(ApiUrls.COMMENT_PRAISE)
                            .addParam("userid", String.valueOf(appcontext.getUserId()))
                            .addParam("commentid",String.valueOf(comment.getCommentId()))
                            .addParam("type", String.valueOf(praiseState))
                            .build()
                            .execute(new ResultCallback2<String>() {
                                @Override
                                public void onError(Call call, Exception e, int id) {
                                    AppUtils.showToast(activity, "网络连接失败，请检查设置", 2000);
                                }

                                @Override
                                public void onResponse(String response, int id) {
                                    BaseBean bb;
                                    if (response != null){
                                        bb= GsonUtils.fromJsonToBean(response, null);
                                        if (bb != null) {
                                            // Only code 0 updates the comment; for example a count
                                            // of 5 becomes 6 when praising and 4 when unpraising.
                                            // A null response or one that does not parse is
                                            // dropped without any message.
                                            if (bb.getCode() == 0){
                                                comment.setPraiseState(praiseState);
                                                int praiseCount = comment.getPraiseCount();
                                                if(praiseState == 1){
                                                    // The icon and count are found under v, the clicked
                                                    // praise row, so the change shows right away;
                                                    // notifyDataSetChanged then rebinds all rows from
                                                    // the updated comment.
                                                    ImageView imageView = (ImageView) v.findViewById(R.id.praise_num_iv);
                                                    imageView.setImageDrawable(activity.getResources().
                                                            getDrawable(R.mipmap.iv_circle_detail_item_praised));
                                                    comment.setPraiseCount(praiseCount + 1);
                                                }else {
                                                    ImageView imageView = (ImageView) v.findViewById(R.id.praise_num_iv);
                                                    imageView.setImageDrawable(activity.getResources().
                                                            getDrawable(R.mipmap.iv_circle_detail_item_praise));
                                                    comment.setPraiseCount(praiseCount - 1);
                                                }
                                                TextView textView = (TextView) v.findViewById(R.id.praise_num_tv);
                                                textView.setText(""+comment.getPraiseCount());
                                                CommentAdapter4.this.notifyDataSetChanged();
                                            } else {
                                                // A nonzero code shows the server's own message.
                                                AppUtils.showMessage(activity, bb.getMsg(), 0);
                                            }
                                        }
                                    }
                                }
                            });
                }
            });
        }else {
			if(holder.praiseLayout.getVisibility() == View.VISIBLE){
                holder.praiseLayout.setVisibility((View.GONE));
            }
            if(holder.editLayout.getVisibility() == View.VISIBLE){
                holder.editLayout.setVisibility((View.GONE));
            }
			if(holder.replyLayout.getVisibility() == View.GONE){
				holder.replyLayout.setVisibility(View.VISIBLE);
			}

			// Shows the reply author's name with the formatted reply text, and the reply count is
			// shortened by formatCount.
			holder.relayCommentText.insertGif(comment.getReplyUserName(), StringUtils.formatText(comment.getReplyContent()));
			holder.redCommentNumText.setText(""
					+ formatCount(comment.getReplyCount()));

			// Tapping the reply preview reports the row position, the same as tapping the row or
			// the comment text.
			holder.relayCommentText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onPositionClick(position);
					}
				}
			});
			holder.relayCommentText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The popup is anchored at the pressed view, and its copy listener is replaced
					// so it copies this comment's reply text. Returning true consumes the press so
					// no click follows.
					if (actionDialog == null) {
						actionDialog = new CopyPopup(activity);
					}
					if (actionDialog != null) {
						actionDialog.showAtAnchor(v, activity);
						actionDialog.setCopyListener(new CopyPopup.CopyListener() {
							@Override
							public void copyClick() {
								AppUtils.copyToClipboard(activity, comment.getReplyContent());
							}
						});
					}
					return true;
				}
			});
		}

		if (comment.getState() != 0) {

		}
		Uri uri = Uri.parse(comment.getHeadUrl());
		holder.headImage.setImageURI(uri);
		// Opens the personal home screen, passing the commenter's user id under the "targetid"
		// extra.
		holder.headImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, PersonalNewHomeActivity.class);
				intent.putExtra("targetid",comment.getUserId());
				activity.startActivity(intent);
			}
		});
		// Any sticky value above zero shows the sticky label; zero or less hides it.
		if (comment.getSticky() > 0) {
			holder.stickyText.setVisibility(View.VISIBLE);
		} else {
			holder.stickyText.setVisibility(View.GONE);
		}
		if (!StringUtils.isEmpty(comment.getChiefTitle())) {
		}
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				{
					if (clickListener != null) {
						clickListener.onPositionClick(position);
					}
				}
			}
		});
		// Prefixes the source text with a fixed label before the comment's from value.
		holder.fromText.setText("来自" + comment.getFrom());
		holder.levelImage
				.setImageResource(comment.getLevelIcon());
		holder.nameText.setText(StringUtils.formatText(comment.getNickname()));
		String currentText = CartoonHelper
				.formatTimestamp(comment.getCreateTime());
		holder.timeText.setText(currentText);
		holder.commentText.insertGif(StringUtils
				.formatText(comment.getContent()));
		// Recycled rows bind the same GIF views again and again, so the contains checks keep each
		// one in the list once, with at most two per inflated row.
		if (!this.gifViews.contains(holder.relayCommentText)) {
			this.gifViews.add(holder.relayCommentText);
		}
		if (!this.gifViews.contains(holder.commentText)) {
			this.gifViews.add(holder.commentText);
		}
		holder.commentText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onPositionClick(position);
				}
			}
		});
		// Same shared popup as the reply long press, but it copies the main comment content.
		holder.commentText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (actionDialog == null) {
					actionDialog = new CopyPopup(activity);
				}
				if (actionDialog != null) {
					actionDialog.showAtAnchor(v, activity);
					actionDialog.setCopyListener(new CopyPopup.CopyListener() {
						@Override
						public void copyClick() {
							AppUtils.copyToClipboard(activity, comment.getContent());
						}
					});
				}
				return true;
			}
		});
		// Author type 2 gets the pen drawable; otherwise the certify icon URL is loaded, or a null
		// Uri clears whatever image a recycled row was showing.
		if (comment.getAuthorType() == 2) {
			holder.authorImage.setImageResource(R.drawable.author_pen);
		}else {
			if (comment.getCertifyIcon() != null) {
				holder.authorImage.setImageURI(Uri.parse(comment.getCertifyIcon()));
			} else {
				holder.authorImage.setImageURI((Uri) null);
			}
		}
		// A non-empty certify icon gives the name the certification colour; otherwise it gets the
		// default update text colour.
		if(!TextUtils.isEmpty(comment.getCertifyIcon())){
			holder.nameText.setTextColor(activity.getResources().getColor(R.color.certification_color));
		}else {
			holder.nameText.setTextColor(activity.getResources().getColor(R.color.update_txt_color));
		}
		// The length is taken from the name already formatted, set and trimmed. Without a medal,
		// names longer than 8 chars keep 8 plus "..."; with a medal, the limit is 6. For example
		// "ABCDEFGHIJ" becomes "ABCDEFGH..." or "ABCDEF...".
		int length = 0;
		String name = holder.nameText.getText().toString().trim();
		if(!TextUtils.isEmpty(name)){
			length = name.length();
		}
		if(comment.getFansMedal() == null || TextUtils.isEmpty(comment.getFansMedal().getFans_name())) {
			holder.medalLayout.setVisibility(View.GONE);
			if (length > 8) {
				name = name.substring(0,8);
				holder.nameText.setText(name + "...");
			}

		}else {
			holder.medalLayout.setVisibility(View.VISIBLE);
			holder.circleText.setText(comment.getFansMedal().getFans_name());
			holder.loveText.setText(comment.getFansMedal().getCur_title()+"");
			if (length > 6) {
				name = name.substring(0, 6);
				holder.nameText.setText(name + "...");
			}

			// The medal tap handler is given the medal URL from the same fans medal object.
			holder.medalLayout.setOnClickListener(new MedalClickListener(activity,comment.getFansMedal().getMedal_url()));
		}


		holder.commentNumText.setText(""
				+ formatCount(comment.getCommentCount()));
		// A user id of zero or less never matches, so logged-out users always fall through to the
		// report button. A match on the owner id comes first and shows the manage area; a match on
		// the comment's user id shows the delete button; anyone else sees the report button.
		int commentUserId = comment.getOwnerId();


		if (appContext.getUserId() > 0
				&& appContext.getUserId() == commentUserId) {
			holder.authorReportLayout.setVisibility(View.VISIBLE);
			holder.deleteView.setVisibility(View.GONE);
			holder.reportView.setVisibility(View.GONE);
			holder.authorReportLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (commentMenuDialog == null) {
						commentMenuDialog = new CommentManageDialog(activity);
					}
					// A top state above zero opens the menu through setCommentWithLayout with 1;
					// otherwise the plain setComment is used.
					if (comment.getTopState()  > 0) {
						commentMenuDialog.setCommentWithLayout(comment, 1);
					} else {
						commentMenuDialog.setComment(comment);
					}
					commentMenuDialog
							.setActionListener(new CommentManageDialog.CommentActionListener() {

								@Override
								public void onActionSelected(int type) {
									// Action 0 opens the report dialog; every other action opens
									// the delete prompt.
									if (type == 0) {
										showReportDialog(comment);
									} else {
										showDeleteDialog(comment);
									}
								}
							});
					commentMenuDialog.show();
				}
			});
		} else {
			holder.authorReportLayout.setVisibility(View.GONE);
			if (appContext.getUserId() > 0
                    && appContext.getUserId() == comment.getUserId()) {
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.reportView.setVisibility(View.GONE);
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cooldown is asked first, so it is consulted even when the user turns
                        // out not to be logged in; either failing check ends the click without a
                        // prompt.
                        if (!cooldown.tryProceed(activity)
                                || !appContext.isUserLogged()) {
                            return;
                        }
                        showDeleteDialog(comment);
                    }
                });
			}else {
                holder.deleteView.setVisibility(View.GONE);
				holder.reportView.setVisibility(View.VISIBLE);
				holder.reportView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ensureLoggedIn decides whether to go on; a false result ends the click
						// before the report dialog.
						if (!AppUtils.ensureLoggedIn(activity)) {
							return;
						}
						showReportDialog(comment);
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * Builds a new selection dialog on every call, listing reportReasons. Choosing a reason right
	 * away starts a report task with the user id, comment id, chosen index and sourceType; the
	 * back handler does nothing.
	 */
	private void showReportDialog(final Comment comment) {
		PromptSelectTextDialog reportDialog = new PromptSelectTextDialog(
				activity, -1, this.reportReasons,
				new PromptSelectTextDialog.OnPromptSelectDialogListener() {

					@Override
					public void back() {
					}

					@Override
					public void autoChangeSelected(int select) {
						ReportCommentTask task = new ReportCommentTask(
								activity, AppContext.getInstance().getUserId(),
								comment.getCommentId(), select);
						task.setMode(sourceType);
						task.start2();
					}
				});
		reportDialog.setTitleTxt(R.string.report_title);
		reportDialog.show();
	}

	/**
	 * Reuses the single confirm prompt and replaces its listener, so only the confirm button sends
	 * the delete. Dismiss, create and cancel do nothing.
	 */
	private void showDeleteDialog(final Comment comment) {
		confirmDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

			@Override
			public void dismiss(PromptDialog dialog) {
			}

			@Override
			public void createDialog(PromptDialog dialog) {
			}

			@Override
			public void confirm(PromptDialog dialog) {
				CommentDeleteTask task = new CommentDeleteTask(activity,
						AppContext.getInstance().getUserId(), comment.getCommentId(),
						new CommentDeleteTask.Callback() {

							@Override
							public void success(int userId, int commentId,
									boolean hasReply) {
								// Removes the comment from the same list object handed to the
								// constructor. It then passes the user id and comment id to the
								// listener before refreshing the rows.
								comments.remove(comment);
								if (changeListener != null) {
									changeListener.onCommentChanged(userId, commentId);
								}
								notifyDataSetChanged();
							}
						});
				// The mode must be set before start so the delete request carries sourceType.
				task.setMode(sourceType);
				task.start();
			}

			@Override
			public void cancel(PromptDialog dialog) {
			}
		});
		confirmDialog.show();
	}

	/**
	 * Shortens a count for display. Values above 99999999 are shown in units of 亿 (10^8) and
	 * values above 9999 in units of 万 (10^4), each rounded half up to one decimal place
	 * (BigDecimal.ROUND_HALF_UP). For example, 12345 gives "1.2万", 99999 gives "10.0万" and
	 * 123456789 gives "1.2亿". 9999 and any negative value are printed unchanged.
	 */
	private String formatCount(int num) {
		String numStr;
		if (num > 99999999) {
			// The result goes back through float, so whole values keep a trailing .0; for example
			// 150000 becomes 15.0 and prints as 15.0万.
			String scaled = String.valueOf((float) num / 100000000F);
			numStr = String.valueOf((new BigDecimal(scaled)).setScale(1, BigDecimal.ROUND_HALF_UP)
					.floatValue())
					+ "亿";
		} else if (num > 9999) {
			String scaled = String.valueOf((float) num / 10000F);
			numStr = String.valueOf((new BigDecimal(scaled)).setScale(1, BigDecimal.ROUND_HALF_UP)
					.floatValue())
					+ "万";
		} else {
			numStr = String.valueOf(num);
		}
		return numStr;
	}

	/**
	 * Holds one row's views after the first lookup; it is stored as the row's tag and read back on
	 * reuse.
	 */
	private class CommentViewHolder {
		private LinearLayout medalLayout;
		private TextView circleText;
		private TextView loveText;
		public LinearLayout layout;
		public SimpleDraweeView authorImage;
		public SimpleDraweeView headImage;
		public View commentLayout;
		public TextView nameText;
		public TextView timeText;
		public GifTextView commentText;
		public TextView commentNumText;
        public View editLayout;
		public View deleteView;
		public View reportView;
		private View authorReportLayout;
		private TextView stickyText;
		private TextView chiefText;
		private ImageView levelImage;
		private GifTextView relayCommentText;
		private TextView redCommentNumText;
		private TextView fromText;
		private LinearLayout replyLayout;
        private LinearLayout praiseLayout;
        private ImageView praiseImage;
        private TextView praiseText;
	}

	/**
	 * Receives the adapter position of the row, comment text or reply preview that was tapped.
	 */
	public interface OnPositionClickListener {
		void onPositionClick(int position);
	}

	/**
	 * 评论列表变更监听器
	 */
	public interface OnCommentChangeListener {

		/**
		 * 评论列表改变后执行
		 */
		void onCommentChanged(int userId, int commentId);
	}

	/**
	 * Filled by getView with each bound GIF text view and emptied by release().
	 */
	public List<GifTextView> gifViews = new ArrayList<GifTextView>();

	/**
	 * Destroys each registered GIF view, then clears and nulls the list, then dismisses the copy
	 * popup if it is showing and drops it. The popup cleanup sits inside the list's null check, so
	 * only the first call does any work.
	 */
	public void release() {
		if (null != gifViews) {
			for (GifTextView gifTextView : gifViews) {

				gifTextView.destroy();
			}
			gifViews.clear();
			gifViews = null;

			if (actionDialog != null) {
				if (actionDialog.isShowing()) {
					actionDialog.dismiss();
				}
				actionDialog = null;
			}
		}
	}

}
