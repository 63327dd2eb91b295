/*
 * Shows one user's rating of a book. Two GET requests run independently: one fills the cartoon
 * header with a thumbnail, the other fills the rating card with avatar, nickname, stars, text,
 * time and praise count. The rating bean kept in scoreDetail drives the later actions, so praise
 * toggling and the options dialog do nothing until it has arrived. The options dialog either
 * starts the report flow, which picks a reason and posts it, or opens ScoreSendActivity to edit
 * the rating. That screen's result code 1 updates the card and sets this screen's own result so
 * the caller can refresh.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonScoreBean;
import cn.qualelor.cartoon.bean.ScoreDetailBean;
import cn.qualelor.cartoon.bean.ScorePraiseBean;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.dialog.ReportDialog;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;

import com.facebook.drawee.view.SimpleDraweeView;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;

public class ScoreDetailActivity extends BaseActivity implements
	android.view.View.OnClickListener {
    private RelativeLayout backLayout; // 返回箭头
    private TextView titleText; // 顶部标题
    private SimpleDraweeView cartoonThumb; //漫画缩略图
    private TextView bookNameText; //漫画名称
    private TextView seeCartoonText; //进入漫画
    private RelativeLayout topCartoonLayout;
    private SimpleDraweeView userHead; //评论者头像
    private TextView usernameText; // 评论者用户名
    private RatingBar ratingBar; // 星级评分条
    private TextView contentText; //评论内容
    private ImageView praiseImage; // 点赞图标
    private TextView praiseNumText; // 点赞数量
    private TextView timeText; // 评论时间
    private RelativeLayout goHomeLayout;
    private ImageView rightIcon;
    private RelativeLayout timePraiseLayout;
    
    /**
     * Last rating bean bound from the detail request, or null before it arrives. togglePraise
     * writes the new praise flag back into it, so the next tap sends the opposite request.
     */
    private ScoreDetailBean scoreDetail;
    private EventTracker2 statistics;
    // intent传值
    private int bookId;
    private String bookName;
    private int userId; //评论者userId
    private int cartoonType; //0=条漫 1=漫画

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_score_detail);
	readIntentExtras();
	initViews();
    }

    /**
     * 获取传值
     */
    private void readIntentExtras() {
	// Missing extras default to 0 and are then sent to the server as "0" in the request
	// parameters.
	bookId = getIntent().getIntExtra("bookid", 0);
	bookName = getIntent().getStringExtra("bookname");
	userId = getIntent().getIntExtra("userid", 0);
	cartoonType = getIntent().getIntExtra("cartoontype", 0);
    }
    /**
     * 初始化界面
     */
    private void initViews() {
	// 漫画图片
	cartoonThumb = (SimpleDraweeView) findViewById(R.id.iv_cartoon_thumb);
	// 进入漫画
	seeCartoonText = (TextView) findViewById(R.id.tv_see_cartoon);
	// 漫画名称
	bookNameText = (TextView) findViewById(R.id.tv_book_name);
	// 返回箭头
	backLayout = (RelativeLayout) findViewById(R.id.back_layout);
	// 顶部文字
	titleText = (TextView) findViewById(R.id.title_txt);
	titleText.setText("评分详情");
	// 漫画信息界面
	topCartoonLayout = (RelativeLayout) findViewById(R.id.rl_top_cartoon);
	// 评论者头像
	userHead = (SimpleDraweeView) findViewById(R.id.img_score_item);
	// 评论者用户名
	usernameText = (TextView) findViewById(R.id.tv_score_item_username);
	// 星级评分条
	ratingBar = (RatingBar) findViewById(R.id.rb_item_cartoon_starbar);
	// 评论内容
	contentText = (TextView) findViewById(R.id.tv_score_item_content);
	// 点赞数量
	praiseNumText = (TextView) findViewById(R.id.tv_scrore_item_praise_num);
	// 评论时间
	timeText = (TextView) findViewById(R.id.tv_score_item_time);
	// 点赞图标
	praiseImage = (ImageView) findViewById(R.id.iv_score_item_praise);
	// 点赞图标和评分时间布局
	timePraiseLayout = (RelativeLayout) findViewById(R.id.rl_time_praise);
	// 更多
	goHomeLayout = (RelativeLayout) findViewById(R.id.rl_go_home_right);
	rightIcon = (ImageView) findViewById(R.id.i_right);
	goHomeLayout.setVisibility(View.VISIBLE);
	rightIcon.setImageResource(R.mipmap.liato_diandian);
	// 统计
	statistics = new EventTracker2(this);
	statistics.trackEvent("评分详情", 572);
	// 返回箭头
	backLayout.setOnClickListener(this);
	// 漫画信息界面
	topCartoonLayout.setOnClickListener(this);
	// 评论者头像
	userHead.setOnClickListener(this);
	// 评论者用户名
	usernameText.setOnClickListener(this);
	// 点赞图标
	praiseImage.setOnClickListener(this);
	// 点赞数量
	praiseNumText.setOnClickListener(this);
	//更多
	goHomeLayout.setOnClickListener(this);
	//请求漫画信息
	loadCartoonScore();
	//请求评分详情
	loadScoreDetail();
    }
    /**
     * 请求评论详情
     */
    private void loadScoreDetail(){
		// Sends both the rater's id (userid) and the logged-in viewer's id (login_userid). It is
		// also called again after an edit to rebind the whole card.
		GetRequestBuilder requestBuilder = HttpClient.get().url(ApiUrls.SCORE_DETAIL);
		requestBuilder.addParam("userid", userId + "").addParam("book_id", bookId + "").addParam("login_userid", AppContext.getInstance().getUserId() + "");
		requestBuilder.build().execute(new ResultCallback2() {
			
			@Override
			public void onResponse(Object response, int id) {
			    handleResponse((String) response,id);	
			}

			@Override
			public void onError(Call call, Exception e, int id) {
			}
			
			public void handleResponse(String response, int id) {
				// Only code 0 is bound; any other code leaves the card as it was. A null data
				// payload is still passed on, and bindScoreDetail ignores it.
				BaseBean baseBean = GsonUtils.fromJsonToBean(response, ScoreDetailBean.class);
				if(baseBean.getCode() == 0){
				    ScoreDetailBean data = (ScoreDetailBean) baseBean.getData();
				    bindScoreDetail(data);
				}
			}
		});
    }
    /**
     * 请求漫画信息
     */
    private void loadCartoonScore() {
	GetRequestBuilder requestBuilder = HttpClient.get().url(ApiUrls.CARTOON_SCORE);
	requestBuilder.addParam("book_id", String.valueOf(bookId));
	requestBuilder.addParam("userid", String.valueOf(userId));
	requestBuilder.build().execute(new ResultCallback2() {

	    @Override
	    public void onResponse(Object response, int id) {
		handleResponse((String) response, id);
	    }

	    @Override
	    public void onError(Call call, Exception e,
		    int id) {

	    }

	    public void handleResponse(String response, int id) {
		BaseBean baseBean = GsonUtils.fromJsonToBean(response,
			CartoonScoreBean.class);
		// Unlike the detail request, this one also requires non-null data before binding.
		if (baseBean.getCode() == 0 && baseBean.getData() != null) {
		    CartoonScoreBean data = (CartoonScoreBean) baseBean.getData();
		    bindCartoonInfo(data);
		}
	    }
	});
    }
    /**
     * 获取漫画信息后绑定
     * 
     * @param infoBean
     */
    private void bindCartoonInfo(CartoonScoreBean infoBean) {
	// Only the thumbnail comes from the response. The name shown is the bookname extra from the
	// intent.
	String cartoonThumbUrl = infoBean.getThumb();
	cartoonThumb.setImageURI(Uri.parse(cartoonThumbUrl));
	bookNameText.setText(bookName);
    }
    /**
     * 获取评论详情后绑定
     */
    private void bindScoreDetail(ScoreDetailBean scoreDetailBean){
	// Stored before the null check, so a null payload resets scoreDetail and leaves praise and
	// options inactive.
	this.scoreDetail = scoreDetailBean;
	if(scoreDetailBean != null){
	    String headUrl = scoreDetailBean.getHead();
	    userHead.setImageURI(Uri.parse(headUrl));
	    String username = scoreDetailBean.getNickname();
	    usernameText.setText(username);
	    int score = scoreDetailBean.getScore();
	    // The integer score maps straight onto the star count; for example, score 4 lights four
	    // stars.
	    ratingBar.setRating(score);
	    String content = scoreDetailBean.getContent();
	    contentText.setText(content);
	    long postTime = scoreDetailBean.getAdd_time();
	    // add_time is multiplied by 1000 before formatting, so it is treated as seconds; for
	    // example, 90 becomes 90000 ms.
	    timeText.setText(StringUtils.friendlyTime(StringUtils.formatDate(postTime * 1000)));
	    // Here support is a string. "0" shows the word for praise instead of a number, and any
	    // other value is shown as it is.
	    if (scoreDetailBean.getSupport().equals("0")) {
		praiseNumText.setText("赞");
	    } else {
		praiseNumText.setText(String.valueOf(scoreDetailBean.getSupport()));
	    }
	    // is_parise 0 means the viewer has not praised; any other value shows the filled icon.
	    if (scoreDetailBean.getIs_parise() == 0) {
		praiseImage.setImageResource(R.mipmap.iv_circle_detail_item_praise);
	    } else {
		praiseImage.setImageResource(R.mipmap.iv_circle_detail_item_praised);
	    }
	    // A rating with no text hides both the text and the time/praise row, leaving only avatar,
	    // name and stars.
	    if(scoreDetailBean.getContent() == null || scoreDetailBean.getContent().equals("")){
		timePraiseLayout.setVisibility(View.GONE);
		contentText.setVisibility(View.GONE);
	    } else {
		timePraiseLayout.setVisibility(View.VISIBLE);
		contentText.setVisibility(View.VISIBLE);
	    }
	}
    }
    //进入个人主页
    private void openUserHome() {
	Intent intent = new Intent(this, PersonalNewHomeActivity.class);
	// Before the detail has loaded, the home page is opened without a targetid extra.
	if(scoreDetail != null){
	    intent.putExtra("targetid", scoreDetail.getUserid());
	}
	AppUtils.startActivityWithIntent(this,
		PersonalNewHomeActivity.class, intent);
    }
    /**
     * 点赞或取消点赞
     */
    private void togglePraise() {
		// Skipped until the detail has loaded, because both the comment id and the current praise
		// state come from scoreDetail.
		if(scoreDetail != null){
		    AppContext appContext = AppContext.getInstance();
		    int praise = scoreDetail.getIs_parise();
		    // The request type is the opposite of the current state: not praised (0) sends 1, and
		    // praised sends 0.
		    int type = praise == 0 ? 1 : 0;
		    PostFormBuilder builder = HttpClient.post().url(ApiUrls.SCORE_PRAISE);
		    builder.addParam("userid", String.valueOf(appContext.getUserId()));
		    builder.addParam("commentid", String.valueOf(scoreDetail.getCid()));
		    builder.addParam("type", String.valueOf(type));
		    builder.sign(true, null).build().execute(new ResultCallback2() {

				@Override
				public void onResponse(Object response, int id) {
				    	handleResponse((String) response, id);
				    	}
				@Override
				public void onError(Call call,
					Exception e, int id) {
				}
				public void handleResponse(String response, int id) {
				    	BaseBean baseBean = GsonUtils.fromJsonToBean(response, ScorePraiseBean.class);
				    	if (baseBean.getCode() == 0) {
				    	    ScorePraiseBean data = (ScorePraiseBean) baseBean.getData();
				    	    // The icon, the stored flag and the count all come from the server
				    	    // reply rather than from the type that was sent, so the screen shows
				    	    // what the server recorded.
				    	    int flag = data.getType();
				    	    if (flag == 0) {
				    		praiseImage.setImageResource(R.mipmap.iv_circle_detail_item_praise);
				    	    } else {
				    		praiseImage.setImageResource(R.mipmap.iv_circle_detail_item_praised);
				    	    }
				    	    // Writing the flag back makes the next tap send the reverse request.
				    	    scoreDetail.setIs_parise(flag);
				    	    if (data.getSupport() == 0) {
				    		praiseNumText.setText("赞");
				    	    } else {
				    		praiseNumText.setText(String.valueOf(data.getSupport()));
				    	    }
				    	    // Result code 10 carries the new praise state, the count and the
				    	    // comment id back to the caller. A later setResultRefreshed replaces
				    	    // it, since only the last result set is delivered.
				    	    Intent returnIntent = new Intent();
				    	    returnIntent.putExtra("type", flag);
				    	    returnIntent.putExtra("support", data.getSupport());
				    	    returnIntent.putExtra("cid", scoreDetail.getCid());
				    	    ScoreDetailActivity.this.setResult(10, returnIntent); //返回上一个Activity
				    	}
				    }
				 });
		}
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	if ((keyEvent.getKeyCode() == 4) ) {
    	} 
    	return super.onKeyDown(keyCode, keyEvent);
        }
    /**
     *  返回后刷新
     */
    private void setResultRefreshed(){
  	// Result code 2 tells the caller the rating was edited. It overwrites any earlier praise
  	// result.
  	this.setResult(2);
      }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ScoreSendActivity sets result code 1 after a successful submit or update. The request
        // code is not checked here.
        if (resultCode == 1) {
            if (data != null) {
            	// Stars and text are applied from the returned extras right away, before any
            	// reload.
            	int score = data.getIntExtra("score", 0);
            	String scoreContent = data.getStringExtra("content");
            	//获取到评论信息后更新界面
            	ratingBar.setRating(score);
            	contentText.setText(scoreContent);
            	// Emptied text hides the text and the time/praise row without a reload. Otherwise
            	// the detail is requested again and rebound.
            	if(scoreContent.equals("") || scoreContent == null){
            	    timePraiseLayout.setVisibility(View.GONE);
            	    contentText.setVisibility(View.GONE);
            	} else{
            	    //刷新详情
            	    loadScoreDetail();
            	}
            	setResultRefreshed();
            }
        }
    }
    @Override
    public void onClick(View view) {
	switch (view.getId()) {
	case R.id.back_layout:
	    this.finish();
	    break;
	case R.id.rl_top_cartoon:
	    // cartoonType 1 opens CartoonDetailsActivity with the extra key BookId. Any other value,
	    // including the default 0, opens TiaomanNewDetailActivity with the key bookid.
	    if (cartoonType == 1) {
		Intent intent = new Intent(this, CartoonDetailsActivity.class);
		intent.putExtra("BookId", bookId);
		startActivity(intent);
	    } else {
		Intent intent = new Intent(this, TiaomanNewDetailActivity.class);
		intent.putExtra("bookid", bookId);
		startActivity(intent);
	    }
	    break;
	// Avatar and username share one handler.
	case R.id.img_score_item: //评论者头像 
	case R.id.tv_score_item_username: //用户名
		openUserHome();
		break;
	case R.id.iv_score_item_praise: //点赞图标
	case R.id.tv_scrore_item_praise_num: //点赞数量
		// The tap is counted before the login check, so taps by guests are counted too.
		if (statistics != null) {
			statistics.trackEvent("评分_赞", 575);
		    }
		if (AppContext.getInstance().isUserLogged()) {
			togglePraise();
		    } else {
		    	AppUtils.showLoginPrompt(this);
		    }
		break;
	case R.id.rl_go_home_right: //更多
		showUserOptions();
		break;
	default:
		break;
	}
    }
    /**
     * Works only once the detail has loaded, and the dialog is given the rater's id. Its result 0
     * starts a report. Any other result opens ScoreSendActivity prefilled with this score and
     * text; its outcome returns through onActivityResult.
     */
    private void showUserOptions(){
    	if(scoreDetail != null){
    	    ReportDialog reportDialog = new ReportDialog(this);
    	    reportDialog.setUserId(scoreDetail.getUserid());
    	    reportDialog.setListener(new ReportDialog.ReportListener() {
    		
    		@Override
    		public void onResult(int result) {
    		    if(result == 0){
    			showReportDialog();
    		    } else {
    			Intent intent = new Intent(ScoreDetailActivity.this, ScoreSendActivity.class);
    			intent.putExtra("score", scoreDetail.getScore());
    			intent.putExtra("content", scoreDetail.getContent());
    			intent.putExtra("bookid", bookId);
    			startActivityForResult(intent, 100);
    		    }
    		}
    	    });
    	    reportDialog.show();
    	}
        }
    private void showReportDialog() {
	// Report reasons come from a string array. The value the dialog reports on selection is passed
	// to sendReport as the report type.
	String[] rep = getResources().getStringArray(R.array.report_comment);
	PromptSelectTextDialog dialog = new PromptSelectTextDialog(
	        this, -1, rep,
	        new PromptSelectTextDialog.OnPromptSelectDialogListener() {
		    @Override
		    public void back() {
		    }

		    @Override
		    public void autoChangeSelected(int resultCode) {
		    	sendReport(resultCode);
		    }
	        });
	dialog.setTitleTxt(R.string.report_title);
	dialog.show();
        }
    //发送举报
    private void sendReport(int type) {
		// Reached only through showUserOptions, which has already checked that scoreDetail is not
		// null. Only code 0 shows the confirmation toast; any other code shows nothing.
		AppContext appContext = AppContext.getInstance();
		PostFormBuilder builder = HttpClient.post().url(ApiUrls.SCORE_REPORT);
		builder.addParam("userid", String.valueOf(appContext.getUserId()));
		builder.addParam("commentid", String.valueOf(scoreDetail.getCid()));
		builder.addParam("type", String.valueOf(type));
		builder.sign(true, null).build().execute(new ResultCallback2() {
			
			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {}

			public void handleResponse(String response, int id) {
			    BaseBean baseBean = GsonUtils.fromJsonToBean(response, BaseBean.class);
			    if (baseBean.getCode() == 0) {
			    	Toast.makeText(ScoreDetailActivity.this, "举报成功,我们会尽快核实", Toast.LENGTH_LONG).show();
			    }
			}
		});
    }
}
