/*
 * Shows one top-level comment of a book with its replies, and lets the user reply, praise, delete,
 * report or copy it. onCreate reads the comment id, book id, target reply id and page type from
 * the intent. Then loadCommentDetail or loadCommentById fetches the top comment, and its callback
 * fills the header through bindHeader before starting the first reply page through loadReplies or
 * loadReplyPage. Those two methods share the cursors loadNextId, loadStartId and lastLoadedStart
 * with load-more and load-upward, and merge each page into replyList. A loading dialog stays up
 * until two completions reach loadFinished, and changed counts set dataChanged so exitWithResult
 * can return them.
 */
package cn.qualelor.cartoon.ui.comment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter5;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.http.HttpListRequest;
import cn.qualelor.cartoon.http.HttpManager;
import cn.qualelor.cartoon.http.HttpRequest;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.AuthorInfoTask;
import cn.qualelor.cartoon.request.CartoonCommentLoader;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.CommentPageRequest;
import cn.qualelor.cartoon.request.PostReplyTask;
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
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also handles clicks for the send button, the input box and the emoji button; every
 * other view gets its own anonymous listener inside onCreate.
 */
public class BookCommentDetailsActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Top comment id from the "id" extra, -1 when absent; the report task sends this value too.
	 */
	private int commentId=-1;
	/**
	 * Comment the next sent reply answers. bindHeader and replyToTopComment set it to topComment,
	 * tapping a list row points it at that row, and sendComment posts nothing while it is null.
	 */
	private Comment replyTarget;
	private int bookId;
	private int targetId;
	/**
	 * From the "showtop" extra; decides whether the load-upward text starts visible and which type
	 * value the first loadReplies call sends.
	 */
	private boolean showTop;
	private TextView sendBtn;
	private EmoticonsEditText inputEdit;
	private ImageView emojiBtn;
	private MutilEmoticonKeyboard emoticonKeyboard;
	private RefreshListView listView;
	/**
	 * Backing list of CommentAdapter5: load-more pages are appended, while upward pages and
	 * freshly posted replies are inserted at index 0.
	 */
	private List<Comment> replyList=new ArrayList();
	private CommentAdapter5 commentAdapter;
	private Comment topComment;
	private LinearLayout headerLayout;
	private ImageView userLevelIcon;
	private TextView chiefTxt;
	private SimpleDraweeView headImg;
	private SimpleDraweeView authorImg;
	private TextView nameTxt;
	private TextView timeTxt;
	private GifTextView commentTxt;
	private TextView commentNumTxt;
	private TextView loadTxt;
	
    private ImageView praisePic; 
	private TextView praiseNumTxt;
	private RelativeLayout praiseLayout;
	private View headerView = null;
	protected LoadingDialog loadingDialog = null;
	/**
	 * 0 (TYPE_COMMENT) or 1 (TYPE_REPLY) from the "pagetype" extra; picks the detail request, the
	 * reply request and the praise URL, and is handed to the adapter and the delete, report and
	 * post tasks.
	 */
	private int pageType=0;  
	private View deleteView;
	private PromptDialog deleteDialog;
	private View reportView;
	private PromptSelectTextDialog reportDialog;
	private String[] reportReasons;
	
	/**
	 * Set when the reply count or praise count changes on this page; exitWithResult returns data
	 * to the caller only when it is true.
	 */
	private boolean dataChanged = false;
	private View dialogHead;
	
	private CopyPopup actionDialog;
	private PublishCooldown sendGuard;
	/**
	 * Minimum gap in milliseconds between two accepted taps on the send button, measured against
	 * lastClickTime in onClick.
	 */
	public static final int CLICK_INTERVAL_MS = 2000;
	
	private long lastClickTime = 0;
	
	/**
	 * Result extras written by exitWithResult; EXTRA_DEL_ID is written by the delete flow instead.
	 */
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_IS_PRAISE = "is_praise";
	public static final String EXTRA_PRAISE_COUNT = "praise_count";
	public static final String EXTRA_REPLY_COUNT = "reply_count";
	public static final String EXTRA_DEL_ID = "del_id";
	
	
	/**二级评论页*/
	private int TYPE_COMMENT = 0; 
	/**回复页*/
	private int TYPE_REPLY = 1; 
	
	private static final int TYPE_LIST_DEFAULT = 2;
	
	private int userId=0;
	
	public static int REQUEST_CODE_REPLY = 200;
	public static int REQUEST_CODE_DETAIL = 201;
	/**
	 * Filled asynchronously by loadSettings and sent with every reply; it stays empty until that
	 * request succeeds.
	 */
	private String replyPrefix = "";
	
	/**下一次加载更多的开始ID*/
	private int loadNextId;
	/**向上加载的开始ID*/
	private int loadStartId;
	/**上一次加载返回的开始ID*/
	private int lastLoadedStart;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("BookCommentDetailsActivity");
		setContentView(R.layout.book_comment_details);
		
		Intent intent=getIntent();
		// Missing extras fall back to -1 for the comment id and 0 for the rest, so a missing
		// "pagetype" opens the second-level comment page.
		commentId=intent.getIntExtra("id", -1);
		bookId=intent.getIntExtra("bookid", 0);
		targetId=intent.getIntExtra("targetid", 0);
		pageType=intent.getIntExtra("pagetype", 0);
		showTop=intent.getBooleanExtra("showtop", false);
		AppContext appContext=AppUtils.getAppContext(this);
		// Without an app context the method returns before any view is wired or any request
		// starts, leaving only the inflated layout.
		if(appContext==null)
			return;
		userId=appContext.getUserId();
		System.out.println("===mReplyStart=="+bookId+" "+commentId+" "+targetId+" "+pageType);
		// The first reply page starts at the target reply, and the adapter highlights the same id,
		// so the page opens on the reply the caller named.
		loadStartId=targetId;
		loadingDialog=new LoadingDialog(this, true);
		// Closed by dismissLoading once pendingRequests reaches 2, or directly on some error
		// paths.
		loadingDialog.show();
		sendGuard = new PublishCooldown();
		// Only page type 0 or 1 starts a load; any other value sends no request.
		if (pageType==TYPE_COMMENT) {
			loadCommentDetail(commentId, bookId, true);
			
		} else if(pageType==TYPE_REPLY) {
			loadCommentById(commentId, bookId, true);
		}
	
		loadSettings();
		
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitWithResult();
			}
		});
		TextView title=(TextView)findViewById(R.id.title_txt);
		title.setText(R.string.comment_detail_head_title);
		
		emoticonKeyboard = (MutilEmoticonKeyboard) findViewById(R.id.mEmoticonKeyboard);
		inputEdit = (EmoticonsEditText) findViewById(R.id.editText);
		
		emojiBtn = (ImageView) findViewById(R.id.iv_emoji);
		sendBtn = (TextView) findViewById(R.id.btn_send);
		emoticonKeyboard.setupWithEditText(inputEdit);
		inputEdit.setOnClickListener(this);
		emojiBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		// Focusing the text box closes the emoji panel and resets the emoji icon, so the system
		// keyboard and the panel are not shown together.
		inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					emoticonKeyboard.setVisibility(View.GONE);
					emojiBtn.setImageResource(R.drawable.icon_all_face);
				}
			}
		});
		dialogHead=findViewById(R.id.comment_detail_dialog_head);
		// An empty listener still makes the view clickable, so taps on this bar are consumed
		// instead of reaching views beneath it.
		dialogHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		listView=(RefreshListView)findViewById(R.id.refreshListView);
		listView.setCacheColorHint(Color.TRANSPARENT);
		int padding = (int)getResources().getDimension(R.dimen.space_10);
		listView.setPadding(0, 0, 0, 0);
		listView.setDivider(getResources().getDrawable(R.drawable.under_line));
		listView.setSelector(R.drawable.sel_background);
		// Any scroll of the reply list closes both the system keyboard and the emoji panel.
		listView.setOnMineScrollListner(new RefreshListView.OnMineScrollListener() {
			@Override
			public void onScroll() {
				hideSoftKeyboard();
	               if(emoticonKeyboard.getVisibility()==View.VISIBLE){
	            	   emoticonKeyboard.setVisibility(View.GONE);
	               }
			}
		});
		commentAdapter=new CommentAdapter5(this, replyList,pageType,new CommentAdapter5.CommentDeleteListener() {
			@Override
			public void onDeleted(int position, int id) {
				// If the deleted reply was the reply target, the target falls back to the top
				// comment so the next send still has a valid target.
				if(replyTarget!=null&&replyTarget.getId()==id){
					replyToTopComment();
				}
				// Decrement clamped at zero: a count of 1 becomes 0, and a count of 0 would give
				// -1 and is also kept at 0.
				int count=topComment.getReplyCount()-1;
				if(count<1){
					count=0;
				}
				topComment.setReplyCount(count);
				dataChanged = true;
				commentNumTxt.setText(""+topComment.getReplyCount());
			}
		});
		commentAdapter.setHighlightTarget(true);
		commentAdapter.setTargetId(loadStartId);
		// Tapping a reply makes it the reply target and writes its nickname into the hint; taps
		// are ignored while the list is empty.
		commentAdapter.setItemClickListener(new CommentAdapter5.CommentClickListener() {
			@Override
			public void onItemClick(int position) {
				if (replyList == null || replyList.size() == 0) {
					return;
				} else {
					replyTarget=replyList.get(position);
					if(replyTarget!=null){
						setReplyHint(replyTarget.getNickName(),false);
					}
				}
			}
		});
		
		// Header holding the top comment; its views are looked up once here and filled later by
		// bindHeader.
		headerView=LayoutInflater.from(this).inflate(R.layout.comment_detail_header, null); 
		headerLayout=(LinearLayout)headerView.findViewById(R.id.header_layout);
		userLevelIcon=(ImageView)headerView.findViewById(R.id.user_level);
		chiefTxt=(TextView)headerView.findViewById(R.id.chief_txt);
		headImg=(SimpleDraweeView)headerView.findViewById(R.id.head_comment_img);
		nameTxt=(TextView)headerView.findViewById(R.id.name_comment_txt);
		timeTxt=(TextView)headerView.findViewById(R.id.time_comment_txt);
		commentTxt=(GifTextView)headerView.findViewById(R.id.comment_txt);
		commentNumTxt=(TextView)headerView.findViewById(R.id.comment_num_txt);
		loadTxt=(TextView)headerView.findViewById(R.id.load_txt);
		
		praisePic = (ImageView) headerView.findViewById(R.id.praise_pic);
		praiseNumTxt = (TextView) headerView.findViewById(R.id.praise_num_txt);
		praiseLayout=(RelativeLayout)headerView.findViewById(R.id.praise_layout);
		authorImg=(SimpleDraweeView)headerView.findViewById(R.id.author_img);
		
		praiseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePraise();
			}
		});
		
		if(showTop){
			loadTxt.setVisibility(View.VISIBLE);
		}else{
			loadTxt.setVisibility(View.GONE);
		}
		loadTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignored without a network (checkNetworkAndTip shows the toast); otherwise loads
				// upward.
				if(!AppUtils.getAppContext(mThis).checkNetworkAndTip()){
					// Both branches load upward from loadStartId with more=false, so results are
					// inserted at the top and afterwards only loadStartId moves.
					if(pageType==TYPE_COMMENT){
						//若顶部评论操作展开顶部评论,加载规定条数评论
						loadReplies(topComment.getId(), loadStartId, false,0, false);
					}else if(pageType==TYPE_REPLY){
						loadReplyPage(topComment.getId(), loadStartId, false, 0, false);
					}
				}
			}
		});
		
		// Opens the author's profile; ignored until the top comment has loaded, or when its user
		// id is 0.
		headImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (topComment ==null||topComment.getUserId()==0) {
					return;
				}
				Intent intent = new Intent(BookCommentDetailsActivity.this,PersonalNewHomeActivity.class);
				intent.putExtra("targetid", topComment.getUserId());
				AppUtils.startActivity(BookCommentDetailsActivity.this, PersonalNewHomeActivity.class, intent);
			}
		});
		// The edit area and the reply row of the header both point the input back at the top
		// comment.
		headerView.findViewById(R.id.edit_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replyToTopComment();
			}
			
		});
		headerView.findViewById(R.id.layout_commentreply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replyToTopComment();
			}
			
		});
		// Added as a non-selectable header before setAdapter so it scrolls with the replies; it
		// also shifts reply positions by getHeaderViewsCount when jumping to the target.
		listView.addHeaderView(headerView, null, false);
		listView.setAdapter(commentAdapter);
		// Tapping the header body targets the top comment, but only once at least one reply is in
		// the list.
		headerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (replyList == null || replyList.size() == 0) {
					return;
				} else {
					replyTarget=topComment;
					if(replyTarget!=null){
						setReplyHint(replyTarget.getNickName(),false);
					}
				}
			}
		});
		
		
		// Load-more continues downward from loadNextId with more=true, so the footer is hidden
		// when the page arrives and results are appended.
		listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onLoadingMore() {
				if(pageType==TYPE_COMMENT)
				//加载更多回复
				loadReplies(topComment.getId(), loadNextId, true, 1, false);
				else if(pageType==TYPE_REPLY)
					loadReplyPage(topComment.getId(), loadNextId, true, 1, false);
			}
		});

		deleteDialog=new PromptDialog(this, true);
		deleteDialog.setCancelText(R.string.no);
		deleteDialog.setConfirmText(R.string.yes);
		deleteDialog.setPromptText(R.string.del_comment_confirm);
		deleteView=findViewById(R.id.delete_comment);
		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion needs the comment's permission check to pass and a logged-in user who
				// wrote the comment; otherwise the tap does nothing.
				if (topComment ==null||!topComment.getPermission().isGranted(mThis)) {
					return;
				}
				final AppContext appContext=AppUtils.getAppContext(mThis);
				if (!appContext.isUserLogged()||appContext.getUserId()!= topComment.getUserId()) {
					return;
				}
				
				// The listener is replaced on every tap, so confirm always works on the current
				// topComment.
				deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
					@Override
					public void dismiss(PromptDialog dialog) {
						
					}
					@Override
					public void createDialog(PromptDialog dialog) {
						
					}
					@Override
					public void confirm(PromptDialog dialog) {
						// On success the deleted id goes back as EXTRA_DEL_ID with RESULT_OK and
						// the page closes; the counts that exitWithResult would return are not
						// sent on this path.
						CommentDeleteTask task = new CommentDeleteTask(mThis, appContext.getUserId(), topComment.getId(), new CommentDeleteTask.Callback() {
								@Override
								public void success(int current_id, int del_id, boolean isSuccess) {
									Intent data = new Intent();
									data.putExtra(EXTRA_DEL_ID, del_id);
									setResult(RESULT_OK, data);
									finish();
								}
								
						});
						task.setMode(pageType);
						task.start();
					}
					@Override
					public void cancel(PromptDialog dialog) {
					}
				});
				deleteDialog.show();
				
			}
		});
		
		reportReasons = getResources().getStringArray(R.array.report_comment);
		reportView=findViewById(R.id.report_comment);
		reportView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reporting requires login. The dialog is built on first use; later taps reset its
				// selection to -1 before showing it again.
				if (!AppUtils.ensureLogin(mThis)) {
					return;
				}

				if(reportDialog==null){
					reportDialog = new PromptSelectTextDialog(mThis, -1, reportReasons, new PromptSelectTextDialog.OnPromptSelectDialogListener() {
						@Override
						public void back() {
							
						}
						@Override
						public void autoChangeSelected(int selectIndex) {
							// Picking a reason sends the report at once with the reason's index
							// and the intent's comment id; there is no separate confirm step.
							AppContext app=AppUtils.getAppContext(mThis);
							ReportCommentTask reportCommentTask = new ReportCommentTask(mThis, app.getUserId(), commentId, selectIndex);
							reportCommentTask.setPageType(pageType);
							reportCommentTask.execute();
						}
					});
					reportDialog.setTitleTxt(R.string.report_title);
				}else{
					reportDialog.refreshChoose(-1);
				}
					reportDialog.show();
				
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.getAppContext(this);
		// Releases the GIF-capable text views, both the header's and every one the adapter keeps
		// in gifTexts.
		if(commentTxt!=null){
			commentTxt.destroy();
		}
		if(commentAdapter!=null&&commentAdapter.gifTexts!=null){
			for (GifTextView gifTextView : commentAdapter.gifTexts) {
				if (gifTextView!=null) {
					gifTextView.destroy();
				}
			}
		}
	}
	
	/**
	 * Posts the input as a reply to replyTarget. Checks run in order: cooldown and user state,
	 * then a mobile number on record, then text content and length.
	 */
	protected void sendComment() {
		if (!sendGuard.canProceed(this) || !canSendComment()) {
			return;
		}
		// Users without a mobile number on record get the verification prompt instead of posting.
		if(TextUtils.isEmpty(AppContext.getInstance().getMobile())){
			AppUtils.showAuthPrompt(this);
			return;
		}
		// The cooldown is stamped before the text is checked, so an empty or too-long attempt also
		// starts a new cooldown.
		sendGuard.markNow();
		String content = inputEdit.getText().toString();
		
		if(StringUtils.isEmpty(content)){
			AppUtils.showMessage(this, getString(R.string.square_comment_alert));
		}else if(content.length()>140){
			AppUtils.showMessage(this, getString(R.string.input_length_to_long));
		}
		else{
			 AppContext app=AppUtils.getAppContext(this);
			 int userid=app.getUserId();
			 // replyTarget's id is the comment being answered and topComment's id anchors the
			 // thread, even when both are the same comment.
			 if (replyTarget != null) {
				 PostReplyTask task = new PostReplyTask(app, userid, 0, 0,content, replyPrefix, replyTarget.getId(), topComment.getId(), new PostReplyTask.PostCallback() {
					@Override
					public void onPosted(Comment comment, String message, int count) {

						// With a null comment nothing is inserted, but the keyboards are still
						// closed and the input cleared below.
						if (comment != null) {
							//更新回复数量
							// This matches the placeholder text that loadReplyPage sets when no
							// replies exist, and hides it once the first reply arrives.
							if (loadTxt.getText().equals("还没有回复")) {
								loadTxt.setVisibility(View.GONE);
							}
							// The new reply goes to the top of the list; loadStartId is raised to
							// its id when larger, so the upward cursor starts from the newest id
							// shown.
							replyList.add(0, comment);
							if (loadStartId < comment.getId()) {
								loadStartId = comment.getId();
							}
							commentAdapter.notifyDataSetChanged();
							// The count comes from the server response rather than being
							// incremented locally.
							topComment.setReplyCount(count);
							dataChanged = true;
							commentNumTxt.setText("" + count);
						}
						BookCommentDetailsActivity.this.hideSoftKeyboard();
						BookCommentDetailsActivity.this.hideEmoticonKeyboard(false);
						// With clear=true the box is emptied and reply state reset; the hint text
						// is left as it was.
						setReplyHint("",true);
					}
					@Override
					public void onFinished() {
					}
					@Override
					public void onCodeReceived(final int code) {
						// runOnUiThread keeps the text change on the main thread whichever thread
						// delivers the code.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 返回码75时清空输入框
								if (code == 75) {
									inputEdit.setText("");
								}

							}
						});
					}
				});
			task.setType(pageType);
            task.start();
	       }
		 }
	}
	
	/**
	 * 根据被回复人昵称设置回复的提示
	 */
	private void setReplyHint(String nickName, boolean clear) {
		// Both paths empty the input; only the non-clear path writes a hint, from the decoded
		// nickname, so nickname X gives "你对 X 说:".
		if (clear) {
			inputEdit.setText("");
			AppUtils.resetReplyState(BookCommentDetailsActivity.this);
		} else {
			nickName = StringUtils.decodeText(nickName);
			inputEdit.setText("");
			inputEdit.setHint("你对 " + nickName + " 说:");
		}
	}
	
	/**
	 * 加载二级评论
	 */
	protected void loadCommentDetail(int commentId,int bookId,final boolean defaultFlag){
		AppContext app = AppUtils.getAppContext(this);
		final int userid = app.getUserId();
		//type=0模式加载详情
		CartoonCommentLoader task=new CartoonCommentLoader(app, 0, bookId, commentId, new CartoonCommentLoader.CommentListCallback() {
			@Override
			public void onLoaded(int id,int index, int counts, List<Comment> modules,int firstId,int lastId) {
				if(!modules.isEmpty()){
					topComment=modules.get(0);
					bindHeader();
					//绑定头部完成后再三级评论
					if(pageType==TYPE_COMMENT){
						// Replies are requested only after bindHeader, so topComment.getId() is
						// available; showTop picks type 3 instead of 1 for the first page.
						if(showTop){
							loadReplies(topComment.getId(),loadStartId,false,3, true);
						}else
							loadReplies(topComment.getId(),loadStartId,false,1, true);
						
					}else if(pageType==TYPE_REPLY){
						//回复详情
						loadReplyPage(topComment.getId(),loadStartId, false, 2, true);
					}
				}else if(defaultFlag){
					// No comment found on the first load: pendingRequests is forced to 2 so the
					// dialog closes even though no reply request follows, then a toast shows and
					// the page finishes.
					pendingRequests=2;
					dismissLoadingIfDone();
					AppUtils.showToast(BookCommentDetailsActivity.this, R.string.not_have_comment);
					finish();
				}
			}
			
			@Override
			public void onError(RequestError error) {
				// Dismisses only if the count already reached 2; error code 15 also closes the
				// page.
				dismissLoadingIfDone();
				
				if (error.getCode()==15) {
					finish();
				}
			}
			
			@Override
			public void onFinish() {
				// Counts as one of the two completions needed to close the loading dialog.
				loadFinished();
			}
			

		},userid);
		task.execute();
	}
	
	/**
	 * Second detail fetch, used for the reply page type; it posts start 0 and type 1 directly,
	 * takes the first item as topComment and then loads replies like loadCommentDetail.
	 */
	public void loadCommentById(int commentId,int bookId,final boolean defaultFlag){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui", 0);
		params.put("ui_id", 0);
		params.put("bid", bookId);
		params.put("start", 0);
		params.put("userid", userId);
		params.put("type", 1);
		params.put("commentid", commentId);
		
		
		HttpRequest task =  new HttpRequest(HttpManager.getInstance(this).getClient(), this, ApiEndpoints.commentUrl, params, null, false, new HttpRequest.ResponseListener() {
			
			@Override
			public void onSuccess(Object object,int direction,int lastId,int totalCount,int loadState) {
				// Completion is counted at the start of onSuccess, so it also counts on the empty
				// path, where pendingRequests is then overwritten with 2.
				loadFinished();
				List<Comment> datas=(ArrayList<Comment>)object;
				if(!datas.isEmpty()){
					topComment=datas.get(0);
					bindHeader();
					//绑定头部完成后再三级评论
					if(pageType==TYPE_COMMENT){
						loadReplies(topComment.getId(),loadStartId,false,2, true);
						
					}else if(pageType==TYPE_REPLY){
						//回复详情
						loadReplyPage(topComment.getId(),loadStartId, false, 3, true);
					}
				}else if(defaultFlag){
					pendingRequests=2;
					dismissLoadingIfDone();
					AppUtils.showToast(BookCommentDetailsActivity.this, R.string.not_have_comment);
					finish();
				}
			}
			
			@Override
			public void onFailure(HttpResponse response) {
				// Any failure shows a network message; only the initial load (defaultFlag) also
				// closes the page.
				AppUtils.showMessage(BookCommentDetailsActivity.this, "网络连接失败，请检查网络设置");
				if(defaultFlag){
					loadingDialog.dismiss();
					finish();
				}
			}
			
			@Override
			public void onError(com.netlib.http.core.RequestError error) {
				
				if(loadingDialog!=null){
					loadingDialog.dismiss();
				}
			}
		});
		task.send();
	}
	
	

	/**
	 *  绑定评论详情头部
	 */
	protected void bindHeader() {
		//默认回复顶层评论
		replyToTopComment();
		//评论用户的头像
		String uriStr=topComment.getAvatarUrl();
		Uri uri=Uri.parse(uriStr);
		
		headImg.setImageURI(uri);
		nameTxt.setText(StringUtils.decodeText(topComment .getNickName()));
		userLevelIcon.setImageResource(topComment.getLevelIconRes());
		if (!StringUtils.isEmpty(topComment .getChiefTitle())) {
		}
		praiseNumTxt.setText(""+topComment .getPraiseCount());
		// isPraise 1 shows the praised icon; every other value shows the normal one.
		if (topComment.getIsPraise() == 1) {
			praisePic.setImageDrawable(getResources().getDrawable(R.mipmap.iv_circle_detail_item_praised));
		} else {
			praisePic.setImageDrawable(getResources().getDrawable(R.mipmap.iv_circle_detail_item_praise));
		}
		
		String timeStr=CartoonHelper.formatTimestamp(topComment.getCreateTime());
		timeTxt.setText(timeStr);
		// userType 2 shows the author pen and takes priority over a certification icon; the name
		// turns the certification color whenever a certification URL is non-empty, whatever the
		// userType.
		if(topComment.getUserType()==2){
			authorImg.setImageResource(R.drawable.author_pen);
		} else if (topComment.getCertifyIconUrl() != null) {
			authorImg.setImageURI(Uri.parse(topComment.getCertifyIconUrl()));
		}
		if (!TextUtils.isEmpty(topComment.getCertifyIconUrl())) {
			nameTxt.setTextColor(getResources().getColor(R.color.certification_color));
		} else {
			nameTxt.setTextColor(getResources().getColor(R.color.update_txt_color));
		}
		//comment content
		commentTxt=(GifTextView)findViewById(R.id.comment_txt);
		commentTxt.insertGif(StringUtils.decodeText(topComment.getContent()));
		// A long press opens one shared copy popup, created on first use; copying takes the raw
		// stored content rather than the decoded text on screen.
		commentTxt.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (actionDialog == null) {
					actionDialog =new CopyPopup(BookCommentDetailsActivity.this.mThis);
				}
				
				if (actionDialog != null) {
					actionDialog.showAtAnchor(v,mThis);
					actionDialog.setCopyListener(new CopyPopup.CopyListener() {
						@Override
						public void copyClick() {
							AppUtils.copyToClipboard(mThis, topComment.getContent());
						}
					});
				}
				return true;
			}
		});
		//reply count
		commentNumTxt.setText(""+topComment .getReplyCount());
		
		// The author of the comment sees the delete button, every other user sees the report
		// button.
		if (AppUtils.getAppContext(this).getUserId() == topComment.getUserId()) {
			deleteView.setVisibility(View.VISIBLE);
			reportView.setVisibility(View.GONE);
		} else {
			deleteView.setVisibility(View.GONE);
			reportView.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Loads one page of replies to comment id from start. more=true is a downward page appended at
	 * the end; false is a first or upward page inserted at the top. isDetailsLoad marks the first
	 * page after the header, which sets both cursors.
	 */
	protected void loadReplies(int id,int start,final boolean more,int type,final boolean isDetailsLoad) {
		AppContext app = AppUtils.getAppContext(this);
		final int userid = app.getUserId();
		CommentPageRequest task = new CommentPageRequest(app, id,start,type, more, new CommentPageRequest.OnCommentPageListener() {
			@Override
			public void onLoaded(int id, int lastId,int loadState, List<Comment> replies,boolean more) {
				// The footer is shown only for load-more, so only those results hide it.
				if(more)
				listView.hideFooterView();
				//加载更多结果为已经加载的数据(歧义) || 加载的集合包含于原数据 || 集合里面有相同的ID(ID错乱的数据)，则不刷新
				if(loadNextId==loadState){
					if(!more)
						loadTxt.setVisibility(View.GONE);
				}else if(lastId==lastLoadedStart){
					if(!more)
					loadTxt.setVisibility(View.GONE);
				}else{
					if (!replies.isEmpty()) {
						// One matching serial id anywhere drops the whole page, not just the
						// duplicate, and also skips the cursor updates and the target jump below.
						for (int i = 0; i < replyList.size(); i++) {
							for (int j = 0; j < replies.size(); j++) {
								if(replies.get(j).getSerialId()==replyList.get(i).getSerialId()){
									if(!more)
									loadTxt.setVisibility(View.GONE);
									return;
								}
							}
						}
					}
					//已全部包含
					if (replyList.containsAll(replies)) {
						{
							if(!more)
						   loadTxt.setVisibility(View.GONE);
						}
						 // A page already fully contained only refreshes the adapter; the cursors
						 // stay as they are.
						 commentAdapter.notifyDataSetChanged();
					}else{
						if (!replies.isEmpty()) {//获取到回复列表
							if(more)
								replyList.addAll(replies);
							 else
							    replyList.addAll(0, replies);
						} else if(more){//加载更多且列表为空
						}else if(!more){
							// An empty first or upward page hides the load-upward text; an empty
							// load-more page leaves the list alone but still moves the cursors
							// below.
							loadTxt.setVisibility(View.GONE);
							loadTxt.setVisibility(View.GONE);
						}
						//通告刷新
						commentAdapter.notifyDataSetChanged();
						//根据加载的区块来确定下次加载开始ID
						if(isDetailsLoad){
							// The response's loadState becomes the next downward start and its
							// lastId the next upward start; a later load-more moves only
							// loadNextId, and an upward load moves only loadStartId.
							loadNextId=loadState;//加载结束＝＝下一个开始
							loadStartId=lastId;
						}else if(more){
							loadNextId=loadState;//加载结束＝＝下一个开始
						}else{
							loadStartId=lastId;
						}
						// Kept for the repeat check against the next response.
						lastLoadedStart=lastId;
						//目标评论跳转
						if(!replies.isEmpty()){
							// The selection is the reply's position in the whole list, after the header.
							for(int j=0;j<replies.size();j++){
								// Only the first reply matching targetId is scrolled to, and the
								// method returns right after.
								if(targetId==replies.get(j).getId()){
									listView.setSelection(listView.getHeaderViewsCount()+replyList.indexOf(replies.get(j)));
									return;
								}
							}
						}
					}
				}
			}
			
			@Override
			public void onFinished() {
				// After the first dismissal the counter restarts at 0, so from then on every
				// second finished page calls dismissLoading again.
				loadFinished();
			}
			
			@Override
			public void onFailed(boolean more) {
				if(more)
					listView.hideFooterView();
			}

			@Override
			public void onNoMore(boolean more) {
				if(more)
					listView.hideFooterView();
			}
		}, userid);
		task.execute();
	}
	
	/**
	 * Same merge and cursor rules as loadReplies, but requested directly over HTTP with start,
	 * type and id as parameters, plus one extra case for a thread with no replies.
	 */
	public void loadReplyPage(int id,int start,final boolean more,int type,final boolean isDetailsLoad) {
	
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui", 0);
		params.put("ui_id", 0);
		params.put("start", start);
		params.put("userid", userId);
		params.put("type", type);
		params.put("id", id);
		
		HttpListRequest task =  new HttpListRequest(HttpManager.getInstance(this).getClient(), this, ApiEndpoints.commentReplyUrl, params, null, false, new HttpListRequest.OnPagedListListener() {
			@Override
			public void onSuccess(Object object,int lastId,int loadState,int totalCount) {
				// Only onSuccess counts toward loadFinished; the failure and error callbacks do
				// not.
				loadFinished();
				List<Comment> datas=(ArrayList<Comment>)object;
				if(more)
				    listView.hideFooterView();
				//加载更多结果为已经加载的数据(歧义) || 加载的集合包含于原数据 || 集合里面有相同的ID(ID错乱的数据)，则不刷新
				if(datas.size()==0&&replyList.size()==0){
					if(!more)
						//辅助提示
						loadTxt.setText("还没有回复");
				}else if(loadNextId==loadState){
					if(!more)
					loadTxt.setVisibility(View.GONE);
				}else if(lastId==lastLoadedStart){
					if(!more)
					loadTxt.setVisibility(View.GONE);
				}else{
					if (!datas.isEmpty()) {
						for (int i = 0; i < replyList.size(); i++) {
							for (int j = 0; j <datas.size(); j++) {
								if(datas.get(j).getSerialId()==replyList.get(i).getSerialId()){
									if(!more)
									loadTxt.setVisibility(View.GONE);
									return;
								}
							}
						}
					}
					//已全部包含
					if (replyList.containsAll(datas)) {
						if(!more)
					     loadTxt.setVisibility(View.GONE);
					}else{
						if (!datas.isEmpty()) {//获取到回复列表
							if(more)
								replyList.addAll(datas);
							 else
								 replyList.addAll(0, datas);
						} else if(more){//加载更多且列表为空
						}else if(!more){
							loadTxt.setVisibility(View.GONE);
							loadTxt.setVisibility(View.GONE);
						}
						//通告刷新
						commentAdapter.notifyDataSetChanged();
						//根据加载的区块来确定下次加载开始ID
						if(isDetailsLoad){
							loadNextId=loadState;//加载结束＝＝下一个开始
							loadStartId=lastId;
						}else if(more){
							loadNextId=loadState;//加载结束＝＝下一个开始
						}else{
							loadStartId=lastId;
						}
						lastLoadedStart=lastId;
						//目标评论跳转
						if(!datas.isEmpty()){
							for(int j=0;j<datas.size();j++){
								if(targetId==datas.get(j).getId()){
									listView.setSelection(listView.getHeaderViewsCount()+replyList.indexOf(datas.get(j)));
									return;
								}
							}
						}
					}
				}
			}
			
			@Override
			public void onFailure(HttpResponse response) {
			}
			
			@Override
			public void onError(com.netlib.http.core.RequestError error) {
				// Errors close the dialog directly instead of going through the counter.
				loadingDialog.dismiss();
				if(more)
					listView.hideFooterView();
			}
		});
		task.send();
	}
	
	private int pendingRequests; //结束加载的两个请求计数
	/**
	 * Each finished request adds one; the dialog closes at two, matching the header request plus
	 * the first reply page.
	 */
	private void loadFinished() {
		pendingRequests++;
		dismissLoadingIfDone();
	}
	
	/**
	 * Resetting the counter here lets the next pair of completions be counted from zero.
	 */
	private void dismissLoading() {
		loadingDialog.dismiss();
		pendingRequests=0;
	}
	
	private void dismissLoadingIfDone() {
		if (pendingRequests >= 2) {
			dismissLoading();
		}
	}
	
	private boolean canSendComment() {
		// Passes no prompt listener to the user-state check; a false result stops sendComment
		// before anything is sent.
		return AppUtils.checkUserState(this, (PromptDialog.OnPromptListener) null);
	}
	
	protected void loadSettings() {
		// Fetched once from onCreate; of the returned values only replyKey is kept.
		new AuthorInfoTask(this, new AuthorInfoTask.ReplyTargetCallback() {
			@Override
			public void onLoaded(String bookName, String bookId, String replyKey,String cartoonName) {
				BookCommentDetailsActivity.this.replyPrefix = replyKey;
			}

			@Override
			public void onFailed() {
			}
		}).execute();
	}

	/**
	 * 回复最外层评论
	 */
	protected void replyToTopComment() {
		// Does nothing until the top comment has loaded.
		if (topComment != null) {
			replyTarget = topComment; 
			setReplyHint(replyTarget.getNickName(), false);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onBackKeyDown() {
		super.onBackKeyDown();
	}
	
	private void exitWithResult() {
		hideSoftKeyboard();
		// Result data is set only when topComment exists and something changed; otherwise the
		// caller gets whatever result was set before, by default canceled.
		if (topComment != null && dataChanged) {
			Intent data = new Intent();
			data.putExtra(EXTRA_ID, topComment.getId());
			data.putExtra(EXTRA_REPLY_COUNT, topComment.getReplyCount());
			data.putExtra(EXTRA_PRAISE_COUNT, topComment.getPraiseCount());
			data.putExtra(EXTRA_IS_PRAISE, topComment.getIsPraise());
			setResult(RESULT_OK, data);
		}
		finish();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean intercept = false;
		// A back press first closes the emoji panel and is consumed; only with the panel hidden
		// does it reach normal key handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
				emoticonKeyboard.setVisibility(View.GONE);
				intercept = true;
			}
		}
		return intercept ? intercept : super.dispatchKeyEvent(event);
	}
	
	private void showSoftKeyboard() {
		inputEdit.requestFocus();
		// Focus is requested before showSoftInput, which needs the field focused to open the
		// keyboard.
		InputMethodManager mgr = (InputMethodManager) inputEdit.getContext().getSystemService(INPUT_METHOD_SERVICE);
		mgr.showSoftInput(inputEdit, 0);
	}

	private void hideSoftKeyboard() {
		InputMethodManager inputManger = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
		inputEdit.clearFocus();
		inputManger.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
	}

	/**
	 * 隐藏表情键盘
	 * @param showKeyboard 是否显示原生键盘
	 */
	public void hideEmoticonKeyboard(boolean showKeyboard) {
		// Acts only while the panel is visible; with showKeyboard true it hands input back to the
		// system keyboard.
		if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
			emoticonKeyboard.setVisibility(View.GONE);
			emojiBtn.setImageResource(R.drawable.icon_all_face);
			if (showKeyboard) {
				showSoftKeyboard();
			}
		}
	}

	/**
	 * 表情键盘切换
	 */
	public void toggleEmoticonKeyboard() {
		if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
			emoticonKeyboard.setVisibility(View.GONE);
			emojiBtn.setImageResource(R.drawable.icon_all_face);
		} else {
			// Opening the panel hides the system keyboard first so the two never show at once.
			hideSoftKeyboard();
			emojiBtn.setImageResource(R.drawable.icon_face_xuanzhong);
			emoticonKeyboard.setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * 捕捉返回键
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reached only when dispatchKeyEvent did not consume the key, i.e. with the emoji panel
		// hidden; it returns the result and finishes before default handling runs.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			exitWithResult();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_send:{
				//定时器，发送评论
				Calendar cal = Calendar.getInstance();
				long currentTime = cal.getTimeInMillis();
				// Taps closer than 2000 ms to the last accepted one are ignored: last accepted at
				// 10000, a tap at 11500 is dropped and one at 12001 sends.
				if (currentTime - lastClickTime > CLICK_INTERVAL_MS) {
					lastClickTime = currentTime;
					sendComment();
				}
				break;
			}
			///表情隐藏
			case R.id.editText:
				hideEmoticonKeyboard(true);
				break;
			//点击表情
			case R.id.iv_emoji:
				toggleEmoticonKeyboard();
				break;
			default:
				break;
		}
	}

	/**
	 * 点赞
	 */
	private void togglePraise() {
		final int praiseState;
		// No network shows a message and a logged-out user is sent to login; in both cases no
		// request is made.
		if (!AppUtils.getAppContext(this).isNetworkConnected())  {
			AppUtils.showMessage(BookCommentDetailsActivity.this, "网络连接失败，请检查网络设置");
			return;
		}
		if (!AppUtils.getAppContext(this).isUserLogged()) {
			AppUtils.openActivity(BookCommentDetailsActivity.this,LoginUI.class);
			return;
		}
		// The requested state is the opposite of the current one: 0 becomes 1 (praise), every
		// other value becomes 0 (remove praise).
		if(topComment!=null){
			//是否点赞
			if(topComment.getIsPraise()==0){
				praiseState = 1;
			}else{
				praiseState = 0;
			}
		}else{
			return;
		}
		int userId = AppUtils.getAppContext(this).getUserId();
		HttpRequest2 task = new HttpRequest2(this,null, new HttpRequest2.SuccessCallback() {
					@Override
					public void onSuccess(Object object) {
						// Flag and icon follow the requested state only after the server answers;
						// the count comes from data.support when present, and only then is
						// dataChanged set.
						if (praiseState == 1) {
							topComment.setIsPraise(1);
							praisePic.setImageDrawable(getResources().getDrawable(R.drawable.press_praise));
						} else {
							topComment.setIsPraise(0);
							praisePic.setImageDrawable(getResources().getDrawable(R.drawable.normal_praise));
						}
						String json=(String)object;
						try {
							JSONObject root=new JSONObject(json);
							if (root.has("data")) {
								JSONObject data=root.getJSONObject("data");
								if (data.has("support")) {
									int support=data.getInt("support");
									topComment.setPraiseCount(support);
									praiseNumTxt.setText(""+support) ;
									dataChanged = true;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		task.setErrorCallback(new HttpRequest2.ErrorCallback() {
			
			@Override
			public void onFailure(HttpResponse response) {
				
			}
		});
		// Second-level comments use commentPraiseUrl; every other page type uses givePraiseUrl.
		if(pageType==TYPE_COMMENT){
			task.setUrl(ApiUrls.commentPraiseUrl);
		}else{
			task.setUrl(ApiEndpoints.givePraiseUrl);
		}
		task.addParam("userid", Integer.valueOf(userId));
		task.addParam("commentid", Integer.valueOf(topComment .getId()));
		// "type" carries the requested state, 1 to praise and 0 to remove it.
		task.addParam("type", Integer.valueOf(praiseState));
		task.setPost(true);
		task.execute();
		
	}
	
}
