/*
 * Provides a feedback form made of advice text plus an optional contact whose type (QQ, phone or
 * email) is picked with three radio buttons. contactType is shared between onCheckedChanged, which
 * sets it, and the report button handler, which validates the contact by it and sends it with
 * ReportAdviceRequest. Submission is throttled by MIN_CLICK_INTERVAL and requires a login. A red
 * point is shown when AdviceListRequest reports red == 1; it is fetched in onCreate and again on
 * every onResume.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.loader.AdviceListRequest;
import cn.qualelor.cartoon.loader.ReportAdviceRequest;
import cn.qualelor.cartoon.model.AdviceSummary;
import cn.qualelor.cartoon.model.ResultInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;

import java.util.Calendar;
import java.util.List;

public class ReportActivity extends BaseActivity implements
CompoundButton.OnCheckedChangeListener{

	private View reportBack;
	private EditText adviceEdit;
	private EditText contactEdit;
	private Button reportButton;
	private RadioButton qqRadio;
	private AppContext appContext;
	private ImageView redPoint;

	
	/**
	 * Minimum gap in milliseconds between two accepted taps on the report button.
	 */
	public static final int MIN_CLICK_INTERVAL=1000;
	
	/**
	 * Contact type values sent with the advice; anything other than TEL or EMAIL is validated as
	 * QQ.
	 */
	static String QQ = "qq";
	static String TEL = "tel";
	static String EMAIL = "email";
	
	/**
	 * Starts as QQ. After a successful report, qqRadio is checked again, and onCheckedChanged sets
	 * this field back to QQ.
	 */
	private String contactType = QQ;
	
	/**
	 * Time of the last accepted tap; starting at 0 lets the first tap through.
	 */
	private long lastReportTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("ReportActivity");
		setContentView(R.layout.report);
		reportBack = findViewById(R.id.report_back);
		redPoint = (ImageView) findViewById(R.id.red_point);
		adviceEdit = (EditText) findViewById(R.id.write_advice_content);
		reportButton = (Button) findViewById(R.id.report_btn);
		contactEdit = (EditText) findViewById(R.id.write_lianxifangshi);
		qqRadio = (RadioButton) findViewById(R.id.report_btn_qq);
		// All three radio buttons report to this activity's onCheckedChanged.
		qqRadio.setOnCheckedChangeListener(this);
		
		RadioButton telRadio = (RadioButton) findViewById(R.id.report_btn_phone);
		telRadio.setOnCheckedChangeListener(this);
		
		RadioButton emailRadio = (RadioButton) findViewById(R.id.report_btn_email);
		emailRadio.setOnCheckedChangeListener(this);
		
		Button list = (Button) findViewById(R.id.list_btn);
		list.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.startActivity(ReportActivity.this, AdviceListActivity.class);
			}
		});
				
		// bindListeners runs after the view fields are assigned, because it attaches listeners to
		// them.
		bindListeners();
		
		appContext = AppUtils.getAppContext(this);
		loadRedPoint(appContext.getLoginUid(), 0, 0, 0, true);
	}
	
	public void onDataChanged() {
		
	}

	public void bindListeners() {
		reportBack.setOnClickListener(AppUtils.backClickListener(this));
		reportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				long currentTime = cal.getTimeInMillis();

				// ignore repeated taps within the interval
				if(currentTime - lastReportTime > MIN_CLICK_INTERVAL){
					lastReportTime = currentTime;
					if(appContext.isLogin()){						
						String content = adviceEdit.getText().toString();
						if(StringUtils.isEmpty(content)){
							AppUtils.showToastText(appContext, getString(R.string.CONTENT_IS_NULL));
						}
						else {
							String contactWay = contactEdit.getText().toString();
							
							// An empty contact skips validation and is sent as is.
							if(!contactWay.isEmpty()){
								if(contactType.equals(TEL)){
									if(!StringUtils.isMobile(contactWay)){
										AppUtils.showToastText(v.getContext(), getString(R.string.msg_login_mobile_error));
										return;
									}
								}
								else if(contactType.equals(EMAIL)){
									if(!StringUtils.isEmail(contactWay)){
										AppUtils.showToastText(v.getContext(), getString(R.string.msg_login_email_error));
										return;
									}
								}
								else {
									if(!StringUtils.isQQ(contactWay)){
										AppUtils.showToastText(v.getContext(), getString(R.string.msg_login_qq_error));
										return;
									}
								}
							}
							
							int userid = appContext.getLoginUid();
							ReportAdviceRequest advice = new ReportAdviceRequest(appContext, userid, content, 
									contactType, contactWay, new ReportAdviceRequest.ReportCallback() {
								
								@Override
								public void onSuccess(ResultInfo result) {
									// The form is reset only on success; on failure the text stays
									// so the user can retry.
									adviceEdit.setText("");
									contactEdit.setText("");
									qqRadio.setChecked(true);
									
									AppUtils.hideSoftInput(ReportActivity.this);
									
									AppUtils.showToast(appContext, R.string.advice_report_success);
								}
								
								@Override
								public void onFailure() {
									AppUtils.showToast(appContext, R.string.advice_report_failed);									
								}
							});
							advice.execute();							
						}
					}
					else {
						AppUtils.showToast(appContext, R.string.nologintxt);
					}
				}
			}
		});
	
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button is acted on; uncheck events and unknown ids leave
		// contactType unchanged.
		if(isChecked){
			switch(buttonView.getId()){
			case R.id.report_btn_qq :
				contactType = QQ;
				break;
				
			case R.id.report_btn_phone :
				contactType = TEL;
				break;
				
			case R.id.report_btn_email :
				contactType = EMAIL;
				break;
				
			default :
				break;
			}
		}
	}
	
	/**
	 * Does nothing for logged-out users. Of the loaded data, only the red flag is used, to show or
	 * hide redPoint; the advice list is ignored.
	 */
	protected void loadRedPoint(int uid, int catId, int cosId, int geo,
			boolean refresh) {
		if(appContext.isLogin()){
			AppContext appContext = AppUtils.getAppContext(this);
			AdviceListRequest getCartoonList = new AdviceListRequest(appContext, uid, catId, cosId, geo, 
					refresh, new AdviceListRequest.AdviceListCallback() {				
				@Override
				public void onLoaded(int uid, int catId, int cosId, int red, List<AdviceSummary> adviceList, boolean refresh) {				
					if(red == 1){
						redPoint.setVisibility(View.VISIBLE);
					}
					else{
						redPoint.setVisibility(View.GONE);
					}
				}
				
				@Override
				public void onComplete(boolean switchable) {
				}
				
				@Override
				public void onFailure() {
				}				
			});
			getCartoonList.execute();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-fetching on every resume updates the red point after returning from another screen
		// such as AdviceListActivity.
		loadRedPoint(appContext.getLoginUid(), 0, 0, 0, true);
	}
}
