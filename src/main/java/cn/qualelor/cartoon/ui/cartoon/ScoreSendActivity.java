/*
 * Lets the user write a rating of a book, or edit an existing one, with a star bar and a text box
 * whose length is shown out of 140. On submit, the text first goes through AppUtils.checkContent,
 * whose callbacks each prepare a Looper on the calling thread. On a pass, a logged-in user's
 * rating is posted to the update endpoint when a nonzero score extra came in, and to the submit
 * endpoint otherwise. A successful reply hands the stars and text back with result code 1 and
 * closes the screen.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import java.io.IOException;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;

public class ScoreSendActivity extends BaseActivity implements TextWatcher,
	android.view.View.OnClickListener {

    private RelativeLayout backLayout; // 返回
    private TextView titleText; // 标题
    private EditText contentEdit; // 评论内容
    private RelativeLayout contentLayout;
    private TextView submitText; // 提交按钮
    private RatingBar ratingBar;
    private TextView countText;
    private AppContext appContext;
    // intent 传值
    private int bookId;
    private String content;
    /**
     * The existing rating passed in by the caller. A nonzero value selects updateScore; 0, which
     * is also the default, selects submitScore.
     */
    private int score;
    //统计
    private EventTracker2 statistics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_score_send);
	readIntentExtras();
	initViews();
    }

    /**
     * 获取传值
     */
    private void readIntentExtras() {
	// On a first rating both extras are absent, which leaves content null and score 0.
	content = getIntent().getStringExtra("content");
	score = getIntent().getIntExtra("score", 0);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
	appContext = AppContext.getInstance();
	// 漫画id
	bookId = getIntent().getIntExtra("bookid", 0);
	// 返回箭头
	backLayout = (RelativeLayout) findViewById(R.id.back_layout);
	// 顶部文字
	titleText = (TextView) findViewById(R.id.title_txt);
	// 提交
	submitText = (TextView) findViewById(R.id.tv_score_submit);
	contentLayout = (RelativeLayout) findViewById(R.id.rl_score_content);
	contentEdit = (EditText) findViewById(R.id.et_score_content);
	ratingBar = (RatingBar) findViewById(R.id.rb_score_cartoon_starbar);
	countText = (TextView) findViewById(R.id.tv_text_number);
	titleText.setVisibility(View.GONE);
	//统计
	statistics = new EventTracker2(this);
	statistics.trackEvent("评分发布", 573);
	// 提交
	submitText.setOnClickListener(this);
	// 返回箭头
	backLayout.setOnClickListener(this);
	contentLayout.setOnClickListener(this);
	contentEdit.addTextChangedListener(this);
	// The box and stars are prefilled only when content came in.
	if (content != null) {
	    contentEdit.setText(content);
	    ratingBar.setRating(score);
	}
    }

    /**
     * 提交评分
     */
    private void submitScore() {
	// The text is trimmed and passed through filterContent before it is sent.
	String message = StringUtils.filterContent(contentEdit.getText().toString().trim());
	// The bar's progress is sent as the score. With 0, the user is told to rate first and nothing
	// is sent.
	int score = ratingBar.getProgress();
	if (score < 1) {
	    Toast.makeText(mThis, "你还没有评分哦", Toast.LENGTH_LONG).show();
	} else {
	    PostFormBuilder builder = HttpClient.post().url(ApiUrls.SCORE_SUBMIT);
	    builder.addParam("book_id", String.valueOf(bookId));
	    builder.addParam("userid", String.valueOf(appContext.getUserId()));
	    builder.addParam("score", String.valueOf(score));
	    builder.addParam("content", message);
	    builder.sign(true, null).build().execute(new ResultCallback2() {

		@Override
		public void onResponse(Object response, int id) {
		    handleResponse((String) response, id);
		}

		@Override
		public void onError(Call call, Exception e,
			int id) {

		}

		public void handleResponse(String response, int id) {
		    // No bean class is given, so only the code and msg are read. Any code other than 0
		    // shows the server's msg.
		    BaseBean baseBean = GsonUtils.fromJsonToBean(response, null);
		    if (baseBean.getCode() == 0) {
			Toast.makeText(mThis, "提交成功", Toast.LENGTH_LONG).show();
			// 返回给上一个界面
			returnResult();
			if (statistics != null) {
			    statistics.trackEvent("评分发布_ok", 574);
			}
			ScoreSendActivity.this.finish();
		    } else {
			Toast.makeText(mThis, baseBean.getMsg(), Toast.LENGTH_LONG)
				.show();
		    }
		}
	    });
	}

    }
    /**
     * 返回给上一个界面
     * 
     */
    private void returnResult() {
	Intent data = new Intent();
	// The score returned is getRating cast to int, which truncates it; for example, 3.5 becomes 3.
	// The content is trimmed but not filtered.
	int score = (int) ratingBar.getRating();
	String content = contentEdit.getText().toString().trim();
	data.putExtra("score", score);
	data.putExtra("content", content);
	this.setResult(1, data);// 返回上一个Activity
    }
    /**
     * 更新评分
     */
    private void updateScore(){
    	String message = StringUtils.filterContent(contentEdit.getText().toString()
    		.trim());
    	int score = ratingBar.getProgress();
    	if (score < 1) {
    	    Toast.makeText(mThis, "你还没有评分哦", Toast.LENGTH_LONG).show();
    	} else {
    	    PostFormBuilder builder = HttpClient.post().url(ApiUrls.SCORE_UPDATE);
    	    builder.addParam("book_id", String.valueOf(bookId));
    	    builder.addParam("userid", String.valueOf(appContext.getUserId()));
    	    builder.addParam("score", String.valueOf(score));
    	    builder.addParam("content", message);
    	    builder.sign(true, null).build().execute(new ResultCallback2() {

    		@Override
    		public void onResponse(Object response, int id) {
    		    handleResponse((String) response, id);
    		}

    		@Override
    		public void onError(Call call, Exception e,
    			int id) {

    		}

    		public void handleResponse(String response, int id) {
    		    BaseBean baseBean = GsonUtils.fromJsonToBean(response, null);
    		    // Success is handled as in submitScore but without the tracking event. Other codes
    		    // show nothing.
    		    if (baseBean.getCode() == 0) {
    			Toast.makeText(mThis, "提交成功", Toast.LENGTH_LONG).show();
    			// 返回给上一个界面
    			returnResult();
    			ScoreSendActivity.this.finish();
    		    }
    		}
    	    });
    	}
        }
    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
    	case R.id.back_layout:
    		this.finish();
    		break;
    	case R.id.rl_score_content:
    		// Tapping anywhere in the content area focuses the box and raises the keyboard.
    		contentEdit.setFocusable(true);
    		contentEdit.setFocusableInTouchMode(true);
    		contentEdit.requestFocus();
    		AppUtils.showKeyboard(contentEdit);
    		break;
    	case R.id.tv_score_submit:
    		checkLoginAndSubmit();
    		break;
    	default:
    		break;
    	}
        }
    private void checkLoginAndSubmit() {
		// The trimmed text and the current user's id and name are checked first. The result
		// arrives through exactly one of the four callbacks below.
		AppUtils.checkContent(this,
			appContext.getUserId(), appContext.getUserName(), contentEdit
				.getText().toString().trim(),
			new AppUtils.ChatSendCallback() {

			    @Override
			    public void onNetworkError(IOException e) {
				// Toasts need a Looper on the calling thread. prepare/loop give this callback
				// thread one, and each loop is quit 5 s on, once the toast has come and gone.
				Looper.prepare();
				AppUtils.showToast(ScoreSendActivity.this,
					"网络出错啦，请重试", Toast.LENGTH_SHORT);
				new Handler().postDelayed(Looper.myLooper()::quit, 5000);
				Looper.loop();
			    }

			    @Override
			    public void onPassed(String content) {
				// A guest is sent to the login screen, and that branch does not start the loop.
				// For a logged-in user, updateScore or submitScore runs on this callback thread,
				// which is kept looping for 5 s so that a toast they raise can show.
				Looper.prepare();
				if (!AppContext.getInstance().isUserLogged()) {
				    AppUtils.startActivity(ScoreSendActivity.this,
					    LoginUI.class);
				} else {
					// 已评过分则更新，否则新提交
					if(score != 0){
						updateScore();
					    } else {
						submitScore();
					    }
				    new Handler().postDelayed(Looper.myLooper()::quit, 5000);
				    Looper.loop();
				}
			    }

			    @Override
			    public void onViolation(String content) {
				// Violation and rejection both show the same message.
				Looper.prepare();
				AppUtils.showToast(
					ScoreSendActivity.this,
					"内容涉嫌违规，发送失败", Toast.LENGTH_SHORT);
				new Handler().postDelayed(Looper.myLooper()::quit, 5000);
				Looper.loop();
			    }

			    @Override
			    public void onRejected(String content) {
				Looper.prepare();
				AppUtils.showToast(
					ScoreSendActivity.this,
					"内容涉嫌违规，发送失败", Toast.LENGTH_SHORT);
				new Handler().postDelayed(Looper.myLooper()::quit, 5000);
				Looper.loop();
			    }
			});
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
    	int after) {

    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before,
    	int count) {
    }
    @Override
    public void afterTextChanged(Editable s) {
	// The counter shows the current length out of 140 and stays at 140/140 past the limit; for
	// example, 152 characters reads 140/140. The text itself is not cut here.
	int mNumber = s.length();
	if (mNumber <= 140) {
		countText.setText(mNumber + "/140");
	    } else {
		countText.setText("140/140");
	    }

    }
}
