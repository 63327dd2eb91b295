/*
 * Feeds a list for a strip comic's detail page that shows one section at a time: a description
 * header, the chapter list, the comment list, an empty-comments tip, or a load-error tip. The int
 * state field picks the section, and getCount, getItemViewType and getView all branch on it.
 * lastState remembers the section seen by the previous getView call, so chapter and comment rows
 * are inflated fresh after a switch. Chapter rows combine chapter data with read-state lookups
 * from the app's API client and the user permission to show read marks, text colors and lock
 * badges. Comment rows wire praise requests, copy popups, delete and report tasks, and pass
 * outcomes back through listener interfaces the host sets. The setters only store values, and none
 * of them triggers a redraw.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.search.CategorySearchActivity;
import cn.qualelor.cartoon.ui.search.SearchResult;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.CircleTextProgressbar;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.facebook.drawee.view.SimpleDraweeView;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StripManDetailAdapter extends BaseAdapter {
	private Context context;
	/**
	 * These constants are used both as section states and as view types. States 0 to 2 map
	 * straight to view types. TYPE_ERROR (4) is only ever a state: getItemViewType folds every
	 * state other than 0, 1 and 2 into TYPE_TIP, so the error section is drawn with the tip
	 * layout.
	 */
	private int TYPE_HEADER = 0;
	private int TYPE_CHAPTER = 1;
	private int TYPE_COMMENT = 2;
	private int TYPE_TIP = 3;
	private int TYPE_ERROR = 4;
	/**
	 * Starts at -1, which never equals a section state, so the first chapter or comment row drawn
	 * always inflates a new layout.
	 */
	private int lastState = -1;
	/**
	 * Defaults to 0, so a new adapter shows the header section until setState is called.
	 */
	private int state;
	private CartoonBookDetailInfo detailInfo;
	private List<CartoonBookChapterInfo> chapters;
	private List<Comment> comments;
	private int bookId;
	private int userPermission;
	private OnItemClickListener itemClickListener;
	/**
	 * Empty by default. While it stays empty, the author-zone label keeps whatever text its layout
	 * gives it.
	 */
	private String authorName = "";
	private OnAuthorZoneListener authorZoneListener;
	private OnRetryListener retryListener;
	private OnCommentDeleteListener commentDeleteListener;
	private Display display;
	private DisplayMetrics displayMetrics;
	private String thumbBaseUrl;
	private PromptDialog promptDialog;
	/**
	 * A single copy popup shared by every comment row. It is created on the first long-press and
	 * reused after that.
	 */
	private CopyPopup commentDialog;
	private PublishCooldown delayTimer;

	/**
	 * Report reasons loaded once. The index of the chosen entry is what gets sent to
	 * ReportCommentTask.
	 */
	private String[] report_items;

	public StripManDetailAdapter(Context context, int bookId,
			List<CartoonBookChapterInfo> chapters) {
		this.context = context;
		this.chapters = chapters;
		this.bookId = bookId;

		display = AppUtils.getDisplay(context);
		displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		
		delayTimer=new PublishCooldown();
		delayTimer.setIntervalMillis(2000L);

		// One confirmation dialog is reused for every delete. Each tap on a delete button replaces
		// only its listener.
		promptDialog = new PromptDialog(context, true);
		promptDialog.setCancelText(R.string.no);
		promptDialog.setConfirmText(R.string.yes);
		promptDialog.setPromptText(R.string.del_comment_confirm);
		
		report_items =this.context.getResources().getStringArray(R.array.report_comment);
	}

	public void setItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setAuthorName(String name) {
		this.authorName = name;
	}

	public void setAuthorZoneListener(OnAuthorZoneListener listener) {
		this.authorZoneListener = listener;
	}

	public void setRetryListener(OnRetryListener listener) {
		this.retryListener = listener;
	}

	public void setCommentDeleteListener(OnCommentDeleteListener listener) {
		this.commentDeleteListener = listener;
	}

	/**
	 * Stores the section only. The caller must refresh the list for the change to show.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return this.state;
	}

	public CartoonBookDetailInfo getDetailInfo() {
		return detailInfo;
	}

	public void setDetailInfo(CartoonBookDetailInfo detailInfo) {
		this.detailInfo = detailInfo;
	}

	public List<Comment> getComments() {
		return comments;
	}

	/**
	 * Keeps the caller's list itself rather than a copy. A successful delete removes from this
	 * same list, so the caller's reference sees the removal.
	 */
	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	public void setThumbBaseUrl(String thumbBaseUrl) {
		this.thumbBaseUrl = thumbBaseUrl;
	}

	public void setChapters(List<CartoonBookChapterInfo> chapters) {
		this.chapters = chapters;
	}

	public void setUserPermission(int userPermission) {
		this.userPermission = userPermission;
	}

	@Override
	public int getCount() {
		// Chapter and comment states read their lists directly, so chapters, or comments, must be
		// set before state becomes TYPE_CHAPTER or TYPE_COMMENT. The header, tip and error states
		// each show one row.
		int count = 1;
		if (state == TYPE_HEADER) {
			count = 1;
		} else if (state == TYPE_CHAPTER) {
			count = chapters.size();
		} else if (state == TYPE_COMMENT) {
			count = comments.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Reads from chapters whatever the current state is. It returns null only when that list
		// is empty.
		if (chapters.size() == 0) {
			return null;
		}
		return chapters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Four view types, 0 to 3, matching the values getItemViewType can return.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row in a section shares one type. For example, state 4 (error) yields TYPE_TIP, so
		// it reuses tip rows.
		return state == TYPE_HEADER ? TYPE_HEADER
				: state == TYPE_CHAPTER ? TYPE_CHAPTER
						: state == TYPE_COMMENT ? TYPE_COMMENT : TYPE_TIP;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// getView first obtains or creates the holder for the row's type, then binds data
		// according to state. Only the holder for the current type is non-null.
		HeaderViewHolder headerHolder = null;
		ChapterViewHolder holder = null;
		CommentViewHolder commentHolder = null;
		TipViewHolder tipViewHolder = null;
		// Header and tip rows reuse convertView whenever it is present, whatever section drew it
		// last.
		if (getItemViewType(position) == TYPE_HEADER) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.strip_man_detail_des_layout, null);
				headerHolder = new HeaderViewHolder(convertView);
				convertView.setTag(headerHolder);
			} else {
				headerHolder = (HeaderViewHolder) convertView.getTag();
			}
			lastState = state;

		} else if (getItemViewType(position) == TYPE_CHAPTER) {
			// When the section differs from the one seen on the previous call, convertView is
			// ignored and a new chapter layout is inflated. A view left over from the previous
			// section is therefore never cast to ChapterViewHolder through its tag.
			if (lastState == state) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.strip_man_chapter_item, null);
					holder = new ChapterViewHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (ChapterViewHolder) convertView.getTag();
				}
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.strip_man_chapter_item, null);
				holder = new ChapterViewHolder(convertView);
				convertView.setTag(holder);
			}
			lastState = state;

		} else if (getItemViewType(position) == TYPE_COMMENT) {
			// Same rule as for chapter rows: after a section switch the comment layout is always
			// inflated fresh instead of reusing convertView.
			if (lastState == state) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.strip_man_comment_item, null);
					commentHolder = new CommentViewHolder(convertView);
					convertView.setTag(commentHolder);
				} else {
					commentHolder = (CommentViewHolder) convertView.getTag();
				}
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.strip_man_comment_item, null);
				commentHolder = new CommentViewHolder(convertView);
				convertView.setTag(commentHolder);
			}
			lastState = state;

		} else if (getItemViewType(position) == TYPE_TIP) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.strip_man_comment_tip_layout, null);
				tipViewHolder = new TipViewHolder(convertView);
				convertView.setTag(tipViewHolder);
			} else {
				tipViewHolder = (TipViewHolder) convertView.getTag();
			}
			lastState = state;

		}

		// In the header state with no detailInfo yet, the row is returned with whatever its views
		// already held.
		if (state == TYPE_HEADER) {
			// The book's description, update flag and first two labels.
			if (detailInfo != null) {
				headerHolder.descriptionText.setText(detailInfo.getDecription());
				headerHolder.updateFlagText.setText(detailInfo.getGx_TypeText());
				List<BookLabel> labels = detailInfo.getBookLabel();
				// Labels are guarded by size. A book with one label fills label1 and blanks
				// label2, and one with none blanks both.
				headerHolder.label1Text.setText(labels.size() > 0 ? labels.get(0).mLabelName : "");
				headerHolder.label2Text.setText(labels.size() > 1 ? labels.get(1).mLabelName : "");
			}
		} else if (state == TYPE_CHAPTER) {
			final CartoonBookChapterInfo info = chapters.get(position);

			// The thumb path is stored in the image's tag, so a recycled row already showing the
			// same thumb is not reloaded.
			if (!StringUtils.isEmpty(chapters.get(position).getThumb())) {
				if (!chapters.get(position).getThumb()
						.equals(holder.coverImage.getTag())) {
					// Builds the image URL as thumbBaseUrl plus the chapter's thumb, then passes
					// it through CartoonHelper.insertPathSuffix with "_s".
					Uri uri = Uri.parse(CartoonHelper
							.insertPathSuffix(thumbBaseUrl + info.getThumb(),
									"_s"));
					holder.coverImage.setImageURI(uri);
					holder.coverImage.setTag(chapters.get(position).getThumb());
				}
			} else {
				// With no thumb, shows a bundled drawable through a res-scheme URI. Setting the
				// tag to "" makes sure any later non-empty thumb differs and gets loaded.
				Uri uri = new Uri.Builder().scheme("res")
						.path(String.valueOf(R.drawable.icon_cover_home01))
						.build();
				if (uri != null) {
					holder.coverImage.setImageURI(uri);
					holder.coverImage.setTag("");
				}
			}

			// Counts above 99999 are shown as whole units of ten thousand, and counts above
			// 99999999 as whole units of a hundred million, using integer division. For example,
			// 123456 becomes "12万", 250000000 becomes "2亿", and 99999 stays "99999".
			String comment_number = "";
			if (info.getComment_nums() > 99999 && info.getComment_nums() <= 99999999) {
				comment_number = (info.getComment_nums() / 10000) + "万";
			} else if (info.getComment_nums() > 99999999) {
				comment_number = (info.getComment_nums() / 10000 / 10000)
						+ "亿";
			} else {
				comment_number = info.getComment_nums() + "";
			}
			// The click listener is set again on every bind, so it captures this row's current
			// position rather than the one the recycled view first held.
			holder.processLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(position);
					}
				}
			});
			holder.commentNumCheck.setText(comment_number);
			holder.bookNameText.setText(info.getName());
			holder.updateTimeText.setText(info.getTime());

			AppContext appContext = AppUtils.getAppContext(context);
			// The read mark shows only on the chapter whose cid matches the user's last read state
			// for this book. A cid of -1 means no last read, so no row is marked.
			CartoonBookReadStateInfo lastReadState = appContext.getApiClient()
					.getLastReadState(appContext.getUserId(), bookId);
			if (lastReadState.getCid() != -1
					&& lastReadState.getCid() == info.getCid()) {
				holder.marksImage.setVisibility(View.VISIBLE);
			} else {
				holder.marksImage.setVisibility(View.GONE);
			}
			if (info.isNotSelect()) {
				holder.downloadText.setVisibility(View.VISIBLE);
			} else {
				holder.downloadText.setVisibility(View.GONE);
			}
			CartoonBookReadStateInfo chapterInfo = appContext.getApiClient()
					.getChapterReadState(bookId, info.getCid());
			// Chapters with no read state (null or cid -1) get the unread title and time colors.
			// Read chapters use comment_txt_color for both.
			if (chapterInfo == null || chapterInfo.getCid() == -1) {
				holder.bookNameText.setTextColor(context.getResources()
						.getColor(R.color.update_txt_color));
				holder.updateTimeText.setTextColor(context.getResources()
						.getColor(R.color.author_txt_color));
			} else {
				holder.bookNameText.setTextColor(context.getResources()
						.getColor(R.color.comment_txt_color));
				holder.updateTimeText.setTextColor(context.getResources()
						.getColor(R.color.comment_txt_color));
			}

			// Each lock type sets every badge view it depends on, because recycled rows may still
			// carry the visibility set by another lock type.
			if (info.getLock_type() == LockType.FREE) {
				holder.lockLayout.setVisibility(View.GONE);
				holder.lockImage.setVisibility(View.GONE);
				holder.coverShadowImage.setVisibility(View.GONE);
				holder.freeText.setVisibility(View.GONE);
			} else if (info.getLock_type() == LockType.PROGRESS) {
				// When userPermission equals LockType.PAID, progress-locked chapters drop the lock
				// and shadow and show freeText instead.
				if (this.userPermission == LockType.PAID) {
					holder.lockLayout.setVisibility(View.GONE);
					holder.coverShadowImage.setVisibility(View.GONE);
					holder.freeText.setVisibility(View.VISIBLE);
				} else {
					holder.lockLayout.setVisibility(View.VISIBLE);
					holder.lockImage.setVisibility(View.VISIBLE);
					holder.lockProgress.setVisibility(View.VISIBLE);
					holder.freeText.setVisibility(View.GONE);
					// A schedule of 100 shows the closed lock icon with no progress ring and no
					// shadow. Any other value shows the open icon, the schedule as a count-type
					// progress, and a cover shadow at 0.38 alpha.
					if (info.getUnlock_schedule() == 100) {
						holder.lockImage
								.setImageResource(R.drawable.iv_strip_lock_white);
						holder.lockProgress.setVisibility(View.GONE);
						holder.coverShadowImage.setVisibility(View.GONE);
					} else {
						holder.lockImage
								.setImageResource(R.drawable.iv_strip_unlock_white);
						holder.lockProgress
								.setProgressType(CircleTextProgressbar.ProgressType.COUNT);
						holder.lockProgress.setProgress(info
								.getUnlock_schedule());
						holder.coverShadowImage.setVisibility(View.VISIBLE);
						holder.coverShadowImage.setAlpha(0.38f);
					}
				}
			} else if (info.getLock_type() == LockType.PAID) {
				// PAID chapters hide the lock layout and cover shadow and show freeText, whatever
				// userPermission is.
				holder.coverShadowImage.setVisibility(View.GONE);

				holder.freeText.setVisibility(View.VISIBLE);
				holder.lockLayout.setVisibility(View.GONE);
			} else if (info.getLock_type() == LockType.VIP) {
				// VIP chapters follow the same permission rule as progress-locked ones, but when
				// still locked they show only the closed lock icon, with no progress ring and no
				// shadow.
				if (this.userPermission == LockType.PAID) {
					holder.lockLayout.setVisibility(View.GONE);
					holder.coverShadowImage.setVisibility(View.GONE);
					holder.freeText.setVisibility(View.VISIBLE);
				} else {
					holder.lockLayout.setVisibility(View.VISIBLE);
					holder.lockImage.setVisibility(View.VISIBLE);
					holder.lockProgress.setVisibility(View.GONE);
					holder.coverShadowImage.setVisibility(View.GONE);
					holder.freeText.setVisibility(View.GONE);
					holder.lockImage
							.setImageResource(R.drawable.iv_strip_lock_white);
				}
			}

		} else if (state == TYPE_COMMENT) {
			final Comment comment = comments.get(position);
			// Each comment carries its own cooldown, so the delete throttle is kept per comment
			// rather than per adapter.
			final PublishCooldown cooldown = comment.getCooldown();
			String comment_number = null;
			// Same whole-unit formatting as the chapter comment counts: for example, 150000
			// becomes "15万".
			if (comment.getCommentNum() > 99999 && comment.getCommentNum() <= 99999999) {
				comment_number = (comment.getCommentNum() / 10000) + "万";
			} else if (comment.getCommentNum() > 99999999) {
				comment_number = (comment.getCommentNum() / 10000 / 10000)
						+ "亿";
			} else {
				comment_number = comment.getCommentNum() + "";
			}

			commentHolder.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(position);
					}
				}
			});

			commentHolder.avatarImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context,
							PersonalNewHomeActivity.class);
					intent.putExtra("targetid", comment.getUserId());
					AppUtils.startActivity(context,
							PersonalNewHomeActivity.class, intent);
				}
			});
			commentHolder.fromCommentText.setText("来自" + comment.getFromName());
			// Author comments show the author strip and hide the underline and praise area. The
			// reply block appears only when relayId is non-zero.
			if (comment.isAuthorComment()) {
				commentHolder.authorCommentLine.setVisibility(View.VISIBLE);
				commentHolder.underLine.setVisibility(View.GONE);
				commentHolder.praiseLayout.setVisibility(View.GONE);
				if (comment.getRelayId() != 0) {
					commentHolder.editLayout.setVisibility(View.GONE);
					commentHolder.commentReplyLayout.setVisibility(View.VISIBLE);
					// The reply preview reads "relayName:relayText", with emoji replaced before
					// the gif text view renders it.
					String relayText = comment.getRelayName() + ":"
							+ comment.getRelayText();
					commentHolder.relayContentText
							.insertGif(StringUtils.replaceEmoji(relayText));

					// Only a TiaomanNewDetailActivity host takes the cleanup listener.
					final CommentViewHolder relayHolder = commentHolder;
					if (context instanceof TiaomanNewDetailActivity) ((TiaomanNewDetailActivity) context)
							.setCleanupListener(new TiaomanNewDetailActivity.CleanupListener() {
								@Override
								public void cleanup() {
									relayHolder.relayContentText.destroy();
								}
							});

					// The reply count goes through formatCount, which gives one decimal place
					// (12345 shows as "1.2万"). The main comment count uses whole units instead.
					commentHolder.redCommentNumText.setText(formatCount(comment
							.getRelayCount()) + "");

					commentHolder.relayContentText.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
		                    if (itemClickListener != null){
		                        itemClickListener.onItemClick(position);
		                    }
							
						}
					});
					commentHolder.relayContentText
							.setOnLongClickListener(new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									// Long-pressing the reply text opens the shared popup. The
									// copy listener is set again each time, so the copy button
									// copies this row's reply text and not an earlier row's.
									if (commentDialog == null) {
										commentDialog = new CopyPopup(context);
									}

									if (commentDialog != null) {
										commentDialog.showAtAnchor(v, context);
										commentDialog
												.setCopyListener(new CopyPopup.CopyListener() {
													@Override
													public void copyClick() {
														AppUtils.copyToClipboard(
																context,
																comment.getRelayText());
													}
												});
									}
									return true;
								}
							});
				} else {
					// An author comment without a reply hides the reply block and shows the edit
					// area.
					commentHolder.commentReplyLayout.setVisibility(View.GONE);
					commentHolder.editLayout.setVisibility(View.VISIBLE);
				}

			} else {
				// Non-author rows turn back on every view the author branch may have hidden, since
				// a recycled row may have last shown an author comment.
				commentHolder.authorCommentLine.setVisibility(View.GONE);
				commentHolder.underLine.setVisibility(View.VISIBLE);
				commentHolder.commentReplyLayout.setVisibility(View.GONE);
				commentHolder.commentNumText.setVisibility(View.VISIBLE);
				commentHolder.praiseLayout.setVisibility(View.VISIBLE);
				commentHolder.editLayout.setVisibility(View.VISIBLE);
			}
			final Comment fcomment = comment;
			// The avatar is loaded from headUrl each bind, with no tag check like the one chapter
			// covers use.
			Uri uri = Uri.parse(comment.getHeadUrl());
			commentHolder.avatarImage.setImageURI(uri);
			commentHolder.praiseNumText.setText(fcomment.getPraiseCount() + "");

			// Only praise state 1 shows the praised icon. Any other value shows the plain one.
			if (fcomment.getPraiseState() == 1) {
				commentHolder.praiseImage.setImageDrawable(context
						.getResources().getDrawable(
								R.mipmap.iv_circle_detail_item_praised));
			} else {
				commentHolder.praiseImage.setImageDrawable(context
						.getResources().getDrawable(
								R.mipmap.iv_circle_detail_item_praise));
			}

			// The sticky label shows when stickyCount is above zero.
			if (comment.getStickyCount() > 0) {
				commentHolder.stickyText.setVisibility(View.VISIBLE);
			} else {
				commentHolder.stickyText.setVisibility(View.GONE);
			}
			if (!StringUtils.isEmpty(comment.getUserLevelTag())) {
			}
			commentHolder.userLevelImage.setImageResource(comment
					.getLevelResId());
			commentHolder.nameText.setText(StringUtils.replaceEmoji(comment
					.getName()));
			String time = CartoonHelper.formatTimestamp(comment.getTime());
			commentHolder.timeText.setText(time);
			commentHolder.contentText.insertGif(StringUtils.replaceEmoji(comment
					.getContent()));

			// As for the relay text: only a TiaomanNewDetailActivity host takes the listener.
			final CommentViewHolder contentHolder = commentHolder;
			if (context instanceof TiaomanNewDetailActivity) ((TiaomanNewDetailActivity) context)
					.setCleanupListener(new TiaomanNewDetailActivity.CleanupListener() {
						@Override
						public void cleanup() {
							contentHolder.contentText.destroy();
						}
					});
		    commentHolder.contentText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
                    if (itemClickListener != null){
                        itemClickListener.onItemClick(position);
                    }
				}
			});
			commentHolder.contentText
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							if (commentDialog == null) {
								commentDialog = new CopyPopup(context);
							}

							if (commentDialog != null) {
								commentDialog.showAtAnchor(v, context);
								commentDialog
										.setCopyListener(new CopyPopup.CopyListener() {
											@Override
											public void copyClick() {
												AppUtils.copyToClipboard(
														context,
														comment.getContent());
											}
										});
							}
							return true;
						}
					});
			// An author type of 2 shows the pen drawable. Otherwise the author avatar URL is
			// loaded only when it is non-null.
			if (comment.getAuthorType() == 2) {
				commentHolder.authorImage.setImageResource(R.drawable.author_pen);
			} else {
				if (comment.getAuthorAvatarUrl() != null) {
					commentHolder.authorImage.setImageURI(Uri
							.parse(comment.getAuthorAvatarUrl()));

				}
			}
			commentHolder.commentNumText.setText(comment_number + "");
			// With no source name, the chapter text is cleared, so a recycled row does not keep
			// the previous comment's source.
			if (!StringUtils.isEmpty(comment.getFromName())) {
				commentHolder.chapterText.setText("来自" + comment.getFromName());
			} else {
				commentHolder.chapterText.setText("");
			}
			if (!StringUtils.isEmpty(authorName)) {
				commentHolder.enterAuthorComment.setText("进入作者专区(" + authorName
						+ ") >>");
			}
			commentHolder.enterAuthorComment
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (authorZoneListener != null) {
								authorZoneListener.onAuthorZoneClick();
							}
						}
					});

			// Tapping praise sends a login-gated, network-gated POST that toggles this comment's
			// praise.
			commentHolder.praiseLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (!AppUtils.getAppContext(context).isUserLogged()) {
						AppUtils.startActivity(context, LoginUI.class);
					} else {
						// This local state shadows the adapter's section field. It holds only the
						// praise type to send: 1 when the comment is not yet praised (state 0),
						// otherwise 0.
						int state = 0;
						if (comment.getPraiseState() == 0) {
							state = 1;
						} else {
							state = 0;
						}
						int uid = AppUtils.getAppContext(context).getUserId();
						// With no network, the user gets a two-second toast and no request is
						// made.
						if (!AppUtils.getAppContext(context).isNetworkConnected()) {
							AppUtils.showToast(context, "网络连接失败，请检查设置",
									2000);
						} else {

							final int stateFinal = state;
							HttpRequest2 httpRequest = new HttpRequest2(
									context, null,
									new HttpRequest2.SuccessCallback() {

										@Override
										public void onSuccess(Object obj) {
											// The praise state is flipped before the reply is
											// parsed. A reply without data.support still changes
											// the state, but the list is redrawn only when support
											// is present.
											if (stateFinal == 1) {
												comment.setPraiseState(1);
											} else {
												comment.setPraiseState(0);
											}
											String responses = (String) obj;
											try {

												JSONObject jsonObject = new JSONObject(
														responses);
												JSONObject dataObject = null;

												// The new total is read from data.support, stored on
												// the comment, and shown on the next redraw.
												if (jsonObject.has("data")) {
													dataObject = jsonObject
															.getJSONObject("data");
													if (dataObject
															.has("support")) {
														int praiseNum = dataObject
																.getInt("support");
														comment.setPraiseNum(praiseNum);
														StripManDetailAdapter.this
																.notifyDataSetChanged();
													}
												}

											} catch (JSONException e) {
												e.printStackTrace();
											}

										}

									});

							httpRequest.onError(new HttpRequest2.ErrorCallback() {

								@Override
								public void onError(HttpResponse error) {

								}
							});
							// Sends userid, commentid and type (1 to praise, 0 to remove) as a
							// POST to COMMENT_SUPPORT.
							httpRequest.setUrl(ApiUrls.COMMENT_SUPPORT);
							httpRequest.addParam("userid", Integer.valueOf(uid));
							httpRequest.addParam("commentid",
									Integer.valueOf(comment.getCommentId()));
							httpRequest.addParam("type", Integer.valueOf(state));
							httpRequest.setPost(true);
							httpRequest.execute();

						}
					}

				}
			});

			final AppContext appContext = AppUtils.getAppContext(context);
			// 判断评论为本人->显示删除按钮 否则 显示举报按钮
			if (appContext.getUserId() == comment.getUserId()) {
				commentHolder.deleteView.setVisibility(View.VISIBLE);
				commentHolder.reportView.setVisibility(View.GONE);
				commentHolder.deleteView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Both this comment's cooldown and a logged-in user are required before
						// the confirm dialog appears.
						if (cooldown.tryProceed(context) && appContext.isUserLogged()) {
                            // The shared dialog's listener is replaced here, so confirming deletes
                            // the comment from the most recently tapped row.
                            promptDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

                                @Override
                                public void dismiss(PromptDialog dialog) {

                                }

                                @Override
                                public void createDialog(PromptDialog dialog) {

                                }

                                @Override
                                public void confirm(PromptDialog dialog) {
                                    CommentDeleteTask task = new CommentDeleteTask(
                                            context,
                                            appContext.getUserId(), comment
                                            .getCommentId(),
                                            new CommentDeleteTask.Callback() {

                                                @Override
                                                public void success(int userId,
                                                        int commentId, boolean hasReply) {

                                                    // The comment object is removed from the same list
                                                    // the adapter renders. The listener then gets the
                                                    // user id and comment id returned by the task, and
                                                    // only after that is the list redrawn.
                                                    comments.remove(comment);
                                                    if (commentDeleteListener != null) {
                                                        commentDeleteListener
                                                                .onCommentDeleted(
                                                                        userId,
                                                                        commentId);
                                                    }
                                                    StripManDetailAdapter.this
                                                            .notifyDataSetChanged();

                                                }
                                            });

                                    task.setMode(0);
                                    task.start();
                                }

                                @Override
                                public void cancel(PromptDialog dialog) {

                                }
                            });
                            promptDialog.show();
                        }
					}
				});

			} else {
				// Comments by other users show the report button in place of delete.
				commentHolder.deleteView.setVisibility(View.GONE);

				commentHolder.reportView.setVisibility(View.VISIBLE);

				commentHolder.reportView
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								// Reporting happens only when AppUtils.isReportAllowed returns
								// true. Otherwise the tap does nothing.
								if (AppUtils.isReportAllowed(context)) {
									// This local dialog shadows the delete-confirm field of the
									// same name. It lists report_items with -1 passed as the
									// initial choice.
									PromptSelectTextDialog promptDialog = new PromptSelectTextDialog(
											context, -1, report_items,
											new PromptSelectTextDialog.OnPromptSelectDialogListener() {

												@Override
												public void back() {

												}

												@Override
												public void autoChangeSelected(
														int index) {
													// Picking a reason sends the report right away,
													// using the chosen index from report_items as the
													// reason.
													ReportCommentTask task = new ReportCommentTask(
															context, appContext
																	.getUserId(),
															comment.getCommentId(),
															index);
													task.setMode(0);
													task.start2();
												}
											});
									promptDialog.setTitleTxt(R.string.report_title);
									promptDialog.show();
								}
							}
						});
			}

		} else if (state == TYPE_ERROR) {
			// Error section: tapping the image calls retryListener, if one is set.
			tipViewHolder.tipImage.setImageResource(R.drawable.fail_img);
			tipViewHolder.tipText.setText("请点击图片重新进行加载");
			tipViewHolder.tipImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (retryListener != null) {
						retryListener.onRetry();
					}
				}
			});

		} else if (state == TYPE_TIP) {
			// Empty-comments section: shows only an image and a hint, with no click handler.
			tipViewHolder.tipImage.setImageResource(R.drawable.no_comment_img);
			tipViewHolder.tipText.setText("这里空空的，快去组成评论吧");
		}
		return convertView;
	}

	/**
	 * Formats a count as plain digits, or in units of ten thousand with one decimal place, rounded
	 * half up.
	 */
	private String formatCount(int count) {
		String counString = "";

		if (count > 9999) {
			// The float is turned into its decimal string before BigDecimal parses it, so rounding
			// works on the printed digits. For example, 15678 gives 1.5678, which rounds to 1.6
			// and is shown as "1.6万". A count of 9999 is returned as "9999".
			String countStr = String.valueOf(((float) count / 10000));
			BigDecimal bigDecimal = new BigDecimal(countStr);
			float countFloat = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			counString = String.valueOf(countFloat) + "万";
		} else if (count > 99999999) {
			String countStr = String.valueOf(((float) count / 100000000));
			BigDecimal bigDecimal = new BigDecimal(countStr);
			float countFloat = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			counString = String.valueOf(countFloat) + "亿";
		} else {
			counString = String.valueOf(count);
		}

		return counString;
	}

	/**
	 * Records a tracking event keyed by a map, then opens CategorySearchActivity with the keyword,
	 * clicked flag, label and category from searchParams. close is passed through to
	 * AppUtils.startActivity.
	 */
	private void openCategorySearch(FragmentActivity activity,
			SearchResult.SearchParams searchParams, boolean close) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("条漫主页_作品标签按钮", "条漫主页_作品标签按钮");
		EventTracker.trackEvent(activity, hashMap,
				"event_verticalcomic_home_label_pv",
				"event_verticalcomic_home_label_uv", 235);
		Intent intent = new Intent(activity, CategorySearchActivity.class);
		intent.putExtra("text", searchParams.keyword);
		intent.putExtra("click", searchParams.clicked);
		intent.putExtra("label", searchParams.label);
		intent.putExtra("category", searchParams.category);
		AppUtils.startActivity(activity, CategorySearchActivity.class, intent,
				close);
	}

	/**
	 * Holders look up their child views once per inflated layout and are stored in the row's tag
	 * for reuse.
	 */
	public class HeaderViewHolder {
		public TextView label1Text;
		public TextView label2Text;
		public TextView descriptionText;
		public TextView updateFlagText;

		public HeaderViewHolder(View view) {
			label1Text = (TextView) view.findViewById(R.id.lable1);
			label2Text = (TextView) view.findViewById(R.id.lable2);
			updateFlagText = (TextView) view.findViewById(R.id.update_flag);
			descriptionText = (TextView) view.findViewById(R.id.des_txt);
		}
	}

	/**
	 * The cover's tag, set in getView, holds the thumb path currently shown, so rebinding can skip
	 * a reload.
	 */
	public class ChapterViewHolder {
		public SimpleDraweeView coverImage;
		public TextView bookNameText;
		public TextView updateTimeText;
		public TextView downloadText;
		public ImageView marksImage;
		public RelativeLayout processLayout;
		public SimpleDraweeView coverShadowImage;
		public CheckedTextView commentNumCheck;
		public RelativeLayout lockLayout;
		public CircleTextProgressbar lockProgress;
		TextView freeText;
		ImageView lockImage;

		public ChapterViewHolder(View view) {
			commentNumCheck = (CheckedTextView) view
					.findViewById(R.id.comment_num);
			coverImage = (SimpleDraweeView) view.findViewById(R.id.iv_cover);
			bookNameText = (TextView) view.findViewById(R.id.tv_bookname);
			updateTimeText = (TextView) view
					.findViewById(R.id.tv_update_time);
			downloadText = (TextView) view.findViewById(R.id.tv_download);
			marksImage = (ImageView) view.findViewById(R.id.marks_img);
			processLayout = (RelativeLayout) view
					.findViewById(R.id.ll_process);
			coverShadowImage = (SimpleDraweeView) view.findViewById(R.id.iv_cover_yinying);
			freeText = (TextView) view.findViewById(R.id.tv_xianmian);
			lockImage = (ImageView) view.findViewById(R.id.iv_tiaoman_lock);
			lockProgress = (CircleTextProgressbar) view
					.findViewById(R.id.strip_lock_pb);
			lockLayout = (RelativeLayout) view.findViewById(R.id.rl_strip_lock);

		}
	}

	public class CommentViewHolder {
		public SimpleDraweeView avatarImage;
		public TextView nameText;
		public TextView timeText;
		public GifTextView contentText;
		public TextView commentNumText;
		public View editLayout;
		public View deleteView;
		public View reportView;

		private TextView chiefText;
		private ImageView userLevelImage;
		private TextView underLine;
		private LinearLayout layout;
		public View commentLayout;
		private RelativeLayout authorCommentLine;
		private TextView enterAuthorComment;
		private TextView chapterText;
		private TextView stickyText;

		private LinearLayout commentReplyLayout;
		private TextView fromText;
		private TextView redCommentNumText;
		private GifTextView relayContentText;

		private SimpleDraweeView authorImage;
		private TextView fromCommentText;

		private RelativeLayout praiseLayout;
		private ImageView praiseImage;
		private TextView praiseNumText;

		/**
		 * Every field is looked up once when the holder is built. getView then only sets content
		 * and visibility on these views.
		 */
		public CommentViewHolder(View view) {
			layout = (LinearLayout) view.findViewById(R.id.layout);
			avatarImage = (SimpleDraweeView) view
					.findViewById(R.id.head_comment_img);
			commentLayout = view.findViewById(R.id.comment_layout);
			nameText = (TextView) view.findViewById(R.id.name_comment_txt);
			timeText = (TextView) view.findViewById(R.id.time_comment_txt);
			contentText = (GifTextView) view.findViewById(R.id.comment_txt);
			commentNumText = (TextView) view.findViewById(R.id.comment_num_txt);
			editLayout = view.findViewById(R.id.edit_layout);
			deleteView = view.findViewById(R.id.delete_comment);
			reportView = view.findViewById(R.id.report_comment);
			stickyText = (TextView) view.findViewById(R.id.sticky_txt);
			chiefText = (TextView) view.findViewById(R.id.chief_txt);
			userLevelImage = (ImageView) view.findViewById(R.id.user_level);
			authorCommentLine = (RelativeLayout) view
					.findViewById(R.id.author_comment_line);
			underLine = (TextView) view.findViewById(R.id.under_line);
			enterAuthorComment = (TextView) view
					.findViewById(R.id.enter_author_comment);
			chapterText = (TextView) view.findViewById(R.id.chapter_txt);

			relayContentText = (GifTextView) view.findViewById(R.id.relay_comment_txt);
			redCommentNumText = (TextView) view
					.findViewById(R.id.red_comment_num_txt);
			fromText = (TextView) view.findViewById(R.id.from_txt);
			commentReplyLayout = (LinearLayout) view
					.findViewById(R.id.commentreply);
			
			praiseLayout=(RelativeLayout) view.findViewById(R.id.praise_layout);
			praiseImage=(ImageView) view.findViewById(R.id.praise_pic);
			praiseNumText=(TextView) view.findViewById(R.id.praise_num_txt);
			
            authorImage=(SimpleDraweeView) view.findViewById(R.id.author_img);	
            fromCommentText=(TextView) view.findViewById(R.id.from_comment_txt);
		}
	}

	/**
	 * Used for both the empty-comments tip and the load-error section.
	 */
	public class TipViewHolder {
		public ImageView tipImage;
		public TextView tipText;

		public TipViewHolder(View view) {
			tipText = (TextView) view.findViewById(R.id.tip_txt);
			tipImage = (ImageView) view.findViewById(R.id.tip_img);
		}
	}

	/**
	 * Receives the row position within whichever list the current section shows, chapters or
	 * comments.
	 */
	public interface OnItemClickListener {
		public void onItemClick(int position);
	}

	public interface OnAuthorZoneListener {
		public void onAuthorZoneClick();
	}

	public interface OnRetryListener {
		public void onRetry();
	}

	/**
	 * Called after the comment has been removed from the list and before the list is redrawn, with
	 * the ids returned by the delete task.
	 */
	public interface OnCommentDeleteListener {
		public void onCommentDeleted(int userId, int commentId);
	}
}
