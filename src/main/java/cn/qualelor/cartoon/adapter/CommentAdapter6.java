/*
 * Binds comment beans to rows that show the avatar, name, level, badges, time, GIF-capable
 * content, praise and reply counts. Each bind wires the row's actions. Tapping the avatar opens
 * the user's home page, a content tap goes to the PositionCallback, and a long press offers
 * copying. The praise area toggles a like through a request. A role check picks manage, delete or
 * report. The GIF views of bound rows gather in gifViews. A routine that destroys them is
 * registered with the host activity when it is one of three reader or detail types. Deleting and
 * reporting go through the shared PromptDialog and a one-off select dialog that start background
 * tasks.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpComicCommentsRequerBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CommentManageDialog;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.tiaoman.TiaomanReadActivity;
import cn.qualelor.cartoon.ui.cartoon.CartoonDetailsActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util2.LevelUtils;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter6 extends RecyclerView.Adapter {

	/**
	 * Held by reference; a successful delete removes the comment from this same list.
	 */
	private List<ZpComicCommentsRequerBead> comments = null;
	/**
	 * Collects the GIF text views of bound rows so the cleanup routine registered in bindComment
	 * can destroy them all at once; the routine then sets the field to null.
	 */
	private List<GifTextView> gifViews = new ArrayList<>();
	private Context context;
	private ItemClickListener clickListener;
	private PositionCallback itemListener;
	/**
	 * One confirmation dialog is built in the constructor and reused for every delete;
	 * deleteComment replaces its listener each time.
	 */
	private final PromptDialog deleteDialog;
	/**
	 * Labels for the report choices, loaded once from resources; the index the user picks is what
	 * ReportCommentTask receives.
	 */
	private final String[] reportOptions;
	private AppContext appContext;
	/**
	 * Created on the first long press and reused after that; only its copy listener is replaced
	 * per press.
	 */
	private CopyPopup longPressDialog;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createCommentViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// Every row is a CommentViewHolder because createCommentViewHolder inflates the same
		// layout for all view types.
		final CommentViewHolder holder = (CommentViewHolder) viewHolder;
		bindComment(holder, position);
	}

	/**
	 * Sets up the delete prompt's yes, no and prompt texts once, so deleteComment only has to
	 * attach a listener and show it.
	 */
	public CommentAdapter6(Context context, List<ZpComicCommentsRequerBead> comments) {
		super();
		this.context = context;
		this.comments = comments;
		deleteDialog = new PromptDialog(this.context, true);
		deleteDialog.setCancelText(R.string.no);
		deleteDialog.setConfirmText(R.string.yes);
		deleteDialog.setPromptText(R.string.del_comment_confirm);
		reportOptions = this.context.getResources().getStringArray(R.array.report_comment);
		appContext = AppContext.getInstance();

	}

	public CommentViewHolder createCommentViewHolder(ViewGroup parent, int viewType) {
		View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.strip_man_comment_item, parent, false);
		return new CommentViewHolder(view);
	}
	/**
	 * Fills every view of the row for the comment at position. Because holders are recycled, each
	 * branch sets both the shown and the hidden case. The click listeners capture this comment and
	 * position.
	 */
	public void bindComment(CommentViewHolder holder, final int position){

		final ZpComicCommentsRequerBead comment = comments.get(position);
		String replyText;
		// Counts up to 99999 show as is. Up to 99999999 they are divided by 10000 with the 万
		// suffix, and above that by 100000000 with 亿: an integer count of 250000 shows as 25万.
		if (comment.getReply_count() > 99999 && comment.getReply_count() <= 99999999) {
			replyText = comment.getReply_count() / 10000 + "万";
		} else if (comment.getReply_count() > 99999999) {
			replyText = comment.getReply_count() / 100000000 + "亿";
		} else {
			replyText = comment.getReply_count() + "";
		}
		// Passes the commenter's id as the targetid extra to the personal home page.
		holder.headImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonalNewHomeActivity.class);
				intent.putExtra("targetid", comment.getUserid());
				AppUtils.startActivityWithIntent(context, PersonalNewHomeActivity.class, intent);
			}
		});
		if (!TextUtils.isEmpty(comment.getFrom())) {
			holder.fromCommentText.setText("来自" + comment.getFrom());
		} else {
			holder.fromCommentText.setText("");
		}
		// The author-comment line and the chief label are always hidden in this adapter.
		holder.authorCommentLine.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(comment.getHead())) {
			Uri imageq = Uri.parse(comment.getHead());
			holder.headImage.setImageURI(imageq);
		} else {
			holder.headImage.setImageURI((Uri) null);
		}
		holder.praiseNumText.setText("" + comment.getSupport());
		// Only an is_praise value of 1 shows the filled icon; any other value shows the outline
		// icon.
		if (comment.getIs_praise() == 1) {
			holder.praiseIcon.setImageDrawable(context.getResources().getDrawable(
					R.mipmap.iv_circle_detail_item_praised));
		} else {
			holder.praiseIcon.setImageDrawable(context.getResources().getDrawable(
					R.mipmap.iv_circle_detail_item_praise));
		}
		// A positive top_index marks the comment as pinned.
		if (comment.getTop_index() > 0) {
			holder.stickyText.setVisibility(View.VISIBLE);
		} else {
			holder.stickyText.setVisibility(View.GONE);
		}
		holder.chiefText.setVisibility(View.GONE);
		// The level icon comes from exp_lv_id; without a level title the icon is cleared so a
		// recycled row shows none.
		if (comment.getUser_lv_title() != null) {
			holder.userLevelIcon.setImageResource(LevelUtils.getLevelIconRes(comment
					.getUser_lv_title().getExp_lv_id()));
		} else {
			holder.userLevelIcon.setImageDrawable(null);
		}
		if (!TextUtils.isEmpty(comment.getUsername()))
			holder.nameText.setText(StringUtils.formatText(comment.getUsername()));
		else
			holder.nameText.setText("");

		// Shows the formatted creation time; the content is formatted, then passed to insertGif so
		// the GIF view can render it.
		String timeString = CartoonHelper.formatTimestamp(comment.getCreat_at());
		holder.timeText.setText(timeString);
		holder.contentText.insertGif(StringUtils.formatText(comment.getContent()));
		// Both GIF views are added to gifViews once; a recycled holder is not added again.
		if (holder != null) {
			if (holder.relayText != null && !gifViews.contains(holder.relayText)) {
				gifViews.add(holder.relayText);
			}
			if (holder.contentText != null && !gifViews.contains(holder.contentText)) {
				gifViews.add(holder.contentText);
			}

		}
		// Each bind registers the same routine with the host activity. It destroys every collected
		// GIF view, catching errors so the list is still cleared, and then drops the list.
		if (context instanceof TiaomanNewDetailActivity) {
			((TiaomanNewDetailActivity) context)
					.setCleanupListener(new TiaomanNewDetailActivity.CleanupListener() {
						@Override
						public void cleanup() {
							try {
								for (int i = 0; i < gifViews.size(); i++) {
									gifViews.get(i).destroy();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (gifViews != null) {
								gifViews.clear();
								gifViews = null;
							}
						}
					});
		}
		if (context instanceof TiaomanReadActivity) {
			((TiaomanReadActivity) context).setDestroyListener(new TiaomanReadActivity.ReaderCloseListener() {
				@Override
				public void onClose() {
					try {
						for (int i = 0; i < gifViews.size(); i++) {
							gifViews.get(i).destroy();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (gifViews != null) {
						gifViews.clear();
						gifViews = null;
					}
				}
			});
		}
		if (context instanceof CartoonDetailsActivity) {
			((CartoonDetailsActivity) context)
					.setDestroyCallback(new CartoonDetailsActivity.DestroyCallback() {
						@Override
						public void execute() {
							try {
								for (int i = 0; i < gifViews.size(); i++) {
									gifViews.get(i).destroy();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (gifViews != null) {
								gifViews.clear();
								gifViews = null;
							}
						}
					});
		}
		holder.relayText.setItem(position, 0);
		holder.contentText.setItem(position,1);
		// A tap on the content reports the bound position to the PositionCallback if one is set.
		holder.contentText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemListener != null) {
					itemListener.onPositionClick(position);
				}

			}
		});
		// Shows the copy popup anchored to the pressed view; copying puts the raw content, not the
		// formatted text, on the clipboard. Returning true stops a normal click firing.
		holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (longPressDialog == null) {
					longPressDialog = new CopyPopup(context);
				}
				if (longPressDialog != null) {
					longPressDialog.showAtAnchor(v, context);
					longPressDialog.setCopyListener(new CopyPopup.CopyListener() {
						@Override
						public void copyClick() {
							AppUtils.copyToClipboard(context, comment.getContent());
						}
					});
				}

				return true;
			}
		});
		// user_type 2 gets the pen badge; otherwise the badge loads from user_auth_url, or is
		// cleared when there is none.
		if (comment.getUser_type() == 2) {
			holder.authorImage.setImageResource(R.drawable.author_pen);
		} else if (comment.getUser_auth_url() != null) {

			holder.authorImage.setImageURI(Uri.parse(comment.getUser_auth_url()));

		} else {
			holder.authorImage.setImageURI((Uri) null);
		}
		// Names of users with a non-empty user_auth_url use the certification color.
		if(!TextUtils.isEmpty(comment.getUser_auth_url())){
			holder.nameText.setTextColor(context.getResources().getColor(R.color.certification_color));
		}else {
			holder.nameText.setTextColor(context.getResources().getColor(R.color.update_txt_color));
		}

		holder.commentNumText.setText("" + replyText);
		// 勋章部分
		String mName = holder.nameText.getText().toString().trim();
		int mNameLenght = 0;
		if (!TextUtils.isEmpty(mName)) {
			mNameLenght = mName.length();
		}
		// The name just set is read back and trimmed. It is cut to 6 characters when a medal is
		// shown and to 8 otherwise, then "..." is appended. With a medal, "ABCDEFGHIJ" becomes
		// "ABCDEF...".
		if (comment.getCur_medal_data() != null
				&& !TextUtils.isEmpty(comment.getCur_medal_data().getFans_name())) {
			holder.medalLayout.setVisibility(View.VISIBLE);
			holder.circleText.setText(comment.getCur_medal_data().getFans_name());
			holder.loveText.setText("" + comment.getCur_medal_data().getCur_title());
			if (mNameLenght > 6) {
				String name = mName.substring(0, 6);

				holder.nameText.setText(name + "...");
			}
			holder.medalLayout.setOnClickListener(new MedalClickListener(context,
					comment.getCur_medal_data().getMedal_url()));
		} else {
			holder.medalLayout.setVisibility(View.GONE);
			if (mNameLenght > 8) {
				String name = mName.substring(0, 8);

				holder.nameText.setText(name + "...");
			}
		}
		// Repeats the source text in the chapter field, using StringUtils.isEmpty rather than
		// TextUtils.
		if (!StringUtils.isEmpty(comment.getFrom())) {
			holder.chapterText.setText("来自" + comment.getFrom());
		} else {
			holder.chapterText.setText("");

		}
		/**
		 * 评点赞
		 */
		holder.praiseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A guest is sent to the login page, and no request is made without a network.
				if (!AppUtils.getAppContext(context).isUserLogged()) {
					AppUtils.startActivity(context, LoginUI.class);// 没有登录去登录
					return;
				}
				// Type 1 likes a comment that is not yet praised; type 0 removes an existing like.
				int type = 0;
				if (comment.getIs_praise() == 0) {
					type = 1;
				}
				int userId = AppUtils.getAppContext(context).getUserId();
				if (!AppUtils.getAppContext(context).isNetworkConnected()) {
					AppUtils.showToast(context, "网络连接失败，请检查设置", 2000);
					return;
				}
				final int praiseType = type;
				HttpRequest2 httpRequest = new HttpRequest2(context, null,
						new HttpRequest2.SuccessCallback() {
							@Override
							public void onSuccess(Object response) {
								// The praised flag follows the request type. The count only
								// updates, and the list only refreshes, when the JSON response has
								// data.support. A parse error is printed and the flag change is
								// kept.
								if (praiseType == 1) {

									comment.setIs_praise(1);
								} else {
									comment.setIs_praise(0);
								}

								String rep = (String) response;
								try {
									JSONObject result = new JSONObject(rep);
									if (result.has("data")) {

										JSONObject jsonData = result
												.getJSONObject("data");
										if (jsonData.has("support")) {
											int support_number = jsonData.getInt("support");
											comment.setSupport(support_number);
											notifyDataSetChanged();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						});
				httpRequest.setErrorCallback(new HttpRequest2.ErrorCallback() {
					@Override
					public void onError(HttpResponse error) {

					}
				});

				httpRequest.setUrl(ApiUrls.COMMENT_PRAISE_URL);
				httpRequest.addParam("userid", userId);
				httpRequest.addParam("commentid", comment.getId());
				httpRequest.addParam("type", type);
				httpRequest.setOption(true);
				httpRequest.execute();
			}
		});
		// A logged-in user whose id, as a string, equals author_userid gets the manage dialog. In
		// it, action 0 reports after a login check and action 1 deletes.
		if (appContext.getUserId() > 0
				&& String.valueOf(appContext.getUserId()).equals(comment.getAuthor_userid())) {
			if (holder.authorReportView.getVisibility() == View.GONE) {
				holder.authorReportView.setVisibility(View.VISIBLE);
			}
			if (holder.reportView.getVisibility() == View.VISIBLE) {
				holder.reportView.setVisibility(View.GONE);
			}

			if (holder.deleteView.getVisibility() == View.VISIBLE) {
				holder.deleteView.setVisibility(View.GONE);
			}
			holder.authorReportView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CommentManageDialog c = new CommentManageDialog(context);
					c.setActionListener(new CommentManageDialog.CommentActionListener() {
						@Override
						public void onActionSelected(int action) {
							switch (action) {
								case 0:
									if (!AppUtils.checkLogin(context)) {
										return;
									}
									showReportDialog(comment);
									break;
								case 1:
									deleteComment(comment);
									break;
							}
						}
					});
					c.setRequestBean(comment);
					c.show();

				}
			});
		} else if (appContext.getUserId() > 0
				&& appContext.getUserId() == comment.getUserid()) {
			// The comment's own poster sees only the delete control.
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.reportView.setVisibility(View.GONE);
			holder.authorReportView.setVisibility(View.GONE);
			holder.deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteComment(comment);
				}
			});
		} else {
			// Everyone else sees only the report control, which asks for login first.
			holder.deleteView.setVisibility(View.GONE);
			holder.reportView.setVisibility(View.VISIBLE);
			holder.authorReportView.setVisibility(View.GONE);
			holder.reportView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (!AppUtils.checkLogin(context)) {
						return;
					}
					showReportDialog(comment);
				}
			});

		}
	}
	/**
	 * Holds the row's views; a tap anywhere on the row forwards that view to the
	 * ItemClickListener, if one is set.
	 */
	class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public SimpleDraweeView headImage;
		public TextView nameText;
		public TextView timeText;
		public GifTextView contentText;
		public TextView commentNumText;
		public View editLayout;
		public View deleteView;
		public View reportView;
		public View authorReportView;

		private TextView stickyText;
		private TextView fromCommentText;
		private TextView chiefText;
		private TextView chapterText;
		private GifTextView relayText;
		private TextView redNumText;
		private TextView enterAuthorText;
		private TextView fromText;
		private LinearLayout replyLayout;
		private LinearLayout medalLayout;
		private RelativeLayout praiseLayout;
		private ImageView userLevelIcon;
		private ImageView praiseIcon;
		private SimpleDraweeView authorImage;
		private RelativeLayout authorCommentLine;
		private TextView praiseNumText;
		private TextView circleText, loveText;

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				clickListener.onItemClick(v);
			}
		}

		public CommentViewHolder(View itemView) {
			super(itemView);
			headImage = (SimpleDraweeView) itemView
					.findViewById(R.id.head_comment_img);
			nameText = (TextView) itemView.findViewById(R.id.name_comment_txt);
			timeText = (TextView) itemView.findViewById(R.id.time_comment_txt);
			contentText = (GifTextView) itemView.findViewById(R.id.comment_txt);
			commentNumText = (TextView) itemView
					.findViewById(R.id.comment_num_txt);
			editLayout = itemView.findViewById(R.id.edit_layout);
			deleteView = itemView.findViewById(R.id.delete_comment);
			reportView = itemView.findViewById(R.id.report_comment);
			authorReportView = itemView.findViewById(R.id.ll_author_report);

			stickyText = (TextView) itemView.findViewById(R.id.sticky_txt);
			chiefText = (TextView) itemView.findViewById(R.id.chief_txt);
			userLevelIcon = (ImageView) itemView.findViewById(R.id.user_level);
			authorCommentLine = (RelativeLayout) itemView.findViewById(R.id.author_comment_line);
			enterAuthorText = (TextView) itemView.findViewById(R.id.enter_author_comment);
			chapterText = (TextView) itemView.findViewById(R.id.chapter_txt);
			relayText = (GifTextView) itemView.findViewById(R.id.relay_comment_txt);
			redNumText = (TextView) itemView.findViewById(R.id.red_comment_num_txt);
			fromText = (TextView) itemView.findViewById(R.id.from_txt);
			replyLayout = (LinearLayout) itemView.findViewById(R.id.commentreply);
			praiseLayout = (RelativeLayout) itemView.findViewById(R.id.praise_layout);
			praiseIcon = (ImageView) itemView.findViewById(R.id.praise_pic);
			praiseNumText = (TextView) itemView.findViewById(R.id.praise_num_txt);
			authorImage = (SimpleDraweeView) itemView
					.findViewById(R.id.author_img);
			fromCommentText = (TextView) itemView
					.findViewById(R.id.from_comment_txt);
			medalLayout = (LinearLayout) itemView.findViewById(R.id.l_xunzhang);
			circleText = (TextView) itemView.findViewById(R.id.t_circle);
			loveText = (TextView) itemView.findViewById(R.id.t_love);
			itemView.setOnClickListener(this);
		}
	}
	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return comments == null ? 0 : comments.size();
	}

	public void setOnCommentClickListener(ItemClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * The callback that receives the position when a comment's content is tapped.
	 */
	public void setOnCommentItemListener(PositionCallback itemListener) {
		this.itemListener = itemListener;
	}

	/**
	 * 删除评论
	 * 
	 * @param comment
	 *            评论对象
	 */
	private void deleteComment(final ZpComicCommentsRequerBead comment) {
		// Nothing happens for a guest. Otherwise the shared prompt gets a new listener, and
		// confirming starts a delete task in mode 0.
		final AppContext app = AppContext.getInstance();
		if (app.isUserLogged()) {
			deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

				@Override
				public void dismiss(PromptDialog promptDialog) {

				}

				@Override
				public void createDialog(PromptDialog promptDialog) {

				}

				@Override
				public void confirm(PromptDialog promptDialog) {
					CommentDeleteTask task = new CommentDeleteTask(context,
							app.getUserId(), comment.getId(),
							new CommentDeleteTask.Callback() {
								@Override
								public void success(int userId, int commentId, boolean hasReply) {
									// Removal matches the captured comment object rather than its
									// position, and the whole list is then rebound.
									comments.remove(comment);
									notifyDataSetChanged();
								}
							});
					task.setMode(0);
					task.start();
				}

				@Override
				public void cancel(PromptDialog promptDialog) {

				}
			});
			deleteDialog.show();
		}
	}

	/**
	 * 举报评论
	 *
	 * @param comment
	 *            评论对象
	 */
	private void showReportDialog(final ZpComicCommentsRequerBead comment) {

		// Picking a reason immediately starts a report task with the user id, comment id and the
		// chosen index into reportOptions.
		PromptSelectTextDialog mPromptSelectTextDialog = new PromptSelectTextDialog(
				context,
				-1,
				reportOptions,
				new PromptSelectTextDialog.OnPromptSelectDialogListener() {

					@Override
					public void back() {
					}

					@Override
					public void autoChangeSelected(int selectedIndex) {
						ReportCommentTask task = new ReportCommentTask(context,
								AppContext.getInstance().getUserId(), comment
								.getId(), selectedIndex);
						task.setMode(0);
						task.start2();
					}
				});
		mPromptSelectTextDialog.setTitleTxt(R.string.report_title);
		mPromptSelectTextDialog.show();
	}
}
