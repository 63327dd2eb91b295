/*
 * Shows a book's comments in a pull-to-refresh list and lets the user post a new comment,
 * optionally sharing it afterwards. The "type" extra picks the source: type 0 loads through
 * CommentDetailLoader and type 1 sends an HTTP request to ApiUrls.BOOK_COMMENTS. Both paths write
 * into the same comments list that backs the adapter, and both store the server's next-start value
 * in currentPage for the next pull-up. Tapping a comment opens BookCommentDetailsActivity for a
 * result, which is used to remove or update that row. Sending passes a one-second tap throttle,
 * then validation, then CommentSender, then a chain of share calls.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter3;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.helper.LoginChecker;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.model.BookInfo;
import cn.qualelor.cartoon.model.Comment;
import cn.qualelor.cartoon.http.HttpRequest;
import cn.qualelor.cartoon.net.RequestManager;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.task.AuthorInfoLoader;
import cn.qualelor.cartoon.task.CommentDetailLoader;
import cn.qualelor.cartoon.task.CommentSender;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareHelper;
import cn.qualelor.cartoon.widget.ConfirmDialog;
import cn.qualelor.cartoon.widget.LoadingDialog2;
import cn.qualelor.cartoon.widget.facelayout.MutilEmoticonKeyboard;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCommentListActivity extends BaseActivity implements View.OnClickListener {

	public static final int PAGE_SIZE = 1000;

	public static final String BOOK_ID_EXTRA = "bookid";

	protected PullToRefreshListView commentsList;
	protected CommentAdapter3 commentAdapter;
	
	protected String bookIdText;

	protected String logTag = "BookCommentListActivity";

	/**
	 * 评论类
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	
	protected AppContext appContext;

	/**
	 * currentPage is not a page index but the start value returned by the last successful load,
	 * and it is sent back as the start of the next pull-up.
	 */
	protected int currentPage, bookId;

	
	/**
	 * Empty until loadUserInfo's callback fills it; a comment sent before then goes out with an
	 * empty token.
	 */
	protected String userToken = "";
	
	private LoginChecker loginChecker;

	protected LoadingDialog2 loadingDialog;
	
	private MutilEmoticonKeyboard emoticonKeyboard;
	private EditText inputEditText;
	
	private ImageView emojiButton;
	
	private TextView sendButton;
	
	/**
	 * Blocks a second send of identical text only while a send is in flight, because success and
	 * onFinish both reset it to "".
	 */
	private String lastSentText;

	private int pageType = 0;
	
	/**
	 * pageType is compared against these two values; any other "type" extra makes both refresh
	 * handlers load nothing.
	 */
	private int TYPE_ALL_COMMENTS = 0;
	private int TYPE_HOT_COMMENTS = 1;
	
	/**微信勾选*/
	private CheckBox wechatCheckBox; 
	/**qq勾选*/
	private CheckBox qqCheckBox; 
	/**微博勾选*/
	private CheckBox weiboCheckBox; 
	/**
	 * Snapshots of the share checkboxes, taken when a send succeeds; the share callbacks read
	 * these, because the layout listener may uncheck the boxes once the keyboard hides.
	 */
	private boolean wechatChecked;
	private boolean weiboChecked;
	private boolean qqChecked;
	private BookInfo bookInfo;
	
	/**
	 * Set when the input gains focus while the share bar is already showing, so the share bar
	 * survives the brief layout between closing the emoticon panel and the soft keyboard
	 * appearing.
	 */
	private boolean emoticonPending;
	
	private RelativeLayout rootView;
	
	private InputMethodManager inputMethodManager;
	
	private LinearLayout shareLayout;
	private NovelDetailInfo novelInfo;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(logTag);
		appContext = AppUtils.getAppContext(this);
		if (appContext != null) {
			// Every findViewById call below depends on this layout being set.
			setContentView(R.layout.book_comment_list);

		}
		// ADJUST_RESIZE shrinks the root layout when the soft keyboard opens, and the
		// global-layout listener below relies on that shrink to detect the keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	
		inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		Intent intent = this.getIntent();
		// The book id may arrive as an int extra or as a string extra; the string is parsed only
		// when the int is missing or 0, and Integer.parseInt throws NumberFormatException on
		// non-numeric text.
		bookId = intent.getIntExtra(BOOK_ID_EXTRA, 0);
		if (bookId == 0) {
			bookIdText = intent.getStringExtra(BOOK_ID_EXTRA);
			if (bookIdText != null) {
				bookId = Integer.parseInt(bookIdText);
			}
		}
		bookInfo = (BookInfo) intent.getSerializableExtra("bookinfo");
		novelInfo = (NovelDetailInfo) intent.getSerializableExtra("novelbookinfo");
		rootView = (RelativeLayout) findViewById(R.id.rootview);
		// This listener runs on later layout passes, after onCreate has assigned shareLayout, the
		// checkboxes and emoticonKeyboard below.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        // Full window height minus this layout's height; for example 1920 minus 1200 gives
		        // 720, which is more than 100, so the keyboard counts as open and the share bar is
		        // shown.
		        int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
		        if (heightDiff > 100) { // 大小超过100时，一般为显示虚拟键盘事件
		        	shareLayout.setVisibility(View.VISIBLE);
		        	emoticonPending = false;
		        } 
		        else {
		        	// With no keyboard, the share bar stays only while the emoticon panel is
		        	// visible or a focus switch is pending; otherwise it hides and all three share
		        	// choices are cleared.
		        	if(emoticonKeyboard.getVisibility() == View.VISIBLE){
		        		shareLayout.setVisibility(View.VISIBLE);
		        	}else{
		        		if(!emoticonPending){
		        			shareLayout.setVisibility(View.GONE);
		        			qqCheckBox.setChecked(false);
		        			wechatCheckBox.setChecked(false);
		        			weiboCheckBox.setChecked(false);
		        		}
		        	}
		        }
		     }
		});
		
		pageType = intent.getIntExtra("type", 0);

		View backBtn = this.findViewById(R.id.back_layout);
		backBtn.setOnClickListener(AppUtils.getBackClickListener(this));

		TextView title = (TextView) findViewById(R.id.title_txt);
		title.setText(getResources().getString(R.string.all_comment));
		
		shareLayout = (LinearLayout) findViewById(R.id.share_layout);
		weiboCheckBox = (CheckBox) findViewById(R.id.wb_checkbox);
		qqCheckBox = (CheckBox) findViewById(R.id.qq_checkbox);
		wechatCheckBox = (CheckBox) findViewById(R.id.wx_checkbox);

		this.loginChecker = new LoginChecker();

		commentsList = (PullToRefreshListView) findViewById(R.id.comments_list);
		commentsList.setScrollLoadEnabled(true);
		
		final ListView realCommentsList = commentsList.getRefreshableView();
		// Requests an initial pull-down refresh; the refresh listener set below is what loads the
		// first batch.
		commentsList.doPullRefreshing(true, 0L);
		commentsList.setPullLoadEnabled(true);
		
		realCommentsList
				.setSelector(R.drawable.sel_background);
		realCommentsList.setCacheColorHint(0);
		realCommentsList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				hideKeyboard();

				emojiButton.setImageResource(R.drawable.icon_all_face);
				if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
					emoticonKeyboard.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});
		
		emoticonKeyboard = (MutilEmoticonKeyboard)findViewById(R.id.mEmoticonKeyboard);
		inputEditText = (EditText)findViewById(R.id.editText);
		emojiButton = (ImageView)findViewById(R.id.iv_emoji);
		
		sendButton = (TextView)findViewById(R.id.btn_send);
		
		emoticonKeyboard.setupWithEditText(inputEditText);
		
		inputEditText.setOnClickListener(this);
		emojiButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		
		inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the text box always closes the emoticon panel; emoticonPending records
				// whether the share bar was up at that moment.
				if(hasFocus){
					if(shareLayout.getVisibility() == View.VISIBLE ){
						emoticonPending = true;
					}else{
						emoticonPending = false;
					}
					emoticonKeyboard.setVisibility(View.GONE);
					emojiButton.setImageResource(R.drawable.icon_all_face);			
				}
				
			}
		});

		// 下拉评论
		commentsList
				.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
						// A pull-down restarts from 0 and passes refresh=true, so the loader
						// replaces the list instead of appending to it.
						currentPage = 0;
						if(pageType == TYPE_ALL_COMMENTS){
							loadComments(bookId, currentPage, true);
						}else if(pageType == TYPE_HOT_COMMENTS){
							loadBookComments(bookId, currentPage, true);
						}

					}

					@Override
					public void onPullUpToRefresh(
							com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
						// A pull-up reuses the start value saved by the previous successful load.
						if(pageType == TYPE_ALL_COMMENTS){
							loadComments(bookId, currentPage, false);
						}else if(pageType == TYPE_HOT_COMMENTS){
							loadBookComments(bookId, currentPage, false);
						}
					}

				});
		realCommentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

			}

		});
		commentAdapter = new CommentAdapter3(this, comments, pageType,
				new CommentAdapter3.OnCommentItemListener() {

					@Override
					public void onItemChanged(int row, int column) {

					}

				});
		realCommentsList.setAdapter(commentAdapter);
		
		commentAdapter.setOnCommentClickListener(new CommentAdapter3.OnCommentClickListener() {
			
			@Override
			public void onCommentClick(int position) {
				
				// Opening details requires login and a network connection; the position check
				// guards against a list that changed since the row was drawn.
				if(loginChecker.checkLogin(BookCommentListActivity.this)){
					if(!appContext.isNetworkConnected()){
						AppUtils.showToastWithDuration(BookCommentListActivity.this, "网络连接失败，请检查网络设置", 2000);
						return;
					}
					if(position < comments.size()){
						Comment comment = comments.get(position);
						Intent intent = new Intent(activityContext,BookCommentDetailsActivity.class);
						intent.putExtra("id", comment.getId());
						intent.putExtra("bookid", comment.getBookId());
						intent.putExtra("pagetype", pageType);
						// Uses REQUEST_CODE_DELETE so onActivityResult can apply a deletion or
						// updated counts that come back from the details screen.
						startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DELETE);
					}

				}
			}
		});
		
		loadUserInfo();//获取usertoken
		loadingDialog = new LoadingDialog2(this,true);
				
		// Dismissed in the onFinish callback of whichever loader the refresh runs.
		loadingDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    boolean ret = true;
	    // A back-key release while the emoticon panel is open only closes the panel and consumes
	    // the event, so the activity stays; the matching key-down still goes to super.
	    if(event.getAction()== KeyEvent.ACTION_UP && event.getKeyCode()==KeyEvent.KEYCODE_BACK && emoticonKeyboard.getVisibility() == View.VISIBLE) {
	    	emoticonKeyboard.setVisibility(View.GONE);
	    } else {
	        ret = super.dispatchKeyEvent(event);
	    }
	    return ret;
	}
	
	/**
	 * Focus is requested first so the input method has a focused view to attach to.
	 */
	private void showKeyboard(){
		 inputEditText.requestFocus();  
         InputMethodManager inputManager =  
                (InputMethodManager)inputEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
         inputManager.showSoftInput(inputEditText, 0);  
	}
	
	private void hideKeyboard(){
		 InputMethodManager inputManager =
		 (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		// 隐藏软键盘
		inputEditText.clearFocus();
		inputManager.hideSoftInputFromWindow(inputEditText.getWindowToken(),0);
		 
	}

	/**
	 * Does nothing when the panel is already hidden, and in that case it does not open the soft
	 * keyboard either.
	 */
	public void hideEmoticonKeyboard(boolean showKeyboard) {
		if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
			emoticonKeyboard.setVisibility(View.GONE);
			emojiButton.setImageResource(R.drawable.icon_all_face);
			if(showKeyboard){
	        	showKeyboard();
	        }
		}
	}
	
	public void toggleEmoticonKeyboard(){
		if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
			emoticonKeyboard.setVisibility(View.GONE);
			emojiButton.setImageResource(R.drawable.icon_all_face);
		} else {
			// The soft keyboard is hidden before the panel is shown; the layout listener keeps the
			// share bar up because the panel is then visible.
			hideKeyboard();
			emojiButton.setImageResource(R.drawable.icon_face_xuanzhong);
			emoticonKeyboard.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.print(keyCode + "=======");
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results carrying data are used: a positive del_id removes that comment, otherwise a
		// positive id updates its praise and reply counts.
		if(requestCode == BookCommentDetailsActivity.REQUEST_CODE_DELETE && data != null){
			if(resultCode == RESULT_OK){
				int delId = data.getIntExtra("del_id", 0);
				if(delId > 0){
					removeComment(delId);
				}else{
					int comid = data.getIntExtra("id", 0);
					if(comid > 0){
						int replyCount = data.getIntExtra("reply_count", 0);
						int praiseCount = data.getIntExtra("praise_count", 0);
						int isPraise = data.getIntExtra("is_praise", 0);
						updateComment(comid, isPraise, praiseCount, replyCount);
					}
				}
				
			}
		}
		// Every result, whatever its request code, is also passed to the Umeng share API, which
		// delivers share outcomes through this callback.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
	
	protected void removeComment(int id){
		int count = comments.size();
		// Only the first comment with a matching id is removed; the break also stops the loop
		// before the removal shifts later indexes.
		for(int i = 0; i < count; i++){
			if(comments.get(i).getId() == id){
				comments.remove(i);
				commentAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	protected void updateComment(int id, int isPraise, int praiseCount, int replyCount){
		int count = comments.size();
		// Updates the first matching comment in place; if no id matches, the list and adapter are
		// left unchanged.
		for(int i = 0; i < count; i++){
			Comment comment = comments.get(i);
			if(comment.getId() == id){
				comment.setReplyCount(replyCount);
				comment.setIsPraise(isPraise);
				comment.setPraiseCount(praiseCount);
				commentAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * 加载评论数据
	 * 
	 * @param id
	 *            书本id
	 * @param page
	 *            评论页码
	 */
	protected void loadComments(int id, final int page,final boolean refresh) {
		if (appContext != null) {
			
			final int userId = appContext.getUserId();
			CommentDetailLoader commentsLoader = new CommentDetailLoader(
					appContext, page, id, 0, new CommentDetailLoader.CommentListCallback() {

						@Override
						public void onSuccess(int progress, int nextStart, int total,
								List<Comment> commentList, int replyCount, int sizePerPage) {

							// A non-empty batch replaces the list on refresh or is appended
							// otherwise, and nextStart becomes the next start; an empty batch
							// leaves the list and currentPage as they are and shows a "no more"
							// toast.
							if (!commentList.isEmpty()) {
								
								if(refresh){
									comments.clear();
								}
								comments.addAll(commentList);
								currentPage = nextStart;
							} else {
								AppUtils.showToastRes(BookCommentListActivity.this,
										R.string.msg_nomore_fail);
							}
							// The refresh indicator is also completed in onFinish, so ending it
							// here keeps the list responsive as soon as the data is shown.
							if(refresh){
								commentsList.onPullDownRefreshComplete();
							}else{
								commentsList.onPullUpRefreshComplete();
							}
							commentAdapter.notifyDataSetChanged();

						}

						@Override
						public void onError(ApiError error) {
							// Only a toast is shown here; onFinish clears the loading dialog and
							// the refresh indicator.
							AppUtils.showToast(BookCommentListActivity.this, "加载失败，请稍后重试");

						}

						@Override
						public void onFinish() {
							loadingDialog.dismiss();
							if(refresh){
								commentsList.onPullDownRefreshComplete();
							}else{
								commentsList.onPullUpRefreshComplete();
							}
						}
					}, userId);
			commentsLoader.execute();
		}

	}
	
			public void loadBookComments(int id, final int page,final boolean refresh) {
		
				if (appContext != null) {

					Map<String, Object> params = new HashMap<String, Object>();
					params.put("ui", logTag);
					params.put("ui_id", 0);
					params.put("bid", id);
					// Anonymous users are sent as userid 0.
					params.put("userid", appContext.isLogin() ? appContext.getUserId() : 0);
					// page is passed through as the start value, the same cursor that the other
					// loader tracks.
					params.put("start", page);
					params.put("type", 0);
					params.put("commentid", 0);

		
					new HttpRequest(RequestManager.getInstance(this).getRequestQueue(),
							this, ApiUrls.BOOK_COMMENTS, params, null, false,
							new HttpRequest.HttpRequestCallback() {
		
								@Override
								public void onSuccess(Object json,
										int max, int progress, int total, int limit) {
		
									@SuppressWarnings("unchecked")
									ArrayList<Comment> commentList = (ArrayList<Comment>)json;
									if (!commentList.isEmpty()) {
										if(refresh){
											comments.clear();
										}
										comments.addAll(commentList);
										// The callback's progress value serves as the next start
										// here, just as nextStart does in loadComments.
										currentPage = progress;
									} else {
										AppUtils.showToastRes(BookCommentListActivity.this,
												R.string.msg_nomore_fail);
									}
									if(refresh){
										commentsList.onPullDownRefreshComplete();
									}else{
										commentsList.onPullUpRefreshComplete();
									}
									commentAdapter.notifyDataSetChanged();
		
								}
		
								@Override
								public void onError(HttpResponse error) {
									if(refresh){
										commentsList.onPullDownRefreshComplete();
									}else{
										commentsList.onPullUpRefreshComplete();
									}
								}
		
								@Override
								public void onFinish(RequestError info) {
									loadingDialog.dismiss();
									if(refresh){
										commentsList.onPullDownRefreshComplete();
									}else{
										commentsList.onPullUpRefreshComplete();
									}
								}
							}).send();
				}
			}

	protected boolean ensureLoggedIn() {
		return AppUtils.checkLogin(this, (ConfirmDialog.OnSelectListener) null);
	}

	/**
	 * 发送评论
	 */
	protected void sendComment() {
		// Posting needs both the checker's post gate and a confirmed login; markPosted is called
		// before the content checks below.
		if(loginChecker.checkPost(this)){
			if (!ensureLoggedIn()) {
				return;
			}
			loginChecker.markPosted();
			String comment = inputEditText.getText().toString();
			if (StringUtils.isEmpty(comment)) {
				AppUtils.showToast(this, getString(R.string.CONTENT_IS_NULL));
				return;
			}
			int leng = comment.length();
			// Comments longer than 140 characters are rejected with a toast and nothing is sent.
			if(leng>140){
				AppUtils.showToast(this, getString(R.string.input_length_to_long));
				return;
			}
			if(leng<0){
				AppUtils.showToast(this, getString(R.string.input_length_to_short));
				return;
			}
			// Returns silently when the same text is already being sent.
			if(comment.equals(lastSentText)){
				return;
			}
			lastSentText = comment;
	
			if (appContext != null) {
				
				final int userId = appContext.getUserId();
				CommentSender commentSender = new CommentSender(appContext,
						userId, bookId, 0, lastSentText, userToken, 0, 0, new CommentSender.CommentSendCallback() {
		
							@Override
							public void onSuccess(Comment item, String extraArg, int progress) {
								if (item != null) {
									// The new comment goes to the top, and currentPage is raised
									// by one so the next pull-up start accounts for the inserted
									// row.
									comments.add(0, item);
									currentPage ++;
									commentAdapter.notifyDataSetChanged();
								}
								// The text is read before the box is cleared, because it becomes
								// the share text.
								String content = inputEditText.getText().toString();
								inputEditText.setText("");
								lastSentText = "";
								if(qqCheckBox.isChecked()){
									qqChecked = true;
								}else{
									qqChecked = false;
								}
								if(wechatCheckBox.isChecked()){
									wechatChecked = true;
								}else{
									wechatChecked = false;
								}
								if(weiboCheckBox.isChecked()){
									weiboChecked = true;
								}else{
									weiboChecked = false;
								}
								// Only the first checked platform is shared here, in the order
								// WeChat, QQ, Weibo; the share callbacks then start the remaining
								// checked platforms one after another.
								if(pageType == TYPE_ALL_COMMENTS){
										if(wechatChecked){//微信分享
											shareComment(content, 1);
										}else if(qqChecked){//QQ分享
											shareComment(content, 4);
										}else if(weiboChecked){//微博分享
											shareComment(content, 0);
										}
										
								}else{//热门小说分享
									if(wechatChecked){//微信分享
										shareNovelInfo(content, 1);
									}else if(qqChecked){//QQ分享
										shareNovelInfo(content, 4);
									}else if(weiboChecked){//微博分享
										shareNovelInfo(content, 0);
									}
								}
								// Hiding the keyboard here can make the layout listener uncheck
								// the share boxes, which is why their states were copied into
								// fields above.
								hideKeyboard();
								hideEmoticonKeyboard(false);
								
							}
		
							@Override
							public void onFinish() {
								// Clearing lastSentText here allows the same text to be sent again
								// once this attempt ends.
								lastSentText = "";
						}
					});
				commentSender.setPageType(pageType);
				commentSender.execute();
			}
		}
		

	}
	/**分享到qq、微信时加载数据*/
	public void shareComment(final String content, final int strplatform){
		// Without a BookInfo extra nothing is shared. The int codes used in this class are 1 for
		// the WeChat box, 4 for QQ and 0 for Weibo.
		if(null != bookInfo ){
			ShareContent shareContent = ShareHelper.buildShareContent(BookCommentListActivity.this,bookInfo.getThumb(),bookInfo.getTitle(),"0",""+bookInfo.getId(),content,strplatform);
			ShareHelper.share(new ShareAction(this), strplatform, new UMShareListener() {
				
				@Override
				public void onResult(SHARE_MEDIA platform) {
					AppUtils.showToast(BookCommentListActivity.this, platform.name()+"分享成功");
					// The chain continues only when the reported platform is WEIXIN_CIRCLE (next
					// QQ, otherwise Weibo) or QZONE (next Weibo); SINA ends it.
					if(platform.name().equals("WEIXIN_CIRCLE")){
						if(qqChecked){
							shareComment(content,4);
						}else if(weiboChecked){
							shareComment(content,0);
						}
					}else if(platform.name().equals("QZONE")){
						if(weiboChecked){
							shareComment(content,0);
						}
					}else if(platform.name().equals("SINA")){
						
					}
					
				}
				
				@Override
				public void onError(SHARE_MEDIA platform, Throwable t) {
					AppUtils.showToast(BookCommentListActivity.this, platform.name()+"分享失败");
					// A failed share continues the chain just as a successful one does, so one
					// failing platform does not skip the rest.
					if(platform.name().equals("WEIXIN_CIRCLE")){
						if(qqChecked){
							shareComment(content,4);
						}else if(weiboChecked){
							shareComment(content,0);
						}
					}else if(platform.name().equals("QZONE")){
						if(weiboChecked){
							shareComment(content,0);
						}
					}else if(platform.name().equals("SINA")){
						
					}
					
				}
				
				@Override
				public void onCancel(SHARE_MEDIA platform) {
				}
			},  shareContent);
		}
		
	}
	//分享小说到qq、微信时加载
	public void shareNovelInfo(final String content, final int strplatform){
		// Follows the same chain as shareComment, but builds its content from the NovelDetailInfo
		// extra and does nothing when that extra is missing.
		if(novelInfo != null){
			ShareContent shareContent = ShareHelper.buildNovelShareContent(novelInfo,content,this,strplatform);
			ShareHelper.share(new ShareAction(this), strplatform, new UMShareListener() {
				
				@Override
				public void onResult(SHARE_MEDIA platform) {
					AppUtils.showToast(BookCommentListActivity.this, platform.name()+"分享成功");
					if(platform.name().equals("WEIXIN_CIRCLE")){
						if(qqChecked){
							shareNovelInfo(content,4);
						}else if(weiboChecked){
							shareNovelInfo(content,0);
						}
					}else if(platform.name().equals("QZONE")){
						if(weiboChecked){
							shareNovelInfo(content,0);
						}
					}else if(platform.name().equals("SINA")){
						
					}
					
				}
				
				@Override
				public void onError(SHARE_MEDIA platform, Throwable t) {
					AppUtils.showToast(BookCommentListActivity.this, platform.name()+"分享失败");
					if(platform.name().equals("WEIXIN_CIRCLE")){
						if(qqChecked){
							shareNovelInfo(content,4);
						}else if(weiboChecked){
							shareNovelInfo(content,0);
						}
					}else if(platform.name().equals("QZONE")){
						if(weiboChecked){
							shareNovelInfo(content,0);
						}
					}else if(platform.name().equals("SINA")){
						
					}
					
				}
				
				@Override
				public void onCancel(SHARE_MEDIA platform) {
				}
			}, shareContent);
		}
	}
	
	/**加载userToken*/
	protected void loadUserInfo() {
		AuthorInfoLoader authorInfoLoader = new AuthorInfoLoader(this, new AuthorInfoLoader.AuthorInfoCallback() {
			@Override
			public void onSuccess(String first, String second, String token, String fourth) {
				
				// Only the token from the callback is kept; the other values are ignored.
				userToken = token;
				
			}
			@Override
			public void onFinish() {
				
			}
		});
		authorInfoLoader.execute();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.editText:
			hideEmoticonKeyboard(true);
			break;
		case R.id.iv_emoji:
			toggleEmoticonKeyboard();
			break;
		case R.id.btn_send:
			Calendar calendar = Calendar.getInstance();
			long timeInMillis = calendar.getTimeInMillis();
			// Taps on send within 1000 ms of the last accepted tap are ignored; lastSendTime
			// starts at 0, so the first tap always passes.
			if(timeInMillis - lastSendTime > 1000){
				lastSendTime = timeInMillis;
				sendComment();
				break;
			}
			break;
		}
	}
	
	/**
	 * Holds the time in milliseconds of the last send tap that reached sendComment.
	 */
	private long lastSendTime = 0;
	

}
