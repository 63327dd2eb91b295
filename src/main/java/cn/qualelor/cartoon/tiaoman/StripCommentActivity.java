/*
 * Shows the comment list for one chapter of a book, under a header holding the chapter's cover,
 * name and comment count, and lets the reader post, open or share comments and open the chapter
 * itself. Comments are fetched page by page: loadComments sends the current start offset, the
 * completion callback parses the page into newComments and the next offset into endPosition, and
 * the load callback merges them into comments, which the adapter shows. Tapping the cover calls
 * loadChapter. A locked chapter goes through checkPayState to an auto-buy dialog, a top-up dialog
 * or an order request and confirmBuy, after which the chapter reader opens. The fields coin,
 * price, discount, payDialogBean, chapterInfo and chapters carry that purchase flow and are filled
 * by loadChapter before the dialogs read them.
 */
package cn.qualelor.cartoon.tiaoman;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.CryptoUtils;
import cn.qualelor.cartoon.util.SignUtils;
import cn.qualelor.cartoon.adapter.CommentAdapter2;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.LockChapterBean;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.ui.BaseActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.PayPlatformActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestQueue;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论列表页
 */
public class StripCommentActivity extends BaseActivity{
	/**
	 * These views are filled by the generated view binder when ButterKnife.bind runs in onCreate,
	 * and are null before that.
	 */
	@Bind(R.id.back_layout)
	RelativeLayout back_layout;
	@Bind(R.id.send_comment_layout)
	RelativeLayout send_comment_layout;
	@Bind(R.id.comments_list)
	PullToRefreshListView comments_list;
	@Bind(R.id.tip_layout)
	RelativeLayout tip_layout;
	@Bind(R.id.tip_img)
	ImageView tip_img;
	@Bind(R.id.tip_txt)
	TextView tip_txt;
	@Bind(R.id.header_layout)
	RelativeLayout header_layout;
	@Bind(R.id.title_txt)
	TextView title_txt;
	private AppContext appContext;
	private ListView commentListView;
	private CommentAdapter2 commentAdapter;
	/**
	 * Gates taps before a comment or the chapter is opened; its interval is set to 2000 ms in
	 * onCreate.
	 */
	private PublishCooldown networkChecker;
	private int bookId;
	private String bookName;
	private int chapterId;
	/**
	 * Starts from the intent extra and is overwritten by each list response's comment_num, which
	 * becomes 0 when the server sends null.
	 */
	private int chapterCommentNum;
	private String chapterName;
	private String cdn;
	private String thumb;
	private LoadingDialog loadingDialog;
	/**
	 * Count text inside the list header, found in addHeaderView and later rewritten by
	 * loadCommentNum.
	 */
	private TextView commentNumText;
	/**
	 * Offset sent as the start parameter. A value of 0 asks for the first page and makes the
	 * response replace the list rather than extend it.
	 */
	private int start = 0;
	/**
	 * Chooses which refresh-complete call ends a load: the pull-down one when true, the pull-up
	 * one otherwise.
	 */
	private boolean isRefreshing;
	/**
	 * The adapter holds this same list, so it is changed in place and never reassigned.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Holds the last page parsed by the completion callback; it is cleared before each parse and
	 * then merged into comments by the load callback.
	 */
	private List<Comment> newComments = new ArrayList<Comment>();
	/**
	 * Offset the server reports in end; it becomes the next start once a page with comments
	 * arrives.
	 */
	private int endPosition;
	/**
	 * True while the list holds more rows than fit on screen; animateHeader moves the header only
	 * then.
	 */
	private static boolean isScrolling = false;
	private boolean qqShare,wxShare,wbShare;
	/**
	 * Blocks a new header animation while one is still running.
	 */
	private Boolean isAnimating = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strip_comment);
		ButterKnife.bind(this);
		appContext = AppUtils.getAppContext(this);
		// mReady lives on the app context object, so the GIF drawables are loaded once there
		// rather than on every visit to this screen.
		if (!appContext.mReady) {//仅初始化一次
			appContext.loadGifDrawables();
			appContext.mReady = true;
		}
		title_txt.setText("评论列表");
		back_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The extras are read before initListeners because the header and the first load both use
		// them.
		bookId = getIntent().getIntExtra("bookid", 0);
		bookName = getIntent().getStringExtra("bookname");
		chapterId = getIntent().getIntExtra("chapterid", 0);
		chapterName = getIntent().getStringExtra("chapter_name");
		chapterCommentNum = getIntent().getIntExtra("chapter_comment_num", 0);
		thumb = getIntent().getStringExtra("thumb");
		cdn = getIntent().getStringExtra("cdn");
		networkChecker = new PublishCooldown();
		networkChecker.setInterval(2000L);
		// The list reports when its bottom bar should show or hide, and the same signal slides the
		// title header in or out.
		comments_list.setmShowHiddenBottomBarListerner(new PullToRefreshListView.OnShowHiddenBottomBarListerner() {
			@Override
			public void onShowHidden(Boolean show) {
				animateHeader(show);
			}
		});
		// Created before initListeners, which shows it for the first load.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		initListeners();
	}

	private void initListeners() {
		send_comment_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppContext appContext = AppUtils.getAppContext(StripCommentActivity.this);
				// Guests are sent to login instead. The comment box opens with request code 10,
				// and onActivityResult handles its result.
				if (!appContext.isUserLogged()) {
					AppUtils.startActivity(StripCommentActivity.this, LoginUI.class);
				} else {
					Intent intent = new Intent(StripCommentActivity.this,CommentBox.class);
					intent.putExtra("bookid", bookId);
					intent.putExtra("chapterid", chapterId);
					intent.putExtra("comment_tip", chapterName);
					intent.putExtra("from", false);
					startActivityForResult(intent, 10);
					overridePendingTransition(R.anim.mine_push_bottom_in,
							R.anim.mine_push_bottom_out);
				}
			}
		});
		// Pull-down refresh is switched off while scroll loading and pull-up loading are on, so
		// loading further pages is the normal path.
		comments_list.setScrollLoadEnabled(true);
		comments_list.setPullRefreshEnabled(false);
		commentListView = comments_list.getRefreshableView();
		commentListView.setSelector(R.drawable.sel_background);
		comments_list.setPullLoadEnabled(true);
		commentListView.setCacheColorHint(0);
		commentListView.setVerticalScrollBarEnabled(false);
		//添加HeaderView
		addHeaderView();
		//下拉刷新和上拉加载更多事件
		comments_list.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
				// Resetting start to 0 makes the next response replace the list rather than append
				// to it.
				start = 0;
				isRefreshing = true;
				loadComments();

			}

			@Override
			public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
				// start is left alone, so the request asks for the page beginning at the last
				// endPosition.
				isRefreshing = false;
				loadComments();
			}
		});
		comments_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: with 20 rows and 8 visible, isScrolling becomes true; when every row is
				// visible it stays false and the header does not animate.
				if (visibleItemCount < totalItemCount) {
					isScrolling = true;
				} else {
					isScrolling = false;
				}
			}
		});
		commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				if (networkChecker.check(activityContext)) {
					// Position 0 is the header, so row n maps to comments[n-1]; the size check
					// skips positions past the end of comments.
					if (position - 1 < comments.size()) {
						Comment comment = comments.get(position - 1);
						Intent intent;
						intent = new Intent(activityContext, StripCommentDetailActivity.class);
						intent.putExtra("commentid", comment.getCommentId());
						intent.putExtra("bookid", comment.getBookId());
						intent.putExtra("bookname", bookName);
						intent.putExtra("chapterid", chapterId);
						intent.putExtra("pagetype", 0);
						intent.putExtra("chapter_name", chapterName);
						intent.putExtra("chapter_comment_num", chapterCommentNum);
						intent.putExtra("thumb", thumb);
						intent.putExtra("cdn", cdn);
						// Request code 12: the detail screen may return the id of a deleted
						// comment, which onActivityResult removes.
						startActivityForResult(intent, 12);
					}
				}
			}
		});
		
		// The adapter shares the comments list. After a delete it only refreshes the empty state
		// and asks the server for the header count again.
		commentAdapter = new CommentAdapter2(this,comments,0,new CommentAdapter2.OnDeleteListener() {
			@Override
			public void onDelete(int commentid, int position) {
				updateListVisibility();
				loadCommentNum();
			}
		});
		commentListView.setAdapter(commentAdapter);
		// Shows the loading dialog for the first page; the finish listener of loadComments closes
		// it.
		if (loadingDialog != null) {
			loadingDialog.show();
		}
		start = 0;
		loadComments();	
		//网络不可用时加载刷新
		tip_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reacts only when the tip shows the retry text that the offline and failure paths
				// set; in other tip states a tap does nothing.
				if(tip_txt.getText().equals("请点击图片重新进行加载")){
					tip_layout.setVisibility(View.GONE);
					if (loadingDialog != null) {
						loadingDialog.show();
					}
					start = 0;
					loadComments();
				}
			}
		});	
	}

	/**
	 * 添加headerview
	 */
	public void addHeaderView(){
		View headerView = LayoutInflater.from(this).inflate(R.layout.chapter_des_header_item, null);
		// Added as not selectable, so the header is not a clickable row, though it still takes
		// adapter position 0.
		commentListView.addHeaderView(headerView, null, false);
		SimpleDraweeView chapterImg = (SimpleDraweeView)findViewById(R.id.chapter_img);
		TextView chapterNameTxt = (TextView)findViewById(R.id.chapter_name);
		commentNumText = (TextView)findViewById(R.id.chapter_comment_num);
		 GenericDraweeHierarchy hierarchy = chapterImg.getHierarchy();  
	        hierarchy.setPlaceholderImage(getResources().getDrawable(R.drawable.icon_cover_home01));  
	        hierarchy.setFailureImage(getResources().getDrawable(R.drawable.icon_cover_home01));
			// Rounds the cover corners by 5 dp, converted to pixels for the current screen
			// density.
			hierarchy.setRoundingParams(RoundingParams.fromCornersRadius(dpToPx(this, 5)));
	       
		// The image URL is cdn followed by thumb; when there is no thumb the placeholder stays.
		if(!StringUtils.isEmpty(thumb)){
			chapterImg.setImageURI(Uri.parse(cdn+thumb));
		}
		
		chapterNameTxt.setText(chapterName);
		commentNumText.setText(chapterCommentNum+"条评论");
		chapterImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (networkChecker.check(StripCommentActivity.this)) {
					// Builds a minimal chapter record from the intent extras so that loadChapter
					// can check its lock state.
					CartoonBookChapterInfo chapter = new CartoonBookChapterInfo();
					chapter.setBid(bookId);
					chapter.setCid(chapterId);
					chapter.setThumb(thumb);
					chapter.setName(chapterName);
                    loadChapter(chapter);
				}
			}
		});
	}
	private int dpToPx(Context context,int dp){
		// Rounds to the nearest pixel: 5 dp at density 2.75 gives 13.75 + 0.5 = 14.25, which is
		// cast to 14.
		return (int) (dp*context.getResources().getDisplayMetrics().density+0.5f);
	}
	/**
	 *@dw 获取评论列表
	 **/
	private void loadComments() {
		
		// When offline, hides the list, shows the retry tip that the tip image's click listener
		// checks for, and sends no request.
		if(!appContext.isNetworkConnected()){
			comments_list.setVisibility(View.GONE);
			tip_layout.setVisibility(View.VISIBLE);
			tip_img.setImageResource(R.drawable.fail_img);
			tip_txt.setText("请点击图片重新进行加载");
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			AppUtils.showToast(this, "网络连接失败，请检查网络设置", 2000);
		}else{
			final int userId = AppUtils.getAppContext(this).getUserId();
			// onLoad merges newComments and endPosition, which onComplete fills from the same
			// response.
			JsonRequest request = new JsonRequest(this,null,new JsonRequest.AdLoadCallback() {
				
				@Override
				public void onLoad(Object data) {
					// A non-empty page is appended, or replaces the list when start is 0. start
					// then moves to endPosition: start 0 with end 20 makes the next request ask
					// from 20.
					if (!newComments.isEmpty()) {// 新请求到了数据
						if (start == 0) {
							comments.clear();
						}
						comments.addAll(newComments);
						start = endPosition;
					} else {// 已没有新数据
						// An empty first page shows no toast; the empty tip from
						// updateListVisibility covers that case.
						if (start != 0) {
							AppUtils.toast(StripCommentActivity.this, R.string.msg_nomore_fail);
						}
					}
					if (isRefreshing) {
						comments_list.onPullDownRefreshComplete();
                    }else{
                    	comments_list.onPullUpRefreshComplete();
                    }
					commentAdapter.notifyDataSetChanged();
					updateListVisibility();
				}
			});
			request.setOnCompleteCallback(new JsonRequest.CompleteCallback() {
				
				@Override
				public void onComplete(String completeInfo) {
					try {
						JSONObject json = new JSONObject(completeInfo);
						if (json.has("end")) {
							endPosition = json.getInt("end");
						}
						// Each page also refreshes the stored count, and a null comment_num
						// becomes 0.
						chapterCommentNum = json.isNull("comment_num")?0:json.getInt("comment_num");
						
						// Cleared before parsing so comments from the previous page are not added
						// a second time.
						newComments.clear();
						Comment.parseList(newComments, json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			request.setOnFailCallback(new JsonRequest.AdFailCallback() {
				
				@Override
				public void onFail(HttpResponse response) {
					// Shows the same retry tip as the offline branch, so a tap on the image
					// reloads from the first page.
					tip_layout.setVisibility(View.VISIBLE);
					comments_list.setVisibility(View.GONE);
					tip_img.setImageResource(R.drawable.fail_img);
					tip_txt.setText("请点击图片重新进行加载");
				}
			});
			request.setOnFinishListener(new JsonRequest.OnFinishListener() {
				
				@Override
				public void onFinish() {
					// Ends whichever refresh indicator matches isRefreshing and closes the loading
					// dialog shown for the first load or a retry.
					if (isRefreshing) {
						comments_list.onPullDownRefreshComplete();
                    }else{
                    	comments_list.onPullUpRefreshComplete();
                    }
					
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				}
			});
			request.setUrl(ApiUrls2.COMMENT_LIST_URL);
			request.addParam("bid", bookId);
			// start is read when the request is built, so later changes do not affect a request
			// already sent.
			request.addParam("start", start);
			request.addParam("type", 2);
			request.addParam("author", 0);
			request.addParam("chapterid", chapterId);
			request.addParam("userid", userId);
			request.execute();
		}
	}

	/**
	 *@dw 更新空评论列表
	 **/
	public void updateListVisibility(){
		// Swaps the list for the tip layout when there are no comments; the tip keeps whatever
		// image and text it last had.
		if (comments == null || comments.size() == 0) {
			tip_layout.setVisibility(View.VISIBLE);
			comments_list.setVisibility(View.GONE);
		}else{
			tip_layout.setVisibility(View.GONE);
			comments_list.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//评论返回
		if (requestCode == 10 ) {
			// Result code 10 from the comment box means a comment was posted, and the returned
			// intent carries its text and share choices.
			if (resultCode == 10) {
				String cmContent  = data.getStringExtra("content");
				qqShare = data.getBooleanExtra("qqshare", false);
				wxShare = data.getBooleanExtra("wxshare", false);
				wbShare = data.getBooleanExtra("wbshare", false);
				//微信分享
				if (wxShare) {
					shareComment(cmContent, 1);
				} else if(qqShare){//qq分享
					shareComment(cmContent, 4);
				} else if(wbShare){//微博分享
					shareComment(cmContent, 0);
				}
				// Reloads from the first page so the new comment appears.
				start = 0;
				loadComments();
			}
		}else if(requestCode == 12){//评论详情删除单条评论
			if (data != null && resultCode == RESULT_OK) {
				int commentid = data.getIntExtra("commentid", 0);
                // The deleted comment is removed locally instead of reloading the list; an id of 0
                // means nothing was deleted.
                if(commentid > 0){
                	removeComment(commentid);
                } 
                updateListVisibility();
			}
		}
		//充值返回
		if (requestCode == 100 && data != null) {
			String cur_coin = data.getStringExtra("cur_coin");
			if(cur_coin!=null){
				coin = Integer.parseInt(cur_coin);
                payDialogBean.setCoin(coin);
			}
			Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT).show();
			checkPayState();
		}
		// Forwarded for every request code so that the share SDK can complete its own callbacks.
		UMShareAPI.get(this).onActivityResult(requestCode,resultCode, data);
	}
	
	

	public void shareComment(final String text,int sharemedia){
		// Builds share content from the cover URL, book name, chapter and book ids and the comment
		// text for the given media code.
		ShareContent mShareContent = ShareContentFactory.createShareContent(this,cdn+thumb, 
				bookName, chapterId+"", 
				bookId+"", text,sharemedia);
		ShareAction shareAction = new ShareAction(this);
		// After a WeChat circle result the chain goes on to QQ or else Weibo, after QZONE to
		// Weibo, and it stops after Sina. Success and error both continue the chain, while cancel
		// ends it.
		ShareContentFactory.share(shareAction, sharemedia, new UMShareListener() {
			@Override
			public void onResult(SHARE_MEDIA platform) {
				AppUtils.showTip(StripCommentActivity.this, platform.name()+ "分享成功");
				if (platform.name().equals("WEIXIN_CIRCLE")) {//分享到微信
					if (qqShare) {//接着分享到qq
						shareComment(text,4);
					} else if(wbShare){//接着分享到微博
						shareComment(text,0);
					}
				}
				else if (platform.name().equals("QZONE")) {//分享到qq
					if (wbShare) {//接着分享到微博
						shareComment(text,0);
					}
				}
				else if (platform.name().equals("SINA")) {//分享到微博
				}
			}
			@Override
			public void onError(SHARE_MEDIA platform, Throwable t) {
				AppUtils.showTip(StripCommentActivity.this, platform.name()+ "分享失败");
				if (platform.name().equals("WEIXIN_CIRCLE")) {//分享到微信
					if (qqShare) {//接着分享到qq
						shareComment(text,4);
					} else if(wbShare){//接着分享到微博
						shareComment(text,0);
					}
				}
				else if (platform.name().equals("QZONE")) {//分享到qq
					if (wbShare) {//接着分享到微博
						shareComment(text,0);
					}
				}
				else if (platform.name().equals("SINA")) {//分享到微博
				}
			}
			// Cancelling shares nothing further, so the remaining platforms are skipped.
			@Override
			public void onCancel(SHARE_MEDIA platform) {
			}
		}, mShareContent);	
	}
	
	/**
	 *@dw 删除单条评论
	 **/
	protected void removeComment(int commentId) {
		// Removes only the first comment with the id and returns at once, so the index shift after
		// remove never reaches the loop; an unknown id leaves the list untouched.
		int size = comments.size();
		for (int i = 0; i < size; i++) {
			if (comments.get(i).getCommentId() == commentId) {
				comments.remove(i);
				commentAdapter.notifyDataSetChanged();
				return;
			}
		}
	}

	//获取评论数
	private void loadCommentNum(){
		// Fetches only the count for the header; it runs on resume and after a delete, and a
		// failure leaves the old text.
		int userId = AppUtils.getAppContext(this).getUserId();
		JsonRequest request = new JsonRequest(this, null, new JsonRequest.AdLoadCallback() {
			
			@Override
			public void onLoad(Object data) {
				String json = (String)data;
				try {
					JSONObject jsonObj = new JSONObject(json);
					if (jsonObj.has("data")) {
						 JSONObject jsonData = jsonObj.getJSONObject("data");
						 if(jsonData.has("comment_num")){
							 String comment_num = jsonData.getString("comment_num");
							 // A positive count is shown as sent, while zero or a negative value
							 // shows as 0 comments.
							 if (comment_num != null && Integer.parseInt(comment_num) > 0) {
								 commentNumText.setText(comment_num+"条评论");
							 }else{
								commentNumText.setText("0条评论");
							 }
						 }
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		request.setOnFailCallback(new JsonRequest.AdFailCallback() {
			
			@Override
			public void onFail(HttpResponse response) {
				
				
			}
		});
		request.setUrl(ApiUrls2.COMMENT_NUM_URL);
		request.addParam("userid", userId);
		request.addParam("bookid", bookId);
		request.addParam("chapterid", chapterId);
		request.execute();
	}
	
	public void animateHeader(boolean show) {
		// Runs only when the requested state differs from the header's current visibility, no
		// animation is running and the list is taller than the screen. For example, show true with
		// the header GONE starts a slide-in, while show true with the header VISIBLE does nothing.
		if (show != (header_layout.getVisibility() == View.VISIBLE) && !isAnimating && isScrolling) {
			TranslateAnimation anim;
			if (show) {
				// Slides from one header height above (-1 relative to itself) down to its place;
				// visibility is set at the start so the header is drawn while it moves.
				anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						header_layout.setVisibility(View.VISIBLE);
						isAnimating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						isAnimating = false;
					}
				});
			} else {
				// Slides up by its own height; GONE is set only at the end so the header stays
				// drawn while it moves out.
				anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,  0f, Animation.RELATIVE_TO_SELF, -1f);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						isAnimating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						header_layout.setVisibility(View.GONE);
						isAnimating = false;
					}
				});
			}
			anim.setDuration(500);
			// Keeps the end position after the animation, while the visibility changes in the
			// listeners decide whether the header shows.
			anim.setFillAfter(true);
			header_layout.startAnimation(anim);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the header count whenever the screen returns, for example from the detail
		// screen or the comment box.
		loadCommentNum();
		// A purchase dialog still open on resume, for example after a login, is closed and the
		// chapter reloaded, so the lock state and balance come from the server again.
		if(appContext.isUserLogged()){
			if(payDialog!=null && payDialog.isShowing()){
				payDialog.dismiss();
				loadChapter(chapterInfo);
			}else if(autoBuyDialog!=null && autoBuyDialog.isShowing()){
				autoBuyDialog.dismiss();
				loadChapter(chapterInfo);
			}
			
		}
	}
	
	/**
	 * Purchase-flow state, filled from loadChapter's response and read by checkPayState, the
	 * dialogs, requestAutoBuy and confirmBuy; the queue is created on first use.
	 */
	RequestQueue requestManager;
	int coin;
	int price;
	BuyChapterDialog payDialog;
	/**
	 * Holds only the chapter being bought; each dialog and buy request clears it and refills it
	 * with chapterInfo.
	 */
	ArrayList<CartoonBookChapterInfo> chapters = new ArrayList<>();
	CartoonBookChapterInfo chapterInfo;
	PayDialogBean payDialogBean;
	double discount;
	//获取章节信息
	private void loadChapter(final CartoonBookChapterInfo chapter){
		if(requestManager==null){
			requestManager = new RequestQueue(this);
		}
		int userId = appContext.getUserId();
		//请求所有参数
		Map<String, Object> aMap = new HashMap<String, Object>();
		aMap.put("userid", userId);
		aMap.put("cid", chapter.getCid());
		aMap.put("ui", uiType);
		aMap.put("ui_id", 0);
		// The sign is computed before it is put into the map, so it covers only userid, cid, ui
		// and ui_id.
		String sign = SignUtils.signMethod(aMap,"get_chapter_240");
		aMap.put("sign", sign);
		RequestBuilder builder = new RequestBuilder(this);
		builder.setParams(aMap);
		builder.setUrl(ApiUrls2.GET_CHAPTER_URL);

		RequestCallback handler = new RequestCallback() {

			@Override
			protected HttpResponse parseResponse(String json, HttpResponse response) throws Exception {
				// Passes the raw JSON string through as data with code 0, and onSuccess parses it.
				HttpResponse result = new HttpResponse();
				response.setBody(response.getBody());
				result.setData(json);
				result.setCode(0);
				return result;

			}

			@Override
			public void onStart(RequestError requestInfo) {

			}

			@Override
			public void onSuccess(Object data, RequestError requestInfo) {
				try {
					JSONObject json = new JSONObject(data.toString());
					String bookImageInfo = json.getString("data");
					Gson gson = new Gson();
					Type type = new TypeToken<LockChapterBean>() {
					}.getType();
					LockChapterBean lockChapterBean = gson.fromJson(bookImageInfo, type);
					ArrayList<BookImageInfo> chapterData = lockChapterBean.getData();
					// When is_reduce is 1 the unlock toast shows before the reader opens.
					if(lockChapterBean.getIs_reduce()==1){
						Toast.makeText(StripCommentActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
					}
					// Image data means the chapter is readable and the reader opens directly. A
					// null or empty list means it is locked, and pop_data then supplies balance,
					// price and discount.
					if(chapterData!=null && chapterData.size()!=0){
						//未锁
						ChapterReadActivity.checkAndStart(bookId, chapter.getCid(), 0, true, StripCommentActivity.this, chapter.getName(), 
								cdn+chapter.getThumb(), null, true);
					}else{
						//锁章dialog显示
						payDialogBean = lockChapterBean.getPop_data();
						coin = payDialogBean.getCoin();
						price = payDialogBean.getPrice();
						discount = payDialogBean.getDiscount();
						chapter.setPrice(price);
						// chapterInfo and the price fields are set before checkPayState, whose
						// branches and dialogs read them.
						chapterInfo = chapter;
						checkPayState();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFailure(HttpResponse errorResponse, RequestError requestInfo) {
				Log.e("error", errorResponse.getCode() +errorResponse.getMessage());
			}

			@Override
			public void onError(HttpResponse errorResponse, RequestError requestInfo) {}

			@Override
			public void onFinish(boolean success, RequestError requestInfo) {}
		};
		//发起请求
		requestManager.add(builder, handler);
	}
	//检测余额[是否可自动或手动购买]
	private void checkPayState() {
		// Example: with coin 50 and price 30 the chapter can be paid; is_auto 0 opens the auto-buy
		// dialog first, any other is_auto places the order at once with that value. With coin 20
		// and price 30 the top-up dialog opens.
		if(coin >= price){//可自动购买，判断是否开启自动购买
			if(payDialogBean.getIs_auto()==0 ){
				//显示开启自动购买
				showAutoBuyDialog();
			}else{
				requestAutoBuy(payDialogBean.getIs_auto());
			}
		}else{//显示手动购买
			showPayDialog();
		}
	}

	PayReadDialog autoBuyDialog;
	private void showAutoBuyDialog() {
		// Created once and reused; its listener reads chapterInfo when it fires, so it refers to
		// the latest chapter.
		if(autoBuyDialog==null){
			autoBuyDialog = new PayReadDialog(this, new PayReadDialog.BuyChapterListener() {
				@Override
				public void onBought(ArrayList<Integer> ids) {
					// Opens the reader only when the first bought id is this chapter.
					int id = ids.get(0);
                    if(id == chapterInfo.getCid()){
    					Toast.makeText(StripCommentActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
    					ChapterReadActivity.checkAndStart(bookId, chapterInfo.getCid(),
    							 0, true, StripCommentActivity.this, chapterInfo.getName(), 
    							 cdn+chapterInfo.getThumb(), null, true);
                    }	
				}
			});
		}
	    // Rebound on every show so balance, discount and chapter match the latest loadChapter
	    // result.
	    chapters.clear();
		chapters.add(chapterInfo);
		autoBuyDialog.bindData(bookName, coin+"", discount,
				chapterInfo.getName(), chapters, payDialogBean);
		autoBuyDialog.show();		
	}
	//获取商品列表/进入钱场充值[手动充值]
	private void showPayDialog() {
		if(payDialog==null){
			// Created once; a purchase here opens the payment screen with request code 100, after
			// which onActivityResult updates coin and checks again.
			payDialog = new BuyChapterDialog(this, new BuyChapterDialog.OnCoinBuyListener() {
				@Override
				public void onBuy(String money, int position) {
					//充值钱场币
					if(appContext.isUserLogged()){
						payDialog.dismiss();
						Intent intent = new Intent(StripCommentActivity.this, PayPlatformActivity.class);
						intent.putExtra("money", money+"");
						startActivityForResult(intent, 100);
					}else{
						startActivity(new Intent(StripCommentActivity.this, LoginUI.class));
					}
				}
			});
		}
		chapters.clear();
		chapters.add(chapterInfo);
		payDialog.setData(bookName, coin+"", chapterInfo.getName(), chapters, payDialogBean, discount);
		// Logged-in users get the goods list fetched first and the dialog shown from the response
		// handler; guests see the dialog at once without a goods list.
		if(appContext.isUserLogged()){
			Map<String, Object> aMap = new HashMap<String, Object>();
			aMap.put("userid",appContext.getUserId());
			aMap.put("ui", 0);
			aMap.put("ui_id", 0);
			if(requestManager==null){
				requestManager = new RequestQueue(this);
			}
			RequestBuilder builder = new RequestBuilder(this);
			builder.setParams(aMap);
			builder.setUrl(ApiUrls2.GOODS_LIST_URL);

			RequestCallback handler = new RequestCallback() {

				@Override
				protected HttpResponse parseResponse(String json, HttpResponse response) throws Exception {
                     // The dialog is filled and shown inside parseResponse; when the goods list is
                     // null it is not shown.
                     Gson gson = new Gson();
                     Type type = new TypeToken<BaseBean<ChangeGoodsBean>>(){}.getType();
                     BaseBean<ChangeGoodsBean> bean = gson.fromJson(json, type);
                     ArrayList<PayBean> payBeans = bean.getData().getData();
                     if(payBeans!=null){
                    	 payDialog.setGoodsList(payBeans);
                    	 payDialog.show();
                     }
					return null;
				}

				@Override
				public void onStart(RequestError requestInfo) {
					
				}

				@Override
				public void onSuccess(Object data, RequestError requestInfo) {
					
				}

				@Override
				public void onFailure(HttpResponse errorResponse, RequestError requestInfo) {
					
				}

				@Override
				public void onError(HttpResponse errorResponse, RequestError requestInfo) {
					
				}

				@Override
				public void onFinish(boolean success, RequestError requestInfo) {
					
				}
			};
			//发起请求
			requestManager.add(builder, handler);
			
		}else{
			payDialog.show();
		}
	}


	//发起自动获取订单信息请求
	private void requestAutoBuy(final int isAuto) {
		// When offline, shows a toast and places no order.
		if(!appContext.isNetworkConnected()){
			Toast.makeText(this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			return;
		}
		chapters.clear();
		chapters.add(chapterInfo);
		// The user id is serialised to JSON and encrypted; the server replies with an encrypted
		// pay identifier, which is decrypted with the same key string and passed to confirmBuy.
		SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
		Gson gson = new Gson();
		String json = gson.toJson(secrtInfo);
		final CryptoUtils crypto = new CryptoUtils();  
		String encryptsecrt = crypto.encrypt(json, "YOUR_16_CHAR_KEY");
		Map<String, Object> gParams = new HashMap<String, Object>();
		gParams.put("ident_type", 0);
		gParams.put("en_secrt", encryptsecrt);
		gParams.put("userid", appContext.getUserId());
		gParams.put("ui", 0);
		gParams.put("ui_id", 0);
		// Signed after every other parameter is in the map, so the sign covers all of them.
		gParams.put("sign", SignUtils.sign(gParams));
		// 构造请求实体

		HttpRequest2 gHttpRequest = new HttpRequest2(requestManager, this, ApiUrls2.PAY_INFO_URL, 2, gParams, new TypeToken<BaseBean<Payinfo>>(){}.getType(), false, new HttpRequest2.HttpCallback() {

			@Override
			public void onStart(RequestError requestInfo2) {

			}

			@Override
			public void onSuccess(Object respData, String info, int errCode, int delay, int isadv) {
				Payinfo p = (Payinfo) respData;
				String pay_ident = crypto.decrypt(p.getPay_ident(), "YOUR_16_CHAR_KEY");
				confirmBuy(pay_ident, isAuto);
			}

			@Override
			public void onFail(HttpResponse errorResponse) {

			}
		});
		gHttpRequest.setPriority(1);
		gHttpRequest.execute();
	}
	//确认购买
	ArrayList<Integer> chapterIds;
	private void confirmBuy(String pay_ident,int is_auto) {
		// The decrypted pay identifier is wrapped, serialised and encrypted again to send as
		// en_secrt.
		PayIdent ident = new PayIdent(pay_ident);
		Gson gson = new Gson();
		String json = gson.toJson(ident);
		CryptoUtils crypto = new CryptoUtils();  
		String encryptsecrt = crypto.encrypt(json, "YOUR_16_CHAR_KEY");
		// Reused across purchases and cleared first, so ids from an earlier purchase are not sent
		// again.
		if(chapterIds==null){
			chapterIds = new ArrayList<>();
		}else{
			chapterIds.clear();
		}
		// Ids come from chapters, which holds only chapterInfo, so cid is sent as a one-element
		// JSON array such as [123].
		for (int i = 0; i < chapters.size(); i++) {
			chapterIds.add(chapters.get(i).getCid());
		}
		String  json2 = gson.toJson(chapterIds);
		Map<String, Object> cParams = new HashMap<String, Object>();
		cParams.put("ident_type", 0);
		cParams.put("en_secrt", encryptsecrt);
		cParams.put("userid", appContext.getUserId());
		cParams.put("cid",json2);
		//是否自动购买
		cParams.put("auto", is_auto);
		cParams.put("ui", 0);
		cParams.put("ui_id", 0);
		// Signed with the method name after every other parameter is set.
		cParams.put("sign", SignUtils.signMethod(cParams,"confirm_buy_chapter"));
		// 构造请求实体
		HttpRequest2 cHttpRequest = new HttpRequest2(requestManager, this, ApiUrls2.CONFIRM_BUY_URL, 2, cParams, new TypeToken<BaseBean<ConfirmBuyChapterBean>>(){}.getType(), false, new HttpRequest2.HttpCallback() {

			@Override
			public void onStart(RequestError requestInfo2) {

			}

			@Override
			public void onSuccess(Object respData, String info, int errCode, int delay, int isadv) {
				ConfirmBuyChapterBean bean = (ConfirmBuyChapterBean) respData ;
				ArrayList<Integer> cid = bean.getCid();
				// Opens the reader for chapterInfo once the purchase succeeds.
				ChapterReadActivity.checkAndStart(bookId, chapterInfo.getCid(), 0, true,
						StripCommentActivity.this, chapterInfo.getName(), cdn+chapterInfo.getThumb(), null, true);
			}


			@Override
			public void onFail(HttpResponse errorResponse) {
				android.util.Log.e("error", errorResponse.getCode() +errorResponse.getMessage());
			}
		});
		cHttpRequest.setPriority(1);
		cHttpRequest.execute();
	}
	

}
