/*
 * Shows the detail screen for one cartoon book: the id comes from the launching intent, the views
 * are bound, and several background requests fill the screen through callback objects that refer
 * back to this activity. The book data lives in a shared CartoonBookDetailInfo instance whose
 * chapter and label lists are wrapped directly by the adapters, so loaders fill those lists and
 * the screen refreshes the adapters. Tabs are kept in a SparseArray read by radio button id, and
 * each holder ties the inline tab row to a floating copy in suspendLayout so both show the same
 * selection. onResume re-reads reading progress and marks downloaded chapters, and the collect
 * callbacks keep the favourite button in step with the result of add or remove.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.adapter.LtGridAdapter;
import cn.qualelor.cartoon.adapter.ChapterAdapter;
import cn.qualelor.cartoon.adapter.CommentAdapter;
import cn.qualelor.cartoon.adapter.LabelAdapter;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.e.ChapterAdTask;
import cn.qualelor.cartoon.request.PostReplyTask;
import cn.qualelor.cartoon.request.BookDetailRequest2;
import cn.qualelor.cartoon.request.CartoonCommentLoader;
import cn.qualelor.cartoon.request.ChapterListLoader;
import cn.qualelor.cartoon.request.CollectCountTask;
import cn.qualelor.cartoon.request.BookListTask;
import cn.qualelor.cartoon.loader.RelatedBooksLoader;
import cn.qualelor.cartoon.request.BookScoreLoader;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.ui.mine.MoreBookListActivity;
import cn.qualelor.cartoon.widget.ExpandableTextView;
import cn.qualelor.cartoon.widget.FollowListView;
import cn.qualelor.cartoon.widget.GridImageTxtView;
import cn.qualelor.cartoon.widget.LinearLayoutForListView;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.ScrollViewNT;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class BookDetailsActivity extends BaseDetailActivity implements CollectManager.CollectAddTask.AddCallback, CollectManager.CollectRemoveTask.RemoveCallback {
	protected boolean ready = false;

	protected RadioGroup selectLayout;

	/**
	 * Read back by radio button id (bindTabRadio, getTab and the checked id of selectLayout), so
	 * the inline and floating rows must reuse the same button ids.
	 */
	protected SparseArray<TabHolder> tabHolders = new SparseArray<TabHolder>();

	/**
	 * Set from the initially checked inline button in initViews and replaced on each selectTab
	 * call; isCommentTab reads it.
	 */
	protected TabHolder currentTab;

	protected boolean commentsDisabled = false;
	protected View nameLayout;

	protected View suspendLayout;
	protected RadioGroup suspendSelectLayout;

	protected ImageView bookIcon;

	protected TextView titleText;

	protected TextView typeText;

	protected TextView updateText;

	protected ImageView stateIcon;

	protected ImageView updateIcon;

	protected CheckBox readButton, collectButton;
	protected CheckBox shareButton;
	protected TextView popularityText;
	protected EditText commentInput;
	protected Button writeButton;
	protected ExpandableTextView descText;
	ImageView descExpandIcon;
	protected View topLayout, downButton, backButton;
	protected View commentHeader, headView;

	protected FollowListView chapterGrid, labelView;

	protected ScrollViewNT scrollView;

	protected GridImageTxtView sameGrid;

	protected View otherLayout, otherMore, commentLoadMoreLayout;

	protected GridImageTxtView otherGrid;

	private View descLayout;

	protected View scrollLayout, referenceLayout;

	protected View commentFooter;

	protected LinearLayoutForListView commentsLayout;

	protected CommentAdapter commentAdapter;

	protected FinalBitmap imageLoader;

	protected PullToRefreshListView refreshList;

	protected LoadingDialog loadingDialog;

	/**
	 * Compared with DISMISS_THRESHOLD by dismissLoadingIfReady, which resets it to 0 when it
	 * closes the loading dialog.
	 */
	protected int loadingTicks;

	List<CartoonBookDetailInfo> otherBooks = new ArrayList<CartoonBookDetailInfo>();

	List<CartoonBookDetailInfo> sameBooks = new ArrayList<CartoonBookDetailInfo>();

	List<BookLabel> labels = new ArrayList<BookLabel>();

	protected int commentPage;

	/**
	 * Set to true as soon as a comment page request is started.
	 */
	protected boolean commentsLoading;

	protected DownCartoonWaitQueue bookManager;

	protected CartoonBookDetailInfo bookInfo;

	protected CartoonDownloadData downloadManager;

	protected ChapterAdapter chapterAdapter;

	protected LtGridAdapter otherAdapter, sameAdapter;

	protected LabelAdapter labelAdapter;

	protected Activity hostActivity;

	/**
	 * Mirrors the check state of collectButton; only setCollected writes it here.
	 */
	boolean collected = false;

	/**
	 * Both are created in onCreate, together with commentLimiter.
	 */
	PublishCooldown refreshLimiter, favoriteLimiter;

	private final ShareAction shareService = new ShareAction(this);

	/**
	 * Built on first use by showShareDialog and reused after that; shareDialog below is a separate
	 * dialog with its own ShareAction.
	 */
	private ShareDialog shareMenu;

	protected ShareDialog shareDialog;

	/**
	 * -1 means no saved reading position; refreshReadProgress sets both from the stored chapter id
	 * and page, or back to -1.
	 */
	int lastReadChapter = -1, lastReadPage = -1;

	/**
	 * Stays -1 when the intent has no id extra; loadBookInfo, loadMoreComments and loadBookRating
	 * check for that value before starting a request.
	 */
	protected int bookId = -1;
	protected boolean windowFocused, initialized;

	protected int selectedIndex = 0;

	/**
	 * isCommentTab compares tab names with ==, so a holder counts as the comment tab only when its
	 * name is this very constant.
	 */
	private static final String COMMENT_TAB = "comment", RELATED_TAB = "related", CHAPTER_TAB = "chapter";

	public static final String LOG_TAG = "BookDetailsActivity";

	public static final String ID_EXTRA = "id";

	public static final String CLEAR_EXTRA = "clear";

	protected static final int TAB_NONE = 0, MODE_CHAPTER = 1;

	protected static final String CID_KEY = "cid", PRICE_KEY = "price";

	/**
	 * Static, so any code can set it before this screen resumes; onResume scrolls the comment list
	 * to that item when the comment tab is showing, then sets it back to 0.
	 */
	public static int pendingCommentScroll = 0;

	/**
	 * Runs only when the launching intent sets CLEAR_EXTRA to true, and then finishes
	 * ImagePagerActivity and BookDetailsActivity instances held by ActivityStack. Any exception is
	 * printed and swallowed, so creation always goes on.
	 */
	protected void clearTaskIfRequested() {
		try {
			if (getIntent().getBooleanExtra(CLEAR_EXTRA, false)) {
				ActivityStack.getInstance().finishActivity(ImagePagerActivity.class);
				ActivityStack.getInstance().finishActivity(BookDetailsActivity.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		clearTaskIfRequested();
		super.onCreate(savedInstanceState);
		this.setPageName(LOG_TAG);
		// The detail object is shared, so the chapter and label lists are cleared rather than
		// replaced. The adapters built in initViews wrap these same list objects, and a new list
		// would leave them showing stale data.
		this.bookInfo = CartoonBookDetailInfo.getInstance();
		bookInfo.getChapterList().clear();
		bookInfo.getBookLabel().clear();
		this.setContentView(R.layout.book_details);
		// submitComment calls commentLimiter without a null check, so it depends on this
		// assignment.
		commentLimiter = new PublishCooldown();
		refreshLimiter = new PublishCooldown();
		favoriteLimiter = new PublishCooldown();
	}

	@Override
	protected void initViews() {
		super.initViews();
		hostActivity = this;
		this.bookId = getIntent().getIntExtra(ID_EXTRA, -1);
		AppContext context = AppUtils.getAppContext(hostActivity);
		int userId = context.getUserId();
		// The count task starts only for a logged-in user (id above 0) who already has this book
		// in the collection.
		if (userId > 0 && CollectManager.isBookCollected(context, bookId, userId)) {
			new CollectCountTask(context, bookId, userId, MODE_CHAPTER).start();
		}
		backButton = this.findViewById(R.id.cartoon_book_back);
		backButton.setOnClickListener(new BackClickListener(this));
		downButton = this.findViewById(R.id.down_layout);
		downButton.setOnClickListener(new DownClickListener(this));
		// Each tab gets a name, a content id and the id of its radio button, and holders are later
		// fetched by that button id.
		this.addTab(CHAPTER_TAB, R.id.tab_chapter, R.id.chapter_btn);
		this.addTab(COMMENT_TAB, R.id.tab_comment, R.id.comment_btn);
		this.addTab(RELATED_TAB, R.id.tab_related, R.id.related_btn);
		tabHost.setOnTabChangedListener(new TabChangedListener(this));
		referenceLayout = findViewById(R.id.refrenceLayout);
		suspendLayout = findViewById(R.id.suspendLayout);
		topLayout = findViewById(R.id.top_layout);
		// The inline tab row inside referenceLayout; suspendSelectLayout, found later inside
		// suspendLayout, is the floating copy with the same button ids.
		selectLayout = (RadioGroup) referenceLayout.findViewById(R.id.select_layout);
		selectLayout.setOnCheckedChangeListener(new SelectCheckedListener(this));
		bookIcon = (ImageView) this.findViewById(R.id.img_book_icon);
		titleText = (TextView) this.findViewById(R.id.txt_book_title);
		typeText = (TextView) this.findViewById(R.id.txt_book_type);
		popularityText = (TextView) this.findViewById(R.id.txt_book_renqi);
		updateText = (TextView) this.findViewById(R.id.txt_book_update);
		stateIcon = (ImageView) this.findViewById(R.id.book_state);
		updateIcon = (ImageView) this.findViewById(R.id.book_gx);
		readButton = (CheckBox) this.findViewById(R.id.readbtn);
		readButton.setOnClickListener(new ReadClickListener(this));
		collectButton = (CheckBox) this.findViewById(R.id.storebtn);
		collectButton.setOnTouchListener(new StoreTouchListener(this));

		shareButton = (CheckBox) this.findViewById(R.id.sharebtn);
		shareButton.setOnClickListener(new ShareClickListener(this));
		imageLoader = FinalBitmap.create(this);
		bookManager = DownCartoonWaitQueue.getInstance();
		//初始化下载管理器
		downloadManager = bookManager.getOrCreateDownData(bookId, this);
		downloadManager.setProgressListener(new DownloadListener(this));
		scrollView = (ScrollViewNT) this.findViewById(R.id.scroll_view);
		scrollLayout = this.findViewById(R.id.scroll_layout);
		suspendLayout = this.findViewById(R.id.suspendLayout);
		scrollView.setOnScrollListener(new ScrollListener(this));
		headView = this.findViewById(R.id.cartoon_book_head);
		headView.setOnClickListener(new HeadClickListener(this));
		nameLayout = this.findViewById(R.id.cartoon_book_name_layout);
		nameLayout.setFocusable(true);
		nameLayout.setFocusableInTouchMode(true);
		nameLayout.requestFocus();
		initialized = true;
		chapterGrid = (FollowListView) findViewById(R.id.chapter_grid);
		// The adapter wraps bookInfo's chapter list itself, so the chapter loader fills that list
		// and a notify is enough to show it.
		chapterAdapter = new ChapterAdapter(this, bookInfo.getChapterList(), new ChapterClickCallback(this), downloadManager);
		chapterGrid.setAdapter(chapterAdapter);
		labelView = (FollowListView) findViewById(R.id.label_view);
		labelAdapter = new LabelAdapter(this, 1, bookInfo.getBookLabel());
		labelView.setAdapter(labelAdapter);
		labelView.setOnItemClickListener(new LabelItemClickListener(this));
		commentsLayout = (LinearLayoutForListView) this.findViewById(R.id.commentsLayout);
		commentsLayout.setReportString(R.array.report_comment);
		commentsLayout.setOnCommentItemListener(new CommentItemListener(this));
		commentFooter = findViewById(R.id.comment_layout_footer);
		commentHeader = findViewById(R.id.comment_layout_header);
		commentLoadMoreLayout = findViewById(R.id.commentLoadMoreLayout);
		commentInput = (EditText) findViewById(R.id.comment_write_content);
		commentInput.setOnEditorActionListener(new EditorActionListener(this));
		writeButton = (Button) findViewById(R.id.write_btn);
		writeButton.setOnClickListener(new WriteClickListener(this));
		descText = (ExpandableTextView) findViewById(R.id.bookdesc);
		descExpandIcon = (ImageView) findViewById(R.id.desc_expandImg);
		descLayout = findViewById(R.id.description_layout);
		descExpandIcon.setOnClickListener(new ExpandClickListener(this));
		descLayout.setOnClickListener(new DescClickListener(this));
		descText.setOnExpandListener(new DescLinkListener(this));
		descText.setOnCollapseListener(new DescStateListener(this));
		otherLayout = findViewById(R.id.other_layout);
		otherMore = findViewById(R.id.other_more);
		otherMore.setOnClickListener(new OtherMoreClickListener(this));
		otherGrid = (GridImageTxtView) findViewById(R.id.other_gridview);
		otherAdapter = new LtGridAdapter(otherBooks, this, R.layout.ltgridviewitem);
		otherGrid.setAdapter(otherAdapter);
		otherGrid.setOnItemClickListener(new OtherItemClickListener(this));
		sameGrid = (GridImageTxtView) findViewById(R.id.same_gridview);
		sameAdapter = new LtGridAdapter(sameBooks, this, R.layout.ltgridviewitem);
		sameGrid.setAdapter(sameAdapter);
		sameGrid.setOnItemClickListener(new SameItemClickListener(this));
		// This must come after the addTab calls, because the holder is looked up by the checked
		// radio button id.
		currentTab = tabHolders.get(selectLayout.getCheckedRadioButtonId());
		// Seven requests start here and report back through their callback objects.
		// loadMoreComments starts the chapter list request (ChapterListLoader), not a comment
		// page.
		loadBookInfo(bookId);
		loadComments(bookId, commentPage);
		loadMoreComments(bookId, 0);
		loadStatistics();
		loadRecommendations(bookId);
		loadSubscribeState(bookId);
		loadBookRating(bookId);
		// Shown after the requests have started; dismissLoadingIfReady closes it once loadingTicks
		// reaches DISMISS_THRESHOLD (3).
		loadingDialog = new LoadingDialog(this, true);
		loadingDialog.show();
		shareDialog = new ShareDialog(this, new ShareAction(this));
		suspendSelectLayout = (RadioGroup) suspendLayout.findViewById(R.id.select_layout);
		suspendSelectLayout.setOnCheckedChangeListener(new SuspendCheckedListener(this));
		//tabHolders包含了两部分包括传统部分及悬浮部分
		bindTabRadio(R.id.chapter_btn, suspendLayout);
		bindTabRadio(R.id.comment_btn, suspendLayout);
		bindTabRadio(R.id.related_btn, suspendLayout);
		// Checks the floating copy of whichever tab is checked in the inline row, so both rows
		// start with the same selection.
		tabHolders.get(selectLayout.getCheckedRadioButtonId()).suspendButton.setChecked(true);
	}

	/**
	 * Finishes the BookDetailsActivity instances in ActivityStack and starts a new one for
	 * newBookId; its onCreate clears the shared chapter and label lists again.
	 */
	protected void restartActivity(int newBookId) {
		ActivityStack.getInstance().finishActivity(BookDetailsActivity.class);
		Intent intent = new Intent(this, BookDetailsActivity.class);
		intent.putExtra(ID_EXTRA, newBookId);
		AppUtils.startActivity(this, BookDetailsActivity.class, intent);
	}

	/** 动态设置listview的高度 */
	protected void setListViewHeight(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		// Sizes a ListView to its full content by measuring every row, so a list inside a scroll
		// view needs no scrolling of its own.
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// A measure spec of 0 means UNSPECIFIED with size 0, so each row reports its natural
			// height.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// For example, 4 rows of 100px with a 2px divider give 400 + 2 × 3 = 406px, because there
		// is one divider fewer than there are rows.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * Share content is taken from bookInfo only when the dialog is first built; later calls just
	 * show the same dialog again.
	 */
	final void showShareDialog() {
		if (this.shareMenu == null) {
			this.shareMenu = new ShareDialog(this, this.shareService);
			this.shareMenu.setUmengContent(ShareContentFactory.create(bookInfo, null, this, null));
			this.shareMenu.setOnShareListener((new ShareMenuListener(this)));
		}
		this.shareMenu.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is also passed to UMShareAPI, so the share library gets the result of the
		// screens it opened.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	private void setLoadMoreVisible(boolean visible) {
		if (visible) {
			commentLoadMoreLayout.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the space of the load-more row, while the other helpers use GONE and
			// remove the space.
			commentLoadMoreLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void setCommentInputVisible(boolean visible) {
		if (visible) {
			// Clears any old text each time the input footer is shown.
			commentInput.setText("");
			commentFooter.setVisibility(View.VISIBLE);
		} else {
			commentFooter.setVisibility(View.GONE);
		}
	}

	private void setCommentHeaderVisible(boolean visible) {
		if (visible) {
			commentHeader.setVisibility(View.VISIBLE);
		} else {
			commentHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Per-tab state that adds the inline radio button (commentButton, set for every tab in
	 * bindTabView) and its floating copy (suspendButton, set in bindTabRadio).
	 */
	class TabHolder extends TabState {
		public int index;
		public RadioButton commentButton;
		public RadioButton suspendButton;

		private TabHolder() {
			super();
		}
	}

	@Override
	protected TabState createTabHolder() {
		return new TabHolder();
	}

	@Override
	protected void bindTabView(TabState tabState, String tabName, int id, int btnId) {
		super.bindTabView(tabState, tabName, id, btnId);
		TabHolder holder = (TabHolder) tabState;
		holder.commentButton = (RadioButton) findViewById(btnId);
	}

	private void bindTabRadio(int btnId, View v) {
		TabHolder holder = tabHolders.get(btnId);
		holder.suspendButton = (RadioButton) v.findViewById(btnId);
	}

	@Override
	protected void selectTab(TabState tab) {
		super.selectTab(tab);
		currentTab = (TabHolder) tab;
		// suspendButton is still null when a tab is selected before bindTabRadio has run, so the
		// floating row is only synced after it is bound.
		if (currentTab.suspendButton != null) {
			currentTab.suspendButton.setChecked(true);
		}
	}

	@Override
	protected void putTab(int id, TabState tab) {
		TabHolder holder = (TabHolder) tab;
		tabHolders.put(id, holder);
	}

	@Override
	protected TabState getTab(int id) {
		return tabHolders.get(id);
	}

	private final static int DISMISS_THRESHOLD = 3;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Set only on gaining focus and never cleared on losing it.
		if (hasFocus) {
			windowFocused = true;
		}
	}

	protected void refreshAdapters() {
		if (otherAdapter != null) {
			otherAdapter.notifyDataSetChanged();
		}
		if (sameAdapter != null) {
			sameAdapter.notifyDataSetChanged();
		}
	}

	protected void loadBookInfo(int bookId) {
		if (bookId == -1) {
			AppUtils.showToast(this, R.string.CartoonBookId_Error);
		} else {
			AppContext context = AppUtils.getAppContext(this);
			int userId = context.getUserId();
			// The request fills the shared bookInfo in place and reports back through
			// CommentsLoadedCallback.
			new BookDetailRequest2(context, bookId, bookInfo, new CommentsLoadedCallback(this), true, userId).start();
		}
	}

	protected void loadComments(int bookId, int pageIndex) {
		AppContext context = AppUtils.getAppContext(this);
		int userId = context.getUserId();
		// The comment request uses pageIndex and bookId with 0 as its fourth argument, and
		// commentsLoading is raised once it is launched.
		new CartoonCommentLoader(context, pageIndex, bookId, 0, new CommentsPageCallback(this), userId).execute();
		commentsLoading = true;
	}

	protected void loadRecommendations(int bookId) {
		new BookListTask(this, AppUtils.getAppContext(this).getUserId(), bookId, true, 0, 0, new RelatedCallback(this), false).start();
	}

	protected void openMoreBooks(int editorsPick) {
		Intent intent = new Intent(this, MoreBookListActivity.class);
		intent.putExtra("more_type", 0);
		intent.putExtra("more_extra_id", editorsPick);
		AppUtils.startActivity(this, MoreBookListActivity.class, intent);
	}

	protected void loadSubscribeState(int bookId) {
		AppContext context = AppUtils.getAppContext(this);
		CollectManager.checkCollected(context, context.getUserId(), bookId, new StatusCallback(this));
	}

	/**
	 * Rows are appended, not replaced; an empty or null list hides the whole section. The "more"
	 * link follows hasMore on its own, even when the list is empty.
	 */
	protected void appendOtherBooks(List<CartoonBookDetailInfo> list, boolean hasMore) {
		if (list == null || list.isEmpty()) {
			this.otherLayout.setVisibility(View.GONE);
		} else {
			this.otherLayout.setVisibility(View.VISIBLE);
			otherBooks.addAll(list);
			otherAdapter.notifyDataSetChanged();
		}
		if (hasMore) {
			otherMore.setVisibility(View.VISIBLE);
		} else {
			otherMore.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty or null list leaves the grid as it is.
	 */
	protected void appendSameBooks(List<CartoonBookDetailInfo> list) {
		if (list != null && !list.isEmpty()) {
			sameBooks.addAll(list);
			sameAdapter.notifyDataSetChanged();
		}
	}

	protected void loadMoreComments(int bookId, int pageIndex) {
		if (bookId == -1) {
			AppUtils.showToast(this, R.string.CartoonBookId_Error);
		} else {
			AppContext context = AppUtils.getAppContext(this);
			new ChapterListLoader(context, bookId, bookInfo, new ChapterPageCallback(this)).start();
		}
	}

	protected String replyTo = "";

	String lastComment;

	final void updateBookViews() {
		titleText.setText(bookInfo.getTitle());
		imageLoader.display(bookIcon, bookInfo.getThumb());
		typeText.setText(getResources().getString(R.string.author) + bookInfo.getAuthor());
		descText.setText(bookInfo.getDescription());
		// The description is collapsed first, then given an explicit height of line count × line
		// height. For example, 6 lines of 40px give 240px.
		descText.setExpanded(false);
		descText.setTag(R.id.tag_expandable_text_view_reused, new Object());
		int lineHeight = descText.getLineHeight();
		int lineCount = descText.getLineCount();
		int openHeight = lineCount * lineHeight;
		descText.setHeight(openHeight);
		popularityText.setText(getResources().getString(R.string.popularity) + bookInfo.getViews());
		stateIcon.setImageDrawable(getResources().getDrawable(bookInfo.getStateResId()));
		// The update icon is shown only when the book is still being continued and gives a
		// drawable id above 0; otherwise it is GONE.
		boolean showUpdate = bookInfo.isChapterContinue();
		int visibility = View.GONE;
		if (showUpdate) {
			int tagResId = bookInfo.getGxTypeResId();
			if (tagResId > 0) {
				updateIcon.setImageDrawable(getResources().getDrawable(tagResId));
				visibility = View.VISIBLE;
			}
		}
		updateIcon.setVisibility(visibility);
		updateText.setText(getResources().getString(R.string.update_time) + bookInfo.getUpdateTimeStr(false));
		labelAdapter.notifyDataSetChanged();
		updateCommentButton();
		((TextView) findViewById(R.id.star_txt)).setText(bookInfo.getScoreStr());
	}

	final void updateCommentButton() {
		TabHolder holder = (TabHolder) getTab(R.id.comment_btn);
		// Both labels are set only when the comment tab has its inline button; the floating one is
		// also set once bindTabRadio has filled it in.
		if (holder != null && holder.commentButton != null) {
			setCommentCount(holder.commentButton);
			if (holder.suspendButton != null) {
				setCommentCount(holder.suspendButton);
			}
		}
	}

	private void setCommentCount(RadioButton button) {
		String hint = getResources().getString(R.string.afterComment);
		String count = "(" + bookInfo.getComment() + ")";
		// For example, 42 comments show as "(42)" after the hint, and 1500 show as "(999+)".
		button.setText(hint + (bookInfo.getComment() > 999 ? "(999+)" : count));
	}

	final void dismissLoadingIfReady() {
		if (loadingTicks >= DISMISS_THRESHOLD) {
			loadingDialog.dismiss();
			loadingTicks = 0;
		}
	}

	private PublishCooldown commentLimiter;

	/**
	 * Order matters: the cooldown is checked first, then login, and markNow runs before any
	 * validation. As a result, even a rejected empty or badly sized comment restarts the cooldown.
	 */
	protected void submitComment() {
		if (!commentLimiter.isReady(this))
			return;
		if (checkLogin()) {
			commentLimiter.markNow();
			String commentText = commentInput.getText().toString();
			if (StringUtils.isEmpty(commentText)) {
				AppUtils.showMessage(this, getString(R.string.CONTENT_IS_NULL));
				return;
			}
			int wordCount = commentText.length();
			// Accepted lengths are 5 to 50 characters inclusive, counted as Java chars.
			if (wordCount > 50) {
				AppUtils.showMessage(this, getString(R.string.input_length_to_long));
				return;
			} else if (wordCount < 5) {
				AppUtils.showMessage(this, getString(R.string.input_length_to_short));
				return;
			}
			// Text identical to the last submitted comment is dropped silently. lastComment is
			// updated before the request starts, so the same text stays blocked even if posting
			// fails.
			if (commentText.equals(lastComment)) {
				return;
			}
			lastComment = commentText;
			AppContext context = AppUtils.getAppContext(this);
			int userId = context.getUserId();
			new PostReplyTask(context, userId, bookId, 0, lastComment, replyTo, 0, 0, new CommentSubmitCallback(this)).start();
		}
	}

	protected boolean checkLogin() {
		return AppUtils.checkLogin(this, null);
	}

	protected void loadStatistics() {
		new RelatedBooksLoader(this, AppUtils.getAppContext(this).getUserId(), bookId, new StatCallback(this)).load();
	}

	protected void openChapter(int bookId, final int chapterId, final int index) {
		boolean openReader = false;
		AppContext context = AppUtils.getAppContext(this);
		// With the save-data tip enabled, the chapter opens when checkNetworkFor2G returns true;
		// otherwise it opens when checkNetworkAndTip returns false. Downloaded chapters open
		// whatever the network result.
		if (context.isSaveNetTip()) {
			openReader = context.checkNetworkFor2G();
		} else {
			openReader = !context.checkNetworkAndTip();
		}
		if (openReader || downloadManager.containsDownloadItem(chapterId)) {
			CartoonBookChapterInfo chapterInfo = bookInfo.getChapterById(chapterId);
			// An id missing from the chapter list does nothing.
			if (chapterInfo == null) {
			} else if (chapterInfo.getPrice() > 0) {
				if (checkLogin()) {
					// A paid chapter needs a login. For VIP level 0 with an ad id above 0,
					// ChapterAdTask runs and this method returns without opening the reader; every
					// other logged-in case opens the reader directly.
					if (context.getVipLevel() == 0) {
						int adId = chapterInfo.getAdId();
						if (adId > 0) {
							int userId = context.getUserId();
							new ChapterAdTask(this, bookId, chapterId, index, userId, new ChapterAdCallback(this,
									adId), bookInfo.getTitle(), bookInfo.getThumb()).start();
							return;
						}
					}
					openReader(bookId, chapterId, index, bookInfo.getTitle(), bookInfo.getThumb());
				}
			} else {
				openReader(bookId, chapterId, index, bookInfo.getTitle(), bookInfo.getThumb());
			}
		}
	}

	final void openReader(int bookId, int chapterId, int index, String title, String coverUrler) {
		// Title and cover come from the caller, while the author is always read from bookInfo.
		ImagePagerActivity.launchWithLogin(bookId, chapterId, index, this, title, coverUrler, bookInfo.getAuthor(), false);
	}

	protected void loadBookRating(int bookId) {
		// An id of -1 skips the rating request without any message.
		if (bookId != -1) {
			AppContext context = AppUtils.getAppContext(this);
			new BookScoreLoader(context, context.getUserId(), bookId, new RatingCallback(this)).start();
		}
	}

	protected boolean isCommentTab() {
		return currentTab != null && currentTab.name == COMMENT_TAB;
	}

	protected void refreshReadProgress(AppContext context) {
		CartoonBookReadStateInfo readProgress = context.getApiClient().getReadState(context.getUserId(), bookId);
		// A chapter id of -1 from the stored read state means no progress, so the button shows the
		// begin label and both fields reset to -1.
		if (readProgress.getCid() != -1) {
			readButton.setText(getResources().getString(R.string.continue_read));
			lastReadChapter = readProgress.getCid();
			lastReadPage = readProgress.getCpos();
		} else {
			readButton.setText(getResources().getString(R.string.begin_read));
			lastReadChapter = -1;
			lastReadPage = -1;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppContext context = AppUtils.getAppContext(this);
		//获取阅读进度
		if (bookId != -1) {
			refreshReadProgress(context);
		}
		//更新章节列表的本地缓存状态
		syncDownloadState();
		notifyChapterAdapter();
		if (isCommentTab() && pendingCommentScroll > 0) {
			if (commentAdapter != null) {
				commentAdapter.notifyDataSetChanged();
			}
			commentsLayout.scrollToItem(pendingCommentScroll);
			pendingCommentScroll = 0;
		}
	}

	protected void setCollected(boolean collected) {
		this.collected = collected;
		collectButton.setChecked(this.collected);
		if (this.collected) {
			collectButton.setText(getResources().getString(R.string.del_collect));
		} else {
			collectButton.setText(getResources().getString(R.string.add_collect));
		}
	}

	private List<CartoonBookChapterInfo> getChapters() {
		return bookInfo.getChapterList();
	}

	/**
	 * 同步下载状态
	 */
	public void syncDownloadState() {
		// Marks every chapter: 2 when the download record contains its id, 0 otherwise, and any
		// other value is overwritten.
		int chapterSize = getChapters().size();
		for (int i = 0; i < chapterSize; i++) {
			CartoonBookChapterInfo info = getChapters().get(i);
			int chapterId = info.getCid();
			if (downloadManager.containsDownloadItem(chapterId)) {
				info.setSelect(2);
			} else {
				info.setSelect(0);
			}
		}
	}

	public void notifyChapterAdapter() {
		if (chapterAdapter != null) {
			chapterAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onReloadData() {
		super.onReloadData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAddSuccess(int userId, int bookId) {
		this.setCollected(true);
	}

	@Override
	public void onRemoveSuccess(int userId, int bookId) {
		this.setCollected(false);
	}

	/**
	 * A failed add sets the button back to not collected, and a failed remove sets it back to
	 * collected, so the button always ends on the state the operation left.
	 */
	@Override
	public void onAddFailure(int userId, int bookId) {
		this.setCollected(false);
	}

	@Override
	public void onRemoveFailure(int userId, int bookId) {
		this.setCollected(true);
	}
}
