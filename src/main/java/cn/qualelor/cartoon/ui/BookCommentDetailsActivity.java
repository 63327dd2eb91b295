/*
 * Shows one comment at the top of a refreshable list, with its replies below, and lets the user
 * reply, praise, delete or report it. onCreate reads the intent extras and, by pageType, fetches
 * the comment through loadBookComment or loadCommentById. On success, bindHeader fills the header,
 * and then loadReplyPage or loadReplies fetches reply pages into the shared comments list that
 * CommentAdapter2 draws. The cursor fields lastPageId, lastLoadedId and previousPageId decide
 * where the next page starts and when a page counts as already seen. Changes to the reply or
 * praise counts set dataChanged, and finishWithResult reports them to the caller.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter2;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.bean.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpListRequest;
import cn.qualelor.cartoon.http.HttpRequest;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.http.RequestManager;
import cn.qualelor.cartoon.task.AuthorInfoLoader;
import cn.qualelor.cartoon.task.CommentDetailLoader;
import cn.qualelor.cartoon.task.CommentReplyPageLoader;
import cn.qualelor.cartoon.task.CommentSender;
import cn.qualelor.cartoon.task.DeleteCommentTask;
import cn.qualelor.cartoon.task.ReportCommentTask;
import cn.qualelor.cartoon.util.LoginChecker;
import cn.qualelor.cartoon.widget.ConfirmDialog;
import cn.qualelor.cartoon.widget.LoadingDialog2;
import cn.qualelor.cartoon.widget.RefreshListView;
import cn.qualelor.cartoon.widget.ReportDialog;
import cn.qualelor.cartoon.widget.facelayout.MutilEmoticonKeyboard;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the send button, the text box and the emoji button;
 * onClick tells them apart by view id.
 */
public class BookCommentDetailsActivity extends BaseActivity implements
		View.OnClickListener {
	public static int REQUEST_CODE_REPLY = 200;
	public static int REQUEST_CODE_DELETE = 201;

	/**
	 * Set only after a delete succeeds, holding the deleted comment's id in the RESULT_OK intent.
	 */
	public static final String EXTRA_DEL_ID = "del_id";

	/**
	 * These four extras are filled only by finishWithResult, and only when dataChanged is true.
	 */
	public static final String EXTRA_REPLY_COUNT = "reply_count";
	public static final String EXTRA_PRAISE_COUNT = "praise_count";
	public static final String EXTRA_IS_PRAISE = "is_praise";
	public static final String EXTRA_ID = "id";

	/**
	 * 评论发送（回复）的间隔
	 */
	public static final int SEND_INTERVAL = 2000;

	private TextView commentNumText;
	private GifTextView commentText;
	private TextView nameText;
	private TextView timeText;
	private SimpleDraweeView headImage;
	private View headView;
	private Comment currentComment;
	/**
	 * Counts finished loads; hideLoadingIfDone dismisses the loading dialog once it reaches 2 and
	 * then resets it to 0.
	 */
	private int loadedCount;
	/**
	 * Holds the count value of the last required or pull-up page; a later page that reports the
	 * same value is treated as having nothing new.
	 */
	private int lastPageId;
	/**
	 * Starts as the intent's targetId, so the first reply request begins there, and load-more
	 * requests go on from it.
	 */
	private int lastLoadedId; // 最后的id, 用于加载更多的回复
	private View deleteView;
	private ConfirmDialog deleteDialog; // 删除的确认
	private RefreshListView listView;
	/**
	 * The nextId of the last accepted page; a page returning this same nextId again is rejected as
	 * no more data.
	 */
	private int previousPageId;
	/**
	 * The comment the next reply is addressed to; sendComment sends nothing while this is null.
	 */
	private Comment replyTarget;
	private EditText commentEdit;
	private ImageView emojiButton;
	private TextView sendButton;
	private MutilEmoticonKeyboard emoticonKeyboard;
	private LoginChecker sendGuard;
	private CommentAdapter2 commentAdapter;
	private View reportView;
	private ReportDialog reportDialog; // 举报
	private String[] reportOptions; // 举报选项
	private ImageView userLevelImage;
	private View headerView;
	private TextView chiefText;
	private RelativeLayout praiseLayout;
	private TextView praiseNumText;
	private ImageView praiseImage;
	private TextView loadMoreText;
	protected LoadingDialog2 loadingDialog;
	private int pageType;
	private int bookId;
	private int targetId;
	/**
	 * Read from the "id" extra, with -1 when absent; the report task also sends this value.
	 */
	private int commentId=-1;
	/**
	 * Set by a deleted reply, a sent reply or a praise change, so the caller only receives a
	 * result when something actually changed.
	 */
	private boolean dataChanged = false;
	private static final int TYPE_OTHER = 2;

	/**
	 * From the "showtop" extra; it decides whether the load-more text is shown and which type
	 * value the first reply page uses.
	 */
	private boolean showTop;

	/**
	 * All view setup and listeners sit inside the appContext null check, so with no app context
	 * the screen stays unwired and no load starts.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("BookCommentDetailsActivity");
		setContentView(R.layout.book_comment_details);
		Intent intent=getIntent();
		commentId=intent.getIntExtra("id",-1);

		bookId=intent.getIntExtra("bookid", 0);
		targetId=intent.getIntExtra("targetid", 0);
		pageType=intent.getIntExtra("pagetype", 0);
		showTop=intent.getBooleanExtra("showtop", false);

		AppContext appContext = AppUtils.getAppContext((Context)this);

		if (appContext != null) {
			userId = appContext.getUserId();
			System.out.println("===mReplyStart==" + bookId + " " + commentId + " "
					+ targetId + " " + pageType);

			// Seeding the cursor with targetId makes the first reply page start at the reply the
			// caller pointed to.
			lastLoadedId = targetId;

			loadingDialog = new LoadingDialog2(this, true);
			// The dialog stays up until hideLoadingIfDone sees two completions, or until an HTTP
			// request's onFinish dismisses it.
			loadingDialog.show();
			sendGuard = new LoginChecker();

			// pageType 0 loads through the CommentDetailLoader task and 1 through a plain HTTP
			// request; any other value starts no load here.
			if (pageType == TYPE_BOOK_COMMENT) {
				loadBookComment(commentId, bookId, true);
			} else if (pageType == TYPE_REPLY) {
				loadCommentById(commentId, bookId, true);
			}

		// Fetches the reply prefix early, because CommentSender takes replyPrefix when a reply is
		// sent.
		loadReplyPrefix();

		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finishWithResult();

			}

		});
		TextView titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText(R.string.comment_detail_head_title);

		emoticonKeyboard = (MutilEmoticonKeyboard) findViewById(R.id.mEmoticonKeyboard);
		commentEdit = (EditText) findViewById(R.id.editText);
		emojiButton = (ImageView) findViewById(R.id.iv_emoji);
		sendButton = (TextView) findViewById(R.id.btn_send);
		this.emoticonKeyboard.setupWithEditText(commentEdit);
		this.commentEdit.setOnClickListener(this);
		this.emojiButton.setOnClickListener(this);
		this.sendButton.setOnClickListener(this);


		this.commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View arg0, boolean arg1)
			{
				if (arg1)
				{
					emoticonKeyboard.setVisibility(View.GONE);
					emojiButton.setImageResource(R.drawable.icon_all_face);
				}
			}
	});

		 headView=findViewById(R.id.comment_detail_dialog_head);
		 headView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		listView = (RefreshListView) findViewById(R.id.refreshListView);
		listView.setCacheColorHint(0);
		int padding = (int) getResources().getDimension(R.dimen.space_10);
		listView.setPadding(0,0,0,0);
		listView.setDivider(getResources().getDrawable(R.drawable.under_line));
		listView.setSelector(R.drawable.sel_background);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if(comments==null||comments.size()==0)return;
				// Position 0 is the header view added below, so list position 1 maps to comments
				// index 0.
				replyTarget = comments.get(position - 1);
				if (replyTarget != null) {
					setReplyHint(replyTarget.getUserName(), false);
				}
			}
		});

		listView.setOnMineScrollListner(new RefreshListView.OnMineScrollListener() {
			@Override
			public void onScroll() {
				hideKeyboard();
				if(emoticonKeyboard.getVisibility()==View.VISIBLE){
					emoticonKeyboard.setVisibility(View.GONE);
				}
			}
		});

		// comments is the same list object this activity later fills, and each change is followed
		// by notifyDataSetChanged.
		commentAdapter = new CommentAdapter2(this, comments, pageType, new CommentAdapter2.OnCommentActionListener() {
			@Override
			public void onDelete(int position, int id) {
				// 如果当前是要回复的，则重置回复
				if (replyTarget != null && replyTarget.getId() == id) {
					replyToCurrent();
				}
				// Clamps at zero: a count of 1 becomes 0, and a count already at 0 would give -1,
				// which is reset to 0.
				int count = currentComment.getReplyCount() - 1;
				if (count < 1) {
					count = 0;
				}
				currentComment.setReplyCount(count);
				dataChanged = true;
				commentNumText.setText("" + currentComment.getReplyCount());

			}
		});
		commentAdapter.setDeleteEnabled(true);
		// The adapter receives the starting cursor value, which is the intent's targetId at this
		// point.
		commentAdapter.setTargetId(lastLoadedId);

		headerView=LayoutInflater.from(this).inflate(R.layout.comment_detail_header, null);
		userLevelImage=(ImageView)headerView.findViewById(R.id.user_level);
		chiefText=(TextView)headerView.findViewById(R.id.chief_txt);
		headImage = (SimpleDraweeView) headerView.findViewById(R.id.head_comment_img);
		nameText = (TextView) headerView.findViewById(R.id.name_comment_txt);
		timeText = (TextView) headerView.findViewById(R.id.time_comment_txt);
		commentText = (GifTextView) headerView.findViewById(R.id.comment_txt);
		commentNumText = (TextView) headerView
				.findViewById(R.id.comment_num_txt);

		loadMoreText = (TextView) headerView.findViewById(R.id.load_txt);

		praiseImage = (ImageView) headerView
				.findViewById(R.id.praise_pic);
		praiseNumText = (TextView) headerView
				.findViewById(R.id.praise_num_txt);
		praiseLayout = (RelativeLayout) headerView
				.findViewById(R.id.praise_layout);
		praiseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePraise();
			}
		});
		if (showTop) {

			loadMoreText.setVisibility(View.VISIBLE);
		}else{
			loadMoreText.setVisibility(View.GONE);
		}
		loadMoreText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// When the login has expired the tap does nothing. Otherwise it loads older
				// replies from lastLoadedId with pullUp false, so the page is prepended.
				AppContext ac=AppUtils.getAppContext((Context) activity);
				boolean finishFlag=ac.isLoginExpired();
				if(!finishFlag){


				if (pageType == TYPE_BOOK_COMMENT) {
					loadReplyPage(currentComment.getId(),
							lastLoadedId, false, 0, false);
				} else if (pageType == TYPE_REPLY) {
					loadReplies(currentComment.getId(), lastLoadedId,
							false, 0, false);
				}
				}
			}
		});

		headImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentComment != null
						&& currentComment.getUserId() != 0) {
					Intent intent = new Intent(BookCommentDetailsActivity.this,PersonalHomeActivity.class);
					intent.putExtra("targetid", currentComment.getUserId());
					AppUtils.startActivity(BookCommentDetailsActivity.this, PersonalHomeActivity.class, intent);
				}
			}
		});

		headerView.findViewById(R.id.edit_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						replyToCurrent();

					}
				});
		headerView.findViewById(R.id.layout_commentreply)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replyToCurrent();

			}
		});
		// The header is added before setAdapter, which older ListView versions require. Passing
		// false keeps it unselectable, so item clicks never hit position 0.
		listView.addHeaderView(headerView, null, false);

		listView.setAdapter(commentAdapter);
		// Pull-to-refresh continues from lastPageId with pullUp true, so new items are appended at
		// the end.
		listView.setOnRefreshListener(new RefreshListView.RefreshListener() {
			@Override
			public void onRefresh() {
				if (pageType == TYPE_BOOK_COMMENT) {
					loadReplyPage(currentComment.getId(),
							lastPageId, true, 1, false);
				} else if (pageType == TYPE_REPLY) {
					loadReplies(currentComment.getId(), lastPageId,
							true, 1, false);
				}
			}
		});


		deleteDialog = new ConfirmDialog(this, true);
		deleteDialog
				.setLeftText(R.string.no);
		deleteDialog
				.setRightText(R.string.yes);
		deleteDialog
				.setMessageText(R.string.del_comment_confirm);
		deleteView = findViewById(R.id.delete_comment);
		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion needs three things: the comment allows deletion, the user is logged in,
				// and the user owns the comment. If any is missing, the tap is ignored with no
				// dialog.
				if (currentComment == null
						|| !currentComment.getAuthority().canDelete(activity)) {
					return;
				}
				final AppContext user = AppUtils
						.getAppContext((Context) activity);
				if (!user.isLogin()
						|| user
								.getUserId() != currentComment.getUserId()) {
					return;
				}
				deleteDialog
						.setListener(new ConfirmDialog.ConfirmDialogListener() {

							@Override
							public void onCancel(ConfirmDialog dialog) {

							}

							@Override
							public void onDismiss(ConfirmDialog dialog) {

							}

							@Override
							public void onConfirm(ConfirmDialog dialog) {
								DeleteCommentTask task = new DeleteCommentTask(
										activity,
										user.getUserId(),
										currentComment.getId(),
										new DeleteCommentTask.OnDeleteCommentListener() {
											@Override
											public void onDeleted(int type,
													int deletedId, boolean success) {
												if (!success) {
													return;
												}
												// After a successful delete the screen closes at
												// once and returns the deleted id;
												// finishWithResult's extras are not sent on this
												// path.
												Intent intent = new Intent();
												intent.putExtra(EXTRA_DEL_ID,
														deletedId);
												setResult(Activity.RESULT_OK,
														intent);
                                                finish();
											}
										});
								task.setPageType(pageType);
								task.execute();

							}

							@Override
							public void onNeutral(ConfirmDialog dialog) {

							}
						});
				deleteDialog.show();
			}
		});
		reportOptions = getResources().getStringArray(
				R.array.report_comment);

		reportView = findViewById(R.id.report_comment);
		reportView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppUtils.isLoginValid(activity)) {
					return;
				}
				// The dialog is built once; on later taps only its selection is reset to -1 before
				// it is shown again.
				if(reportDialog==null){
					reportDialog = new ReportDialog(
							activity,
							-1,
							reportOptions,
							new ReportDialog.OnReportListener() {
								@Override
								public void onCancel() {

								}

								@Override
								public void onSelected(int index) {
									AppContext user = AppUtils
											.getAppContext((Context) activity);
									// The report uses commentId from the intent, not
									// currentComment's id.
									ReportCommentTask task = new ReportCommentTask(
											activity, user.getUserId(),commentId, index);
									task.setPageType(pageType);
									task.execute();

								}
							});
					reportDialog.setTitleText(R.string.report_title);
				}else{
					reportDialog.setSelectedIndex(-1);
				}
				reportDialog.show();
			}
		});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.getAppContext(this);
	}

	/**
	 * Order matters: the login-guard check, the login check and sendGuard.begin() all run before
	 * the content is validated. A reply is only sent when replyTarget is set.
	 */
	protected void sendComment() {
		if (!sendGuard.check(this)) {
			return;
		}
		if (!checkLogin()) {
			return;
		}
		sendGuard.begin();
		String content = commentEdit.getText().toString();
		if (StringUtils.isEmpty(content)) {
            AppUtils.showMessage(BookCommentDetailsActivity.this,
                    getString(R.string.CONTENT_IS_NULL));
			return;
		}
		// The limit counts Java chars: 140 characters pass, and 141 are rejected with a message.
		if (content.length()>140) {
            AppUtils.showMessage(BookCommentDetailsActivity.this,
					getString(R.string.input_length_to_long));
			return;
		}

		final AppContext appContext = AppUtils.getAppContext(this);
		int userId = appContext.getUserId();
		if (replyTarget != null) {
			// Sends the text, the loaded replyPrefix, the id of the reply target and the id of the
			// main comment.
			final CommentSender sender = new CommentSender(appContext, userId, 0,
					0, content, replyPrefix, replyTarget.getId(),currentComment.getId(), new CommentSender.CommentSendCallback() {
				@Override
				public void onSent(Comment comment, String msg, int count) {
					if (comment != null) {
						// If the load text still shows the empty-replies text set by loadReplies,
						// it is hidden once the first reply exists.
						if(loadMoreText.getText().equals("还没有回复")){
							loadMoreText.setVisibility(View.GONE);
						}
						// The new reply goes to the top of the list, and lastLoadedId is raised to
						// its id if that id is larger.
						comments.add(0, comment);
						if (lastLoadedId < comment.getId()) {
							lastLoadedId = comment.getId();
						}
						commentAdapter.notifyDataSetChanged();
						// The reply count comes from the server callback rather than being counted
						// up locally.
						currentComment.setReplyCount(count);
						dataChanged = true;
						commentNumText.setText(""
								+ count);
					}
					// The input is reset whether or not a comment came back, so the text box
					// clears even when comment is null.
					hideKeyboard();
					hideEmoticons(false);
					setReplyHint("", true);
				}

				@Override
				public void onFailed() {

				}
			});
			sender.setPageType(pageType);
			sender.execute();

		}
	}
	/**
	 * Both branches empty the text box. clear also hides the soft input and keeps the old hint;
	 * otherwise the hint names the reply target.
	 */
	private void setReplyHint(String name, boolean clear) {
		if (clear) {
			commentEdit.setText("");
			AppUtils.hideSoftInput(this);
		} else {
			commentEdit.setText("");
			String hint = "你对 " + name + " 说:";
			commentEdit.setHint(hint);
		}
	}

	/**
	 * Fetches the main comment with CommentDetailLoader. On success the header is bound and the
	 * first reply page is chained, so replies never load before currentComment is set.
	 */
	protected void loadBookComment(int commentId, int bookId,
			final boolean required) {
		AppContext appContext = AppUtils.getAppContext((Context)this);
		int userId = appContext.getUserId();
		CommentDetailLoader loader = new CommentDetailLoader(appContext,
				0, bookId, commentId, new CommentDetailLoader.CommentListCallback() {
			@Override
			public void onLoaded(int type, int oid, int userId, List<Comment> comments, int nextId, int count) {
				if (!comments.isEmpty()) {
					currentComment = comments.get(0);
					bindHeader();
					// The type value passed on depends on showTop (3 or 1 for book comments); for
					// replies it is 2.
					if (pageType == TYPE_BOOK_COMMENT) {
						if (showTop) {
							loadReplyPage(currentComment.getId(),
									lastLoadedId, false, 3, true);
						} else {
							loadReplyPage(currentComment.getId(),
									lastLoadedId, false, 1, true);
						}

					} else if (pageType == TYPE_REPLY) {
						loadReplies(currentComment.getId(), lastLoadedId,
								false, 2, true);
					}
				} else {
					if (!required) {
						AppUtils.showToast(BookCommentDetailsActivity.this,
								R.string.msg_nomore_fail);
					} else {
						// Setting the counter to 2 forces hideLoadingIfDone to dismiss the dialog
						// before the screen finishes.
						loadedCount = 2;
						hideLoadingIfDone();
						AppUtils.showToast(BookCommentDetailsActivity.this,
								R.string.not_have_comment);
						finish();
					}
				}
			}

			@Override
			public void onError(ApiError error) {
				hideLoadingIfDone();
				// The error callback hides the dialog only if the counter already allows it, and
				// it closes the screen only for error code 15.
				if (error.getCode() == 15) {
					finish();
				}
			}

			@Override
			public void onComplete() {
				// This completion plus the reply loader's onComplete makes the two counts
				// hideLoadingIfDone waits for.
				++loadedCount;
				hideLoadingIfDone();
			}
		}, userId);
		loader.execute();
	}

	/**
	 * Same flow as loadBookComment, but through a direct HTTP request. It uses the userId field
	 * set in onCreate, and onFinish dismisses the loading dialog instead of the counter doing it.
	 */
	public void loadCommentById(int commentId, int oid,
			final boolean required) {
    	Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("ui", 0);
        parameters.put("ui_id", 0);
        parameters.put("bid", oid);
        parameters.put("start", 0);
        parameters.put("userid", userId);
        parameters.put("type", 1);
    	parameters.put("commentid", commentId);
		final HttpRequest.HttpRequestCallback callback = new HttpRequest.HttpRequestCallback() {
			@Override
			public void onSuccess(Object content, int oid, int type, int how, int nextId) {
				@SuppressWarnings("unchecked")
				ArrayList<Comment> comments = (ArrayList<Comment>) content;
				if (!comments.isEmpty()) {
					currentComment = comments.get(0);
					bindHeader();
					if (pageType == TYPE_BOOK_COMMENT) {
						// The type values chained here differ from loadBookComment: 2 for book
						// comments and 3 for replies.
						loadReplyPage(currentComment.getId(),
								lastLoadedId, false, 2, true);
					} else if (pageType == TYPE_REPLY) {
						loadReplies(currentComment.getId(), lastLoadedId,
								false, 3, true);
					}
				} else {
					if (!required) {
						AppUtils.showToast(BookCommentDetailsActivity.this,
								R.string.msg_nomore_fail);
					} else {
						loadedCount = 2;
						hideLoadingIfDone();
						AppUtils.showToast(BookCommentDetailsActivity.this,
								R.string.not_have_comment);
						finish();
					}
					return;
				}

			}

			@Override
			public void onFailure(HttpResponse errResponse) {
				AppUtils.showMessage(BookCommentDetailsActivity.this, "网络连接失败，请检查网络设置");
				// A failed network call always shows a message, but it only closes the screen when
				// the comment was required.
				if (required) {
					finish();
				}
			}

			@Override
			public void onFinish(RequestError info) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
		};
        HttpRequest request = new HttpRequest(
        		RequestManager.getInstance(this).getClient(),
        		this,
                ApiUrls.COMMENT_DETAIL,
                parameters,
                null,
                false,
                callback);
        request.execute();
    }

	/**
	 * Makes the main comment the reply target again; onDelete calls this when the removed reply
	 * was the current target.
	 */
	protected void replyToCurrent() {
		if (currentComment != null) {
			replyTarget = currentComment;
			setReplyHint(replyTarget.getUserName(), false);
		}
	}

	/**
	 * Calls replyToCurrent first, so the main comment is the default reply target once it loads.
	 * It expects currentComment to be non-null.
	 */
	protected void bindHeader() {
		replyToCurrent();
		Uri uri=Uri.parse(currentComment.getAvatarUrl());
		headImage.setImageURI(uri);

		nameText.setText(currentComment.getUserName());
		userLevelImage.setImageResource(currentComment.getLevelIcon());
		if (!StringUtils.isEmpty(currentComment.getChiefTitle())) {
			chiefText.setVisibility(View.VISIBLE);
			chiefText.setText(currentComment.getChiefTitle());
		} else {
			chiefText.setVisibility(View.GONE);
		}
		praiseNumText.setText(currentComment.getPraiseCount() + "");

		if (currentComment.getIsPraise() == 1) {
			praiseImage.setImageDrawable(getResources().getDrawable(
					R.drawable.press_praise));
		} else {
			praiseImage.setImageDrawable(getResources().getDrawable(
					R.drawable.normal_praise));
		}
		String time = BookNavigator.formatTime(currentComment.getTime());

		timeText.setText(time);
		commentText = (GifTextView) findViewById(R.id.comment_txt);
		commentText.setGifText(currentComment.getContent()+"");
		commentNumText.setText(currentComment.getReplyCount() + "");

		// The owner sees the delete view, and everyone else sees the report view.
		if (AppUtils.getAppContext((Context) this).getUserId() == currentComment.getUserId()) {
			deleteView.setVisibility(View.VISIBLE);
			reportView.setVisibility(View.GONE);
		} else {
			deleteView.setVisibility(View.GONE);
			reportView.setVisibility(View.VISIBLE);
		}

    }

	/**
	 * Loads one page of replies with CommentReplyPageLoader. Each page passes several rejection
	 * checks before it is merged, and only then are the cursors moved. pullUp true appends the
	 * page; false prepends it.
	 */
	protected void loadReplyPage(int commentId, int startId,
												   final boolean pullUp, int type, final boolean required) {
		AppContext appContext = AppUtils.getAppContext((Context) this);
		int userId = appContext.getUserId();
		CommentReplyPageLoader loader = new CommentReplyPageLoader(appContext, commentId, startId, type,pullUp,
				new CommentReplyPageLoader.CommentReplyPageCallback() {
			@Override
			public void onLoaded(int type, int nextId, int count,
						  List<Comment> items, boolean pullUp) {
				if (pullUp) {
					listView.onRefreshComplete();
				}
				// If count equals the previous required or pull-up value, the page is treated as
				// already seen: a toast shows and nothing is merged.
				if (lastPageId == count) {
					AppUtils.showToast(BookCommentDetailsActivity.this,
							R.string.msg_nomore_fail);
					if (!pullUp) {
						loadMoreText.setVisibility(View.GONE);
					}
					return;
				}
				// Example: a first required page with nextId 40 sets previousPageId to 40. A
				// load-more answered again with nextId 40 is rejected here.
				if (nextId == previousPageId) {
					AppUtils.showToast(BookCommentDetailsActivity.this,
							R.string.msg_nomore_fail);
					if (!pullUp) {
						loadMoreText.setVisibility(View.GONE);
					}
					return;
				}
				//判断是否已经有重复数据
				if(!items.isEmpty()){
					// If any incoming reply shares a replyId with a reply already shown, the whole
					// page is dropped, not just the duplicate.
					for(int i=0;i<comments.size();i++){
						for(int j=0;j<items.size();j++){
							if(items.get(j).getReplyId()==
									comments.get(i).getReplyId()){
								AppUtils.showToast(BookCommentDetailsActivity.this,
										R.string.msg_nomore_fail);
								if (!pullUp) {
									loadMoreText.setVisibility(View.GONE);
								}
								return;
							}
						}
					}
				}
				//判断是否已经有重复数据
				if (comments.containsAll(items)) {

					// An empty items list also lands here, because containsAll of an empty
					// collection is true; the cursors then stay unchanged.
					AppUtils.showToast(BookCommentDetailsActivity.this,
							R.string.msg_nomore_fail);
					if (!pullUp) {
						loadMoreText.setVisibility(View.GONE);
					}
					commentAdapter.notifyDataSetChanged();
					return;
				}
				// pullUp pages go to the end and load-more pages go to the front, matching their
				// place in the list.
				if(!items.isEmpty()){
					if (pullUp) {
						comments.addAll(items);
					} else {
						comments.addAll(0, items);
					}
				}else if(!pullUp){
					AppUtils.showToast(BookCommentDetailsActivity.this, R.string.msg_nomore_fail);
					if(!pullUp){
						loadMoreText.setVisibility(View.GONE);
					}
				}

				commentAdapter.notifyDataSetChanged();
				// A required load moves both cursors, a pull-up moves only lastPageId and a
				// load-more moves only lastLoadedId. Example: required with count 5 and nextId 40
				// gives lastPageId 5 and lastLoadedId 40.
				if (required) {
					lastPageId = count;
					lastLoadedId = nextId;
				} else if (pullUp) {
					lastPageId = count;
				} else {
					lastLoadedId = nextId;
				}
					// Updated after every accepted page, whatever its direction, for the nextId
					// check above.
					previousPageId = nextId;
				if(!items.isEmpty()){
					for(int i=0;i<items.size();i++){
						Comment mComment=items.get(i);
						// Scrolls to the reply whose id equals the target id from the intent,
						// using its position in the whole list.
						if(targetId==mComment.getId()){
							// The header count is added to the reply's index in the whole list,
							// because headers sit before the adapter items in list positions.
							listView.setSelection(listView.getHeaderViewsCount()
									+ comments.indexOf(mComment));
							break;
						}
					}
				}
			}

			@Override
			public void onComplete() {
				// Runs after the page is handled, adding the second count the loading dialog waits
				// for.
				++loadedCount;
				hideLoadingIfDone();
			}

			@Override
			public void onCancelled(boolean pullUp) {
				// The refresh spinner is stopped on cancel and on failure as well, but only for
				// pull-up loads that started it.
				if (pullUp) {
					listView.onRefreshComplete();
				}
			}

			@Override
			public void onFailed(boolean pullUp) {
				if (pullUp) {
					listView.onRefreshComplete();
				}
			}
		}, userId);
		loader.execute();
	}
	/**
	 * 根据评论id加载回复列表
	 */
	public void loadReplies(int commentId, int startId,
			final boolean refresh, int type, final boolean refresh2) {

    	// Builds the reply-list request: start is the cursor passed in, type is the caller's mode
    	// value and id is the main comment's id.
    	Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("ui", 0);
        parameters.put("ui_id", 0);
        parameters.put("start", startId);
        parameters.put("userid", userId);
        parameters.put("type", type);
        parameters.put("id", commentId);
		final HttpListRequest.HttpListCallback callback = new HttpListRequest.HttpListCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object content, int nextId, int pageId, int how) {
				// This local list hides the field of the same name; the field is reached through
				// BookCommentDetailsActivity.this.comments.
				List<Comment> comments = (ArrayList<Comment>) content;
				if (refresh) {
					listView.onRefreshComplete();
				}
				// When both the page and the shown list are empty, the load text is changed to the
				// empty-replies text, and the cursors are not moved.
				if (comments.size() == 0
						&& BookCommentDetailsActivity.this.comments.size() == 0) {
					if (!refresh) {
						loadMoreText.setText("还没有回复");
					}
					return;
				}
				// Same rejection rules as loadReplyPage: a repeated pageId, a repeated nextId, any
				// shared replyId, or a page already contained.
				if (lastPageId == pageId) {
					AppUtils.showToast(BookCommentDetailsActivity.this,
							R.string.msg_nomore_fail);
					if (!refresh) {
						loadMoreText.setVisibility(View.GONE);
					}
					return;
				}
				if (nextId == previousPageId) {
					AppUtils.showToast(BookCommentDetailsActivity.this,
							R.string.msg_nomore_fail);
					if (!refresh) {
						loadMoreText.setVisibility(View.GONE);
					}
					return;
				}
				//判断是否已经有重复数据
				if(!comments.isEmpty()){
					// Compares every shown reply with every incoming reply by replyId; one match
					// drops the whole page.
					for(int i=0;i<BookCommentDetailsActivity.this.comments.size();i++){
						for(int j=0;j<comments.size();j++){
							if(comments.get(j).getReplyId()==
									BookCommentDetailsActivity.this.comments.get(i).getReplyId()){
								AppUtils.showToast(BookCommentDetailsActivity.this,
										R.string.msg_nomore_fail);
								if (!refresh) {
									loadMoreText.setVisibility(View.GONE);
								}
								return;
							}
						}
					}
				}
				//判断是否已经有重复数据
				if (BookCommentDetailsActivity.this.comments
						.containsAll(comments)) {

					// An empty page also ends here, because containsAll on an empty list returns
					// true.
					AppUtils.showToast(BookCommentDetailsActivity.this,
							R.string.msg_nomore_fail);
					if (!refresh) {
						loadMoreText.setVisibility(View.GONE);
					}
					return;
				}
				if(!comments.isEmpty()){
					if (refresh) {
						BookCommentDetailsActivity.this.comments.addAll(comments);
					} else {
						BookCommentDetailsActivity.this.comments.addAll(0, comments);
					}
				}else if(!refresh){
					AppUtils.showToast(BookCommentDetailsActivity.this,
							R.string.msg_nomore_fail);
					if (!refresh) {
						loadMoreText.setVisibility(View.GONE);
					}
				}

				commentAdapter.notifyDataSetChanged();
				// refresh2 plays the role of required: it moves both cursors. refresh alone moves
				// lastPageId, and otherwise lastLoadedId moves.
				if (refresh2) {
					lastPageId = pageId;
					lastLoadedId = nextId;
				} else if (refresh) {
					lastPageId = pageId;
				} else {
					lastLoadedId = nextId;
				}
				previousPageId = nextId;
				//滚动到某一值
				if(!comments.isEmpty()){
					for(int i=0;i<comments.size();i++){
						Comment mComment=comments.get(i);
						// The selection uses the index inside the returned page, not the list-wide
						// position with headers.
						if(targetId==mComment.getId()){
							listView.setSelection(i);
							break;
						}
					}
				}

			}

			@Override
			public void onFailure(HttpResponse errResponse) {

			}

			@Override
			public void onFinish(RequestError info) {
				// Dismisses the loading dialog after every reply request, whether it succeeded or
				// failed.
				loadingDialog.dismiss();
				if (refresh) {
					listView.onRefreshComplete();
				}
			}
		};

        HttpListRequest request = new HttpListRequest(
        		RequestManager.getInstance(this).getClient(),
        		this,
                ApiUrls.REPLY_LIST,
                parameters,
                null,
                false,
                callback);
        request.execute();
    }


	/**
	 * Two completions are needed, normally the comment load and the first reply page. Resetting to
	 * 0 lets later loads count again from scratch.
	 */
	private void hideLoadingIfDone() {
		if (loadedCount >= 2) {
			loadingDialog.dismiss();
			loadedCount = 0;
		}
	}
	/**
	 * Passes a null listener, so AppUtils.checkLogin handles the not-logged-in case by itself.
	 */
	private boolean checkLogin() {
		return AppUtils.checkLogin(this,
						(ConfirmDialog.ConfirmDialogListener) null);
	}

	/**
	 * Set in onCreate from the app context and used by the HTTP parameter maps of loadCommentById
	 * and loadReplies.
	 */
	private int userId = 0;
	/**
	 * These values are compared with pageType from the intent: 1 is the reply flow and 0 the
	 * book-comment flow.
	 */
	private int TYPE_REPLY = 1;
	private int TYPE_BOOK_COMMENT = 0;
	/**
	 * Newest-first list of replies shown under the header; sending, load-more and pull-up all
	 * change it in place.
	 */
	private List<Comment> comments=new ArrayList<Comment>();
	/**
	 * Starts at 0, so the first send press always passes the interval check.
	 */
	private long lastSendTime = 0;
	/**
	 * Stays empty until AuthorInfoLoader answers; a reply sent before then carries the empty
	 * prefix.
	 */
	private String replyPrefix = "";

	/**
	 * Only success stores the prefix; on failure the empty default remains.
	 */
	protected void loadReplyPrefix() {
		new AuthorInfoLoader(this, new AuthorInfoLoader.AuthorInfoCallback() {
			@Override
			public void onLoaded(String authorName, String authorImage,
					String replyPrefixTmp, String scheme) {
				replyPrefix = replyPrefixTmp;

			}

			@Override
			public void onFailed() {

			}
		}).execute();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	protected void release() {
		super.release();
	}

	/**
	 * The extras are attached only when a comment is loaded and something changed; otherwise the
	 * screen closes without setting a result.
	 */
	private void finishWithResult() {
		if (currentComment != null && dataChanged == true) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_ID, currentComment.getId());
			intent.putExtra(EXTRA_REPLY_COUNT, currentComment.getReplyCount());
			intent.putExtra(EXTRA_PRAISE_COUNT, currentComment.getPraiseCount());
			intent.putExtra(EXTRA_IS_PRAISE, currentComment.getIsPraise());
			this.setResult(Activity.RESULT_OK, intent);
		}
		this.finish();
	}

	/**
	 * While the emoticon keyboard is showing, back is consumed here and only hides it, so
	 * onKeyDown does not see that press. A second back then finishes with a result.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
				emoticonKeyboard.getVisibility() == View.VISIBLE) {
			emoticonKeyboard.setVisibility(View.GONE);
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	/**
	 * Focus is requested before showSoftInput so the input method attaches to the text box.
	 */
	private void showKeyboard() {
		commentEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) commentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(commentEdit, 0);
	}
	/**
	 * Clearing focus as well as hiding the input keeps the focus listener from hiding the emoticon
	 * keyboard again on the next touch.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		commentEdit.clearFocus();
		imm.hideSoftInputFromWindow(this.commentEdit.getWindowToken(), 0);
	}
	/**
	 * Only acts when the emoticon keyboard is visible; keepKeyboard then switches to the soft
	 * keyboard, which is what tapping the text box asks for.
	 */
	public void hideEmoticons(boolean keepKeyboard) {
		if (this.emoticonKeyboard.getVisibility() == View.VISIBLE)
		{
			this.emoticonKeyboard.setVisibility(View.GONE);
			this.emojiButton.setImageResource(R.drawable.icon_all_face);
			if (keepKeyboard) {
				showKeyboard();
			}
		}
	}

    /**
     * The soft keyboard is hidden before the emoticon keyboard is shown, so the two never show
     * together, and the button icon follows the state.
     */
    public void toggleEmoticons() {
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.icon_all_face);
        } else {
            hideKeyboard();
            emojiButton.setImageResource(R.drawable.icon_face_xuanzhong);
            emoticonKeyboard.setVisibility(View.VISIBLE);
        }
    }
	/**
	 * Back sets the result through finishWithResult before the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
		}
		return super.onKeyDown(keyCode, event);
	}




	@Override
	public void onClick(View pView) {
		switch (pView.getId()) {
		case R.id.btn_send:
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// Presses within 2000 ms of the last accepted press are ignored. Example: accepted at
			// 10000, ignored at 11500, accepted at 12001. The time is recorded even when
			// sendComment then returns early.
			if ((currentTime - lastSendTime) > SEND_INTERVAL) {
				lastSendTime = currentTime;
				sendComment();
			}
			break;
		case R.id.editText:
			hideEmoticons(true);
			break;
		case R.id.iv_emoji:
			toggleEmoticons();
			break;
		default:

		}
	}

	/**
	 * Checks the network first and the login second, opening LoginUI when not logged in. Then it
	 * sends the opposite of the current praise state.
	 */
	private void togglePraise(){
		if(!AppUtils.getAppContext(this).isNetworkConnected()){
			AppUtils.showMessage(this, "网络连接失败，请检查网络设置");

			return;
		}
		if(!AppUtils.getAppContext(this).isLogin()){
			AppUtils.startActivity(this, LoginUI.class);

			return;
		}
		if(currentComment==null){
			return;
		}
		// type 1 asks to praise an unpraised comment and 0 asks to remove the praise. The final
		// copy is what the callback compares against.
		int type=0;
		if(currentComment!=null&&currentComment.getIsPraise()==0){
			type=1;
		}
		int userId = AppUtils.getAppContext(this).getUserId();

		 final int praiseState=type;
          JsonRequest request=new JsonRequest(this, null, new JsonRequest.AdLoadCallback() {
			
			@Override
			public void onLoaded(Object obj) {
				// The icon and the isPraise flag change on any response, before the body is
				// parsed. Only a data.support value in the body updates the count and sets
				// dataChanged.
				if(praiseState==1){
					currentComment.setIsPraise(1);
					praiseImage.setImageDrawable(getResources().getDrawable(R.drawable.press_praise));

				}else{
					currentComment.setIsPraise(0);
					praiseImage.setImageDrawable(getResources().getDrawable(R.drawable.normal_praise));
				}


				String praiseResult=(String)obj;
				try {
					JSONObject jsonObj=new JSONObject(praiseResult);
					if(jsonObj.has("data")){
						JSONObject data=jsonObj.getJSONObject("data");
						if(data.has("support")){
							int praise=data.getInt("support");
							currentComment.setPraiseCount(praise);
							praiseNumText.setText(""+praise);
							//更新标识
							dataChanged=true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		});
		 request.setFailCallback(new JsonRequest.AdFailCallback() {
			
			@Override
			public void onFailed(HttpResponse response) {

			}
		});
		 // Book comments and replies use different praise URLs, picked by pageType.
		 if(pageType == TYPE_BOOK_COMMENT){
			 request.setUrl(ApiUrls2.PRAISE_COMMENT);
		 }else{
			 request.setUrl(ApiUrls.PRAISE_REPLY);
		 }
		 request.addParam("userid", userId);
		 request.addParam("commentid", currentComment.getId());
		 request.addParam("type", praiseState);
		 request.setPost(true);
		 request.execute();
	}
}
