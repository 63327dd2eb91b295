/*
 * Shows one comment with its reply thread and lets the user answer, praise, report or delete it.
 * onCreate reads the comment and book ids from the intent, shows a loading dialog and calls
 * loadMainComment. When that succeeds, bindMainComment fills the header and loadReplies fetches
 * the first page of replies. Replies are paged in both directions by two cursors: lastCommentId
 * marks the top edge, where a tap on the header label inserts newer replies, and loadMoreStart
 * marks the bottom edge, where pull-up appends older ones. Posting, deleting and the reply count
 * all update mainComment and set a changed flag, and finishWithResult turns that flag into an
 * activity result.
 */
package cn.qualelor.cartoon.ui.square;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentDetailsAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.CommentPic;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpListRequest;
import cn.qualelor.cartoon.http.HttpManager;
import cn.qualelor.cartoon.http.HttpRequest;
import cn.qualelor.cartoon.request.AuthorInfoTask;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.PostReplyTask;
import cn.qualelor.cartoon.request.PraiseCommentTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.RefreshListView;
import cn.qualelor.cartoon.widget.emotion.view.EmoticonsEditText;
import cn.qualelor.cartoon.widget.facelayout.MutilEmoticonKeyboard;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 评论详情页面
 */
public class SquareCommentDetailsActivity extends BaseActivity implements OnClickListener {

	private static final int MAX_LOADING_STEP = 2;

	private CommentDetailsAdapter commentAdapter;
	/**
	 * Bottom paging cursor: the bottomStart of the last accepted page, passed as start when
	 * pull-up loads older replies.
	 */
	private int loadMoreStart;
	/**
	 * Top paging cursor: seeded from the "targetid" extra, raised by each posted reply with a
	 * larger id, and replaced by topStart after an initial or top load.
	 */
	private int lastCommentId;
	/**
	 * Reply list shared with commentAdapter by reference, so every add here must be followed by
	 * notifyDataSetChanged.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	private int commentId = -1;
	private int bookId;
	private int targetId;
	private TextView floorText;
	private SimpleDraweeView headImage;
	private TextView nameText;
	private TextView timeText;
	private GifTextView commentText;
	private TextView loadMoreText;
	private TextView sendButton;
	protected LoadingDialog loadingDialog;
	private MutilEmoticonKeyboard emoticonKeyboard;
	private ImageView emojiButton;
	private EmoticonsEditText commentEditText;
	private LinearLayout commentImageLayout;
	private int pageType;// 作品类型
	private RefreshListView refreshListView;
	private Comment mainComment;// 主评论对象

	/**
	 * 页面状态，如果不是2，首次加载不关闭对话框
	 */
	private int loadingStep;

	private View headerView;// 评论内容头部布局
	private View reportView;// 评论举报按钮
	private PromptSelectTextDialog reportDialog;
	private String[] reportItems;

	private PublishCooldown commentLimiter;
	private View deleteView;// 删除
	private PromptDialog deleteDialog;
	private CheckedTextView praiseText;
	/**
	 * User id captured once in onCreate; 0 is treated as not logged in by praiseComment.
	 */
	private int userId = 0;
	private View lookWorkLayout;// 评论所属作品布局
	private boolean isMessageCenter;// 是否是从消息中心进来的
	private long lastActionTime = 0;
	private View dialogHeadView;
	/**
	 * Set whenever the reply count changes; finishWithResult only sets RESULT_OK with the new
	 * count when this is true.
	 */
	private boolean changed;

	/**
	 * Used both as the incoming comment id extra and as the id extra of the result intent.
	 */
	public static final String ID_EXTRA = "id";
	public static final String IS_MESSAGE_CENTER_EXTRA = "ismessagecenter";
	public static final String DEL_ID_EXTRA = "del_id";

	public static final String REPLY_COUNT_EXTRA = "reply_count";
	public static final int REQUEST_CODE_COMMENT = 1000;

	public static int REPLY_REQUEST_CODE = 200;
	public static int DELETE_REQUEST_CODE = 201;

	/**
	 * When true, the "load newer" label in the header starts visible; otherwise it stays hidden.
	 */
	private boolean showTop;

	/**
	 * Fetches the reply target name in the background; replyToName stays an empty string until
	 * onLoaded runs, and a failure leaves it empty.
	 */
	protected void loadReplyConfig() {
		new AuthorInfoTask(this, new AuthorInfoTask.ReplyTargetCallback() {
			@Override
			public void onFailed() {
			}

			@Override
			public void onLoaded(String key, String title, String name, String description) {
				// Stored and later sent as the reply-to name by sendComment's PostReplyTask.
				replyToName = name;
			}
		}).start2();
	}

	/**
	 * Comment the next reply answers; bindMainComment defaults it to the main comment and a tap on
	 * a reply row or reply button switches it.
	 */
	private Comment replyTarget;
	private String replyToName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(mPageName);
		setContentView(R.layout.square_comment_details);
		Intent intent = getIntent();
		// -1 when the extra is missing; this id is also the one praised and reported, not
		// mainComment's id.
		commentId = intent.getIntExtra(ID_EXTRA, -1);
		bookId = intent.getIntExtra("bookid", 0);
		targetId = intent.getIntExtra("targetid", 0);
		pageType = intent.getIntExtra("pagetype", 0);
		showTop=intent.getBooleanExtra("showtop", false);
		isMessageCenter = intent.getBooleanExtra(IS_MESSAGE_CENTER_EXTRA, false);
		final AppContext appContext = AppUtils.getAppContext(this);
		userId = appContext.getUserId();
		// The first reply load starts from this value, so a message-centre link can open the
		// thread around a given reply.
		lastCommentId=targetId;
		loadingDialog = new LoadingDialog(this, true);
		// The dialog is dismissed by loadReplies on success or error, by loadMainComment on error
		// or no network, or by dismissLoadingIfDone when the comment is not found.
		loadingDialog.show();
		commentLimiter = new PublishCooldown();
		loadMainComment(commentId, bookId, true);
		loadReplyConfig();
		findViewById(R.id.back_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		((TextView) findViewById(R.id.title_txt)).setText(R.string.comment_detail_head_title);

		emoticonKeyboard = (MutilEmoticonKeyboard) findViewById(R.id.mEmoticonKeyboard);
		emojiButton = (ImageView) findViewById(R.id.iv_emoji);
		commentEditText = (EmoticonsEditText) findViewById(R.id.editText);
		sendButton = (TextView) findViewById(R.id.btn_send);
		// 输入框
		commentEditText.setOnClickListener(this);
		// 小表情图标
		emojiButton.setOnClickListener(this);
		// 发送按钮
		sendButton.setOnClickListener(this);
		// Binds the emoticon panel to the input so picked emoticons go into commentEditText.
		emoticonKeyboard.setupWithEditText(commentEditText);

		// Focusing the text field closes the emoticon panel and resets the emoji icon, so the
		// panel and the soft keyboard are not open together. A second, identical listener is set
		// just below and replaces this one.
		commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emoticonKeyboard.setVisibility(View.GONE);
					emojiButton.setImageResource(R.drawable.icon_all_face);
				}
			}
		});
		commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emoticonKeyboard.setVisibility(View.GONE);
					emojiButton.setImageResource(R.drawable.icon_all_face);
				}

			}
		});
		// The IME action button arrives with a null event and sends at once. A hardware Enter key
		// sends only on ACTION_UP, so one press sends a single time rather than once for down and
		// again for up.
		commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
						sendComment();
					}
				} else {
					sendComment();
				}

				return true;// returning true designates that you consumed the
							// event. You should return false if you don't
							// consume the event and would like to let other
							// receivers consume it.
			}
		});
		dialogHeadView = findViewById(R.id.comment_detail_dialog_head);
		// An empty listener still makes the view clickable, so touches on this head area are
		// consumed there instead of reaching views underneath.
		dialogHeadView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		refreshListView = (RefreshListView) findViewById(R.id.refreshListView);
		refreshListView.setIsPullEnable(true);
		refreshListView.setCacheColorHint(Color.TRANSPARENT);
		int aver = (int) getResources().getDimension(R.dimen.space_10);
		refreshListView.setPadding(0, 0, 0, 0);
		int dis = (int) getResources().getDimension(R.dimen.point_5);
		refreshListView.setSelector(R.drawable.sel_background);
		headerView = LayoutInflater.from(this).inflate(R.layout.square_comment_detail_header, null);
		// Passing false makes the header row not selectable, and it shifts every reply row down by
		// one list position.
		refreshListView.addHeaderView(headerView, null, false);
		refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		refreshListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			/**
			 * 上拉加载更多回复
			 */
			@Override
			public void onLoadingMore() {
				// Pull-up can fire before the main comment has loaded; the footer is hidden so the
				// spinner does not stay on screen.
				if (mainComment == null) {
					refreshListView.hideFooterView();
					return;
				}
				// Type 1 with the bottom cursor asks for older replies; dragDown=true appends them
				// to the end of the list.
				loadReplies(mainComment.getId(), loadMoreStart, true, 1, false);
			}
		});
		refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The one is subtracted for the header row added above, so list position 1
					// maps to comments index 0.
					replyTarget = comments.get(position - 1);
					if (replyTarget != null) {
						setReplyHint(replyTarget.getNickName(), false);
					}
			}
		});
		// The adapter reports reply taps and deletions back here so the reply target and the main
		// comment's count stay in step with the list.
		commentAdapter = new CommentDetailsAdapter(this, comments, pageType, new CommentDetailsAdapter.OnCommentActionListener() {
			@Override
			public void onReplyClicked(View v, Comment item) {
				replyTarget = item;
				if (replyTarget != null) {
					setReplyHint(replyTarget.getNickName(), false);
				}
			}

			@Override
			public void onCommentDeleted(int position, int commentId) {
				// When the deleted reply was the current reply target, the target falls back to
				// the main comment so a later post does not answer a removed reply.
				if ((replyTarget != null) && (replyTarget.getId() == commentId)) {
					replyToMainComment();
				}
				// Decrements the count and clamps it at zero, e.g. 1 becomes 0 and a stale 0 would
				// give -1 and is also reset to 0.
				int c = mainComment.getReplyCount() - 1;
				if (c < 1) {
					c = 0;
				}
				mainComment.setReplyCount(c);
				changed = true;
				commentCountText.setText(mainComment.getReplyCount() + "");
			}
		});
		refreshListView.setAdapter(commentAdapter);

		floorText = (TextView) headerView.findViewById(R.id.floor_comment_txt);
		headImage = (SimpleDraweeView) headerView.findViewById(R.id.head_comment_img);
		levelImage = (ImageView) headerView.findViewById(R.id.level_img);
		authorImage = (ImageView) headerView.findViewById(R.id.author_img);
		nameText = (TextView) headerView.findViewById(R.id.name_comment_txt);
		timeText = (TextView) headerView.findViewById(R.id.time_comment_txt);
		commentText = (GifTextView) headerView.findViewById(R.id.comment_txt);
		commentCountText = (TextView) headerView.findViewById(R.id.comment_num_txt);
		praiseText = (CheckedTextView) headerView.findViewById(R.id.square_hot_item_praise);
		praiseText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				praiseComment();
			}
		});
		commentImageLayout = (LinearLayout) headerView.findViewById(R.id.ll_comment_img);
		loadMoreText = (TextView) headerView.findViewById(R.id.load_txt);
		// showtop decides whether the header offers the tap-to-load-newer label at all.
		if(showTop){
			loadMoreText.setVisibility(View.VISIBLE);
		}else{
			loadMoreText.setVisibility(View.GONE);
		}
		
		loadMoreText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns early when checkNetworkAndTip reports true. Otherwise it needs
				// mainComment to be loaded, since its id is read directly.
				if (appContext != null && appContext.checkNetworkAndTip()) {
					return;
				}
				// Type 0 with the top cursor fetches newer replies; dragDown=false inserts them at
				// the head of the list.
				loadReplies(mainComment.getId(), lastCommentId, false, 0, false);
			}
		});
		headerView.findViewById(R.id.edit_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				replyToMainComment();
			}
		});
		headerView.findViewById(R.id.layout_comment_detail).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				replyToMainComment();
			}
		});
		lookWorkLayout = findViewById(R.id.look_work_layout);// 查看作品布局
		// 删除主评论
		deleteDialog = new PromptDialog(this, true);
		deleteDialog.setCancelText(R.string.no);
		deleteDialog.setConfirmText(R.string.yes);
		deleteDialog.setPromptText(R.string.del_comment_confirm);
		deleteView = findViewById(R.id.delete_main_comment);
		deleteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion needs the permission check to pass and the logged-in user to own the
				// main comment; if either fails, the click does nothing.
				if (mainComment.getPermission().check(mThis)) {
					final AppContext context = AppUtils.getAppContext(mThis);
					if (context.isUserLogged() && context.getUserId() == mainComment.getUserId()) {
						// The listener is set again on each click, so confirm always uses the
						// current context and main comment.
						deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
							@Override
							public void createDialog(PromptDialog dialog) {
							}
							@Override
							public void confirm(PromptDialog dialog) {
								// pageType is passed as the mode. On success the deleted id goes
								// back as DEL_ID_EXTRA with RESULT_OK and the page closes, so the
								// caller can drop the comment from its own list.
								CommentDeleteTask task = new CommentDeleteTask(mThis, context.getUserId(), mainComment.getId(),new CommentDeleteTask.Callback() {
									@Override
									public void success(int resultCode, int deleteId, boolean isReply) {
										Intent i = new Intent();
										i.putExtra(DEL_ID_EXTRA, deleteId);
										setResult(RESULT_OK, i);
										finish();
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
						deleteDialog.show();
					}
				}
			}
		});
		reportItems = getResources().getStringArray(R.array.report_comment);
		reportView = findViewById(R.id.report_main_comment);
		reportView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtils.checkLogin(mThis)) {
					// The dialog is built once and reused; on later opens refreshChoose(-1) clears
					// the previous choice so the same reason can be picked again.
					if (reportDialog == null) {
						reportDialog = new PromptSelectTextDialog(mThis,
								-1, reportItems,
								new PromptSelectTextDialog.OnPromptSelectDialogListener() {
									@Override
									public void back() {

									}

									@Override
									public void autoChangeSelected(int position) {
										final AppContext context = AppUtils.getAppContext(mThis);
										// The selected row index from report_comment is sent as
										// the reason, against the intent's commentId and with
										// pageType as the type.
										ReportCommentTask task = new ReportCommentTask(mThis, context.getUserId(), commentId, position);
										task.setType(pageType);
										task.start2();
									}
								});
						reportDialog.setTitleTxt(R.string.report_title);
					} else {
						// 清除选择
						reportDialog.refreshChoose(-1);
					}
					reportDialog.show();
				}
			}
		});

	}

	/**
	 * Checks run in a fixed order: cooldown, login, empty text, length. recordPublish comes only
	 * after all of them pass, so rejected input does not start a new cooldown.
	 */
	protected void sendComment() {
		if (commentLimiter.canPublish(this)) {
			if (!checkLoggedIn()) {
				return;
			}
		} else {
			return;
		}
		String content = commentEditText.getText().toString();
		if (StringUtils.isEmpty(content)) {
			AppUtils.showToast(SquareCommentDetailsActivity.this, getString(R.string.CONTENT_IS_NULL));
			return;
		}
		// Length is counted in Java chars, so a 141-char message is refused with a toast and
		// nothing is sent.
		if (content.length() > 140) {
			AppUtils.showToast(SquareCommentDetailsActivity.this, getString(R.string.input_length_to_long));
			return;
		}
		commentLimiter.recordPublish();
		final AppContext context = AppUtils.getAppContext(this);
		int uid = context.getUserId();
		// A post is sent only when a reply target exists; bindMainComment sets one as soon as the
		// main comment loads.
		if (replyTarget != null) {
			PostReplyTask task = new PostReplyTask(context, uid, 0, 0, content, replyToName, replyTarget.getId(), mainComment.getId(), new PostReplyTask.PostCallback() {
				@Override
				public void onPosted(Comment comment, String userIds, int commentCount) {
					if (comment != null) {
						// The new reply is appended at the bottom, and lastCommentId is raised to
						// its id so the next top load does not fetch it again.
						comments.add(comment);
						if (lastCommentId < comment.getId()) {
							lastCommentId = comment.getId();
						}
						commentAdapter.notifyDataSetChanged();
						// Uses the count returned by the server rather than adding one locally,
						// and marks the page changed for finishWithResult.
						mainComment.setReplyCount(commentCount);
						changed = true;
						commentCountText.setText(commentCount + "");
					}
					hideKeyboard();
					hideEmoticons(false);
					// The clear form empties the input and hides the keyboard; the hint keeps the
					// last target's name.
					setReplyHint("", true);
				}

				@Override
				public void onFinished() {
				}

				@Override
				public void onCodeReceived(int code) {
					final int tmp = code;
					// The code is applied on the UI thread through runOnUiThread; the input text
					// is cleared only when the code equals 75.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (tmp == 75) {
								commentEditText.setText("");
							}
						}
					});
				}
			});
			task.setType(2);
			task.start();
		}
	}

	/**
	 * With clear=true it empties the text and hides the soft keyboard. Otherwise it empties the
	 * text and sets a hint naming who is being answered, e.g. "你对 Tom 说:".
	 */
	private void setReplyHint(String nickName, boolean clear) {
		if (clear) {
			commentEditText.setText("");
			AppUtils.hideSoftKeyboard(this);
		} else {
			commentEditText.setText("");
			String hint = "你对 " + nickName + " 说:";
			commentEditText.setHint(hint);
		}
	}

	/**
	 * 加载主评论详情
	 * @param commentId
	 * @param bid
	 * @param isFirst
	 */
	public void loadMainComment(final int commentId, int bid,final boolean isFirst) {

		// With no network the dialog opened in onCreate is dismissed here, because no reply load
		// will follow to dismiss it.
		if (!AppUtils.getAppContext(this).isNetworkConnected()) {
			AppUtils.showToastWithDuration(this, "网络连接异常，请检查网络设置", 2000);
			if (loadingDialog != null)
				loadingDialog.dismiss();
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ui", mPageName);
			params.put("ui_id", mPageName);
			params.put("bid", bid);
			params.put("start", 0);
			params.put("userid", userId);
			params.put("type", 1);
			params.put("commentid", commentId);
			// Asks COMMENT_DETAIL for this comment; the listener expects a list whose first
			// element is the main comment.
			new HttpRequest(HttpManager.getInstance(this).getClient(), this, ApiUrls.COMMENT_DETAIL, params, null, false, new HttpRequest.ResponseListener() {
				@Override
				public void onSuccess(Object object, int version, int contentType, int requestCode, int totalPages) {
					ArrayList<Comment> array = (ArrayList<Comment>) object;
					if (!array.isEmpty()) {
						mainComment = array.get(0);
						bindMainComment();
						// The first reply page is requested with type 2 from the seeded top
						// cursor, and singleLoad=true so both cursors are set from that one page.
						loadReplies(mainComment.getId(), lastCommentId, false, 2, true);
					} else {
						if (isFirst) {
							// Setting the step to 2 lets dismissLoadingIfDone close the dialog
							// before the toast is shown and the page is closed.
							loadingStep = 2;
							dismissLoadingIfDone();
							AppUtils.showToastRes(SquareCommentDetailsActivity.this, R.string.not_have_comment);
							finish();
						}
					}
				}
				@Override
				public void onResponse(HttpResponse response) {
				}
				@Override
				public void onError(com.netlib.http.core.RequestError error) {
					// Only the dialog is dismissed on error; the header stays unbound and
					// mainComment stays null.
					if (loadingDialog != null)
						loadingDialog.dismiss();
				}
			}).send();
		}
	}

	private ImageView levelImage;
	private ImageView authorImage;// 作者身份认证
	
	/**
	 * Makes the main comment the reply target and shows its author's name as the input hint; does
	 * nothing until the main comment has loaded.
	 */
	protected void replyToMainComment() {
		if (mainComment != null) {
			replyTarget = mainComment;
			setReplyHint(replyTarget.getNickName(), false);
		}
	}

	protected void bindMainComment() {
		// Runs first so that, after a load, a plain send answers the main comment.
		replyToMainComment();
		// An account type of 2 shows the author badge; any other value hides it.
		if(mainComment.getAccountType()==2){
			authorImage.setVisibility(View.VISIBLE);
		}else{
			authorImage.setVisibility(View.GONE);
		}
		
		levelImage.setImageResource(mainComment.getLevelImageRes());
		// 头像事件监听
		Uri uri = Uri.parse(mainComment.getAvatarUrl());
		headImage.setImageURI(uri);
		headImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SquareCommentDetailsActivity.this, PersonalNewHomeActivity.class);
				intent.putExtra("targetid", mainComment.getUserId());
				AppUtils.startActivityWithIntent(SquareCommentDetailsActivity.this, PersonalNewHomeActivity.class, intent);

			}
		});
		nameText.setText(mainComment.getNickName());
		floorText.setText(mainComment.getFloor() + "楼");
		String time = CartoonHelper.formatTimestamp(mainComment.getTime());
		timeText.setText(time);
		commentText = (GifTextView) findViewById(R.id.comment_txt);
		commentText.insertGif(mainComment.getContent() + "");
		commentCountText.setText(mainComment.getReplyCount() + "");
		praiseText.setText(mainComment.getPraiseCount() + "");
		// praised mirrors the server flag, so a comment already praised is refused locally by
		// praiseComment without a request.
		if (mainComment.getPraised() == 0) {
			praiseText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_square_favor), null, null, null);
			praised = 0;
		} else {
			praised = 1;
			praiseText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_square_normal_praise), null, null, null);
		}
		showCommentImages(commentImageLayout, mainComment.getPics());// 评论图片
		AppContext context = AppUtils.getAppContext(this);
		// Opened from the message centre, the page shows the work link and hides both report and
		// delete. Otherwise the owner sees delete and everyone else sees report.
		if (isMessageCenter) {
			lookWorkLayout.setVisibility(View.VISIBLE);// 设置可见
			reportView.setVisibility(View.GONE);
			deleteView.setVisibility(View.GONE);
		} else {
			lookWorkLayout.setVisibility(View.GONE);
			if (context.getUserId() == mainComment.getUserId()) {
				deleteView.setVisibility(View.VISIBLE);
				reportView.setVisibility(View.GONE);
			} else {
				deleteView.setVisibility(View.GONE);
				reportView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 显示评论图片
	 * @param imageLayout
	 * @param commentPics
	 */
	private void showCommentImages(LinearLayout imageLayout, List<CommentPic> commentPics) {
		// A null or empty picture list hides the image area and adds no views.
		if (commentPics == null || commentPics.size() == 0) {
			imageLayout.setVisibility(View.GONE);
			return;
		}
		imageLayout.setVisibility(View.VISIBLE);
		// Old image views are removed first, so binding the same comment again does not duplicate
		// them.
		imageLayout.removeAllViews();
		// One shared list of thumbnail URLs: every image's click handler opens the viewer with the
		// whole list and its own index as curPos.
		final ArrayList<String> paths = new ArrayList<String>();
		int count = commentPics.size();
		for (int i = 0; i < count; i++) {
			CommentPic commentPic = commentPics.get(i);
			paths.add(commentPic.getThumb());
			SimpleDraweeView imageView = new SimpleDraweeView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int space = (int) getResources().getDimension(R.dimen.space_9);
			params.setMargins(0, space, 0, 0);
			imageView.setLayoutParams(params);
			imageView.getHierarchy().setPlaceholderImage(R.drawable.icon_cover);
			// Width divided by height sets the drawee aspect, e.g. 800x400 gives 2.0; a height of
			// 0 falls back to 0.5 to avoid dividing by zero.
			float ratio = commentPic.getH() == 0 ? 0.5f : (commentPic.getW() * 1.0f / commentPic.getH());
			imageView.setAspectRatio(ratio);
			final int position = i+0;
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SquareCommentDetailsActivity.this, EditorCompleteImagesActivity.class);
					intent.putStringArrayListExtra("paths", paths);
					intent.putExtra("curPos", position);
					startActivity(intent);
				}
			});
			imageLayout.addView(imageView);
			imageView.setImageURI(UriUtil.parseUriOrNull(commentPic.getThumb()));
		}
	}

	/**
	 * topStart of the last accepted page; a response with the same topStart is treated as nothing
	 * new.
	 */
	private int lastLoadedStart;

	/**
	 * 加载回复列表
	 * @param commentId 主评论id
	 * @param start 起始位置
	 * @param dragDown
	 *            true 为上拉加载更多，结果追加到列表尾部；否则插入到列表头部
	 * @param type
	 *            0 新的, 1 旧的（上拉加载）, 2 初次加载
	 * @param singleLoad
	 *            是否同时更新首尾两个位置
	 */
	public void loadReplies(final int commentId, int start, final boolean dragDown, int type, final boolean singleLoad) {
		// With no network only a toast is shown; the loading dialog and the pull-up footer are
		// left as they are.
		if (!AppUtils.getAppContext(this).isNetworkConnected()) {
			AppUtils.showToastWithDuration(this, "网络连接异常，请检查网络设置", 2000);
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ui", mPageName);
			params.put("ui_id", mPageName);
			params.put("start", start);
			params.put("userid", userId);
			params.put("type", type);
			// 父id
			params.put("id", commentId);
			HttpListRequest request = new HttpListRequest(HttpManager.getInstance(this).getClient(), this, ApiUrls.COMMENT_REPLY_LIST, params, null, false, new HttpListRequest.OnPagedListListener() {
					@Override
					public void onSuccess(Object object, int topStart, int bottomStart, int total) {
						ArrayList<Comment> array = (ArrayList<Comment>) object;
						// Any finished reply request closes the loading dialog, including the
						// first load started from onCreate.
						loadingDialog.dismiss();
						if (dragDown)
							refreshListView.hideFooterView();
						// Nothing returned and nothing shown: a top or initial load turns the
						// label into a "no replies yet" notice.
						if (array.size() == 0 && comments.size() == 0) {
							if (!dragDown) {
								loadMoreText.setText("还没有回复");
							}
						} else if (loadMoreStart == bottomStart) {
							if (!dragDown) {
								loadMoreText.setVisibility(View.GONE);
							}
						} else  if (topStart == lastLoadedStart) {
							if (!dragDown) {
								loadMoreText.setVisibility(View.GONE);
							}
						} else {
							// 过滤重复内容
							if (!array.isEmpty()) {
								// Drops each response item whose floor equals one already listed;
								// j runs backwards so remove(j) does not skip the next item. E.g.
								// listed floors 3 and 4 with response floors 4 and 5 leaves only
								// floor 5.
								int cmtLen = comments.size();
								for (int i = 0; i < cmtLen; i++) {
									Comment curCmt = comments.get(i);
									int resLen = array.size();
									for (int j = resLen - 1; j >= 0; j--) {
										Comment resCmt = array.get(j);
										if (resCmt.getFloor() == curCmt.getFloor()) {
											array.remove(j);
										}
									}
								}
							}
							// containsAll is true for an empty list, so a page that was fully
							// filtered out also ends here and hides the label.
							if (comments.containsAll(array)) {
								if (!dragDown) {
									loadMoreText.setVisibility(View.GONE);
								}
							} else {
								if (!array.isEmpty()) {
									// Older pages from pull-up go to the tail and newer pages go
									// to the head, which keeps the list in a single order.
									if (dragDown) {
										comments.addAll(array);
									} else {
										comments.addAll(0, array);
									}
								} else {
									if (!dragDown) {
										loadMoreText.setVisibility(View.GONE);
									}
								}
								commentAdapter.notifyDataSetChanged();
								// The initial load sets both cursors from one page, e.g. topStart
								// 50 and bottomStart 31 give lastCommentId 50 and loadMoreStart
								// 31. Later loads move only the edge they loaded from.
								if (singleLoad) {
									loadMoreStart = bottomStart;
									lastCommentId=topStart;
								} else {
									if (dragDown) {
										loadMoreStart = bottomStart;
									}else{
										lastCommentId=topStart;
									}
								}
								lastLoadedStart=topStart;
							}
						}
					}
					@Override
					public void onResponse(HttpResponse response) {
					}
					@Override
					public void onError(com.netlib.http.core.RequestError error) {
						loadingDialog.dismiss();
						if (dragDown)
							refreshListView.hideFooterView();
					}
				});
			request.send();
		}
	}

	private TextView commentCountText;
	/**
	 * 1 once the comment is praised, either from the server flag or a successful praise; blocks
	 * repeat praise requests.
	 */
	int praised = 0;
	int praiseChanged = 0;

	/**
	 * Refuses a second praise locally, sends guests to login, and disables the button while the
	 * request runs so taps cannot send duplicates.
	 */
	private void praiseComment() {
		if (praised == 1) {
			Toast.makeText(mThis, "您已点过赞了", Toast.LENGTH_SHORT).show();
			return;
		}
		if (userId == 0) {
			AppUtils.startActivityByClass(mThis, LoginUI.class);
		} else {
			praiseText.setEnabled(false);
			PraiseCommentTask task = new PraiseCommentTask(this, userId, commentId, bookId);
			task.setUiType(mPageName);
			task.setCallback(new RequestTask.ResultCallback2() {
				@Override
				public void onFinished() {

				}

				@Override
				public void onResult(Object body, Map<String, Object> bodyParams, Map<String, File> keyFiles) {
					praiseText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_square_normal_praise), null, null, null);
					ScaleAnimation animation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(300);
					animation.setFillAfter(false);
					praiseText.startAnimation(animation);
					// 设置 点赞数+1
					int progress = Integer.parseInt(praiseText.getText().toString());
					praiseText.setText((progress + 1) + "");
					// The button stays disabled after success; only the error paths enable it
					// again for a retry.
					praiseText.setEnabled(false);
					praised = 1;
					praiseChanged = 1;

				}

				@Override
				public void onError(ApiException e, Map<String, Object> arg1, Map<String, File> arg2) {
					praiseText.setEnabled(true);
				}

				@Override
				public void onResponse(RequestError error, Map<String, Object> arg1, Map<String, File> arg2) {
					praiseText.setEnabled(true);
				}
			});
			task.start();
		}
	}

	/**
	 * Closes the dialog once loadingStep reaches 2 and resets the step to 0, so a later call does
	 * nothing until the step is raised again.
	 */
	private void dismissLoadingIfDone() {
		if (loadingStep >= 0x2) {
			loadingDialog.dismiss();
			loadingStep = 0;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with a result only when the emoticon panel is hidden; when it is open,
		// dispatchKeyEvent consumes the key-up and only closes the panel.
		if (keyCode == KeyEvent.KEYCODE_BACK && emoticonKeyboard.getVisibility() != View.VISIBLE) {
			finishWithResult();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishWithResult() {
		// The result is sent only after a change, with the comment id and its current reply count
		// so the caller can update its row.
		if (mainComment != null && changed) {
			Intent intent = new Intent();
			intent.putExtra(ID_EXTRA, mainComment.getId());
			intent.putExtra(REPLY_COUNT_EXTRA, mainComment.getReplyCount());
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * Wraps the app's login check with its prompt; sendComment stops when it returns false.
	 */
	private boolean checkLoggedIn() {
		return AppUtils.checkLoginWithPrompt(this, null);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Catches the back key-up before normal handling, so back first closes an open emoticon
		// panel instead of leaving the page.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
				emoticonKeyboard.setVisibility(View.GONE);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/** 显示键盘 */
	private void showKeyboard() {
		// Focus is requested first because the input method only shows for a focused view.
		commentEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) commentEditText.getContext().getSystemService(
				INPUT_METHOD_SERVICE);
		imm.showSoftInput(commentEditText, 0);
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Clearing focus as well keeps a later tap from reusing the old focus state.
		commentEditText.clearFocus();
		imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
	}

	/** 隐藏表情键盘 */
	public void hideEmoticons(boolean openKeyboard) {
		// Only acts while the panel is visible; openKeyboard then switches the user straight to
		// the soft keyboard.
		if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
			emoticonKeyboard.setVisibility(View.GONE);
			emojiButton.setImageResource(R.drawable.icon_all_face);
			if (openKeyboard) {
				showKeyboard();
			}
		}
	}

	/**
	 * Swaps between the emoticon panel and the soft keyboard, hiding the keyboard before the panel
	 * opens and changing the emoji icon to match.
	 */
	public void toggleEmoticons() {
		if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
			emoticonKeyboard.setVisibility(View.GONE);
			emojiButton.setImageResource(R.drawable.icon_all_face);
		} else {
			// The keyboard is hidden before the panel appears so the two do not overlap.
			hideKeyboard();
			emojiButton.setImageResource(R.drawable.icon_face_xuanzhong);
			emoticonKeyboard.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches the three input-bar views registered in onCreate; tapping the text field
		// closes the emoticon panel and reopens the keyboard.
		switch (v.getId()) {
		case R.id.btn_send:
			sendComment();
			break;
		case R.id.iv_emoji:
			toggleEmoticons();
			break;

		case R.id.editText:
			hideEmoticons(true);
			break;
		default:
			break;
		}
	}

}
