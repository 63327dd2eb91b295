/*
 * Binds a list of comments into a RecyclerView through FooterLoadMoreAdapter, with one row per
 * comment and a footer that either pads the bottom or shows an empty-list hint. Each comment row
 * gets its author, badges, medal, level icon, text, nested replies, pictures and praise state.
 * Taps do not change the data here: they are passed to a CommentActionListener, and the host then
 * updates the list through the mutator methods and refreshes the view itself. The host should call
 * setListWidth before rows with pictures are bound and setTransferee before a picture is tapped.
 * setHighlightId arms a one-shot highlight that a Timer fades out one second after the matching
 * row is bound.
 */
package cn.qualelor.cartoon.adapter.square;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.SquareComment;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.ImageUrlUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DateUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.widget.UserApproveSignLoader;

import com.arecyclerview.adapter.FooterLoadMoreAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.transferee.transfer.TransferConfig;
import com.transferee.transfer.Transferee;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SquareCommentAdapter2 extends FooterLoadMoreAdapter {
	private Context context;
	/**
	 * Width used for in-list pictures. It is listWidth less 66 dp and stays 0 until setListWidth
	 * is called.
	 */
	private int contentWidth;
	private int listWidth;

	/**
	 * Compared with each comment's userid to decide whether the row offers delete (own comment) or
	 * report.
	 */
	private int currentUserId;

	private boolean loadFinished;
	/**
	 * When true, rows show the expand icon in place of the delete or report text.
	 */
	private boolean expandable;
	private CommentActionListener listener;
	/**
	 * The adapter owns this list. setComments copies into it, and getComments hands out the live
	 * list itself.
	 */
	private List<SquareComment.SquareCommentInfo> comments;
	/**
	 * A format string that receives reply_count and is then rendered as HTML on the all-replies
	 * link.
	 */
	private String replyCountFormat;
	private final DecimalFormat decimalFormat;
	private final DisplayImageOptions displayOptions;
	private Animation fadeOutAnimation;
	/**
	 * Id of the comment to flash. It only takes effect while highlightPending is true.
	 */
	private int highlightId;
	private boolean highlightPending;
	/**
	 * Pixel height given to the footer's stickView on every footer bind. It defaults to 0.
	 */
	private int bottomDistance;
	private Transferee transferee;
	/**
	 * Scratch value. Each build*ThumbUrls call overwrites it, so it ends up holding the last
	 * picture's height.
	 */
	private int picHeight;
	private ImageView previewImage;

	/**
	 * Created on the first long press of any comment text and reused after that.
	 */
	private CopyPopup actionDialog;

	private final UserApproveSignLoader approveSignLoader;

	/**
	 * Callbacks for row taps. Every call receives the adapter position that was captured when the
	 * row was bound.
	 */
	public interface CommentActionListener {
		void onItemOptionClick(int position, boolean self, int commentId,
				SquareComment.SquareCommentInfo squareComment);

		void onContentClick(int position, int floorId, int commentId, int type);

		void onPraiseClick(int position, int commentId, int praiseFlag);
	}

	/**
	 * Hands the empty-section footer layout, the simple load-more footer layout and the given
	 * header id to the base class. The comments field has no initializer, so the null check always
	 * creates the empty list here.
	 */
	public SquareCommentAdapter2(Context context, int jiezou_header,
								 DecimalFormat decimalFormat) {
		super(R.layout.item_empty_section_footer_view,
				R.layout.x_view_footer_load_more_simple, jiezou_header);
		this.decimalFormat = decimalFormat;

		displayOptions = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.build();
		this.context = context;
		replyCountFormat = this.context.getResources().getString(
				R.string.all_reply_count);
		if (comments == null) {
			comments = new ArrayList<SquareComment.SquareCommentInfo>();
		}
		approveSignLoader = new UserApproveSignLoader(context);
	}

	@Override
	public int getContentItemCount() {
		return comments.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(View itemView) {
		return new CommentViewHolder(itemView);
	}

	@Override
	public RecyclerView.ViewHolder onCreateFooterViewHolder(View itemView) {
		return new FooterViewHolder(itemView);
	}

	/**
	 * The footer first resets its text and hides the progress bar, then applies bottomDistance as
	 * its height before choosing what to show.
	 */
	@Override
	public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
		super.onBindFooterViewHolder(holder);
		FooterViewHolder viewHolder = (FooterViewHolder) holder;
		viewHolder.messageView.setText("");
		viewHolder.progressBar.setVisibility(View.GONE);
		System.out.println("帖子详情评论距离底部的距离  " + bottomDistance);
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.height = bottomDistance;
		viewHolder.stickView.setLayoutParams(params);

		// 首次绑定时不显示空提示
		if (comments.size() <= 0) {
			// footerBindCount is still 0 on the very first bind, so an empty list hides the footer
			// until a later bind. The counter never resets, so any later bind with no comments
			// shows the hint.
			if (footerBindCount >0) {

				viewHolder.footerView.setVisibility(View.VISIBLE);
				viewHolder.messageView
						.setText("这里空空的,快来组成评论吧");
			} else {

				viewHolder.footerView.setVisibility(View.GONE);
			}
		} else {
			// When the list has comments, the footer area is hidden and only the padding height
			// from stickView remains.
			viewHolder.footerView.setVisibility(View.GONE);
		}
		footerBindCount++;


	}

	/**
	 * Counts footer binds over the adapter's whole life. It is raised after each bind, so the
	 * check above sees the count from before the current bind.
	 */
	int footerBindCount = 0;

	public void setBottomDistance(int bottomDistance) {
		this.bottomDistance = bottomDistance;
	}

	public void setLoadFinished(boolean loadFinished) {
		this.loadFinished = loadFinished;
	}

	/**
	 * Every listener created here captures this position and this comment object, so a tap reports
	 * the row as it was when it was last bound.
	 */
	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder holder,
									 final int position) {

		final CommentViewHolder vh = (CommentViewHolder) holder;
		vh.commentLine.setVisibility(View.VISIBLE);
		final SquareComment.SquareCommentInfo info = comments
				.get(position);
		// A NullPointerException from a missing level title is caught and printed. The level icon
		// is then cleared so a recycled holder shows no earlier icon.
		try {

			// getVIP maps the experience level id to a drawable. If the level title is null, the
			// catch below clears the icon.
			int vipImgId = info.getVIP(info.getUser_lv_title().getExp_lv_id());

			vh.levelIcon.setImageResource(vipImgId);
		} catch (NullPointerException e) {
			e.printStackTrace();
			vh.levelIcon.setImageDrawable(null);
		}
		int size = comments.size();
		final int userId = info.userid;
		// Decides whether the option text reads delete or report, and this flag is also passed to
		// onItemOptionClick.
		final boolean selfFlag = (currentUserId == userId) ? true : false;
		if (expandable) {
			vh.chooseIcon.setVisibility(View.VISIBLE);
			vh.chooseText.setVisibility(View.GONE);
			vh.chooseIcon.setImageResource(R.drawable.icon_expand);
		} else {
			vh.chooseIcon.setVisibility(View.GONE);
			vh.chooseText.setVisibility(View.VISIBLE);
			if (selfFlag) {
				// 删除
				vh.chooseText.setText(context.getResources().getString(
						R.string.bsDel));
			} else {
				vh.chooseText.setText(context.getResources().getString(
						R.string.square_report));
			}
		}
		// 判断评论是否需要高亮显示
		if (highlightId == info.id && highlightPending) {
			// The flag is cleared at once, so only the first row bound with that id after
			// setHighlightId flashes. A later rebind of the same row takes the else branch and
			// hides the highlight.
			highlightPending = false;
			vh.highlightLayout.setVisibility(View.VISIBLE);
			// A fresh animation is loaded for each highlight, so the fade-end listener below
			// always hides this holder's layout.
			final Animation animation = AnimationUtils.loadAnimation(context,
					R.anim.item_fadeout);
			// The timer and task are created only while null and are cleared once the fade starts,
			// so each later highlight schedules its own 1000 ms fade.
			if (highlightTimer == null) {
				highlightTimer = new Timer();
			}
			if (highlightTask == null) {
				highlightTask = new TimerTask() {

					// Runs on the Timer's background thread, so the view work is posted to the UI
					// thread. This requires context to be an Activity, otherwise the cast fails.
					@Override
					public void run() {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								vh.highlightLayout.startAnimation(animation);
								// Cancelling and clearing both fields lets the next highlight
								// create a new Timer and a new task.
								highlightTimer.cancel();
								highlightTimer = null;
								highlightTask = null;
							}
						});

					}
				};
				highlightTimer.schedule(highlightTask, 1000);
			}

			// Hides the highlight layout once the fade ends, so a recycled holder does not keep
			// showing the highlight.
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					vh.highlightLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
		} else {
			vh.highlightLayout.setVisibility(View.GONE);
		}
		// 绑定Item点击事件响应
		vh.chooseIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The expand icon and the option text report the same callback, and only one of
				// them is visible, depending on expandable.
				if (listener != null) {
					listener.onItemOptionClick(position, selfFlag, info.id,
							info);
				}
			}
		});
		vh.chooseText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemOptionClick(position, selfFlag, info.id,
							info);
				}
			}
		});
		vh.headerImg.setImageURI(Uri.parse(info.head));
		vh.headerImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping either the avatar or the name opens PersonalNewHomeActivity, with the
				// comment's userid in the "targetid" extra.
				Intent intent = new Intent(context,
						PersonalNewHomeActivity.class);
				intent.putExtra("targetid", info.userid);
				AppUtils.startActivity(context, PersonalNewHomeActivity.class,
						intent);
			}
		});
		vh.authorName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						PersonalNewHomeActivity.class);
				intent.putExtra("targetid", info.userid);
				AppUtils.startActivity(context, PersonalNewHomeActivity.class,
						intent);
			}
		});

		// A missing username becomes an empty string before it is formatted, so the name view
		// never receives null.
		String nickname = StringUtils.isEmpty(info.username) ? ""
				: info.username;
		vh.authorName.setText(StringUtils.formatText(nickname));


		// A non-empty auth URL shows the certification badge and also switches the name to the
		// certification color below.
		if (info.getUser_auth_url() != null
				&& !info.getUser_auth_url().equals("")) {
			vh.authorAvatar.setVisibility(View.VISIBLE);
			vh.authorAvatar.setImageURI(Uri.parse(info.getUser_auth_url()));
		} else {
			vh.authorAvatar.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(info.getUser_auth_url())) {
			vh.authorName.setTextColor(context.getResources().getColor(
					R.color.certification_color));

		} else {
			vh.authorName.setTextColor(context.getResources().getColor(
					R.color.update_txt_color));
		}
		// Truncation is measured on the formatted and trimmed name. With a medal shown, a
		// 10-character name becomes its first 6 characters plus "...". Without a medal the limit
		// is 8, so a 10-character name keeps 8.
		String str = vh.authorName.getText().toString().trim();
		int strLength = 0;
		if (!TextUtils.isEmpty(str)) {
			strLength = str.length();
		}
		if (info.getCur_medal_data() != null
				&& !TextUtils.isEmpty(info.getCur_medal_data().getFans_name())) {

			vh.medalLayout.setVisibility(View.VISIBLE);
			vh.circleText.setText(info.getCur_medal_data().getFans_name());
			vh.loveText.setText(info.getCur_medal_data().getCur_title() + "");
			if (strLength > 6) {
				str = str.substring(0, 6);
				vh.authorName.setText(str + "...");
			}

			// Tapping the medal hands the medal URL to MedalClickListener.
			vh.medalLayout.setOnClickListener(new MedalClickListener(context,
					info.getCur_medal_data().getMedal_url()));
		} else {
			vh.medalLayout.setVisibility(View.GONE);
			if (strLength > 8) {
				str = str.substring(0, 8);
				vh.authorName.setText(str + "...");
			}
		}

		// Empty content hides the text view, but the row itself stays tappable through
		// contentLayout.
		if (TextUtils.isEmpty(info.content)) {
			vh.commentText.setVisibility(View.GONE);
		} else {
			vh.commentText.setVisibility(View.VISIBLE);
			String comment = info.content;
			comment = StringUtils.formatText(comment);
			StringUtils.setText(context, comment, vh.commentText);
			// A tap on the text reports onContentClick with type 1, the same call the row, the
			// reply box and the all-replies link make.
			vh.commentText.setOnClickListener(new ReplyClickListener(position,
					info.floor_id, info.id, 1));
			vh.commentText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// The popup is created lazily and shared by all rows, and only its copy
					// listener is replaced on each long press.
					if (actionDialog == null) {
						actionDialog = new CopyPopup(context);
					}
					if (actionDialog != null) {
						actionDialog.showAtAnchor(view, context);
						actionDialog.setCopyListener(new CopyPopup.CopyListener() {
							@Override
							public void copyClick() {
								// Copies the raw content, not the text after formatText.
								AppUtils.copyToClipboard(context, info.content);
							}
						});
					}
					// Returning true consumes the long press, so the click listener does not also
					// fire.
					return true;
				}
			});
		}
		// 绑定本体点击响应
		vh.contentLayout.setOnClickListener(new ReplyClickListener(position,
				info.floor_id, info.id, 1));
		// 评论外框点击事件响应
		vh.commentContentLayout.setOnClickListener(new ReplyClickListener(
				position, info.floor_id, info.id, 1));
		// 响应全部回复点击事件
		vh.allReplyCountText.setOnClickListener(new ReplyClickListener(
				position, info.floor_id, info.id, 1));
		// 绑定楼层、评论时间数据
		vh.floorText.setText(StringUtils.isEmpty(info.getFloor()) ? "1楼"
				: info.floor_id + "楼");
		// creat_at is passed as-is to DateUtils.formatShortSeconds.
		vh.timeText.setText(DateUtils.formatShortSeconds(info.creat_at));
		vh.praiseText.setSelected(info.isPraise());
		vh.praiseText.setText(StringUtils.formatCount(info.support,
				decimalFormat));
		// 绑定活动日标识
		if (info.isActivte()) {
			vh.activeFlagIcon.setVisibility(View.VISIBLE);
			vh.activeFlagIcon.setImageResource(R.mipmap.icon_active_flag);
		} else {
			vh.activeFlagIcon.setVisibility(View.GONE);
		}
		// 绑定楼主标识
		if (info.isAuthor()) {
			vh.floorHostIcon.setVisibility(View.VISIBLE);
			vh.floorHostIcon.setImageResource(R.mipmap.icon_floor_host);
		} else {
			vh.floorHostIcon.setVisibility(View.GONE);
		}

		List<SquareComment.SquareCommentReply> replies = info.comment_reply;
		// 绑定点赞数据
		vh.praiseText
				.setText(info.support == 0 ? "赞" : StringUtils.formatCount(
						info.support, decimalFormat));
		// The praise label just set replaces the one above: a support count of 0 shows the word 赞
		// instead of a number. The selected state then comes from getIsPraise.
		vh.praiseText.setSelected(info.getIsPraise());
		vh.praiseText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the requested new state, 1 when not yet praised and 0 otherwise. The
				// count changes only when the host later calls updatePraiseState.
				if (listener != null) {
					listener.onPraiseClick(position, info.id,
							info.is_praise == 0 ? 1 : 0);
				}
			}
		});
		// 当回复信息为空时，取消绑定回复评论内容
		if (replies != null && replies.size() != 0) {
			// The all-replies link appears only when reply_count is above 2. For example, 5 shows
			// it and 2 hides it, whatever the number of replies attached.
			if (info.reply_count <= 2) {
				vh.allReplyCountText.setVisibility(View.GONE);
			} else {
				vh.allReplyCountText.setVisibility(View.VISIBLE);
			}
			vh.newLine.setVisibility(View.VISIBLE);
			// 生成引用回复数量文本
			String replyContentText = String.format(replyCountFormat,
					info.reply_count);
			// 绑定引用回复数量文本和响应事件
			vh.allReplyCountText.setText(Html.fromHtml(replyContentText));

			// 绑定回复评论
			vh.commentContentLayout.setVisibility(View.VISIBLE);
			// Clearing the old children first stops a recycled holder from piling up replies from
			// earlier comments.
			vh.commentContentLayout.removeAllViews();

			for (int i = 0; i < replies.size(); i++) {
				// Each reply gets its own TextView from approveSignLoader, and a tap on it reports
				// the parent comment's ids.
				TextView textView = approveSignLoader.getApproveContent(replies.get(i));
				vh.commentContentLayout.addView(textView);
				textView.setOnClickListener(new ReplyClickListener(position, info.floor_id, info.id, 1));
			}
		} else {
			vh.commentContentLayout.setVisibility(View.GONE);
			// The box is cleared even when it is hidden, so old reply views do not linger in a
			// recycled holder.
			vh.commentContentLayout.removeAllViews();

			vh.allReplyCountText.setVisibility(View.GONE);
			vh.newLine.setVisibility(View.GONE);
		}
		// Pictures are rebuilt on every bind, using the comment's own URL prefix.
		bindPictures(vh.commentImgLayout, info.comment_pic,
				info.comment_pic_head);
	}

	/**
	 * Arms the one-shot highlight. The host must rebind the matching row before the highlight can
	 * show.
	 */
	public void setHighlightId(int highlightId) {
		this.highlightId = highlightId;
		highlightPending = true;
	}

	/**
	 * Replaces the contents but keeps the same list object. None of the list mutators here call a
	 * notify method, so the caller must refresh the RecyclerView.
	 */
	public void setComments(List<SquareComment.SquareCommentInfo> comments) {
		this.comments.clear();
		this.comments.addAll(comments);
	}

	/**
	 * For each incoming comment, the first existing comment with the same id is removed, and then
	 * all incoming comments are appended in order. For example, [1,2,3] merged with [2,4] becomes
	 * [1,3,2,4].
	 */
	public void mergeComments(List<SquareComment.SquareCommentInfo> comments) {
		// 遍历评论集合，如果存在则删除原集合中的评论，同时增加新的评论
		for (int i = 0; i < comments.size(); i++) {
			for (int j = 0; j < this.comments.size(); j++) {
				if (this.comments.get(j).id == comments.get(i).id) {
					this.comments.remove(j);
					break;
				}
			}
		}
		this.comments.addAll(comments);
	}

	public void addComment(SquareComment.SquareCommentInfo comment) {
		this.comments.add(comment);
	}

	/**
	 * Adding at index 0 shifts every existing position by one, so positions captured by rows bound
	 * earlier no longer match the list until those rows are rebound.
	 */
	public void addCommentToTop(SquareComment.SquareCommentInfo comment) {
		this.comments.add(0, comment);
	}

	public List<SquareComment.SquareCommentInfo> getComments() {
		return this.comments;
	}

	public int getCommentCount() {
		return comments.size();
	}

	/**
	 * ArrayList.remove throws IndexOutOfBoundsException for a position outside 0..size-1.
	 */
	public void removeComment(int position) {
		comments.remove(position);
	}

	public void setCurrentUserId(int currentUserId) {
		this.currentUserId = currentUserId;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	/**
	 * When getIsPraise(tag) is true, support goes up by one, otherwise it goes down by one. That
	 * same result is then stored with setIs_praise.
	 */
	public void updatePraiseState(int tag, int position) {
		SquareComment.SquareCommentInfo commentInfo = comments
				.get(position);
		if (commentInfo.getIsPraise(tag)) {
			commentInfo.support++;
		} else {
			commentInfo.support--;
		}
		commentInfo.setIs_praise(commentInfo.getIsPraise(tag));
	}

	public void setListWidth(int listWidth) {
		this.listWidth = listWidth;
		// contentWidth is listWidth less the pixel value DensityUtils.dip2px returns for 66 dp.
		// Until this runs, both widths are 0.
		this.contentWidth = (int) (this.listWidth - DensityUtils.dip2px(
				context, 66.0F));
	}

	/**
	 * Must be set before a loaded picture is tapped, because the preview click calls
	 * transferee.apply directly.
	 */
	public void setTransferee(Transferee transferee) {
		this.transferee = transferee;
	}

	public void setCommentActionListener(CommentActionListener listener) {
		this.listener = listener;
	}

	private void renderText(String content, TextView textView) {
		StringUtils.setText(context, content, textView);
	}

	/**
	 * Builds one child view per picture, in list order. The index of each child matches its URL
	 * index, and getImageViews relies on that.
	 */
	private void bindPictures(final LinearLayout layout,
							  List<WorkPic> thumbUrls, String imgPrefix) {
		if (thumbUrls != null && thumbUrls.size() != 0) {
			layout.setVisibility(View.VISIBLE);
			layout.removeAllViews();
			final List<String> imgUrlsContent = buildContentThumbUrls(thumbUrls,
					imgPrefix);
			final List<String> imgUrlsList = buildListThumbUrls(thumbUrls,
					imgPrefix);
			for (int i = 0; i < imgUrlsContent.size(); i++) {
				final int index = i;
				WorkPic p = thumbUrls.get(index);
				View imgV = LayoutInflater.from(context).inflate(
						R.layout.item_card_detail_img, null, false);
				final ImageView imageView = (ImageView) imgV
						.findViewById(R.id.iv_card_detail);
				TextView tvIsGif = (TextView) imgV.findViewById(R.id.tv_isGif);
				//背景图
				ImageView bgimg = (ImageView) imgV.findViewById(R.id.bg_img);
				//高度计算规则
				int height = (int) ((double) contentWidth / (p.getW() == 0 ? contentWidth : p.getW()) * p.getH());
				imageView.getLayoutParams().height = height;
				bgimg.getLayoutParams().height = height;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				bgimg.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The GIF tag is decided from the content thumbnail URL.
				boolean sfGif = me.nereo.multi_image_selector.MediaMimeType.isGifPath(imgUrlsContent.get(i));
				if (sfGif) {
					tvIsGif.setVisibility(View.VISIBLE);
				} else {
					tvIsGif.setVisibility(View.GONE);
				}
				ImageLoader.getInstance().displayImage(imgUrlsContent.get(i), imageView,
						displayOptions, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String s, View view) {

							}

							@Override
							public void onLoadingFailed(String s,
												  View view, FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String s, View view,
													 Bitmap bitmap) {
								// The preview click is attached only after a successful load, so a
								// picture that fails to load is not tappable.
								showImagePreview(index, imageView, imgUrlsContent,
										imgUrlsList, layout);
							}

							@Override
							public void onLoadingCancelled(String s, View view) {

							}

						});
				layout.addView(imgV);
			}
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * 图片预览显示
	 *
	 * @param position
	 * @param imageView
	 * @param imgUrlsContent
	 * @param imgUrlsList
	 * @param layout
	 */
	private void showImagePreview(final int position, ImageView imageView,
								  final List<String> imgUrlsContent, final List<String> imgUrlsList,
								  final LinearLayout layout) {
		// Opens the viewer at the tapped index. The content-width thumbnails are used as the
		// thumbnail list, the list-width URLs as the source images, and this layout's ImageViews
		// as the origin views.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transferee.apply(
						TransferConfig.build()
								.setImageLoader(com.transferee.loader.UniversalImageLoader
										.with(AppUtils.getAppContext(context)))
								.setNowThumbnailIndex(position)
								.setThumbnailImageList(imgUrlsContent)
								.setSourceImageList(imgUrlsList)
								.setMissPlaceHolder(R.drawable.icon_circle_default_cover01)
								.setErrorPlaceHolder(R.drawable.icon_circle_default_cover01)
								.setOriginImageList(getImageViews(layout))
								.setProgressIndicator(new com.transferee.style.progress.ProgressPieIndicator()).setIndexIndicator(new com.transferee.style.index.NumberIndexIndicator())
								.setStartIndex(position).setJustLoadHitImage(true).create()).show();
			}
		});
	}

	/**
	 * 获取ImageView集合
	 */
	@NonNull
	protected List<ImageView> getImageViews(LinearLayout layout) {
		// Requires each child to be a RelativeLayout whose first child is the ImageView. Any other
		// structure throws ClassCastException.
		List<ImageView> originImgList = new ArrayList<>();

		for (int i = 0; i < layout.getChildCount(); i++) {
			originImgList.add((ImageView)((RelativeLayout)layout.getChildAt(i)).getChildAt(0));
		}
		return originImgList;
	}

	/**
	 * Shared by all rows. Both stay null while no fade is scheduled.
	 */
	private Timer highlightTimer;
	private TimerTask highlightTask;

	/**
	 * Builds the same URLs as buildContentThumbUrls but sized to the full listWidth. A missing
	 * width falls back to listWidth and a missing height to half of it. For example, listWidth
	 * 1080 with w=0 and h=0 gives 1080x540, and w 540 with h 720 gives 1080x1440.
	 */
	private List<String> buildListThumbUrls(List<WorkPic> thumbUrls, String imgPrefix) {
		List<String> imgs = new ArrayList<String>();
		picHeight = listWidth / 2;
		//高度计算规则
		for (int i = 0; i < thumbUrls.size(); i++) {
			int realPicHeight = thumbUrls.get(i).getH() == 0 ? (listWidth / 2) : thumbUrls.get(i).getH();
			int realPicWidth = thumbUrls.get(i).getW() == 0 ? listWidth : thumbUrls.get(i).getW();
			picHeight = (int) ((double) listWidth / realPicWidth * realPicHeight);
			// The thumbnail path is joined directly to imgPrefix, and ImageUrlUtils.buildThumbUrl
			// adds the target size.
			imgs.add(ImageUrlUtils.buildThumbUrl(imgPrefix + thumbUrls.get(i).getThumb(),listWidth, picHeight));
		}

		return imgs;
	}

	private List<String> buildContentThumbUrls(List<WorkPic> thumbUrls,
											   String imgPrefix) {
		List<String> imgs = new ArrayList<String>();
		// Same as buildListThumbUrls but at contentWidth. For example, contentWidth 900 with w=0
		// and h=0 gives 900x450.
		picHeight = contentWidth / 2;
		//高度计算规则
		for (int i = 0; i < thumbUrls.size(); i++) {
			int realPicHeight = thumbUrls.get(i).getH() == 0 ? (contentWidth / 2) : thumbUrls.get(i).getH();
			int realPicWidth = thumbUrls.get(i).getW() == 0 ? contentWidth : thumbUrls.get(i).getW();
			picHeight = (int) ((double) contentWidth / realPicWidth * realPicHeight);
			imgs.add(ImageUrlUtils.buildThumbUrl(imgPrefix + thumbUrls.get(i).getThumb(),contentWidth, picHeight));
		}
		return imgs;
	}

	/**
	 * Looks up every row view once. contentLayout and contentWrapper both use R.id.ll_content, so
	 * they refer to the same view.
	 */
	class CommentViewHolder extends RecyclerView.ViewHolder {

		public TextView timeText;
		public SimpleDraweeView headerImg;
		public SimpleDraweeView authorAvatar;
		public TextView authorName;
		public TextView chooseText;
		public ImageView chooseIcon;
		public ImageView levelIcon;
		public ImageView idCardIcon;
		public TextView commentText;
		public TextView floorText;
		public LinearLayout contentLayout;
		public RelativeLayout bottomBar;
		public View freeSpace;
		public LinearLayout contentWrapper;
		public View commentLine;
		public RelativeLayout highlightLayout;
		public LinearLayout commentContentLayout;
		public TextView allReplyCountText;
		public LinearLayout commentImgLayout;
		public View newLine;
		public TextView praiseText;
		public ImageView floorHostIcon;
		public ImageView activeFlagIcon;




		private LinearLayout medalLayout;
		private TextView circleText;
		private TextView loveText;


		public CommentViewHolder(View itemView) {
			super(itemView);
			newLine = itemView.findViewById(R.id.newLine);
			contentLayout = (LinearLayout) itemView.findViewById(R.id.ll_content);
			levelIcon = (ImageView) itemView.findViewById(R.id.iv_level);
			headerImg = (SimpleDraweeView) itemView
					.findViewById(R.id.square_hot_item_headerimg);
			authorName = (TextView) itemView
					.findViewById(R.id.square_hot_item_author);
			timeText = (TextView) itemView
					.findViewById(R.id.square_comment_time);
			chooseText = (TextView) itemView.findViewById(R.id.tv_choose);
			commentText = (TextView) itemView.findViewById(R.id.tv_comment);
			chooseIcon = (ImageView) itemView.findViewById(R.id.iv_choose);
			floorText = (TextView) itemView.findViewById(R.id.tv_floor);
			bottomBar = (RelativeLayout) itemView
					.findViewById(R.id.rl_item_comment_bottom);
			freeSpace = itemView.findViewById(R.id.comment_free_space);
			contentWrapper = (LinearLayout) itemView
					.findViewById(R.id.ll_content);
			commentLine = itemView.findViewById(R.id.comment_line);
			highlightLayout = (RelativeLayout) itemView
					.findViewById(R.id.rl_hiLight);
			authorAvatar = (SimpleDraweeView) itemView
					.findViewById(R.id.author_img);
			commentContentLayout = (LinearLayout) itemView
					.findViewById(R.id.ll_commentContent);
			allReplyCountText = (TextView) itemView
					.findViewById(R.id.tv_allReply_count);
			praiseText = (TextView) itemView
					.findViewById(R.id.tv_praise);
			idCardIcon = (ImageView) itemView
					.findViewById(R.id.user_idCard);
			activeFlagIcon = (ImageView) itemView
					.findViewById(R.id.iv_active_flag);
			floorHostIcon = (ImageView) itemView
					.findViewById(R.id.iv_floorHost);
			commentImgLayout = (LinearLayout) itemView
					.findViewById(R.id.ll_comment_img);


			// The medal layout and its two texts are shown only when the comment has a medal with
			// a non-empty fans name.
			medalLayout = (LinearLayout) itemView
					.findViewById(R.id.l_xunzhang);

			circleText = (TextView) itemView.findViewById(R.id.t_circle);
			loveText = (TextView) itemView.findViewById(R.id.t_love);

		}
	}

	/**
	 * 文字点击事件监听
	 *
	 */
	class ReplyClickListener implements View.OnClickListener {
		final private int position;
		final private int floorId;
		final private int commentId;
		final private int type;

		/**
		 * Captures the values at bind time. Every use in this adapter passes type 1.
		 */
		public ReplyClickListener(int position, int floorId, int commentId,
								  int type) {
			this.position = position;
			this.floorId = floorId;
			this.commentId = commentId;
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			// A tap before a listener is set is silently ignored.
			if (listener != null) {
				listener.onContentClick(position, floorId, commentId, type);
			}
		}
	}

	class FooterViewHolder extends RecyclerView.ViewHolder {

		public View footerView;
		public View stickView;
		public ProgressBar progressBar;
		public TextView messageView;

		/**
		 * stickView receives the bottomDistance height, and footerView is the area toggled for the
		 * empty hint.
		 */
		public FooterViewHolder(View itemView) {
			super(itemView);
			progressBar = (ProgressBar) itemView
					.findViewById(R.id.progressBar);

			messageView = (TextView) itemView
					.findViewById(R.id.tv_msg);
			footerView = (View) itemView
					.findViewById(R.id.footer);
			stickView = (View) itemView
					.findViewById(R.id.stickView);

		}
	}
}
