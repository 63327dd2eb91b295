/*
 * Lets a signed-in user submit feedback text with an optional contact, and shows a red dot driven
 * by the user's feedback list. The submit handler ignores taps that come within MIN_CLICK_INTERVAL
 * of the last accepted one. It then checks login and content, validates the contact against the
 * type chosen with three radio buttons, and sends a PostFeedbackRequest. onCheckedChanged keeps
 * contactType in step with the checked button. loadReportList runs in onCreate and again in each
 * onResume, and its callback shows redPoint when the reply's type is 1.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.AdviceBean;
import cn.qualelor.cartoon.api2.ReportSubmitInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.CommentListRequest;
import cn.qualelor.cartoon.request.PostFeedbackRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import java.util.Calendar;
import java.util.List;

public class ReportActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	private View backView;
	private Button submitButton;
	private EditText contentEdit;
	private EditText contactEdit;
	private AppContext appContext;
	private RadioButton qqRadio;
	private ImageView redPoint;
	/**
	 * Minimum gap in milliseconds between two accepted submit taps.
	 */
	public static final int MIN_CLICK_INTERVAL = 1000;
	/**
	 * Values sent as the contact type; contactType always holds one of these three.
	 */
	static String TYPE_QQ = "qq";
	static String TYPE_PHONE = "tel";
	static String TYPE_EMAIL = "email";
	
	/**
	 * Starts as QQ, matching the radio button that is re-checked after a successful submit.
	 */
	private String contactType = TYPE_QQ;
	//前一次点击之际,用于区分快速点击
	private long lastClickTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("ReportActivity");
		setContentView(R.layout.report);
		
		backView = findViewById(R.id.report_back);
		redPoint = (ImageView) findViewById(R.id.red_point);
		contentEdit = (EditText) findViewById(R.id.write_advice_content);
		submitButton = (Button) findViewById(R.id.report_btn);
		contactEdit = (EditText) findViewById(R.id.write_lianxifangshi);
		qqRadio = (RadioButton) findViewById(R.id.report_btn_qq);
		qqRadio.setOnCheckedChangeListener(this);
		RadioButton tb = (RadioButton) findViewById(R.id.report_btn_phone);
		tb.setOnCheckedChangeListener(this);
		tb = (RadioButton) findViewById(R.id.report_btn_email);
		tb.setOnCheckedChangeListener(this);
		
		// Opens the list of earlier feedback.
		Button listButton = (Button) findViewById(R.id.list_btn);
		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openActivity(ReportActivity.this, AdviceListActivity.class);
			}
		});
		bindListeners();
		appContext = AppUtils.getAppContext(ReportActivity.this);
		
		// onResume calls this again right after onCreate, and again each time the screen returns.
		loadReportList(appContext.getUserId(), 0, 0, 0, true);
	}
	
	public void resetForm() {
		
	}
	
	public void bindListeners() {
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.finishActivity(ReportActivity.this);
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentTime = Calendar.getInstance().getTimeInMillis();
				// For example, taps at 5000 ms and 5800 ms keep only the first, and a tap at 6001
				// ms is accepted. lastClickTime is set before the other checks, so a rejected
				// submission still starts the interval.
				if (currentTime - lastClickTime > MIN_CLICK_INTERVAL) {
					lastClickTime = currentTime;
					if (appContext.isUserLogged()) {
						final String content = contentEdit.getText().toString();
						if (StringUtils.isEmpty(content)) {
							AppUtils.showToast(appContext, getString(R.string.CONTENT_IS_NULL));
						} else {
							boolean validateContact = true;
							String contact = contactEdit.getText().toString();
							// An empty contact skips validation. Otherwise phone numbers pass
							// unchecked, email must pass isEmail, and any other type is checked as
							// a QQ number.
							if (!contact.isEmpty()) { //不是必填项
								if (!contactType.equals(TYPE_PHONE)) {
									if (contactType.equals(TYPE_EMAIL)) {
										if (!StringUtils.isEmail(contact)) {
											validateContact = false;
											AppUtils.showToast(v.getContext(), getString(R.string.msg_login_email_error));
										}
									} else if (!StringUtils.isQq(contact)) {
										validateContact = false;
										AppUtils.showToast(v.getContext(), getString(R.string.msg_login_qq_error));
									}
								}
							}
							if (validateContact) {
								int userId = appContext.getUserId();
								// The callback only updates the form and shows a result toast;
								// failure leaves the typed text in place.
								PostFeedbackRequest request = new PostFeedbackRequest(appContext, userId, content, contactType, contact, new PostFeedbackRequest.PostFeedbackCallback() {
	
									@Override
									public void onSuccess(ReportSubmitInfo result) {
										contentEdit.setText("");
										contactEdit.setText("");
										// Re-checking the QQ button also resets contactType to QQ
										// through onCheckedChanged.
										qqRadio.setChecked(true);
										//隐藏软键盘
										AppUtils.dismissKeyboard(ReportActivity.this);
										AppUtils.showToast(appContext, R.string.advice_report_success);
									}

									@Override
									public void onFailure() {
										AppUtils.showToast(appContext, R.string.advice_report_failed);
									}
								});
								request.start();
							}
						}
					} else {
						// When no user is logged in, only a toast is shown and nothing is sent.
						AppUtils.showToast(appContext, R.string.nologintxt);
					}
				}
			}
		});
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button is acted on; the unchecked event from the previous button
		// is ignored.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.report_btn_qq:
				contactType = TYPE_QQ;
				break;
			case R.id.report_btn_phone:
				contactType = TYPE_PHONE;
				break;
			case R.id.report_btn_email:
				contactType = TYPE_EMAIL;
				break;
			}
		}
	}
	
	protected void loadReportList(int userID, final int bookId, final int start, final int status, final boolean firstTime) {
		// Logged-out users get no request, so the red dot keeps its current visibility.
		if (appContext.isUserLogged()) {
			final AppContext ctx = AppUtils.getAppContext(this);
			CommentListRequest request = new CommentListRequest(ctx, userID, bookId, start, status, firstTime, new CommentListRequest.CommentListCallback() {
				
				@Override
				public void onSuccess(int userId, int targetId, int start, int type, List<AdviceBean> items, boolean refresh) {
					// Type 1 in the reply shows the red dot; any other value hides it.
					if (type == 1) {
						redPoint.setVisibility(View.VISIBLE);
					} else {
						redPoint.setVisibility(View.GONE);
					}
				}
				
				@Override
				public void onStart() {
					
				}

				@Override
				public void onFailure(boolean refresh) {
				}
			});
			request.start();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadReportList(appContext.getUserId(), 0, 0, 0, true);
	}

}
