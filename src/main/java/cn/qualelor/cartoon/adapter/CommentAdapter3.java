/*
 * Feeds a ListView with comment rows, or with a single empty-state row, depending on the mode the
 * caller sets. The owner passes the list through setComments and picks the mode with setMode.
 * getCount, getItemViewType and getView all read that mode, so both should be set before the list
 * asks for rows. getView reuses or inflates a row, caches its child views in a CommentViewHolder,
 * and then binds one Comment: avatar, shortened name, counts, author and reply blocks, and fan
 * medal. Taps and long presses start profile, like, delete, report and copy actions, and report
 * back through the listener interfaces.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.facebook.drawee.view.SimpleDraweeView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论信息适配器
 */
public class CommentAdapter3 extends BaseAdapter {
	private Context context;
	/**
	 * Mode values double as view-type ids: 2 selects real comment rows and 3 selects the single
	 * empty-state row.
	 */
	private int typeComment = 2;
	private int typeTip = 3;// 没有评论提示
	
	private List<Comment> comments;
	/**
	 * Starts at 0, which matches neither type, so getCount returns 1 and the row is bound to
	 * neither layout until setMode is called.
	 */
	private int mode;
	/**
	 * Starts at -1 so that the first comment row getView builds is always freshly inflated, never
	 * recycled.
	 */
	private int lastMode = -1;

	// 作者分类
	private String authorName = "";
	private AuthorZoneListener authorZoneListener;

	private CommentDeleteListener deleteListener;
	private ItemClickListener itemClickListener;
	/**
	 * Built once and shared by every row, so each delete tap replaces its prompt listener with one
	 * bound to that row's comment.
	 */
	private PromptDialog deleteDialog;
	/**
	 * Report reason labels loaded once; the dialog reports the index of the chosen entry back to
	 * the report task.
	 */
	private String[] reportOptions;

	/**
	 * Created on the first long press and then shared by all rows; its copy listener is replaced
	 * on every long press.
	 */
	private CopyPopup menuDialog;

	/**
	 * Set by getView for the row being built and read by the binding code later in the same call,
	 * so it only points at the current row while getView runs.
	 */
	private CommentViewHolder commentHolder = null;
	private TipViewHolder tipHolder = null;
	
	/**
	 * Collects every GIF text view that has been bound, without duplicates, so the activity's
	 * cleanup callback can destroy them all together.
	 */
	private List<GifTextView> gifViews = new ArrayList<>();

	public CommentAdapter3(Context context) {
		super();
		this.context = context;

		// The confirmation dialog and the report labels are prepared once here rather than for
		// each row.
		deleteDialog = new PromptDialog(context, true);
		deleteDialog.setCancelText(R.string.no);
		deleteDialog.setConfirmText(R.string.yes);
		deleteDialog.setPromptText(R.string.del_comment_confirm);
		reportOptions = context.getResources().getStringArray(R.array.report_comment);
	}

	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public Object getItem(int position) {
		// Rows are addressed only by position; listeners receive that position instead of an item
		// object.
		return null;
	}

	/**
	 * 当在选择作者时，设置作者名字
	 */

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	/**
	 * 当在选择作者时，设置作者监听
	 */

	public void setAuthorZoneListener(AuthorZoneListener authorZoneListener) {
		this.authorZoneListener = authorZoneListener;
	}

	public void setDeleteListener(CommentDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setComments(final List<Comment> comment) {
		// The reference is kept as given, not copied; a successful delete removes the comment from
		// this same list, so the caller's list shrinks as well.
		this.comments = comment;
	}

	@Override
	public int getCount() {
		// In comment mode every comment gets a row; in any other mode exactly one tip row is
		// shown, even when the list is empty or null.
		return mode == typeComment ? comments.size() : 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Returns 4 because the list requires each view type to lie between 0 and count minus 1,
		// and the types used here are 2 and 3.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		return mode == typeComment ? typeComment : typeTip;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (getItemViewType(position) == typeComment) {
			// A recycled view is reused only when the mode has not changed since the last comment
			// row; otherwise a new row is inflated.
			if (lastMode == mode) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.strip_man_comment_item, null);
					commentHolder = new CommentViewHolder(convertView);
					convertView.setTag(commentHolder);
				} else {
					commentHolder = (CommentViewHolder) convertView.getTag();
				}
			} else {
				// the mode changed, so the recycled view cannot be reused
				convertView = LayoutInflater.from(context).inflate(R.layout.strip_man_comment_item, null);
				commentHolder = new CommentViewHolder(convertView);
				convertView.setTag(commentHolder);
			}
			// Recorded after every row so the next call can tell whether the mode has changed
			// since this one.
			lastMode = mode;
		} else if (getItemViewType(position) == typeTip) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.strip_man_comment_tip_layout, null);
				// The tip row keeps its own holder in the view's tag, so it can be recycled
				// regardless of mode.
				tipHolder = new TipViewHolder(convertView);

				convertView.setTag(tipHolder);
			} else {
				tipHolder = (TipViewHolder) convertView.getTag();
			}
			lastMode = mode;
		}
		if (mode == typeComment) {
			final Comment comment = comments.get(position);
			final PublishCooldown cooldown = comment.getCooldown();

			// Reply counts use integer division with no rounding. For example, 123456 gives 123456
			// / 10000 = 12 and shows "12万", and 150000000 gives "1亿". Counts of 99999 or less are
			// shown in full.
			String commentText = comment.getReplyCount() > 99999999 ? comment.getReplyCount() / 100000000 + "亿"
					: comment.getReplyCount() > 99999 ? comment.getReplyCount() / 10000 + "万"
							: "" + comment.getReplyCount();
			commentHolder.layout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(itemClickListener != null) {
								itemClickListener.onItemClick(position);
							}
						}
					});
			// Opens the commenter's personal page and passes the comment's user id as the
			// "targetid" extra.
			commentHolder.avatarImg.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, PersonalNewHomeActivity.class);
							intent.putExtra("targetid", comment.getUserId());
							AppUtils.startActivity(context, PersonalNewHomeActivity.class, intent);
						}
					});
			commentHolder.fromCommentTxt.setText("来自" + comment.getSource());

			// Author comments show the author strip and hide the divider and the like button; a
			// nonzero relay id adds the quoted reply block.
			if (comment.isAuthor()) {
				commentHolder.authorLine.setVisibility(View.VISIBLE);
				commentHolder.underLine.setVisibility(View.GONE);
				commentHolder.praiseLayout.setVisibility(View.GONE);

				if (comment.getRelayId() != 0) {

					commentHolder.editLayout.setVisibility(View.GONE);

					commentHolder.replyLayout.setVisibility(View.VISIBLE);

					final String name = comment.getRelayName() + ":";
					final String content = comment.getRelayContent();
					// Builds the reply as "name:content" so the relay text shows who is quoted
					// ahead of the quoted words.
					final String fullValue = name + content;

					commentHolder.relayTxt.insertGif(StringUtils.toGifText(fullValue));
					commentHolder.redNumTxt.setText("" + formatCount(comment.getRedNum()));
					commentHolder.relayTxt.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(itemClickListener != null) {
								itemClickListener.onItemClick(position);
							}
						}
					});
					// Returning true consumes the long press, so the tap listener set just above
					// does not fire as well; copy takes only the relay content, without the name.
					commentHolder.relayTxt.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							if (menuDialog == null) {
								menuDialog = new CopyPopup(context);
							}
							if (menuDialog != null) {
								menuDialog.showAtAnchor(v, context);
								menuDialog.setCopyListener(new CopyPopup.CopyListener() {
									@Override
									public void copyClick() {
										AppUtils.copyToClipboard(context, comment.getRelayContent());
									}
								});
							}
							return true;
						}
					});
				} else {
					commentHolder.replyLayout.setVisibility(View.GONE);
					commentHolder.editLayout.setVisibility(View.VISIBLE);
				}

			} else {
				// Non-author rows must reset every view the author branch changes, because a
				// recycled row may have been an author row.
				commentHolder.authorLine.setVisibility(View.GONE);
				commentHolder.underLine.setVisibility(View.VISIBLE);
				commentHolder.replyLayout.setVisibility(View.GONE);
				commentHolder.editLayout.setVisibility(View.VISIBLE);
				commentHolder.commentNumTxt.setVisibility(View.VISIBLE);
				commentHolder.praiseLayout.setVisibility(View.VISIBLE);
			}

			Uri uri = Uri.parse(comment.getAvatarUrl());
			commentHolder.avatarImg.setImageURI(uri);

			commentHolder.praiseNumTxt.setText(comment.getPraiseNum() + "");
			// A praise state of 1 means the current user has liked the comment and selects the
			// filled icon; any other value shows the outline icon.
			if (comment.getPraiseState() == 1) {
				commentHolder.praisePic
						.setImageDrawable(context.getResources().getDrawable(R.mipmap.iv_circle_detail_item_praised));
			} else {
				commentHolder.praisePic
						.setImageDrawable(context.getResources().getDrawable(R.mipmap.iv_circle_detail_item_praise));
			}
			// The sticky label is shown only when the red count is above zero.
			if (comment.getRedCount() > 0) {
				commentHolder.stickyTxt.setVisibility(View.VISIBLE);
			} else {
				commentHolder.stickyTxt.setVisibility(View.GONE);
			}
			if (!StringUtils.isEmpty(comment.getNameSuffix())) {

			}
			commentHolder.userLevelImg.setImageResource(comment.getLevelIcon());
			commentHolder.nameTxt.setText(StringUtils.toGifText(comment.getNickname()));

			String timeText = CartoonHelper.formatTimestamp(comment.getCreateTime());
			commentHolder.timeTxt.setText(timeText);

			String contentText = comment.getContent();
			// Both GIF views are added to gifViews, whichever branch ran above, so the cleanup
			// callback can reach every one that was bound.
			commentHolder.contentTxt.insertGif(StringUtils.toGifText(contentText));
			if (commentHolder != null) {
				if (commentHolder.relayTxt != null && !gifViews.contains(commentHolder.relayTxt)) {
					gifViews.add(commentHolder.relayTxt);
				}
				if (commentHolder.contentTxt != null && !gifViews.contains(commentHolder.contentTxt)) {
					gifViews.add(commentHolder.contentTxt);
				}
			}

			((TiaomanNewDetailActivity) context).setCleanupListener(new TiaomanNewDetailActivity.CleanupListener() {
				
				@Override
				public void cleanup() {
					try{
						// Each view is destroyed inside one try block, so an exception stops the
						// rest of the loop; the list is then emptied and dropped either way.
						for (int i = 0; i < gifViews.size(); i++) {
							gifViews.get(i).destroy();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					if (gifViews != null) {
						gifViews.clear();
						gifViews = null;
					}
					
				}
			});
			commentHolder.relayTxt.setItem(position, 0);
			commentHolder.contentTxt.setItem(position, 1);
			commentHolder.contentTxt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(itemClickListener != null) {
						itemClickListener.onItemClick(position);
					}
				}
			});
			// Same copy popup as for the reply text, but this one copies the comment's own
			// content.
			commentHolder.contentTxt.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (menuDialog == null) {
						menuDialog = new CopyPopup(context);
					}
					if (menuDialog != null) {
						menuDialog.showAtAnchor(v, context);
						menuDialog.setCopyListener(new CopyPopup.CopyListener() {
							@Override
							public void copyClick() {

								AppUtils.copyToClipboard(context, comment.getContent());
							}
						});
					}

					return true;
				}
			});
			//插入作者图片
			if (comment.getAuthorType() == 2) {
				commentHolder.authorImg.setImageResource(R.drawable.author_pen);
			} else if (comment.getCertIcon()!=null) {
				commentHolder.authorImg.setImageURI(Uri.parse(comment.getCertIcon())); 
			} else {
				commentHolder.authorImg.setImageDrawable(null);
			}
			// The name colour depends only on whether a certification icon is present, independent
			// of the author type chosen above.
			if(!TextUtils.isEmpty(comment.getCertIcon())) {
				commentHolder.nameTxt.setTextColor(context.getResources().getColor(R.color.certification_color));
			} else {
				commentHolder.nameTxt.setTextColor(context.getResources().getColor(R.color.update_txt_color));
			}
			commentHolder.commentNumTxt.setText("" + commentText);
			
			// The length is measured on the name as displayed and trimmed. An empty name gives
			// length 0 and is never shortened.
			String sourceName = commentHolder.nameTxt.getText().toString().trim();
			int sourceLength =0;
			if(sourceName.isEmpty()){
				
			}else{
				sourceLength = sourceName.length();
			}
			
			if (comment.getFansInfo() == null || TextUtils.isEmpty(comment.getFansInfo().getFans_name()) ) {
				commentHolder.medalLayout.setVisibility(View.GONE);
				
				// Without a medal, names longer than 8 characters are cut. For example,
				// "ABCDEFGHIJ" (10 characters) becomes "ABCDEFGH...".
				if(sourceLength > 8){
					sourceName = sourceName.substring(0,8);
					commentHolder.nameTxt.setText(sourceName+"...");
				}
			} else {
				commentHolder.medalLayout.setVisibility(View.VISIBLE);
				commentHolder.circleTxt.setText(comment.getFansInfo().getFans_name());
				commentHolder.loveTxt.setText("" + comment.getFansInfo().getCur_title());
				
				// With a medal the name has less room and is cut at 6 characters: "ABCDEFGHIJ"
				// becomes "ABCDEF...".
				if(sourceLength > 6){
					sourceName = sourceName.substring(0,6);
					commentHolder.nameTxt.setText(sourceName+"...");
				}
				
				commentHolder.medalLayout.setOnClickListener(new MedalClickListener(context, comment.getFansInfo().getMedal_url()));

			} 
			// An empty source clears the chapter text so a recycled row does not keep the previous
			// comment's source.
			if (!StringUtils.isEmpty(comment.getSource())) {
				commentHolder.chapterTxt.setText("来自" + comment.getSource());
			} else {
				commentHolder.chapterTxt.setText("");
			}
			// The author zone label is only rewritten when a name was set; with the default empty
			// name the layout's own text remains.
			if (!StringUtils.isEmpty(authorName)) {
				commentHolder.enterAuthorTxt.setText("进入作者专区(" + authorName + ") >>");
			}
			commentHolder.enterAuthorTxt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (authorZoneListener != null) {
						authorZoneListener.onAuthorZoneClick();
					}
				}
			});

			commentHolder.praiseLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A logged-out user is sent to the login screen, and nothing is sent to the
					// server.
					if (!AppUtils.getAppContext(context).isUserLogged()) {
						AppUtils.startActivity(context, LoginUI.class);
					} else {
						// The request type flips the current state: an unliked comment (state 0)
						// sends 1 to like it, and any other state sends 0 to cancel the like.
						final int type = (comment.getPraiseState() == 0) ? 1 : 0;// 0-->取消赞，1-->赞

						int userid = AppUtils.getAppContext(context).getUserId();
						if (!AppUtils.getAppContext(context).isNetworkConnected()) {
							AppUtils.showToast(context, "网络连接失败，请检查设置", 2000);
						} else {
							
							HttpRequest2 httpRequest = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {

								@Override
								public void onSuccess(Object t) {
									
									// The local like state is updated only after the server
									// reports success. The row is redrawn only if the reply holds
									// data.support.
									if (type == 1) {
										comment.setPraiseState(1);
									} else {
										comment.setPraiseState(0);
									}
									
									String result = (String)t;
									
									try {
										JSONObject jsonObject = new JSONObject(result);
										
										if (jsonObject.has("data")) {
											JSONObject data = jsonObject.getJSONObject("data");
											
											if (data.has("support")) {
												int support = data.getInt("support");
												comment.setSupport(support);
												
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
							httpRequest.setUrl(ApiUrls.PRAISE_URL);
							httpRequest.putParam("userid", userid);
							httpRequest.putParam("commentid", comment.getCommentId());
							httpRequest.putParam("type", type);
							httpRequest.setShowLoading(true);
							httpRequest.execute();
						}
					}
				}
			});
			// The delete button appears only on the current user's own comments, decided by
			// comparing user ids; every other comment gets the report button.
			final AppContext appContext = AppUtils.getAppContext(context);
			if (appContext.getUserId() == comment.getUserId()) {//如果是自己的评论
				commentHolder.deleteBtn.setVisibility(View.VISIBLE);
				commentHolder.reportBtn.setVisibility(View.GONE);
				commentHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Both the cooldown and the login state are checked before the dialog
						// opens; if either fails, the tap does nothing.
						if (!cooldown.canProceed(context)) return; 
						if (!appContext.isUserLogged()) return;
						
						deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

									@Override
									public void dismiss(PromptDialog dialog) {
									}

									@Override
									public void createDialog(PromptDialog dialog) {
									}

									@Override
									public void confirm(PromptDialog dialog) {

										CommentDeleteTask deleteTask = new CommentDeleteTask(context,
												appContext.getUserId(), comment.getCommentId(),
												new CommentDeleteTask.Callback() {

													@Override
													public void success(int userId, int commentId, boolean hasReply) {
														// The comment is removed by object, not by position,
														// so the right entry goes even if the list changed
														// after this row was bound.
														comments.remove(comment);
														if (deleteListener != null) {
															// The first argument is the user id reported by
															// the delete task.
															deleteListener
																	.onCommentDeleted(userId, commentId);
														}
														notifyDataSetChanged();
													}
												});
										deleteTask.setMode(0);
										deleteTask.start();
									}

									@Override
									public void cancel(PromptDialog dialog) {
									}
								});
						deleteDialog.show();
					}
				});
			} else {
				commentHolder.deleteBtn.setVisibility(View.GONE);
				commentHolder.reportBtn.setVisibility(View.VISIBLE);
				commentHolder.reportBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The report dialog opens only when AppUtils.canOpenReport allows it; the
						// choice is then sent at once, with no further confirmation.
						if (AppUtils.canOpenReport(context)) {
							final PromptSelectTextDialog dialog = new PromptSelectTextDialog(context, -1, reportOptions,
									new PromptSelectTextDialog.OnPromptSelectDialogListener() {

										@Override
										public void back() {
										}

										@Override
										public void autoChangeSelected(int idx) {
											// The selected index, idx, is sent as the report
											// reason, together with the current user id and the
											// comment id.
											ReportCommentTask reportTask = new ReportCommentTask(context, appContext.getUserId(), comment.getCommentId(), idx);
											reportTask.setMode(0);
											reportTask.start();
										}
										
									});
							dialog.setTitleTxt(R.string.report_title);
							dialog.show();
						}
					}
				});
			}
		} else if (mode == typeTip) {

			// The tip row always shows the same image and the prompt text to leave the first
			// comment.
			tipHolder.tipImg.setImageResource(R.drawable.no_comment_img);
			tipHolder.tipTxt.setText("这里空空的，快去组成评论吧");

		}

		return convertView;
	}

	/**
	 * Looks up each child view once when a row is inflated, so recycled rows can be bound again
	 * without further findViewById calls.
	 */
	public class CommentViewHolder {
		private LinearLayout layout;
		public SimpleDraweeView avatarImg;
		public View commentLayout;
		public TextView nameTxt;
		public TextView timeTxt;
		public GifTextView contentTxt;
		public TextView commentNumTxt;
		public View editLayout;
		public View deleteBtn;

		private TextView stickyTxt;
		private TextView chiefTxt;
		private ImageView userLevelImg;

		private RelativeLayout authorLine;
		private TextView underLine;
		private TextView enterAuthorTxt;
		private TextView chapterTxt;
		public View reportBtn;
		private GifTextView relayTxt;
		private TextView redNumTxt;
		private TextView fromTxt;
		private LinearLayout replyLayout;

		private RelativeLayout praiseLayout;
		private ImageView praisePic;
		private TextView praiseNumTxt;

		private SimpleDraweeView authorImg;
		private TextView fromCommentTxt;

		private LinearLayout medalLayout;
		private TextView circleTxt;
		private TextView loveTxt;

		public CommentViewHolder(View commentView) {
			layout = (LinearLayout) commentView.findViewById(R.id.layout);
			avatarImg = (SimpleDraweeView) commentView.findViewById(R.id.head_comment_img);
			commentLayout = commentView.findViewById(R.id.comment_layout);
			nameTxt = (TextView) commentView.findViewById(R.id.name_comment_txt);
			timeTxt = (TextView) commentView.findViewById(R.id.time_comment_txt);
			contentTxt = (GifTextView) commentView.findViewById(R.id.comment_txt);
			commentNumTxt = (TextView) commentView.findViewById(R.id.comment_num_txt);
			editLayout = commentView.findViewById(R.id.edit_layout);
			deleteBtn = commentView.findViewById(R.id.delete_comment);
			reportBtn = commentView.findViewById(R.id.report_comment);

			stickyTxt = (TextView) commentView.findViewById(R.id.sticky_txt);
			chiefTxt = (TextView) commentView.findViewById(R.id.chief_txt);
			userLevelImg = (ImageView) commentView.findViewById(R.id.user_level);

			authorLine = (RelativeLayout) commentView.findViewById(R.id.author_comment_line);
			underLine = (TextView) commentView.findViewById(R.id.under_line);
			enterAuthorTxt = (TextView) commentView.findViewById(R.id.enter_author_comment);
			chapterTxt = (TextView) commentView.findViewById(R.id.chapter_txt);
			relayTxt = (GifTextView) commentView.findViewById(R.id.relay_comment_txt);
			redNumTxt = (TextView) commentView.findViewById(R.id.red_comment_num_txt);

			fromTxt = (TextView) commentView.findViewById(R.id.from_txt);
			replyLayout = (LinearLayout) commentView.findViewById(R.id.commentreply);

			praiseLayout = (RelativeLayout) commentView.findViewById(R.id.praise_layout);
			praisePic = (ImageView) commentView.findViewById(R.id.praise_pic);
			praiseNumTxt = (TextView) commentView.findViewById(R.id.praise_num_txt);
			authorImg = (SimpleDraweeView) commentView.findViewById(R.id.author_img);
			fromCommentTxt = (TextView) commentView.findViewById(R.id.from_comment_txt);

			medalLayout = (LinearLayout) commentView.findViewById(R.id.l_xunzhang);
			circleTxt = (TextView) commentView.findViewById(R.id.t_circle);
			loveTxt = (TextView) commentView.findViewById(R.id.t_love);
		}
	}

	/**
	 * Holds the two views of the empty-state row.
	 */
	public class TipViewHolder {
		public TextView tipTxt;
		public ImageView tipImg;

		public TipViewHolder(View tipView) {

			tipTxt = (TextView) tipView.findViewById(R.id.tip_txt);
			tipImg = (ImageView) tipView.findViewById(R.id.tip_img);
		}
	}

	public interface AuthorZoneListener {
		void onAuthorZoneClick();
	}

	/**
	 * Called after the comment has been removed from the list and before the list is redrawn.
	 */
	public interface CommentDeleteListener {
		void onCommentDeleted(int userId, int commentId);
	}

	/**
	 * Receives the row position when the row, its content text or its reply text is tapped.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}
	
	/**
	 * Formats a count for display. Counts above 9999 are divided by 10000 and rounded half-up to
	 * one decimal with a 万 suffix. For example, 15500 gives 1.55, which is shown as "1.6万", and
	 * 12345 gives "1.2万". Counts above 99999999 get a 亿 suffix instead, and counts of 9999 or
	 * less are printed as they are.
	 */
	private String formatCount(int count) {
		
		String countStr = "";
		if (count > 9999 && count <= 99999999) {
			// The float goes through String.valueOf before BigDecimal so that rounding works on
			// its shortest decimal form. new BigDecimal(1.55f) would be 1.5499999523..., which
			// rounds down to 1.5.
			String str = String.valueOf(count / 10000.0f);
			BigDecimal bigDecimal = new BigDecimal(str);
			countStr = String.valueOf(bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + "万";
		} else if (count > 99999999) {
			String str = String.valueOf(count / 100000000f);
			BigDecimal bigDecimal = new BigDecimal(str);
			countStr = String.valueOf(bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + "亿";
		} else {
			// Counts of 9999 or less, including zero and negative values, are printed unchanged.
			countStr = String.valueOf(count);
		}
		return countStr;
	}

	public interface CommentCallback {
		void onEvent();
	}
}
