/*
 * Shows one comment's detail screen, with the comment as a list header and its nested replies
 * paged below, and lets the user reply, like, copy, delete or report. onCreate reads the launch
 * extras and calls initViews, which fires loadCommentDetail (header, counts, like state) and
 * loadComments (reply pages) in parallel. loadComments advances nextCursor, lastEnd and
 * lastPageComments. sendReply uses that paging state either to fetch the next page or to append
 * the new reply locally through appendReply. The shared comments list is mutated in place and then
 * redrawn through the adapter. On exit, saveResult or the delete paths write position, reply count
 * and like state back into the launching intent as the activity result.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareCommentAdapter3;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.PraiseInfo;
import cn.qualelor.cartoon.bean.SquareComment;
import cn.qualelor.cartoon.bean.SquareComment.SquareCommentInfo;
import cn.qualelor.cartoon.bean.SquareReplyBean;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DateUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.ImageUrlUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CommentDeleteDialog;
import cn.qualelor.cartoon.dialog.ConfirmDialog;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.presenter.FansMedalRepository;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.emotion.CommentDetailXhsKeyBoard;
import cn.qualelor.cartoon.widget.emotion.data.EmojiBean;
import cn.qualelor.cartoon.widget.emotion.data.EmoticonEntity;
import cn.qualelor.cartoon.widget.emotion.listener.EmoticonClickListener;
import cn.qualelor.cartoon.widget.emotion.utils.SimpleCommonUtils;
import cn.qualelor.cartoon.widget.emotion.view.FuncLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.transferee.transfer.TransferConfig;
import com.transferee.transfer.Transferee;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.http.callback.JsonResponseCallback;

/**
 * 说说评论详情Activity
 */
public class CardCommentDetailActivity extends BaseActivity  implements FuncLayout.OnFuncKeyBoardListener{

	private TextView titleView;
	private XRecyclerView commentList;
	/**
	 * Backing list handed by reference to SquareCommentAdapter3, so every add, clear or trim here
	 * becomes visible after notifyDataSetChanged; scrollToComment also trims this same list in
	 * place.
	 */
	private List<SquareCommentInfo> comments;
	private SquareCommentAdapter3 adapter;
	private EditText inputEdit;
	private AppContext appContext;
	private TextView sendView;
	private RelativeLayout detailBgLayout;
	private RelativeLayout checkAllLayout;
	private CopyPopup commentMenu;
	/**
	 * Decides whether a tap on the header or on a reply hides the keyboard or opens it; the focus
	 * listener, showKeyboard, hideKeyboard and both function-panel callbacks write it.
	 */
	private boolean isInputFocused;
	private TextView commentCountView;
	private Transferee transferee;
	private DisplayImageOptions imageOptions;
	private int screenWidth;
	private int imageWidth;
	//楼中楼关键字段
	private int commentId; //评论id
	/**
	 * A value of 3 means the screen opened on one nested reply: the first page request then starts
	 * at childCommentId and that reply is highlighted and scrolled to.
	 */
	private int commentType; //评论类型
	private int childCommentId; //楼中楼中某一条评论
	private int workId; //作品id
	private boolean showCard; //作品显示标记
	//列表字段标记
	private int nextCursor; //评论列表游标
	/**
	 * Sent as cid when posting a reply; it is commentId when replying to the header comment and a
	 * nested reply's id after tapping that reply.
	 */
	private int targetId; //回复目标id
	private int supportCount; //点赞数
	/**
	 * Starts from the detail response, is overwritten by each appended reply's reply_count, is
	 * decremented on adapter removals, and is returned as reply_count.
	 */
	private int replyCount; //总回复数
	private boolean praised; //是否已点赞
	private ConfirmDialog deleteDialog;
	/**
	 * Report reasons shown in the picker; the chosen index is sent to the server as cause_type.
	 */
	private String[] reportReasons;
	/**
	 * Thumbnail URLs for the header images, rebuilt by showImages and read later by the
	 * full-screen viewer on tap.
	 */
	private List<String> thumbUrls;
	/**
	 * Scratch height shared by both URL builders; each loop pass recomputes it before use.
	 */
	private int imageSize;
	//=====================【详情头部评论字段】=====================================
	private SimpleDraweeView avatarView;
	private TextView authorView;
	private ImageView levelView;
	private TextView timeView;
	private TextView contentView;
	private ImageView opusView;
	private TextView praiseCountView;
	private ImageView hostMarkView;//楼主标志图标
	private TextView chooseView;//删除 / 举报
	
	private TextView lookOriginalView;//查看原帖
	private TextView nameView;//用户昵称
	private SimpleDraweeView authorAvatarView;//认证头像
	private LinearLayout medalLayout;//圈子勋章
	private TextView circleText;//圈子勋章名字
	private TextView loveText;//圈子称号
	//说说图片相关字段
	private LinearLayout imageContainer;//评论图片容器
	private int targetPosition;
	/**
	 * Overwritten in onCreate by the "position" extra, which defaults to 0, and echoed back
	 * unchanged in every result intent.
	 */
	private int position  = -1;
	/**
	 * Time of the last accepted send tap, used for a one-second double-tap guard that is separate
	 * from replyLimiter.
	 */
	private long lastSendTime = 0; 
	
	private PublishCooldown replyLimiter;//回复限流器
	/**
	 * Most recent successful reply, kept so appendReply can still run after the follow-up page
	 * request in loadComments.
	 */
	private SquareReplyBean lastReply;
	private String replyContent;
	/**
	 * end value of the latest list response; sendReply treats non-zero as more pages still on the
	 * server and zero as the list being fully loaded.
	 */
	private int lastEnd;
	/**
	 * Data of the last page whose end was non-zero; a size under 20 on a refresh load means the
	 * new reply belongs on that last page and is appended locally.
	 */
	private List<SquareCommentInfo> lastPageComments = new ArrayList<SquareCommentInfo>();
	/**
	 * Replies appended locally since the last page merge; they are removed from comments before
	 * the next page is added so the server's copy does not appear twice.
	 */
	private List<SquareCommentInfo> addedComments = new ArrayList<SquareCommentInfo>();
	/**
	 * The launching intent, reused as the result intent; it stays null when appContext was null in
	 * onCreate, and then no result is set.
	 */
	private Intent intent;
	/**
	 * Pattern "#.0" passed to StringUtils.formatCount for the reply and like counts.
	 */
	private DecimalFormat countFormat; //评论数和点赞数格式
	//表情键盘
	private CommentDetailXhsKeyBoard keyboard;

	public static final int REQUEST_CODE = 1000;

	/**
	 * Setup runs in a fixed order: the image options must exist before any header image loads, and
	 * the views and keyboard are only built when an app context is available.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_card_comment_detail);
		// Screen width in pixels, the base for all header image sizing and thumbnail URLs.
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		initImageLoader();
		transferee = Transferee.getDefault(mThis);
		// "#.0" keeps one decimal place and drops a leading zero, for example 12.34 becomes
		// "12.3".
		countFormat = new DecimalFormat("#.0");
		appContext = AppUtils.getAppContext(this);
		// With a null context nothing below runs, so no views are bound, no requests start and
		// intent stays null.
		if (appContext != null) {
			intent = getIntent();
			commentId = getIntent().getIntExtra ( "commentId" , 0) ;
			commentType = getIntent().getIntExtra ( "commentType" , 0) ;
			childCommentId = getIntent().getIntExtra("childCommentId", 0);
			position = getIntent().getIntExtra ( "position" , 0) ;
			// -1 when absent; loadCommentDetail replaces it with the comment's work_id when that
			// is non-zero.
			workId = getIntent().getIntExtra ( "work_id" , -1) ;
			showCard = getIntent().getBooleanExtra("show_card", false);
			deleteDialog = new ConfirmDialog(mThis, "删除评论", "确定要删除该评论吗?");
			reportReasons = getResources().getStringArray ( R.array.report_comment_2) ;
			replyLimiter = new PublishCooldown();
			replyLimiter.setToastResId(R.string.reply_time_space);
			// Replies are spaced at least 10 seconds apart; a blocked attempt shows the
			// reply_time_space toast.
			replyLimiter.setIntervalMillis(10 * 1000L);//设置10秒回复间隔
			//增加埋点
			HashMap<String, String> map = new HashMap<>();
			map.put("广场_回复详情", "广场_回复详情");
			EventTracker.track(
					mThis,
					map,
					"event_plaza_circle_reply_pv",
					"event_plaza_circle_reply_uv",
					271);
			// initViews must run first because it assigns keyboard and inputEdit, which
			// initEmoticons reads.
			initViews();
			//初始化评论键盘
			initEmoticons();
		}
	}
	
	/**
	 * Builds one shared set of display options, using RGB_565 so bitmaps take two bytes per pixel.
	 * The same options go to Transferee's Universal Image Loader adapter and to the header image
	 * loads in showImages.
	 */
	protected void initImageLoader() {
		imageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.NONE)
				.considerExifParams(true).cacheOnDisk(true).resetViewBeforeLoading(true).build();
		com.transferee.loader.UniversalImageLoader.init(mThis, imageOptions);
	}

	/**
	 * 初始化各个控件
	 */
	private void initViews() {
		// Until the user taps a nested reply, replies go to the comment itself.
		targetId = commentId;//回复目标为当前评论，非楼中楼
		// 返回按钮
		ImageView backView = (ImageView) findViewById(R.id.back_img);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result must be stored before finishing, or the caller receives no updated
				// counts.
				saveResult();
				AppUtils.finishActivity(CardCommentDetailActivity.this);
			}
		});
		// The screen layout's own send button is hidden; sending goes through the emoticon
		// keyboard's send view wired below.
		findViewById(R.id.btn_send).setVisibility(View.GONE);
		//查看原帖
		lookOriginalView = (TextView) findViewById(R.id.tv_look_original);
		if (showCard){
			lookOriginalView.setVisibility(View.VISIBLE);
		}else {
			lookOriginalView.setVisibility(View.GONE);
		}
		lookOriginalView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the post the comment belongs to, using workId, which the detail response
				// may have updated.
				Intent intent = new Intent(CardCommentDetailActivity.this,CardDetailActivity.class);
				intent.putExtra("work_id",workId);
				intent.putExtra("show_circle", true);
				startActivity(intent);
			}
		});
		//标题
		titleView = (TextView) findViewById(R.id.title_txt);
		commentList = (XRecyclerView) findViewById(R.id.rv_comment_detail);
		keyboard = (CommentDetailXhsKeyBoard) findViewById(R.id.ek_bar);
		inputEdit = keyboard.getEtChat();
		// The filter allows 801 characters, so an 801st character still reaches the watcher, which
		// trims the text back to 800 and shows the limit toast.
		inputEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(801) });
		sendView = keyboard.getSendView();
		detailBgLayout = (RelativeLayout) findViewById(R.id.rl_comment_detail_bg);
		//评论部分为listview的头部，和adapter一同加载
		final View headerView = LayoutInflater.from ( this ).inflate ( R.layout.square_detail_comment_header , null );
		// Must run before the contentView long-click listener below, which needs contentView to be
		// bound.
		bindHeaderViews(headerView);
		checkAllLayout = (RelativeLayout) headerView.findViewById(R.id.rl_check_all_comment);
		commentCountView = (TextView) headerView.findViewById(R.id.tv_commentNum);
		inputEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Calling setText here re-enters the watcher, but the second pass sees exactly 800
				// characters and stops.
				if (s != null && s.length() > 800) {
					inputEdit.setText(s.toString().substring(0, 800));
					inputEdit.setSelection(800);
					AppUtils.showToast(mThis, "最多输入800个字哦");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// Stays hidden until scrollToComment trims earlier replies away.
		checkAllLayout.setVisibility(View.GONE);
		commentList.addHeaderView(headerView);
		contentView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The copy popup is created on the first long press and reused afterwards; the
				// copy listener is set again on each show.
				if (commentMenu == null) {
					commentMenu = new CopyPopup(mThis);
				}
				if (commentMenu != null) {
					commentMenu.showAtAnchor(v, mThis);
					commentMenu.setCopyListener(new CopyPopup.CopyListener() {
						
						@Override
						public void copyClick() {
							AppUtils.copyText(mThis, contentView.getText().toString());
						}
					});
				}
				return true;
			}
		});
		
		// Tapping the header switches the reply target back to the main comment and toggles the
		// keyboard.
		headerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				targetId = commentId;
				inputEdit.setHint("说点什么吧");
				if (isInputFocused) {
					hideKeyboard();
				} else {
					showKeyboard();
				}
			}
		});
		
		comments = new ArrayList<SquareCommentInfo>();
		// Any scroll state change hides the soft keyboard; on reaching idle the emoticon keyboard
		// panel is also reset.
		commentList.setOnScrollListener(new RecyclerView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE){
					keyboard.reset();
				}
				hideKeyboard();
			}
		});
		commentList.setLayoutManager(new LinearLayoutManager(this));
		// Pull-to-refresh is off, so onRefresh below is never triggered and only load-more paging
		// applies.
		commentList.setPullRefreshEnabled(false);
		adapter = new SquareCommentAdapter3(this, comments);
		commentList.setAdapter(adapter);
		// The detail and first-page requests run concurrently and update separate parts of the
		// screen.
		loadCommentDetail();
		// For a nested-reply entry, childCommentId travels as start with type 3, and
		// handleComments uses it as the id to highlight.
		if (commentType == 3) {//楼中楼评论
			loadComments(childCommentId, commentType, false);
		} else {
			loadComments(0, commentType, false);
		}
		
		adapter.setCommentListener(new SquareCommentAdapter3.OnCommentOptionListener() {
			
			@Override
			public void onCommentOption(int position, int id) {
				// A second tap while typing cancels the reply-to-reply and restores the main
				// comment as target; otherwise the hint names the tapped reply's author.
				if (isInputFocused) {
					targetId = commentId;
					hideKeyboard();
				} else {
					inputEdit.setHint("回复: " + comments.get(position).username);
					targetId = id;
					showKeyboard();
				}
			}
		});
		//删除楼中楼刷新列表
		adapter.setRemoveListener(new SquareCommentAdapter3.OnCommentRemovedListener() {
			
			@Override
			public void onCommentRemoved() {
				// The count is always decremented, but the label is only updated while it stays
				// non-negative.
				replyCount --;
				if (replyCount >= 0)
					commentCountView.setText(StringUtils.formatCount(replyCount, countFormat));
			}
		});
		detailBgLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
			}
		});
		

		
		// Load-more always requests type 1 from nextCursor, even when the first page used type 3.
		commentList.setLoadingListener(new XRecyclerView.LoadingListener() {
			
			@Override
			public void onLoadMore() {
				//加载更多
				loadComments(nextCursor, 1, false);
			}
			
			@Override
			public void onRefresh() {
			}
		});
		
		sendView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A second tap within one second is ignored; for example taps at t=0 and t=600 ms
				// send once.
				long currentTime = Calendar.getInstance().getTimeInMillis();
				if (currentTime - lastSendTime > 1 * 1000) {
					lastSendTime = currentTime;
					sendReply();
				}
			}
		});
		
		checkAllLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// start 0 makes handleComments clear the trimmed list and load it again from the
				// first reply.
				loadComments(0, 1, false);
				checkAllLayout.setVisibility(View.GONE);
			}
		});
		//输入框焦点监听
		inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					isInputFocused = false;
				} else {
					isInputFocused = true;
				}
			}
		});
	}

	// ---------------评论键盘集合----------------
	/**
	 * 初始化表情键盘
	 */
	public void initEmoticons() {
		// Connects the emoticon keyboard to the input field, this activity's panel callbacks and
		// the emoticon click handler.
		SimpleCommonUtils.initEmoticonsEditText(keyboard.getEtChat());
		keyboard.addOnFuncKeyBoardListener(this);
		keyboard.setAdapter(SimpleCommonUtils.getCommonAdapter(this, emoticonListener));
	}
	
	/**
	 * 需要重写返回事件
	 */
	@Override
	public boolean onKeyDown ( int keyCode , KeyEvent event ) {
		// Back stores the result and finishes, and the key event is still passed to the superclass
		// afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			saveResult();
			finish();
		}

		return super.onKeyDown ( keyCode , event ) ;
	}

	/**
	 * 保存回复结果返回，需要在父级列表处理后续操作
	 */
	private void saveResult() {
		// Writes position, reply_count, is_praise and support into the launching intent and sets
		// it as RESULT_OK.
		if (intent != null) {
			intent.putExtra("position", position);
			intent.putExtra("reply_count", replyCount);
			intent.putExtra("is_praise", praised);
			intent.putExtra("support", supportCount);
			setResult(RESULT_OK, intent);
		}
	}
	
	/**
	 * 需要重写返回事件
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		hideKeyboard();
		saveResult();
		finish();
	}
	
	/**
	 * 发表回复
	 */
	private void sendReply() {
		// Checks run in order: logged in, then a bound phone number, then the 10-second limiter,
		// then non-blank content; the first failure stops the send.
		if (!appContext.isUserLogged()) {
			AppUtils.showLogin(this);
		} else if (TextUtils.isEmpty(appContext.getMobile())) {
			AppUtils.showBindPhone(this);
		} else if (replyLimiter.tryProceed(mThis, true)) {
			replyContent = checkReplyContent(inputEdit.getText().toString());
			if (replyContent != null) {
				// cid is targetId, so the reply attaches either to the main comment or to the
				// tapped nested reply.
				HttpClient.post().url(ApiUrls.ADD_COMMENT_REPLY)
						.addParam("userid", String.valueOf(appContext.getUserId()))
						.addParam("cid", String.valueOf(targetId))
						.addParam("content", replyContent)
						.sign(true, null)
						.tag(this)
						.build()
						.execute(new JsonResponseCallback(mThis, SquareReplyBean.class, true) {
							@Override
							public void onResponse ( Object response , int id ) {
								handleReply((SquareReplyBean) response, id);
							}

							@Override
							public void onError(Call call, Exception e, int id) {
								super.onError(call, e, id);
							}
							
							public void handleReply(SquareReplyBean response, int id) {
								// The base callback handles the response first; the reply is then
								// kept in lastReply for appendReply, possibly on the delayed
								// page-load path.
								super.onResponse(response, id);
								lastReply = response;
								if (response.ticket > 0) {
									AppUtils.showToast( mThis, "评论成功,虫票+" + response.ticket);
								} else {
									AppUtils.showToast(mThis, "评论成功");
								}
								
								// When the server still reports further pages, the next page is
								// fetched with refresh=true and handleComments decides whether to
								// append locally; otherwise the reply is appended at once.
								if (lastEnd != 0) {
									loadComments(nextCursor, 1, true);
									inputEdit.setText("");
									inputEdit.setHint(R.string.editor_text_input_hint);
								} else {
									appendReply(lastReply, replyContent);
									commentList.loadMoreComplete();
								}
								//通知动态列表更新
								AppConstants.notifyCommentChanged(mThis);
								//重置表情键盘状态
								keyboard.reset();
							}

							@Override
							public void onCode(int rtnCode, int communityId) {
								// Return code 75 clears the input and hides the keyboard; other
								// codes get no extra handling here.
								if (rtnCode == 75) {
									hideKeyboard();
									inputEdit.setText("");
								}
							}
						});
			}
		}
	}
	
	/**
	 * 显示键盘
	 */
	private void showKeyboard() {
		// The flag is set before focusing, so the focus listener and this call agree.
		isInputFocused = true;
		inputEdit.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) inputEdit.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(inputEdit, 0);
	}
	
	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard() {
		// Also resets the hint to the generic prompt; targetId is left as is, so the next reply
		// keeps its current target unless something else resets it.
		isInputFocused = false;
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputEdit.clearFocus();
		inputEdit.setHint("说点什么吧");
		inputManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
	}

	/**
	 * 追加回复
	 * @param lastReply
	 * @param replyContent
	 */
	private void appendReply(SquareReplyBean lastReply, String replyContent) {
		// Builds a list entry from the server's reply fields, but takes the content from the
		// locally sent text.
		inputEdit.setText("");
		inputEdit.setHint(R.string.editor_text_input_hint);
		SquareCommentInfo commentInfo = new SquareCommentInfo();
		commentInfo.id = lastReply.id;
		commentInfo.reply_id = lastReply.cid;
		commentInfo.head = lastReply.head;
		commentInfo.username = lastReply.username;
		commentInfo.content = replyContent;
		commentInfo.creat_at = lastReply.time;
		commentInfo.userid = lastReply.userid;
		commentInfo.target_userid = lastReply.target_userid;
		commentInfo.target_username = lastReply.target_username;
		commentInfo.work_id = lastReply.work_id;
		commentInfo.thid = lastReply.thid;
		commentInfo.reply_main_id = lastReply.mid;
		commentInfo.user_lv_title = lastReply.user_lv_title;
		//确认是否在头像处显示圈粉勋章
		FansMedalRepository repository = new FansMedalRepository(this);
		// The medal shown next to the new reply comes from the locally cached fans medal.
		commentInfo.cur_medal_data = repository.getCachedFansMedal();
		// The server's reply_count replaces the local count rather than adding one to it.
		replyCount = lastReply.reply_count;
		commentCountView.setText(StringUtils.formatCount(replyCount, countFormat));
		// The newest local reply goes to index 0 of addedComments and that element is appended to
		// the end of comments, so each append adds exactly one row.
		addedComments.add(0, commentInfo);
		if (addedComments.size() != 0) {
			comments.add(addedComments.get(0));
		}
		adapter.notifyDataSetChanged();
	}
	

	/**
	 * 检查回复内容
	 */
	private String checkReplyContent(String content) {
		// Returns the text unchanged (not trimmed) when it has non-blank content, otherwise shows
		// a toast and returns null, which cancels the send.
		String logic = null;
		if (StringUtils.isBlank(content)) {
			AppUtils.showToast(mThis, getString(R.string.CONTENT_IS_NULL));
		} else if (content.length() < 1) {
			AppUtils.showToast(mThis, getString(R.string.input_length_to_short));
		} else {
			logic = content;
		}
		return logic;
	}
	
	/**
	 * start is the page cursor, or the nested reply's id when type is 3; sort is always 0. With
	 * refresh=true the response is only used to decide whether to append the just-sent reply.
	 */
	private void loadComments(final int start, final int type, final boolean refresh) {
		HttpClient.get().url(ApiUrls.COMMENT_REPLY_LIST)
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.addParam("id", String.valueOf(commentId))
				.addParam("start", String.valueOf(start))
				.addParam("type", String.valueOf(type))
				.addParam("sort", String.valueOf(0))
				.tag(this)
				.build()
				.execute(new JsonResponseCallback(mThis, SquareComment.class) {

					@Override
					public void onResponse ( Object response , int id ) {
						handleComments((SquareComment)response, id);
					}
					
					@Override
					public void onError(Call call, Exception e, int id) {
						super.onError(call, e, id);
					}

					public void handleComments(SquareComment response, int id) {
						super.onResponse(response, id);
						if (response != null) {
							// Updated on every non-null response before branching, so sendReply's
							// next decision uses the latest end value.
							lastEnd = response.end;
							// An empty first page shows the no-more state and still takes end as
							// the cursor.
							if (start == 0 && (response.data == null || response.data.size() == 0)) {
								//暂无评论
								commentList.setNoMore(true);
								nextCursor = response.end;
							} else if (refresh) {
								// For example, a last page of 12 replies means the new reply falls
								// on that page, so it is appended locally; a 20-reply last page is
								// only appended when the fetched page holds exactly one reply.
								if (lastPageComments.size() < 20 || response.data.size() == 1) {
									appendReply(lastReply, replyContent);
								}
							} else {
								List<SquareCommentInfo> data = response.data;
								if (comments != null) {
									if (start == 0) {
										// Loading from the start replaces the whole list, which is
										// how "check all" undoes a trim.
										comments.clear();
									}
									// Locally appended replies are removed before the server page
									// is added, so a reply now returned by the server is not
									// listed twice.
									comments.removeAll(addedComments);
									addedComments.clear();
									comments.addAll(data);
									if (type == 3) {
										// For type 3, start is the nested reply's id, which is
										// highlighted and then scrolled to after trimming.
										adapter.setHighlightId(start);
										scrollToComment(start, comments);
									}
									adapter.notifyDataSetChanged();
								}
								commentList.loadMoreComplete();
								// The cursor and lastPageComments only advance while end is
								// non-zero. A zero end leaves them at the last real page and
								// marks the list as having no more pages.
								if (response.end != 0) {
									lastPageComments = data;
									nextCursor = response.end;
									commentList.setNoMore(false);
								} else {
									commentList.setNoMore(true);
								}
							}
						}
					}
					
				});
	}
	
	/**
	 * 滑动到对应的楼中楼
	 * @param id
	 * @param data
	 */
	public List<SquareCommentInfo> scrollToComment(int id, List<SquareCommentInfo> data) {
		// Finds the target's index, taking the last match and falling back to 0. When that index
		// is above 3, all replies more than three before the target are removed from data in place
		// and "check all" is shown. Example: target at index 10 removes indexes 0 to 6, leaving
		// the target at index 3. The returned list is the same object that was passed in.
		int replyTarget = 0;
		List<SquareCommentInfo> deleteComments = new ArrayList<SquareCommentInfo>();
		for (int i = 0; i < data.size(); i ++) {
			if (id == data.get(i).id) {
				replyTarget = i;
			}
		}
		if (replyTarget > 3) {//偏移大于3才收缩
			//显示全部回复
			checkAllLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < data.size(); i ++) {
				if (i < replyTarget - 3) {
					deleteComments.add(data.get(i));
				}
			}
			data.removeAll(deleteComments);
			for (int i = 0; i < data.size(); i ++) {
				if (id == data.get(i).id) {
					// The index is looked up again because the removals shifted every remaining
					// element.
					scrollIndex = i;
				}
			}
		} else {
			checkAllLayout.setVisibility(View.GONE);
			scrollIndex = replyTarget;
		}
		commentList.smoothScrollToPosition(scrollIndex);
		return data;
	}
	
	/**
	 * Position passed to smoothScrollToPosition by scrollToComment.
	 */
	private int scrollIndex;

	@Override
	protected void onDestroy() {
		// Releases the image viewer and cancels the HTTP requests tagged with this activity.
		super.onDestroy();
		// 停止所有请求
		if (transferee != null) {
			transferee.destroy();
			transferee = null;
		}
		HttpClient.getInstance().cancelTag(this);
	}

	/**
	 * 绑定头部视图
	 * 
	 * @param headerView
	 */
	private void bindHeaderViews ( View headerView ) {
		//等级图标（VIP）
		levelView = (ImageView) headerView.findViewById(R.id.iv_level);
		//楼主标志
		hostMarkView = (ImageView) headerView.findViewById(R.id.iv_floorHost);
		//右上角选项
		chooseView = (TextView) headerView.findViewById(R.id.tv_choose);
		//认证图标
		authorAvatarView = (SimpleDraweeView) headerView.findViewById(R.id.author_img);
		
		
		
		//头像
		avatarView = (SimpleDraweeView) headerView.findViewById ( R.id.square_hot_item_headerimg ) ;
		//昵称
		authorView = (TextView) headerView.findViewById( R.id.square_hot_item_author ) ;
		//圈粉勋章中用户名字
		nameView = (TextView)  headerView.findViewById(R.id.square_hot_item_author);
		//时间
		timeView = (TextView) headerView.findViewById ( R.id.square_comment_time ) ;
		//评论内容
		contentView = (TextView) headerView.findViewById ( R.id.tv_comment ) ;
		//查看隐藏楼中楼 编辑卡片
		opusView = (ImageView) headerView.findViewById(R.id.tv_comment_opus);
		//点赞数
		praiseCountView = (TextView) headerView.findViewById(R.id.tv_praise);
		//圈粉勋章布局
		medalLayout = (LinearLayout) headerView.findViewById(R.id.l_xunzhang);
		//圈粉勋章名字
		circleText = (TextView) headerView.findViewById(R.id.t_circle);
		//圈子称号
		loveText = (TextView) headerView.findViewById(R.id.t_love);
		// The floor label is hidden because handleDetail puts the floor number in the title
		// instead.
		TextView floorTxt = (TextView) headerView.findViewById(R.id.tv_floor);
		//隐藏楼中楼楼层
		floorTxt.setVisibility(View.GONE);
		//评论图片布局
		imageContainer = (LinearLayout) headerView.findViewById(R.id.ll_comment_img);
	}
	
	/**
	 * 加载评论详情的信息
	 */
	private void loadCommentDetail () {
		// One request fills the header: author, time, text, images, medal, reply and like counts.
		// It also attaches the header click handlers, which capture this response object.
		HttpClient.get().url(ApiUrls.COMMENT_DETAIL)
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.addParam("cid", String.valueOf(commentId)) //实际为当前评论id
				.tag(this)
				.build()
				.execute(new JsonResponseCallback(mThis, SquareCommentInfo.class) {

					@Override
					public void onResponse ( Object response , int id ) {
						handleDetail((SquareCommentInfo) response, id);
					}
					
					@Override
					public void onError(Call call, Exception e, int id) {
						super.onError(call, e, id);
					}
					
					public void handleDetail(final SquareCommentInfo response, int id) {
						super.onResponse(response, id);
						if (response != null) {
							// A zero work_id leaves the value from the intent in place.
							if (response.work_id != 0) {
								workId = response.work_id;
							}
							//更新评论内容
							avatarView.setImageURI(Uri.parse(response.head));
							// nameView and authorView are bound to the same view id, so this text
							// and the profile-click listener below act on one view.
							nameView.setText(StringUtils.formatUserName(response.username));
							levelView.setImageResource(response.getVIP(response.getUser_lv_title().getExp_lv_id()));
							if (response.isAuthor()) {
								// Visibility is changed only when it differs from the wanted
								// state.
								if (hostMarkView.getVisibility() == View.GONE) {
									hostMarkView.setVisibility(View.VISIBLE);
								}
							} else {
								if (hostMarkView.getVisibility() == View.VISIBLE) {
									hostMarkView.setVisibility(View.GONE);
								}
							}
							timeView.setText(DateUtils.formatShortSeconds(response.creat_at));
							StringUtils.showContent(mThis, StringUtils.formatContent(response.content), contentView);
							titleView.setText(response.floor_id + "楼");
							adapter.setDisplayMode(response.master_type);
							adapter.setFloor(response.id);
							// Seeds replyCount, supportCount and praised, which later replies,
							// likes and saveResult build on.
							replyCount = response.reply_count;
							commentCountView.setText(StringUtils.formatCount(response.reply_count, countFormat));
							supportCount = response.support;
							praised = response.isPraise();
							praiseCountView.setSelected(praised);
							praiseCountView.setText(StringUtils.formatCount(supportCount, countFormat));
							if (response.getUser_auth_url() != null) {
								authorAvatarView.setImageURI(Uri.parse(response.getUser_auth_url()));
							}
							adapter.notifyDataSetChanged();
							//获取名称长度
							int nameLength = 0;
							// An authentication URL gives the name the certification color;
							// otherwise the normal text color is used.
							if (!TextUtils.isEmpty(response.getUser_auth_url())) {
								//根据时候认证确定是否显示认证的蓝色
								nameView.setTextColor(getResources().getColor(R.color.certification_color));
							} else {
								nameView.setTextColor(getResources().getColor(R.color.update_txt_color));
							}
							// Trimmed display name, whose length decides the truncation below.
							String devide = nameView.getText().toString().trim();
							if (!TextUtils.isEmpty(devide)) {
								nameLength = devide.length();
							}
							
							//显示评论图片
							showImages(response.comment_pic, response.comment_pic_head);
							//显示圈粉信息
							if (response.getCur_medal_data() != null && !TextUtils.isEmpty(response.getCur_medal_data().getFans_name())) {
								//显示勋章信息
								medalLayout.setVisibility(View.VISIBLE);
								circleText.setText(response.getCur_medal_data().getFans_name());
								loveText.setText("" + response.getCur_medal_data().getCur_title());
								// With a medal the name is cut to 6 characters plus "...", without
								// one to 8; for example a 9-character name becomes its first 6
								// characters plus "..." when a medal is shown.
								if (nameLength > 6) {
									String name = devide.substring(0, 6);
									nameView.setText(name + "...");
								}
								//圈粉勋章的点击事件
								medalLayout.setOnClickListener(new MedalClickListener(CardCommentDetailActivity.this, response.getCur_medal_data().getMedal_url()));
							} else {
								//隐藏勋章信息
								medalLayout.setVisibility(View.GONE);
								if (nameLength > 8) {
									String name = devide.substring(0, 8);
									nameView.setText(name + "...");
								}
							}
							
							//收缩隐藏楼中楼或者删除楼中楼
							if (response.master_type != 0) {
								chooseView.setVisibility(View.GONE);
								opusView.setVisibility(View.VISIBLE);
								if (response.master_type == 1) {
									opusView.setImageResource(R.drawable.icon_expand);
								} else {
									opusView.setImageResource(R.drawable.icon_expand);
								}
							} else {//设置楼主和评论删除或者举报
								chooseView.setVisibility(View.VISIBLE);
								opusView.setVisibility(View.GONE);
								if (appContext.getUserId() == response.userid) {//判断当前登录用户 和评论用户相同显示删除
									chooseView.setText("删除");
								} else {
									chooseView.setText("举报");
								}
							}
							//隐藏或者收缩楼中楼
							opusView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (appContext.isUserLogged()) {
										onCommentAction(response.master_type, response);
									} else {
										AppUtils.showLogin(mThis);
									}
								}
							});
							
							
							avatarView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(mThis, PersonalNewHomeActivity.class);
									intent.putExtra("targetid", response.userid);
									AppUtils.startActivity(mThis, PersonalNewHomeActivity.class, intent);
								}
							});
							
							authorView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(mThis, PersonalNewHomeActivity.class);
									intent.putExtra("targetid", response.userid);
									AppUtils.startActivity(mThis, PersonalNewHomeActivity.class, intent);
								}
							});
							
							chooseView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (appContext.isUserLogged()) {
										onCommentAction(response.master_type, response);
									} else {
										AppUtils.showLogin(mThis);
									}
								}
							});
							
							praiseCountView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Sends 1 to like when not yet liked and 0 to unlike.
									sendPraise(praised ? 0 : 1);
								}
								
								private void sendPraise(final int type) {
									if (!appContext.isUserLogged()) {
										AppUtils.showLogin(CardCommentDetailActivity.this);
									} else {
										HttpClient.post().url(ApiUrls.COMMENT_PRAISE)
												.addParam("userid", String.valueOf(appContext.getUserId()))
												.addParam("comment_id", String.valueOf(response.id))
												.addParam("type", String.valueOf(type))
												.sign(true, null)
												.build()
												.execute(new JsonResponseCallback(CardCommentDetailActivity.this, PraiseInfo.class) {

													@Override
													public void onResponse ( Object response , int id ) {
														handlePraise((PraiseInfo) response, id);
													}
													
													public void handlePraise(PraiseInfo response, int id) {
														super.onResponse(response, id);
														// On success the count and state change locally and
														// the PraiseInfo body is not read; for example 5
														// likes while not liked becomes 6 and liked.
														if (type == 1) {
															supportCount += 1;
														} else {
															supportCount -= 1;
														}
														praised = praised ? false : true;
														praiseCountView.setText(StringUtils.formatCount(supportCount, countFormat));
														praiseCountView.setSelected(praised);
														// Broadcasts the like change so other lists can
														// update.
														AppConstants.notifyPraiseChanged(CardCommentDetailActivity.this);
													}
												});
									}
								}
							});
						}
					}
				});
	}
	
	/**
	 * 楼中楼评论操作
	 * 
	 * @param type
	 * @param response
	 */
	private void onCommentAction ( int type , final SquareCommentInfo response ) {
		// For display mode 0, the comment's author gets a delete confirmation and everyone else
		// gets the report picker; any other mode opens CommentDeleteDialog.
		if(type == 0) {//判断显示模式
			// 只能点击自己的 判断是否自己
			if( appContext.getUserId() == response.userid ) {
				if ( deleteDialog != null ) {
					// The shared confirm dialog gets a new listener on every call, bound to the
					// current comment.
					deleteDialog.setListener ( new ConfirmDialog.Callback () {

						@Override
						public void onPositive () {
							deleteComment ( response ) ;
						}

						@Override
						public void onNegative () {
						}
					} ) ;
					deleteDialog.show () ;
				}
			}else {
				//举报
				PromptSelectTextDialog dialog = new PromptSelectTextDialog ( mThis , - 1 , reportReasons , new PromptSelectTextDialog.OnPromptSelectDialogListener () {

					@Override
					public void back () {
						
					}

					@Override
					public void autoChangeSelected ( int chengedPosition ) {
						// The selected reason's index is reported directly as the cause.
						reportComment ( response , chengedPosition ) ;
					}
				} ) ;
				dialog.setTitleTxt ( R.string.report_title ) ;
				dialog.show () ;
			}
		}else {
			showDeleteDialog ( response ) ;
		}
	}
		
	//楼中楼删除弹窗
	private void showDeleteDialog ( SquareCommentInfo response ) {
		// After a deletion from this dialog, the result carries reply_count -1 and the screen
		// closes.
		CommentDeleteDialog deleteDialog = new CommentDeleteDialog ( mThis , response ) ;
		deleteDialog.setListener ( new CommentDeleteDialog.CommentDeleteListener () {

			@Override
			public void onDeleted () {
				if (intent != null) {
					intent.putExtra("position", position);
					// -1 is written here instead of the reply count that saveResult writes.
					intent.putExtra("reply_count", -1);
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		} ) ;
		deleteDialog.show () ;
	}
	
	/**
	 * 提交举报内容
	 * @param info
	 * @param position
	 */
	private void reportComment ( final SquareCommentInfo info , int position ) {
		// target_type 1 with the comment's id; cause_type is the index picked from reportReasons.
		HttpClient.post().url(ApiUrls.REPORT)
				.addParam("target_type", String.valueOf(1))
				.addParam("target_id", String.valueOf(info.id)) //评论或者回复id
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.addParam("cause_type", String.valueOf(position))
				.tag(mThis)
				.build()
				.execute(new ResultCallback2() {//此处返回字符串

					@Override
					public void onResponse ( Object response , int id ) {
						// This callback yields the raw response string, whose "code" field is
						// parsed below.
						handleReport((String) response, id);
					}
					
					@Override
					public void onError(Call call, Exception e, int id) {
						if(!NetworkUtils.isNetworkAvailable(CardCommentDetailActivity.this)){
						}
						AppUtils.showToastRes( mThis , R.string.operation_failure ) ;
					}
					
					public void handleReport(String response, int id) {
						int code = JsonUtils.getJsonInt(response, "code");
						// Code 0 and code 50 each show their own success message; any other code
						// shows the failure toast.
						if(code == 0) {
							AppUtils.showToastRes( mThis , R.string.report_success ) ;
						}else if(code == 50 ) {
							AppUtils.showToastRes( mThis , R.string.report_successful_verification ) ;
						}else {
							AppUtils.showToastRes( mThis , R.string.operation_failure ) ;
						}
					}
					
				});
	}
	
	/**
	 * 删除楼中楼
	 * @param info
	 */
	private void deleteComment ( final SquareCommentInfo info ) {
		// Sends the comment owner's userid, which this path only reaches when it equals the
		// logged-in user's id.
		HttpClient.post().url(ApiUrls.DELETE_COMMENT)
				.addParam("userid", String.valueOf(info.userid))
				.addParam("cid", String.valueOf(info.id))
				.sign(true, null)
				.tag(mThis)
				.build()
				.execute(new JsonResponseCallback(mThis) {

					@Override
					public void onError(Call call, Exception e, int id) {
						super.onError(call, e, id);
					}
					
					@Override
					public void onResponse(Object response, int id) {
						super.onResponse(response, id);
						
						// Returns the same -1 reply_count result as the dialog deletion path and
						// closes the screen.
						if (intent != null) {
							intent.putExtra("position", position);
							intent.putExtra("reply_count", -1);
							setResult(RESULT_OK, intent);
						}
						finish();
					}
					
				});
	}

	
	/**
	 * 显示图片方法
	 * @param imgs
	 * @param head
	 */
	private void showImages(List<WorkPic> imgs, String head) {
		// Rebuilds the image container from scratch on each call. Each image's height follows its
		// aspect ratio at imageWidth, which is the screen width minus 24dp. Example: 1008 px wide
		// and an 800x600 picture gives 1008 / 800 * 600 = 756 px; a width of 0 falls back to half
		// of imageWidth.
		if (imgs != null && imgs.size() != 0) {
			imageContainer.setVisibility(View.VISIBLE); //显示
			imageContainer.removeAllViews();
			imageWidth = (int) (screenWidth - DensityUtils.dp2px(mThis, 24.0F));
			// imageWidth is assigned just above because buildLargeUrls reads it; both URL lists
			// keep the order of imgs, so index i refers to the same picture in each.
			final List<String> largeUrls = buildLargeUrls(imgs, head);
			thumbUrls = buildThumbUrls(imgs, head);
			for (int i = 0; i < largeUrls.size(); i ++) {
				final WorkPic imageUrl = imgs.get(i);
				//图片布局
				View view = LayoutInflater.from(mThis).inflate(R.layout.item_card_detail_img, null, false);
				final ImageView imageView = (ImageView) view.findViewById(R.id.iv_card_detail);
				ImageView imgBg = (ImageView) view.findViewById(R.id.bg_img);
				TextView isGif = (TextView) view.findViewById(R.id.tv_isGif);
				int height = imageUrl.getW() == 0 ? imageWidth / 2 : (int)((double)imageWidth / imageUrl.getW() * imageUrl.getH());
				imageView.getLayoutParams().height = height;
				imgBg.getLayoutParams().height = height;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imgBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The GIF badge is decided from the URL path.
				if (me.nereo.multi_image_selector.MediaMimeType.isGifPath(largeUrls.get(i))) {
					isGif.setVisibility(View.VISIBLE);
				} else {
					isGif.setVisibility(View.GONE);
				}
				//使用压缩图加载
				final int index = i;

				// The click handler is attached only after a load completes, so an image that
				// fails to load never opens the viewer.
				ImageLoader.getInstance().displayImage(largeUrls.get(index), imageView, imageOptions, new ImageLoadingListener () {
					
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						
					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						
						
					}
					
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
						setImageClick(index, imageView, largeUrls);
						
					}
					
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						
					}
				});
				imageContainer.addView(view);
			}
		} else {
			imageContainer.setVisibility(View.GONE); //隐藏
		}
	}
	
	/**
	 * 图片点击事件
	 * @param index
	 * @param imageView
	 * @param largeUrls
	 */
	private void setImageClick(final int index, final ImageView imageView, final List<String> largeUrls) {
		// Opens the Transferee full-screen viewer at the tapped index, with the large URLs as
		// sources, thumbUrls as thumbnails and the on-screen image views as transition origins.
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				transferee.apply(
						TransferConfig.build()
								.setImageLoader(com.transferee.loader.UniversalImageLoader.with(AppUtils.getAppContext(mThis)))
								.setNowThumbnailIndex(index)
								.setSourceImageList(largeUrls)
								.setThumbnailImageList(thumbUrls)
								.setMissPlaceHolder(R.drawable.icon_circle_default_cover01)
								.setErrorPlaceHolder(R.drawable.icon_circle_default_cover01)
								.setOriginImageList(getImageViews(imageView))
								.setProgressIndicator(new com.transferee.style.progress.ProgressPieIndicator())
								.setIndexIndicator(new com.transferee.style.index.NumberIndexIndicator())
								.setStartIndex(index)
								.setJustLoadHitImage(false)
								.create())
						.show();
			}
		});
	}
	
	protected @NonNull
	List<ImageView> getImageViews ( ImageView startImg ) {

		// Each container child is cast to RelativeLayout and its first child to ImageView, so the
		// item layout must keep that structure; the children follow the order of the URL lists.
		List<ImageView> realImgs = new ArrayList<ImageView>();
		for (int i = 0; i < imageContainer.getChildCount(); i ++) {
			realImgs.add(((ImageView) (((RelativeLayout)imageContainer.getChildAt(i))).getChildAt(0)));
		}
		return realImgs;
	}
	
	/**
	 * Thumbnail URLs are head plus each picture's thumb path, sized to the full screen width; for
	 * example 1080 px wide and an 800x600 picture requests 1080 by 810.
	 */
	private List<String> buildThumbUrls(List<WorkPic> workPics, String head) {
		List<String> thumbUrls = new ArrayList<String>();
		imageSize = screenWidth / 2;
		for (int i = 0 ; i < workPics.size(); i ++) {
			imageSize = workPics.get(i).getW() == 0 ? screenWidth / 2 : (int)((double) screenWidth / workPics.get(i).getW() * workPics.get(i).getH());
			String imgUrl = head + workPics.get(i).getThumb();
			thumbUrls.add(ImageUrlUtils.buildSizedUrl(imgUrl, screenWidth, imageSize));
			int height = workPics.get(i).getH() == 0 ? screenWidth / 2 : workPics.get(i).getH();//高
			int width = workPics.get(i).getW() == 0 ? screenWidth : workPics.get(i).getW(); //宽
			imageSize = ((int) ((double) screenWidth / width)) * height;
		}
		
		return thumbUrls;
	}
	
	/**
	 * 构建大图
	 * @param workPics
	 * @return
	 */
	private List<String> buildLargeUrls ( List<WorkPic> workPics, String head) {
		// Uses the same head plus thumb path as the thumbnails, but sized to imageWidth, so
		// showImages must set imageWidth before calling it.
		List<String> largeUrls = new ArrayList<String> () ;
		imageSize = imageWidth / 2;
		for(int i = 0 ; i < workPics.size() ; i ++ ) {
			imageSize = workPics.get(i).getW() == 0 ? imageWidth / 2 : (int)((double) imageWidth / workPics.get(i).getW() * workPics.get(i).getH());
			String large = head + workPics.get(i).getThumb();
			largeUrls.add ( ImageUrlUtils.buildSizedUrl(large , imageWidth, imageSize) ) ;
			int height = workPics.get(i).getH() == 0 ? imageWidth / 2 : workPics.get(i).getH();//高
			int width = workPics.get(i).getW() == 0 ? imageWidth : workPics.get(i).getW(); //宽
			imageSize = ((int) ((double) imageWidth / width)) * height;
		}

		return largeUrls ;
	}

	/**
	 * Opening and closing the emoticon panel both mark input as focused, so the next header or
	 * reply tap hides the keyboard instead of opening it.
	 */
	@Override
	public void OnFuncPop(int height) {
		isInputFocused = true;
	}

	@Override
	public void OnFuncClose() {
		isInputFocused = true;
	}
	
	// 评论表情点击事件
	EmoticonClickListener emoticonListener = new EmoticonClickListener() {

		@Override
		public void onEmoticonClick(Object o, int actionType) {
			if (o == null) {
				return;
			}
			// Image-type emoticon clicks insert nothing; only emoji and text emoticons reach the
			// input field.
			if (actionType == LockType.IMAGE_CLICK) {
				if (o instanceof EmoticonEntity) {
				}
			} else {
				String content = null;
				if (o instanceof EmojiBean) {
					content = ((EmojiBean) o).emojiString;
				} else if (o instanceof EmoticonEntity) {
					content = ((EmoticonEntity) o).getContent();
				}
				if (TextUtils.isEmpty(content)) {
					return;
				}
				// The emoticon text is inserted at the cursor, not appended to the end.
				int index = keyboard.getEtChat().getSelectionStart();
				Editable editable = keyboard.getEtChat().getText();
				editable.insert(index, content);
			}
		}
	};
}
