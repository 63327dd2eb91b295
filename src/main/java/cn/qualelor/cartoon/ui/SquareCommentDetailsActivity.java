/*
 * Shows one comment with its replies, and lets the user reply, praise, report or delete it, then
 * hands any change back to the screen that opened it. onCreate reads the launch extras, shows a
 * loading dialog and requests the comment detail. The first result becomes currentComment:
 * bindHeader fills the header and loadReplies fetches the first reply page. Later reply pages come
 * from two cursors. Pull-to-refresh appends from pageStart, and the header load text prepends from
 * lastReplyId. Replies go to replyTarget, which defaults to the main comment. Back and the back
 * button go through finishWithResult, which returns the new reply count when replyChanged is set.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.CommentAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.bean.CommentPic;
import cn.qualelor.cartoon.helper.LoginChecker;
import cn.qualelor.cartoon.http.HttpRequest;
import cn.qualelor.cartoon.http.ReplyListRequest;
import cn.qualelor.cartoon.http.RequestManager;
import cn.qualelor.cartoon.loader.AuthorInfoLoader;
import cn.qualelor.cartoon.loader.CommentSender;
import cn.qualelor.cartoon.loader.DeleteCommentTask;
import cn.qualelor.cartoon.loader.PraiseCommentTask;
import cn.qualelor.cartoon.loader.ReportCommentTask;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.Comment;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.ConfirmDialog;
import cn.qualelor.cartoon.widget.LoadingDialog2;
import cn.qualelor.cartoon.widget.RefreshListView;
import cn.qualelor.cartoon.widget.ReportDialog;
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

public class SquareCommentDetailsActivity extends BaseActivity implements View.OnClickListener{

	private static final int REPLY_PAGE_SIZE = 2;
	/**
	 * Launch extra key. When true, bindHeader shows the look-work entry and hides both the report
	 * and delete entries.
	 */
	public static final String EXTRA_IS_MESSAGE_CENTER = "ismessagecenter";
	private TextView sendBtn;
	/**
	 * 评论内容
	 */
	private EditText commentEditText;
	/**
	 * 评论回复列表
	 */
	private RefreshListView commentListView;

	/**
	 * Result extra holding the deleted comment id, returned with RESULT_OK just before the screen
	 * finishes after a successful delete.
	 */
	public static final String EXTRA_DEL_ID = "del_id";
	/**
	 * Result extra written by finishWithResult with the current reply count, next to EXTRA_ID.
	 */
	public static final String EXTRA_REPLY_COUNT = "reply_count";

	/**
	 * 回复
	 */
	private Comment replyTarget;

	/**
	 * Start value sent by pull-to-refresh loads. It is replaced by the server's nextStart when a
	 * top or refresh page changes the list, and a response whose nextStart equals it counts as no
	 * more data.
	 */
	private int pageStart;

	/**
	 * totalCount of the last page that changed the list; a later response with the same totalCount
	 * is treated as no more data.
	 */
	private int lastPageStart;
	/**
	 * Start value for the first reply load and for header load-more taps. It begins as targetId,
	 * rises to the id of a newly sent reply when that id is larger, and is replaced by totalCount
	 * after top and header loads.
	 */
	private int lastReplyId;

	// 回复列表
	private List<Comment> replies = new ArrayList<Comment>();

	/**
	 * 评论回复适配器
	 */
	private CommentAdapter commentAdapter;

	/**
	 * 当前被评论对象
	 */
	private Comment currentComment;



	/**
	 * Login uid read in onCreate and sent as the userid parameter by both list requests; zero is
	 * treated as logged out by praiseComment.
	 */
	private int userId = 0;
	/**
	 * Filled with the inkName reported by loadComposeConfig and passed to every CommentSender;
	 * stays empty until that callback arrives.
	 */
	private String replyTargetName = "";
	/**
	 * 当前评论的ID	 */
	private int commentId = -1;

	/**
	 * 回复页面号
	 */
	private int pageType = 0;

	/**
	 * 头像
	 */
	private SimpleDraweeView headImg;
	private ImageView levelImg;
	/**
	 * 作者头像标签
	 */
	private ImageView authorImg;
	/**
	 * 昵称
	 */
	private TextView nameTxt;
	/**
	 * 评论时间	 */
	private TextView timeTxt;
	/**
	 * 楼名	 */
	private TextView floorTxt;
	/**
	 * 评论内容
	 */
	private GifTextView commentTxt;

	/**
	 * 评论图片	 */
	private LinearLayout picLayout;
	/**
	 * 回复数
	 */
	private TextView commentNumTxt;
	/**
	 * 评论点赞
	 */
	private CheckedTextView praiseTxt;
	private long lastActionTime = 0;

	/**
	 * Given an empty click listener, which makes the view clickable so taps on it are consumed
	 * there.
	 */
	private View dialogHead;
	// 弹框
	private View reportLayout;
	private ReportDialog reportDialog; // 举报Dailog
	/**
	 * Report reason labels; the index the user picks is sent as the reason by ReportCommentTask.
	 */
	private String[] reportItems;
	private View deleteLayout;
	private ConfirmDialog deleteDialog;

	/**
	 * Gates sendComment through check; record is called only after the input has passed every
	 * validation step.
	 */
	private LoginChecker inputHelper;

	/**
	 * Header text that loads earlier replies; also shows the no-replies text when the first load
	 * finds nothing.
	 */
	private TextView loadMoreTxt;

	private View headerView;

	/**
	 * 查看作品
	 */
	private View lookWorkLayout;

	public static final int DELAY_MS = 1000;
	/**
	 * Key for the comment id both in the launch intent and in the result intent.
	 */
	public static final String EXTRA_ID = "id";
	/**
	 * Sent as bid with the detail request and passed to PraiseCommentTask.
	 */
	private int bookId;
	/**
	 * Only used to seed lastReplyId, so the first reply page starts from this value.
	 */
	private int targetId;
	private boolean isMessageCenter;
	/**
	 * 置顶
	 */
	private boolean showTop;


	// 刚进入页面时回复是否改变
	private boolean replyChanged = false;

	public static int REQUEST_COMMENT_EDIT = 200;
	public static int REQUEST_COMMENT_DELETE = 201;
	/**
	 * dismissProgressIfDone closes the dialog only when this is at least 2; the empty-detail path
	 * sets it to 2 right before that call.
	 */
	private int retryCount;
	/**
	 * 1 once the header comment counts as praised, either from the server flag in bindHeader or
	 * after a successful praise; praiseComment refuses a second praise while it is 1.
	 */
	int isPraised = 0;

	/**
	 * Set to 1 after a successful praise.
	 */
	int praiseChanged = 0;

	/**
	 * 编辑界面表情容器
	 */
	private MutilEmoticonKeyboard emoticonKeyboard;
	private ImageView emojiBtn;


	/**
	 * Shown at the start of onCreate and dismissed in onFinish of both the detail and reply
	 * requests.
	 */
	protected LoadingDialog2 progressDialog;


	/**
	 * Reads the extras, starts the detail and compose-config loads, then wires the input row, the
	 * list with its header, and the look-work, delete and report entries.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerUiTag(mUiTag);
		setContentView(R.layout.square_comment_details);
		Intent intent = getIntent();

		// Defaults to -1 when the extra is absent. The same id is sent to the detail request and
		// used by report and praise.
		commentId = intent.getIntExtra(EXTRA_ID, -1);
		bookId = intent.getIntExtra("bookid", 0);
		targetId = intent.getIntExtra("targetid", 0);
		pageType = intent.getIntExtra("pagetype", 0);
		showTop = intent.getBooleanExtra("showtop", false);
		isMessageCenter = intent.getBooleanExtra(EXTRA_IS_MESSAGE_CENTER, false);
		userId = AppUtils.getAppContext(this).getLoginUid();

		// The first reply page is requested from targetId; later it is moved by sent replies and
		// loaded pages.
		lastReplyId = targetId;
		progressDialog = new LoadingDialog2(this, true);
		progressDialog.show();
		inputHelper = new LoginChecker();
		// Passing true means an empty detail result closes the screen with a toast instead of
		// staying open.
		loadCommentDetail(commentId, bookId, true);
		loadComposeConfig();
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		((TextView) findViewById(R.id.title_txt)).setText(R.string.comment_detail_head_title);
		emoticonKeyboard = (MutilEmoticonKeyboard) findViewById(R.id.mEmoticonKeyboard);
		emojiBtn = (ImageView) findViewById(R.id.iv_emoji);

		commentEditText = (EditText )findViewById(R.id.editText);
		sendBtn = (TextView) findViewById(R.id.btn_send);
		commentEditText.setOnClickListener(this);
		emojiBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		emoticonKeyboard.setupWithEditText(commentEditText);
		commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					emoticonKeyboard.setVisibility(View.GONE);
					emojiBtn.setImageResource(R.drawable.icon_all_face);

				}
			}
		});
		// On gaining focus the emoticon panel is hidden and the emoji button gets its face icon
		// back, so typing starts from the soft keyboard.
		commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					emoticonKeyboard.setVisibility(View.GONE);
					emojiBtn.setImageResource(R.drawable.icon_all_face);

				}
			}
		});

		// With a key event, only ENTER key-up sends, so one press does not send twice. IME actions
		// arrive with a null event and send at once, and the action is always consumed.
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
				return true;
			}
		});

		dialogHead = findViewById(R.id.comment_detail_dialog_head);
		dialogHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		commentListView = (RefreshListView) findViewById(R.id.refreshListView);
		commentListView.setIsPullEnable(true);

		commentListView.setCacheColorHint(0);
		int tableRowMarginTop = (int) getResources().getDimension(R.dimen.space_10);

		commentListView.setPadding(0, 0, 0, 0);
		int lineHeight = (int) getResources().getDimension(R.dimen.point_5);

		commentListView.setSelector(R.drawable.sel_background);

		headerView = LayoutInflater.from(this).inflate(R.layout.square_comment_detail_header, null);
		// Added as a non-selectable header, so it takes list position 0 and every reply row sits
		// one position later.
		commentListView.addHeaderView(headerView, null, false);
		commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}


			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		// Does nothing but end the refresh until the detail has loaded. After that it requests
		// type 1 from pageStart with requestMore true, so results are appended at the bottom.
		commentListView.setOnRefreshListener(new RefreshListView.RefreshListener() {
			@Override
			public void onRefresh() {
				if (currentComment == null) {
					commentListView.onRefreshComplete();
					return;
				}
				loadReplies(currentComment.getId(), pageStart, true, 1, false);
			}
		});
		commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts the header row: tapping the first reply gives position 1 and selects
				// replies.get(0).
				replyTarget = replies.get(position - 1);
				if (replyTarget != null) {
					setReplyHint(replyTarget.getNickName(), false);
				}

			}
		});
		// The adapter shares the replies list, so loadReplies and sendComment change it in place
		// and then call notifyDataSetChanged.
		commentAdapter = new CommentAdapter(this, replies, pageType, new CommentAdapter.OnCommentActionListener() {
			@Override
			public void onReplyClick(View view, Comment reply) {
				replyTarget = reply;
				if (replyTarget != null) {
					setReplyHint(replyTarget.getNickName(), false);
				}
			}

			/**
			 * 评论删除时调用该方法
			 * @param position
			 * @param commentId
			 */
			@Override
			public void onDeleteComment(int position, int commentId) {
				// 清除回复对象
				if (replyTarget != null && replyTarget.getId() == commentId) {
					resetReplyTarget();
				}
				// The count is lowered by one and clamped at zero: 3 becomes 2, and 0 stays 0
				// instead of -1. replyChanged makes finishWithResult return the new count.
				int replyCount = currentComment.getReplyCount() - 1;
				if (replyCount < 1) {
					replyCount = 0;
				}
				currentComment.setReplyCount(replyCount);
				replyChanged = true;
				commentNumTxt.setText(currentComment.getReplyCount() + "");
			}
		});
		commentListView.setAdapter(commentAdapter);

		floorTxt = (TextView) headerView.findViewById(R.id.floor_comment_txt);
		headImg = (SimpleDraweeView) headerView.findViewById(R.id.head_comment_img);
		levelImg = (ImageView) headerView.findViewById(R.id.level_img);
		authorImg = (ImageView) headerView.findViewById(R.id.author_img);
		nameTxt = (TextView) headerView.findViewById(R.id.name_comment_txt);
		timeTxt = (TextView) headerView.findViewById(R.id.time_comment_txt);
		commentTxt = (GifTextView) headerView.findViewById(R.id.comment_txt);
		commentNumTxt = (TextView) headerView.findViewById(R.id.comment_num_txt);

		praiseTxt =  (CheckedTextView)headerView.findViewById(R.id.square_hot_item_praise);
		praiseTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				praiseComment();
			}
		});

		picLayout = (LinearLayout) headerView.findViewById(R.id.ll_comment_img);
		loadMoreTxt = (TextView) headerView.findViewById(R.id.load_txt);

		// The header load text is only offered when the caller asked for it with the showtop
		// extra.
		if (showTop) {
			loadMoreTxt.setVisibility(View.VISIBLE);
		} else {
			loadMoreTxt.setVisibility(View.GONE);
		}
		loadMoreTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests type 0 from lastReplyId with requestMore false, so new replies are put
				// at the top of the list. It reads currentComment, so it depends on the detail
				// having loaded.
				loadReplies(currentComment.getId(), lastReplyId, false, 0, false);
			}
		});
		// Tapping either header area drops any chosen reply and points the reply back at the main
		// comment.
		headerView.findViewById(R.id.edit_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetReplyTarget();
			}
		});
		headerView.findViewById(R.id.layout_comment_detail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetReplyTarget();
			}
		});
		lookWorkLayout = findViewById(R.id.look_work_layout);
		// Opens the work the comment belongs to, keyed by its work id.
		lookWorkLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SquareCommentDetailsActivity.this, SquareDetailNewActivity.class);
				intent.putExtra("id", currentComment.getWorkId());
				AppUtils.startActivity(mContext, SquareDetailNewActivity.class, intent);
			}
		});
		deleteDialog = new ConfirmDialog(this, true);
		deleteDialog.setNegativeText(R.string.no);
		deleteDialog.setPositiveText(R.string.yes);
		deleteDialog.setMessageText(R.string.del_comment_confirm);
		deleteLayout = findViewById(R.id.delete_main_comment);
		deleteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete dialog opens only if the comment's permission check passes and the
				// logged-in user wrote the comment. The listener is set again on each tap.
				if (currentComment.getPermission().check(mContext)) {
					final AppContext context = AppUtils.getAppContext((Context) mContext);
					if (context.isLogin() && context.getLoginUid() == currentComment.getUserId()) {
						deleteDialog.setDialogListener(new ConfirmDialog.ConfirmDialogListener() {

							@Override
							public void onPositiveClick(ConfirmDialog dialog) {
								DeleteCommentTask task = new DeleteCommentTask(mContext, context.getLoginUid(), currentComment.getId(), new DeleteCommentTask.OnDeleteCommentListener() {
									@Override
									public void onDeleted(int bookid, int commentid, boolean isComment) {
										// The deleted id goes back to the caller, and the screen
										// closes without waiting for anything else.
										Intent intent = new Intent();
										intent.putExtra(EXTRA_DEL_ID, commentid);
										setResult(RESULT_OK, intent);
										finish();
									}
								});
								task.setPageType(pageType);
								task.execute();
							}

							@Override
							public void onNeutralClick(ConfirmDialog dialog) {

							}

							@Override
							public void onNegativeClick(ConfirmDialog dialog) {

							}

							@Override
							public void onDismiss(ConfirmDialog dialog) {

							}
						});
						deleteDialog.show();
					}
				}
			}
		});
		reportItems = getResources().getStringArray(R.array.report_comment);
		reportLayout = findViewById(R.id.report_main_comment);
		reportLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtils.ensureLogin(mContext)) {
					// The report dialog is built on the first tap; on later taps its selection is
					// reset to -1 before it is shown again.
					if (reportDialog == null) {
						reportDialog = new ReportDialog(mContext, -1, reportItems, new ReportDialog.OnReportListener() {
							@Override
							public void onReportSelected(int position) {
								AppContext context = AppUtils.getAppContext((Context) mContext);
								// Reports the comment id from the launch extra, with the chosen
								// label index as the reason.
								ReportCommentTask task = new ReportCommentTask(mContext, context.getLoginUid(), commentId, position);
								task.setPageType(pageType);
								task.execute();
							}

							@Override
							public void onCancel() {

							}
						});
						reportDialog.setTitleText(R.string.report_title);
					} else {
						reportDialog.setSelectedIndex(-1);
					}
					reportDialog.show();
				}
			}
		});
	}

	/**
	 * 发表评论
	 */
	protected void sendComment() {
		// Checks run in order: the input gate, login, empty text, then a 140-character limit (141
		// characters is rejected). Only then is the send recorded.
		if (!inputHelper.check(this)) {
			return;
		}
		if (!checkLogin()) {
			return;
		}
		final String content = commentEditText.getText().toString();
		if (StringUtils.isEmpty(content)) {
			AppUtils.showTip(this, getString(R.string.CONTENT_IS_NULL));
			return;
		}
		if (content.length() > 140) {
			AppUtils.showTip(this, getString(R.string.input_length_to_long));
			return;
		}
		inputHelper.record();
		AppContext context = AppUtils.getAppContext((Context) this);
		final int userId = context.getLoginUid();
		int replyId = 0;
		if (replyTarget != null) {
			replyId = replyTarget.getId();
			// A reply is sent only when replyTarget is set. Its id goes as the reply id and the
			// main comment's id as the parent; bindHeader sets replyTarget to the main comment, so
			// a loaded screen always has one.
			CommentSender sender = new CommentSender(context, userId, 0, 0, content, replyTargetName, replyId, currentComment.getId(), new CommentSender.CommentSendCallback() {
				@Override
				public void onSuccess(Comment comment, String result, int commentTotal) {
					if (comment != null) {
						replies.add(comment);
						// A new reply is appended and can raise the header cursor: lastReplyId 30
						// and a new id 42 give 42, while a new id 25 leaves 30.
						if (lastReplyId < comment.getId()) {
							lastReplyId = comment.getId();
						}
						commentAdapter.notifyDataSetChanged();
						// The server's total replaces the local count instead of adding one to it.
						currentComment.setReplyCount(commentTotal);
						replyChanged = true;

						commentNumTxt.setText(commentTotal + "");
					}
					hideKeyboard();
					hideEmoticonKeyboard(false);
					// Clears the field and hides the soft input but keeps the current hint, so the
					// next reply goes to the same target.
					setReplyHint("", true);
				}

				@Override
				public void onFailure() {

				}
			});
			// Every reply from this screen is sent with page type 2, whatever pageType the screen
			// was opened with.
			sender.setPageType(2);
			sender.execute();
		}
	}

	/**
	 * 对评论的回复
	 *
	 * @param name
	 * @param resetField
	 */
	private void setReplyHint(String name, boolean resetField) {
		// Both branches empty the field. A reset also hides the soft input, while naming a target
		// rewrites the hint with that nickname instead.
		if (resetField) {
			commentEditText.setText("");
			AppUtils.hideSoftInput(this);
		} else {
			commentEditText.setText("");
			String hintTxt = "你对 " + name + " 说:";
			commentEditText.setHint(hintTxt);
		}
	}

	/**
	 * 加载评论内容
	 *
	 * @param commentId
	 * @param home
	 */
	public void loadCommentDetail(final int commentId, final int home, final boolean finishAtEmpty) {
		// Returns after a network tip when offline, without sending a request.
		AppContext context = AppUtils.getAppContext((Context) this);
		boolean netAvailable = context.isNetworkConnected();
		if (!netAvailable) {
			AppUtils.showTipFor(this, "网络连接异常，请检查网络设置", 2000);
			return;
		}
		// Fixed request: start 0 and type 1, with home sent as the book id and the ui tag in both
		// ui and ui_id.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui", mUiTag);
		params.put("ui_id", mUiTag);
		params.put("bid", home);
		params.put("start", 0);
		params.put("userid", userId);
		params.put("type", 1);
		params.put("commentid", commentId);
		HttpRequest.HttpRequestCallback callback = new HttpRequest.HttpRequestCallback() {
			@Override
			public void onSuccess(Object result, int totalCount, int nextStart, int since, int maxid) {
				// Relies on this request delivering an ArrayList of Comment as its result.
				ArrayList<Comment> commentsResult = (ArrayList<Comment>) result;
				if (!commentsResult.isEmpty()) {
					// Only the first item is used. Binding the header before loading replies means
					// replyTarget and the header views are ready when replies arrive; this first
					// page uses type 2 with top set.
					currentComment = commentsResult.get(0);
					bindHeader();
					loadReplies(currentComment.getId(), lastReplyId, false, 2, true);
				} else {
					// With finishAtEmpty false, an empty result only shows a no-more toast and the
					// screen stays open.
					if (!finishAtEmpty) {
						AppUtils.showToast(SquareCommentDetailsActivity.this,
								R.string.msg_nomore_fail);
					} else {
						retryCount = 2;
						dismissProgressIfDone();
						AppUtils.showToast(SquareCommentDetailsActivity.this, R.string.not_have_comment);
						finish();
					}
				}
			}

			@Override
			public void onHttpError(HttpResponse error) {
				AppUtils.showTipFor(SquareCommentDetailsActivity.this, "网络连接异常，请检查网络设置", 2000);
			}

			@Override
			public void onFinish(com.netlib.http.core.RequestError requestInfo) {
				progressDialog.dismiss();
			}
		};
		HttpRequest task = new HttpRequest(RequestManager.getInstance(this).getRequestQueue(), this, ApiUrls2.COMMENT_DETAIL, params, null, false, callback);
		task.execute();
	}

	/**
	 * 重置回复对象
	 */
	protected void resetReplyTarget() {
		// Does nothing before the detail loads, leaving replyTarget null so sendComment sends
		// nothing.
		if (currentComment != null) {
			replyTarget = currentComment;
			setReplyHint(replyTarget.getNickName(), false);
		}
	}

	/**
	 * 绑定头部
	 */
	protected void bindHeader() {
		// Resetting first makes the main comment the default reply target every time the header is
		// bound.
		resetReplyTarget();
		if (currentComment.getIsAuthor() > 0) {
			authorImg.setVisibility(View.VISIBLE);
		} else {
			authorImg.setVisibility(View.GONE);
		}
		levelImg.setImageResource(currentComment.getLevelIconRes());
		Uri uri = Uri.parse(currentComment.getAvatarUrl());
		headImg.setImageURI(uri);
		headImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SquareCommentDetailsActivity.this, PersonalHomeActivity.class);
				intent.putExtra("targetid",
						currentComment.getUserId());
				AppUtils.startActivity(SquareCommentDetailsActivity.this,
						PersonalHomeActivity.class, intent);

			}
		});
		nameTxt.setText(currentComment.getNickName());


		floorTxt.setText(currentComment.getFloor() + "楼");
		String timeStr = BookNavigator.formatTime(currentComment.getCreateTime());
		timeTxt.setText(timeStr);
		commentTxt = (GifTextView) findViewById(R.id.comment_txt);
		commentTxt.setGifText(currentComment.getContent()+"");
		commentNumTxt.setText(currentComment.getReplyCount() + "");
		praiseTxt.setText(currentComment.getPraiseCount()+"");
		// An isPraised flag of 0 shows the favor icon and allows praising; any other value shows
		// the praised icon and sets isPraised to 1, which blocks praiseComment.
		if (currentComment.getIsPraised() == 0) {
			praiseTxt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_square_favor), null, null, null);
			isPraised =0 ;
		} else {
			isPraised =1 ;
			praiseTxt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_square_normal_praise), null, null, null);
		}

		showPictures(picLayout,currentComment.getPics());
		AppContext context = AppUtils.getAppContext((Context) this);
		// Opened from the message center, only look-work is shown. Otherwise the author sees
		// delete and everyone else sees report, judged by comparing the login uid with the
		// comment's user id.
		if (isMessageCenter) {
			lookWorkLayout.setVisibility(View.VISIBLE);
			reportLayout.setVisibility(View.GONE);
			deleteLayout.setVisibility(View.GONE);
		} else {
			lookWorkLayout.setVisibility(View.GONE);
			if (context.getLoginUid() == currentComment.getUserId()) {
				deleteLayout.setVisibility(View.VISIBLE);
				reportLayout.setVisibility(View.GONE);
			} else {
				deleteLayout.setVisibility(View.GONE);
				reportLayout.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Hides the container when the list is null or empty. Otherwise it rebuilds one full-width
	 * image per picture, and each image opens the image viewer at its own index.
	 */
	private void showPictures(LinearLayout container , List<CommentPic> pictures){
		//加载图片
		if(pictures == null ||pictures.size()==0){
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
			// Clearing first keeps a second bind from adding the images twice.
			container.removeAllViews();
			for (int i = 0; i < pictures.size(); i++) {
				CommentPic pic = pictures.get(i);
				// Every image gets the full list of thumbnails, so the viewer can page through all
				// of them starting from curPos.
				final ArrayList<String >thumbs = new ArrayList<String>();
				for(int j =0;j<pictures.size();j++){
					thumbs.add(pictures.get(j).getThumb());
				}
				final int position = i;
				SimpleDraweeView imageView = new SimpleDraweeView(this);
				// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: each image takes the full width and
				// is spaced below the previous one.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
				int k = (int)getResources().getDimension(R.dimen.space_9);
				layoutParams.setMargins(0,k,0,0);
				imageView.setLayoutParams(layoutParams);
				imageView.getHierarchy().setPlaceholderImage(R.drawable.icon_cover);
				// The aspect ratio is width over height: 600 by 400 gives 1.5. A height of 0 falls
				// back to 0.5 and avoids dividing by zero.
				imageView.setAspectRatio(pic.getH() == 0 ? 0.5f : pic.getW() * 1f / pic.getH());
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SquareCommentDetailsActivity.this, EditorCompleteImagesActivity.class);
						intent.putStringArrayListExtra("paths",thumbs);
						intent.putExtra("curPos",position);
						startActivity(intent);

					}
				});
				container.addView(imageView);
				imageView.setImageURI(UriUtil.parseUriOrNull(pic.getThumb()));
			}
		}
	}

	/**
	 * 加载回复数据
	 *
	 * @param commentId
	 * @param startPages
	 * @param requestMore
	 * @param page
	 * @param top
	 */
	public void loadReplies(final int commentId, final int startPages, final boolean requestMore, final int page, final boolean top) {
		// Fetches one reply page and merges it into replies. Type is 2 for the first load, 1 for
		// refresh and 0 for the header link. requestMore picks append over prepend, and top marks
		// the first load, which moves both cursors.
		AppContext context = AppUtils.getAppContext((Context) this);
		boolean netAvailable = context.isNetworkConnected();
		if (!netAvailable) {
			AppUtils.showTipFor(this, "网络连接异常，请检查网络设置", 2000);
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui", mUiTag);
		params.put("ui_id", mUiTag);
		params.put("start", startPages);
		params.put("userid", userId);
		params.put("type", page);
		params.put("id", commentId);
		ReplyListRequest.ReplyListCallback callback = new ReplyListRequest.ReplyListCallback() {
			@Override
			public void onSuccess(Object result, int totalCount, int nextStart, int since) {
				ArrayList<Comment> replysResult = (ArrayList<Comment>) result;
				// A refresh is ended as soon as a response arrives; onFinish ends it again.
				if (requestMore) {
					commentListView.onRefreshComplete();
				}
				// 当回复信息为空并且回复列表为空时，显示该文案
				if (replysResult.size() == 0  && replies.size() == 0) {
					// When both the page and the list are empty, only non-refresh loads set the
					// no-replies text on the header link.
					if (!requestMore) {
						loadMoreTxt.setText("还没有回复");
					}
				} else if (pageStart == nextStart) {
					// An unchanged nextStart means the server did not move forward, so the toast
					// is shown. A header load also hides its link.
					AppUtils.showToast(SquareCommentDetailsActivity.this, R.string.msg_nomore_fail);

					if (!requestMore) {
						loadMoreTxt.setVisibility(View.GONE);
					}
				} else if (totalCount == lastPageStart) {
					// A totalCount equal to the last accepted page counts as a repeat of that
					// page.
					AppUtils.showToast(SquareCommentDetailsActivity.this, R.string.msg_nomore_fail);

					if (!requestMore) {
						loadMoreTxt.setVisibility(View.GONE);
					}
				} else {
					if (!replysResult.isEmpty()) {
						// The inner loop walks the page from the end, so removing an item does not
						// skip the one after it.
						for (int i = 0; i < replies.size(); i++) {
							for (int j = replysResult.size() - 1; j >= 0; j--) {
								// Replies are matched by floor number; entries already listed are
								// dropped and the new ones in the page kept.
								if (replysResult.get(j).getFloor() == replies.get(i).getFloor()) {
									replysResult.remove(j);
								}
							}
						}
					}

					// containsAll is true for an empty list, so a page made only of known floors
					// also ends here with the no-more toast.
					if (replies.containsAll(replysResult)) {
						AppUtils.showToast(SquareCommentDetailsActivity.this, R.string.msg_nomore_fail);
						if (!requestMore) {
							loadMoreTxt.setVisibility(View.GONE);
						}
					} else {
						if (!replysResult.isEmpty()) {
							// Refresh pages are added at the bottom, while first and header pages
							// are added at index 0, above the existing replies.
							if (requestMore) {
								replies.addAll(replysResult);
							} else {
								replies.addAll(0, replysResult);
							}
						} else {
							if (!requestMore) {
								AppUtils.showToast(SquareCommentDetailsActivity.this, R.string.msg_nomore_fail);
								loadMoreTxt.setVisibility(View.GONE);
							}
						}
						commentAdapter.notifyDataSetChanged();
						// The first load sets both cursors. A refresh moves only pageStart and a
						// header load only lastReplyId. For example, a first page with nextStart
						// 20 and totalCount 5 leaves pageStart 20 and lastReplyId 5.
						if (top) {
							pageStart = nextStart;
							lastReplyId = totalCount;
						} else {
							if (requestMore) {
								pageStart = nextStart;
							} else {
								lastReplyId = totalCount;
							}

						}
						// Saved so that the next response with the same totalCount is caught by
						// the repeat check above.
						lastPageStart = totalCount;
					}
				}
			}

			@Override
			public void onHttpError(HttpResponse error) {
			}

			@Override
			public void onFinish(com.netlib.http.core.RequestError requestInfo) {
				// onFinish always closes the loading dialog, which is how the first reply load
				// ends the dialog started in onCreate.
				progressDialog.dismiss();

				if (requestMore) {
					commentListView.onRefreshComplete();
				}
			}
		};
		ReplyListRequest task = new ReplyListRequest(RequestManager.getInstance(this).getRequestQueue(), this, ApiUrls2.COMMENT_REPLIES, params, null, false, callback);
		task.execute();
	}

	/**
	 * 评论点赞
	 */
	private void praiseComment() {
		// Checked before login, so a praised comment shows the toast even for a logged-out user.
		if(isPraised==1){
			Toast.makeText(mContext, "您已点过赞了", 0).show();
			return;
		}
		// userId is read again here, so a login made after opening this screen is seen.
		userId = AppUtils.getAppContext((Context) this).getLoginUid();
		// A uid of 0 opens the login screen instead of sending a request.
		if (userId == 0) {
			AppUtils.startActivity(mContext, LoginUI.class);
		} else {
			// The button is disabled while the request runs; the error callbacks enable it again,
			// and success leaves it disabled.
			praiseTxt.setEnabled(false);
			PraiseCommentTask task = new PraiseCommentTask(this, userId, commentId, bookId);
			task.setUiTag(mUiTag);
			task.setCallback(new ApiRequest.ApiCallback() {
				@Override
				public void onFinish() {
				}

				@Override
				public void onSuccess(Object result, Map<String, Object> params, Map<String, File> files) {
					praiseTxt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_square_normal_praise), null, null, null);
					// Scales from 1 to 1.5 around the view's center for 300 ms;
					// setFillAfter(false) lets it return to normal size afterwards.
					ScaleAnimation scale_anim = new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					scale_anim.setDuration(300);
					scale_anim.setFillAfter(false);
					praiseTxt.startAnimation(scale_anim);
					// The new count comes from the shown text, so "12" becomes "13"; it is not
					// reloaded from the server.
					praiseTxt.setText((Integer.parseInt(praiseTxt.getText().toString()) + 1) + "");
					praiseTxt.setEnabled(false);
					isPraised = 1;
					praiseChanged=1;
				}

				@Override
				public void onApiError(ApiError error, Map<String, Object> params, Map<String, File> files) {
					// A failure enables the button again and leaves isPraised at 0, so the user
					// can try again.
					praiseTxt.setEnabled(true);
				}

				@Override
				public void onRequestError(RequestError error, Map<String, Object> params, Map<String, File> files) {
					praiseTxt.setEnabled(true);
				}
			});
			task.execute();
		}
	}


	/**
	 * 计数达到2时关闭progressDialog
	 */
	private void dismissProgressIfDone() {
		// Sets the count back to 0 after dismissing, so the next use has to reach 2 again.
		if (retryCount >= 2) {
			progressDialog.dismiss();
			retryCount = 0;
		}
	}

	/**
	 * 检查登录
	 * @return
	 */
	private boolean checkLogin() {
		// Passes a null listener, so no callback is attached to the login prompt.
		return (AppUtils.checkLogin((Context) this, (ConfirmDialog.ConfirmDialogListener) null));
	}

	/**
	 * 加载评论设置
	 */
	protected void loadComposeConfig() {
		// Of the values this loader reports, only inkName is kept, as replyTargetName for later
		// replies.
		AuthorInfoLoader task = new AuthorInfoLoader(this, new AuthorInfoLoader.AuthorInfoCallback() {
			@Override
			public void onAuthorInfo(String defaultPercent, String percentSelected, String inkName, String soundName) {
				replyTargetName = inkName;
			}

			@Override
			public void onEmpty() {
			}
		});
		task.execute();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while the emoticon panel is showing is consumed, and its key-up in dispatchKeyEvent
		// hides the panel. Otherwise the result is set and the screen finishes before super
		// handles the key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
				return true;
			}
			finishWithResult();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishWithResult() {
		// Nothing is set until the detail has loaded and a reply was sent or deleted; without it
		// the caller gets the default canceled result.
		if (currentComment != null) {
			if (replyChanged) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_ID, currentComment.getId());
				intent.putExtra(EXTRA_REPLY_COUNT, currentComment.getReplyCount());
				setResult(RESULT_OK, intent);
			}
		}
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		// Only the key-up of back is taken while the panel is visible; the matching key-down is
		// consumed in onKeyDown, so one press closes the panel and leaves the screen open.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK && emoticonKeyboard.getVisibility() == View.VISIBLE) {
			emoticonKeyboard.setVisibility(View.GONE);
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	private void showKeyboard() {
		// Focus is requested before asking for the soft input, since the input method attaches to
		// the focused view.
		commentEditText.requestFocus();
		InputMethodManager imService = (InputMethodManager) commentEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imService.showSoftInput(commentEditText, 0);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Clearing focus means the next tap on the field regains focus and runs the focus listener
		// again.
		commentEditText.clearFocus();
		imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
	}

	public void hideEmoticonKeyboard(boolean autoShowSoftKeyboard) {
		// Acts only while the panel is visible; a field tap passes true so the soft keyboard
		// replaces the panel.
		if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
			emoticonKeyboard.setVisibility(View.GONE);
			emojiBtn.setImageResource(R.drawable.icon_all_face);
			if (autoShowSoftKeyboard)
				showKeyboard();
		}
	}

	public void toggleEmoticonKeyboard() {
		if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
			emoticonKeyboard.setVisibility(View.GONE);
			emojiBtn.setImageResource(R.drawable.icon_all_face);
		} else {
			// The soft keyboard is hidden before the panel shows, so the two are not on screen
			// together.
			hideKeyboard();
			emojiBtn.setImageResource(R.drawable.icon_face_xuanzhong);
			emoticonKeyboard.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Routes the send button, field taps and the emoji button that were registered in
		// onCreate.
		switch (v.getId()) {
			case R.id.btn_send:
				sendComment();
				break;
			case R.id.editText:
				hideEmoticonKeyboard(true);
				break;
			case R.id.iv_emoji:
				toggleEmoticonKeyboard();
			default:
				break;
		}
	}
}
