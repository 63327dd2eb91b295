/*
 * Shows a pull-to-refresh list of comments for one book and lets the signed-in user post a new
 * comment. The "type" extra picks one of two page loaders, and both feed the same comments list
 * that backs the adapter. nextStart holds the server's paging offset between pull-down and pull-up
 * loads. replyTarget comes from loadAuthorInfo and is sent with each comment. Results from
 * BookCommentDetailsActivity remove a row or update its reply count in place.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.adapter.AuthorCommentAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.Comment;
import cn.qualelor.cartoon.helper.LoginChecker;
import cn.qualelor.cartoon.api.AuthorInfoLoader;
import cn.qualelor.cartoon.api.CommentPageLoader;
import cn.qualelor.cartoon.api.CommentSender;
import cn.qualelor.cartoon.http.HttpRequest;
import cn.qualelor.cartoon.http.RequestManager;
import cn.qualelor.cartoon.widget.LoadingDialog2;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookAuthorCommentListActivity  extends BaseActivity {
    
    /**
     * Intent key for the book id; a missing extra leaves bookId at 0.
     */
    public static final String BOOK_ID_EXTRA = "bookid";
    protected String pageName = "BookAuthorCommentListActivity";
    
    protected int bookId = 0;
    
    protected PullToRefreshListView commentListView;
    protected EditText commentEdit;
    /**
     * Offset for the next page, taken from the last non-empty load; 0 means pull-up has nothing to
     * ask for and shows the no-more toast instead.
     */
    protected int nextStart;
    
    protected LoadingDialog2 loadingDialog;
    private LoginChecker loginHelper;
    protected AuthorCommentAdapter adapter;
    /**
     * This same list instance is handed to the adapter, so every change here must be followed by
     * notifyDataSetChanged to show up.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    
    /**
     * Empty until loadAuthorInfo succeeds; submitComment sends whatever value it holds at that
     * moment.
     */
    protected String replyTarget = "";
    /**
     * Text of the comment being sent, used to drop an identical resubmit; reset to "" once the
     * send finishes either way.
     */
    private String lastCommentText;
    
    /**
     * 0 routes loads to loadCommentPage, 1 to requestCommentPage; any other value makes refresh
     * and load-more request nothing.
     */
    private int pageType=0;
    
    private int pageTypeFirst=0;
    
    private int pageTypeSecond=1;
    
    public static final int CLICK_INTERVAL_MS = 2000;
    /**
     * Time of the last accepted click; starting at 0 lets the first click through.
     */
    private long mLastClickTime = 0;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setPageTag(pageName);
		setContentView(R.layout.book_author_comment_list);
		
		Intent data = this.getIntent();
		bookId = data.getIntExtra(BOOK_ID_EXTRA, 0);
		pageType=data.getIntExtra("type", 0);
		findViewById(R.id.back_layout).setOnClickListener(AppUtils.createBackListener(this));

        TextView title = (TextView) findViewById(R.id.title_txt);
        title.setText(getResources().getString(R.string.all_author_comment));
        
        commentEdit = (EditText) findViewById(R.id.comment_write_content);
        Button commentWrite = (Button) findViewById(R.id.write_btn);
        commentWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Throttles the send button: with an accepted click at 1000 ms, a click at 2500 ms
                // gives 1500, not over 2000, and is ignored; only accepted clicks move
                // mLastClickTime.
                long currentClickTime = Calendar.getInstance().getTimeInMillis();
                if ((currentClickTime - mLastClickTime) > CLICK_INTERVAL_MS) {
                    mLastClickTime = currentClickTime;
                    submitComment();
                }
            }
        });
        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event comes from an editor action button, so it submits directly; for key
                // events only Enter on key-up submits, so one press does not send twice. Returning
                // true consumes every action.
                if (event == null) {
                    submitComment();
                } else {
                    if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_UP) {
                        submitComment();
                    }
                }
                return true;
            }
        });
        loginHelper = new LoginChecker();
        
        commentListView = (PullToRefreshListView) findViewById(R.id.comments_list);
        commentListView.setScrollLoadEnabled(true); 
        final ListView listView = commentListView.getRefreshableView();
        commentListView.doPullRefreshing(true, 0L);
        
        commentListView.setPullLoadEnabled(true);
        listView.setSelector(R.drawable.sel_background);
        listView.setCacheColorHint(0);   
        commentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新 ( 最新数据 )
                nextStart = 0;
                // nextStart is reset just above so the refresh asks for the first page; the flag
                // true makes the callback replace the list rather than append.
                if(pageType==pageTypeFirst){
                	loadCommentPage(bookId, nextStart, true);
                }else if(pageType==pageTypeSecond){
                	requestCommentPage(bookId, nextStart, true);
                }
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉加载(更多数据）
                if (nextStart == 0) {
                	// No offset is known yet, so the pull-up footer is closed right away; without
                	// onPullUpRefreshComplete it would stay in the loading state.
                	AppUtils.showToast(BookAuthorCommentListActivity.this, R.string.msg_nomore_fail);
                	commentListView.onPullUpRefreshComplete();
                } else {
                    if(pageType==pageTypeFirst){
                    	loadCommentPage(bookId, nextStart, false);
                    }else if(pageType==pageTypeSecond){
                    	requestCommentPage(bookId, nextStart, false);
                    }
                }               
			}
		});
        // 添加监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening a comment is gated by the login helper; if it refuses, the tap does
                // nothing.
                if(!loginHelper.checkCanOpen(BookAuthorCommentListActivity.this)){
                    return;
                }
                
                // Positions at or past the list size are ignored, so taps on rows outside the
                // comment data cannot index past the list.
                if (position < comments.size()) {
                    Comment comment = comments.get(position);
                    Intent intent = new Intent(mContext,BookCommentDetailsActivity.class);
                    // A reply opens the detail page of its root comment; a top-level comment opens
                    // its own id.
                    if(comment.getReplyToId()>0){
                        intent.putExtra("id", comment.getRootId());
                    }else{
                        intent.putExtra("id", comment.getId());
                    }
                    intent.putExtra("pagetype", pageType);
                    intent.putExtra("bookid", comment.getBookId());
                    // The detail page reports deletions or new reply counts back through
                    // onActivityResult.
                    startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DELETE);                 
                }
            }
        });
        // The adapter reads the shared comments list and the page type; its item-change callback
        // is left empty.
        adapter = new AuthorCommentAdapter(this,comments, pageType, new AuthorCommentAdapter.ItemChangeListener() {
            @Override
            public void onItemChanged(int stares, int positon) {
            }
        });
        listView.setAdapter(adapter);
        loadAuthorInfo();
        
        // The dialog stays up until the first load callback, success or failure, dismisses it.
        loadingDialog = new LoadingDialog2(this, true);
        loadingDialog.show();
        
	}
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the detail page with data counts; a positive del_id removes that
        // row, otherwise a positive id updates its reply count.
        if(requestCode == BookCommentDetailsActivity.REQUEST_CODE_DELETE && data != null && resultCode == RESULT_OK) {
            int delId = data.getIntExtra("del_id", 0);
            if (delId > 0) {
                removeCommentById(delId);
            } else {
                delId = data.getIntExtra("id", 0);
                if (delId > 0) {
                    int replyCount = data.getIntExtra("reply_count", 0);
                    updateReplyCount(delId, replyCount);
                }
            }
        }
    }
    /**
     * Removes only the first comment with the given id; breaking right after remove keeps the loop
     * from reading the shortened list with the old size.
     */
    protected void removeCommentById(final int commentId) {
        final int size = comments.size();
        for(int i=0; i<size;i++) {
            Comment cmt = comments.get(i);
            if(cmt.getId() == commentId) {
                comments.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
    
    /**
     * Sets the reply count on the first matching comment; an id not in the list changes nothing.
     */
    protected void updateReplyCount(final int commentId, int replyCount) {
        final int size = comments.size();
        for(int i=0; i<size;i++) {
            Comment cmt = comments.get(i);
            if(cmt.getId() == commentId) {
                cmt.setReplyCount(replyCount);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
	
	/**
	 * Loads one page through CommentPageLoader; refresh picks replace-or-append and which pull
	 * state to close.
	 */
	protected void loadCommentPage(int bookId, int start, final boolean refresh){
		final AppContext dom = AppUtils.getAppContext((Context)this);
		CommentPageLoader loader = new CommentPageLoader(dom, start, bookId, 
				0, dom.getLoginUid(), new CommentPageLoader.CommentPageCallback() {
			@Override
			public void onSuccess(int code, int nextStart, int pageNo, 
					List<Comment> commentList, int totalNum, int partId) {
				loadingDialog.dismiss();
				
				// An empty page leaves the list and nextStart untouched. Example: a refresh
				// returns 20 rows with offset 20, replacing the list; a pull-up at 20 that comes
				// back empty only shows the toast, so the next pull-up asks for 20 again.
				if(!commentList.isEmpty()){
					if(refresh) {
						comments.clear();
					}
					comments.addAll(commentList);
					BookAuthorCommentListActivity.this.nextStart = nextStart;
				} else {
					AppUtils.showToast(BookAuthorCommentListActivity.this, R.string.msg_nomore_fail);
				}
				
				// Closes the pull state that started this load, so the list can be pulled again.
				if(refresh){
					commentListView.onPullDownRefreshComplete();
				} else {
					commentListView.onPullUpRefreshComplete();
				}
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure() {
				// On failure the rows and the offset stay as they were; only the dialog and the
				// pull state are cleared.
				loadingDialog.dismiss();
				if(refresh){
					commentListView.onPullDownRefreshComplete();
				} else {
					commentListView.onPullUpRefreshComplete();
				}
			}
		});
		loader.execute();
	}
	
	
	
	/**
	 * Same paging contract as loadCommentPage, sent as a plain HTTP request; a signed-out user is
	 * sent as userid 0.
	 */
	public void requestCommentPage(int bookId, int start, final boolean refresh){
		final AppContext dom = AppUtils.getAppContext((Context)this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui" , pageName);
		params.put("ui_id", 0);
		params.put("bid", bookId);
		params.put("userid", dom.isLogin() ? dom.getLoginUid(): 0 );
		params.put("start", start);

		HttpRequest.HttpRequestCallback callBack=new HttpRequest.HttpRequestCallback(){
				@Override
			public void onSuccess(Object result, int intType,int nextStart,int pageNo,int partId) {
				loadingDialog.dismiss();
				
				// The callback's result is cast straight to a comment list; the empty check below
				// then decides between update and toast, as in loadCommentPage.
				ArrayList<Comment> data = (ArrayList<Comment>)result;
				if(!data.isEmpty()){
					if(refresh) {
						comments.clear();
					}
					comments.addAll(data);
					BookAuthorCommentListActivity.this.nextStart = nextStart;
				} else {
					AppUtils.showToast(BookAuthorCommentListActivity.this, R.string.msg_nomore_fail);
				}
				
				if(refresh){
					commentListView.onPullDownRefreshComplete();
				} else {
					commentListView.onPullUpRefreshComplete();
				}
				adapter.notifyDataSetChanged();
			}
			@Override
			public void onHttpError(HttpResponse response) {
				loadingDialog.dismiss();
				if(refresh){
					commentListView.onPullDownRefreshComplete();
				} else {
					commentListView.onPullUpRefreshComplete();
				}				
			}
			@Override
			public void onFailure(RequestError requestInfo){
				loadingDialog.dismiss();
				if(refresh){
					commentListView.onPullDownRefreshComplete();
				} else {
					commentListView.onPullUpRefreshComplete();
				}
			}
		};
		
		// The request runs on the shared request queue for this context.
		HttpRequest request=new HttpRequest(RequestManager.getInstance(this).getRequestQueue()
				,this,ApiUrls.AUTHOR_COMMENT_LIST_URL, params
				,null, false, callBack);
		request.execute();
	}
	
    protected boolean checkLogin() {
        return AppUtils.ensureLogin(this, null);
    }
    
    protected void submitComment() {   	
        // Both login checks must pass before anything else; recordAction then runs before the text
        // is checked, so rejected input is still recorded.
        if(loginHelper.checkCanComment(this) && checkLogin()) {
            loginHelper.recordAction();
            String text = commentEdit.getText().toString();
            if (!StringUtils.isEmpty(text)) {
                final int COMMENT_MAX_LEN = 140;
                final int COMMENT_MIN_LEN = 0;
                int len = text.length();
                // Length counts Java chars: 140 is accepted, 141 shows the too-long message.
                if (len > COMMENT_MAX_LEN) {
                    AppUtils.showMessage(this, getString(R.string.input_length_to_long));
                } else if (len < COMMENT_MIN_LEN) {
                    AppUtils.showMessage(this, getString(R.string.input_length_to_short));
                } else {
                    // 与上次评论内容相同时不重复提交
                    if (!text.equals(lastCommentText)) {
                        // Stored before the send starts, so tapping again with the same text while
                        // it is in flight is dropped.
                        lastCommentText = text;
                        AppContext dom = AppUtils.getAppContext((Context)this);
                        int userId = dom.getLoginUid();                      

                        // The reply target from loadAuthorInfo goes with the text; if author info
                        // has not arrived yet it is still the empty string.
                        new CommentSender(dom, userId, bookId, 0, lastCommentText, replyTarget, 0,
                                0, new CommentSender.CommentSendCallback() {
                            @Override
                            public void onSuccess(Comment comment, String tips, int code) {
                                if(comment != null) {
                                    // A returned comment is put at the top to match newest-first
                                    // order; a null comment skips the list update, but the editor
                                    // is still cleared.
                                    comments.add(0, comment);
                                    // The new comment sits at the top of the list, so a pending paging
                                    // offset moves by one. Without this, the next page would start
                                    // one item early and repeat a row.
                                    if (nextStart > 0) {
                                        nextStart ++;
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                commentEdit.setText("");
                                // Clearing the stored text lets the same words be posted again
                                // later.
                                lastCommentText = "";
                                
                                AppUtils.onCommentSuccess(mContext);
                            }
                            
                            @Override
                            public void onFailure() {
                                // After a failure the editor text is kept, and the reset lets the
                                // user retry the same text.
                                lastCommentText = "";
                            }
                        }).execute();
                    }
                }
            } else {
                AppUtils.showMessage(this, getString(R.string.CONTENT_IS_NULL));
            }
        }
    }
    
    protected void loadAuthorInfo() {
        // Stores the reply target for later comments; on failure replyTarget stays as it was,
        // empty at first.
        new AuthorInfoLoader(this, new AuthorInfoLoader.AuthorInfoCallback() {
            @Override
            public void onSuccess(String authorName, String authorTitle, 
                    String replyTarget, String imgUrl) {
                BookAuthorCommentListActivity.this.replyTarget = replyTarget;
            }
            @Override
            public void onFailure() {
                
            }
        }).execute();
    }
}
