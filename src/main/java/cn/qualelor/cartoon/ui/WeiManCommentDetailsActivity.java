/*
 * Shows one comment with its replies and lets the user reply or praise. The comment id comes from
 * the intent; a one-off CommentLoadTask fetches it, and its first result becomes commentBean.
 * bindHeader draws commentBean, and submitComment won't post without it. Replies sit in the
 * comments list shown by a pull-to-refresh list: load results arrive in onCommentsLoaded, and a
 * posted reply is inserted locally by onCommentPosted. A timer fires every five seconds while the
 * screen lives, and pending praise and collect counts are sent in one batch when the activity
 * finishes or is destroyed.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bitmap.cache.loader.ImageLoader;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.WeiManCommentAdapter;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.bean.CommentItem;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.task.CommentFlushTask;
import cn.qualelor.cartoon.task.CommentLoadTask;
import cn.qualelor.cartoon.task.CommentLoader;
import cn.qualelor.cartoon.task.CommentPostTask;
import cn.qualelor.cartoon.ui.login.LoginHelper;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用于评论
 */
public class WeiManCommentDetailsActivity extends BaseActivity implements
		CommentLoader.CommentLoadListener, CommentPostTask.CommentPostListener {

	protected CommentItem commentBean;
	protected CheckBox praiseBox;
	protected TextView praiseText;

	/**
	 * Set when a reply row is tapped and cleared on reset, together with replyAnonymous.
	 */
	CommentItem replyTarget;
	boolean replyAnonymous;
	View commentFooter;
	private EditText commentInput;
	private Button sendButton;
	
	private PullToRefreshListView refreshList;
	private TextView commentCountText;
	private WeiManCommentAdapter commentAdapter;
	/**
	 * Id of the newest known comment; updated by a successful post and by any load that doesn't
	 * report -1.
	 */
	long lastCommentId;
	protected ImageLoader api;
	
	List<CommentItem> comments = new ArrayList<CommentItem>();//所有评论列表;

	/**
	 * Pending counts keyed by comment id; flushPending sends both maps in one CommentFlushTask and
	 * then empties them.
	 */
	Map<Long, Integer> praiseCounts = new HashMap<Long, Integer>();
	Map<Long, Integer> collectCounts = new HashMap<Long, Integer>();
	private Timer timer = new Timer(); // 定时刷新相关
	Handler handler = new CommentHandler(this);
	private TimerTask refreshTask = new CommentRefreshTask(this);
	protected EmptyListener loginListener = new EmptyListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("WeiManCommentDetailsActivity");
		setContentView(R.layout.weiman_comment_details);
		api = ApiClient.getImageLoader(this);
		Intent intent = getIntent();
		// A missing id extra gives 0, which is still passed to the load task.
		long workId = intent.getLongExtra("id", 0);
		ImageView back = (ImageView) findViewById(R.id.comment_detail_back_btn);
		back.setOnClickListener(AppUtils.getBackListener(this));
		int uid = AppUtils.getAppContext(this).getUserId();
		 // This listener only takes the first loaded item as the header comment and binds it; it
		 // doesn't fill the reply list, which is filled through the activity's own
		 // onCommentsLoaded.
		 new CommentLoadTask(
		 this, true, uid, workId, new CommentLoader.CommentLoadListener() {
		
		 @Override
		 public void onCommentsLoaded(long sourceId, long firstCommentId,
		 long lastCommentId, boolean hasMore, List<CommentItem> beans) {
		 commentBean = beans.get(0);
		 bindHeader(commentBean.getId(), 0);
		 }
		 }).start();

		// 点赞
		praiseBox = (CheckBox) findViewById(R.id.praise_cbox);
		praiseText = (TextView) findViewById(R.id.praise_txt);
		praiseBox.setOnTouchListener(new CommentPraiseTouchListener(this));

		// 评论
		commentFooter = findViewById(R.id.comment_dialog_footer);
		commentInput = (EditText) findViewById(R.id.comment_write_content);
		commentInput.setOnEditorActionListener(new CommentEditorActionListener(this));
		sendButton = (Button) findViewById(R.id.write_btn);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitComment();
			}
		});
		// The reply footer starts hidden and is shown by the edit area in the header or by tapping
		// a reply.
		commentFooter.setVisibility(View.GONE);

		refreshList= new PullToRefreshListView(this);
		refreshList.setLastUpdateTime();
		LinearLayout root = (LinearLayout) findViewById(R.id.place_layout_id);
		root.addView(refreshList);

		refreshList.setPullLoadEnabled(true);
		((ListView)refreshList.getRefreshableView()).setCacheColorHint(0);
		commentAdapter = new WeiManCommentAdapter(this, comments, new CommentAdapterCallback(this));
		((ListView)refreshList.getRefreshableView()).setAdapter(commentAdapter);
		refreshList.setOnRefreshListener(new CommentPullRefreshListener(this));

		refreshList.setOnMoveListener(new CommentMoveListener(this));
		((ListView)refreshList.getRefreshableView())
			        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Only rows that map to a comment count: with h header views, valid
						// positions run from h to h + size - 1. With one header and three
						// comments, positions 1 to 3 map to indexes 0 to 2, and the header at 0 or
						// any footer row is ignored.
						if (position >= ((ListView)refreshList.getRefreshableView())
										.getHeaderViewsCount()
								&& position <= comments.size()
										+ ((ListView)refreshList.getRefreshableView())
												.getHeaderViewsCount() - 1) {
							CommentItem comment = comments.get(position
									- ((ListView)refreshList.getRefreshableView())
									.getHeaderViewsCount());
							replyTarget = comment;
							setReplyMode(comment.getUserName(), false);
						}
					}
				});

		// First run after 5 s, then every 5 s on the timer's own thread, until timer.cancel in
		// onFinish or onDestroy.
		timer.schedule(refreshTask, 5000L, 5000L);
	}

	/**
	 * 提交评论
	 */
	final void submitComment() {
		// When checkLogin returns false nothing is posted; loginListener's callbacks are empty, so
		// a later login doesn't resend the text.
		if (!AppUtils.checkLogin(this, loginListener)) {
			return;
		}
		String input = commentInput.getText().toString();
		if (StringUtils.isEmpty(input)) {
			AppUtils.showToast(this, getString(R.string.CONTENT_IS_NULL));
		} else {
			int userId = AppUtils.getAppContext(this).getUserId();
			// The reply goes to the header comment's source and id. Before the header has loaded,
			// commentBean is null and the input is left untouched. After the post starts, the
			// input is reset and the footer hidden without waiting for the result.
			if (commentBean != null) {
				new CommentPostTask(this, userId, commentBean.getSourceId(), commentBean
						.getId(), replyAnonymous, input, this).start();
				setReplyMode("", true);
			}
		}
	}

	/**
	 * Reads every displayed value from commentBean, so commentBean must be set first. It also
	 * wires the edit area to open the footer, makes a tap on the comment body reset reply mode,
	 * and gives the praise box a click listener bound to this comment's id.
	 */
	protected void bindHeader(long workId, int uid) {
		long id = commentBean.getId();
		ImageView headImg = (ImageView) findViewById(R.id.head_comment_img);
		ApiClient.displayImage(this.api,headImg, commentBean.getFace(),2);

		TextView nameTxt = (TextView) findViewById(R.id.name_comment_txt);
		nameTxt.setText(commentBean.getUserName());

		TextView timeTxt = (TextView) findViewById(R.id.time_comment_txt);
		timeTxt.setText(ApiClient.formatTime(commentBean.getTime()));

		TextView contentTxt = (TextView) findViewById(R.id.comment_txt);
		contentTxt.setText(commentBean.getContent()+ "");

		commentCountText = (TextView) findViewById(R.id.comment_num_txt);
		commentCountText.setText(commentBean.getCommentCount() + "");

		findViewById(R.id.edit_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commentFooter.setVisibility(View.VISIBLE);
				commentInput.requestFocus();
			}
		});

		findViewById(R.id.layout_comment_detail).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setReplyMode("", true);
					}
				});

		praiseText.setText(commentBean.getPraiseCount() + "");
		praiseBox.setChecked(commentBean.isPraised());
		praiseBox.setOnClickListener(new CommentPraiseClickListener(this, id));
	}

	/**
	 * Reset mode clears the input, hides the footer, drops the reply target and anonymity, and
	 * hides the keyboard. Otherwise it shows the footer, empties the input and sets a hint naming
	 * userName; replyTarget is left as the caller set it.
	 */
	private void setReplyMode(String userName, boolean isReset) {
		if (isReset) {
			commentInput.setText("");
			commentFooter.setVisibility(View.GONE);
			replyTarget = null;
			replyAnonymous = false;
			AppUtils.hideSoftInput(this);
		} else {
			if (commentFooter.getVisibility() == View.GONE) {
				commentFooter.setVisibility(View.VISIBLE);
			}
			commentInput.setText("");
			String prompt = "你对 " + userName + " 说:";
			commentInput.setHint(prompt);
		}
	}

	/**
	 * Login callbacks that do nothing, passed to checkLogin so a login outcome triggers nothing on
	 * this screen.
	 */
	class EmptyListener implements LoginHelper.CommentListener {
		private EmptyListener() {
		}

		@Override
		public void onLoginSuccess(UserInfo2 userInfo) {
		}

		@Override
		public void onLoginFail(Message msg) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending counts are flushed before the timer stops. Because flushPending empties the
		// maps, the second call from onFinish or onDestroy sends nothing again.
		flushPending();
		timer.cancel();
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		flushPending();
		timer.cancel();
	}

	protected void flushPending() {
		int userId = AppUtils.getAppContext(this).getUserId();
		// Only a signed-in user (id above 0) flushes, and only when at least one map has entries;
		// otherwise the counts stay in the maps.
		if (userId > 0) {
			if (!praiseCounts.isEmpty() || !collectCounts.isEmpty()) {
				new CommentFlushTask(this, userId, praiseCounts, collectCounts).start();
				praiseCounts.clear();
				collectCounts.clear();
			}
		}
	}

	@Override
	public void onCommentPosted(int sourceType, long sourceId, long userId,
			int index, String content, long commentId) {
		// Results for another source are ignored; index is taken as the header comment's new reply
		// total.
		if (commentBean != null && commentBean.getSourceId() == sourceId) {
			commentBean.setCommentCount(index);
			commentCountText.setText(index + "");
			// The local copy of the new reply uses the signed-in user's name, face and uid, floor
			// 0, no praise and the current time in seconds. It is put at the top of the list so it
			// shows without a reload.
			UserInfo2 bookLocked = AppUtils.getAppContext(this).buildUserBean();
			long ts = System.currentTimeMillis() / 1000;
			CommentItem commentItem = new CommentItem();
			commentItem.setId(commentId);
			commentItem.setCommentCount(0);
			commentItem.setContent(content);
			commentItem.setUserName(bookLocked.getName());
			commentItem.setFace(bookLocked.getUserFace());
			commentItem.setPraised(false);
			commentItem.setFloor(0);
			commentItem.setTime(ts);
			commentItem.setUid(bookLocked.getUid());
			commentItem.setPraiseCount(0);
			commentItem.setSourceId(sourceId);
			commentItem.setReplyUserId(userId);
			comments.add(0, commentItem);
			this.lastCommentId = commentId;
			commentAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCommentsLoaded(long sourceId, long firstCommentId,
			long lastCommentId, boolean hasMore, List<CommentItem> comments) {
		// firstCommentId above 0 means a page that follows the loaded ones, so results are
		// appended and the pull-up spinner ends. Otherwise the list is replaced and the pull-down
		// spinner ends; for example, firstCommentId 0 with 20 items leaves exactly those 20.
		if (firstCommentId > 0) {
			this.comments.addAll(comments);
		} else {
			this.comments.clear();
			this.comments.addAll(comments);
		}
		commentAdapter.notifyDataSetChanged();
		if (firstCommentId > 0) {
			refreshList.onPullUpRefreshComplete();
		} else {
			refreshList.onPullDownRefreshComplete();
		}
		// -1 leaves lastCommentId as it was.
		if (lastCommentId != -1) {
			this.lastCommentId = lastCommentId;
		}
	}
}
