/*
 * Runs a form for either registering a new account or setting an account on the current login,
 * depending on the mode passed in the starting intent. onCreate reads registFrom once, and that
 * mode decides the title, the progress message, which fields are shown and which request the
 * submit button sends. A submit tap checks the input in a fixed order and stops at the first
 * failure with a toast. On success it stores the trimmed password, shows the progress dialog and
 * disables the button, then calls submitRegister or submitSetAccount. Each request's onFinish
 * callback re-enables the button and dismisses the dialog. Third-party logins skip the agreement
 * and password checks and send an empty password.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.loader.CommonUtil;
import cn.qualelor.cartoon.loader.RegisterRequest;
import cn.qualelor.cartoon.loader.SetAccountRequest;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.ScoreInfo;
import cn.qualelor.cartoon.model.UserInfo;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.LoadingDialog2;

public class RegistUI extends BaseActivity {
	
	private ClearAutoCompleteTextView accountEdit;
	private EditText passwordEdit, repeatPasswordEdit, inviteEdit;
	private Button submitButton;
	/**
	 * The password that last passed validation, trimmed, or "" for third-party logins; this value
	 * is what gets passed to the request.
	 */
	private String password;
	private View backLayout;
	private LoadingDialog2 progressDialog;
	private CheckedTextView agreeCheckbox;
	private TextView agreeLinkText;
	private View protocalLayout;

	
	/**
	 * Values carried in the starting intent under REGIST_FROM_KEY.
	 */
	public static final int FROM_REGIST = 0;
	public static final int FROM_SET_ACCOUNT = 1;
	public static final String REGIST_FROM_KEY = "regist_from";
	/**
	 * Either FROM_REGIST or FROM_SET_ACCOUNT; it is fixed for the life of the activity.
	 */
	private int registFrom;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("RegistUI");
		setContentView(R.layout.regist);
		
		// An intent without the extra is treated as plain registration.
		registFrom = getIntent().getIntExtra(REGIST_FROM_KEY, FROM_REGIST);
		
		TextView titleText = (TextView) findViewById(R.id.title_txt);
		
		progressDialog = new LoadingDialog2(this, true);
		
		backLayout = findViewById(R.id.back_layout);
		// In set-account mode back just closes this screen; in registration mode it switches to
		// LoginUI instead.
		backLayout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(registFrom == FROM_SET_ACCOUNT){
					finish();
				}
				else{
					AppUtils.switchActivity(RegistUI.this, LoginUI.class, true);
				}
			}
		});
		accountEdit = (ClearAutoCompleteTextView) findViewById(R.id.login_account); 
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		repeatPasswordEdit = (EditText) findViewById(R.id.repeat_password_edit);
		agreeCheckbox = (CheckedTextView) findViewById(R.id.agree_checkbox);
		// A CheckedTextView does not change its checked state when clicked, so the listener
		// toggles it; the submit handler reads the result through isChecked().
		agreeCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				agreeCheckbox.toggle();
			}
		});
		agreeLinkText = (TextView) findViewById(R.id.agree_xieyi_linkText);
		String agreeText = getResources().getString(R.string.qualelor_compact_hint);
		
		int linkTextColor = getResources().getColor(R.color.autochange_txt_color_hover);
		agreeLinkText.setText(agreeText);
		agreeLinkText.setTextColor(linkTextColor);
		
		agreeLinkText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegistUI.this, AgreementWebActivity.class);
				intent.putExtra("url", ApiUrls2.AGREEMENT_URL);
				AppUtils.startActivityWithIntent(RegistUI.this, AdvertiseWebActivity.class, intent);
			}
		});
		
		inviteEdit = (EditText) findViewById(R.id.invite_edit);
		submitButton = (Button) findViewById(R.id.submit_password_btn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.hideSoftInput(activity);
				
				String account = accountEdit.getText().toString();
				final View view = v;
				String password = passwordEdit.getText().toString();
				final RegistUI act = RegistUI.this;
				
				// accounts without a password skip the agreement and password checks
				boolean passOff = AppUtils.getAppContext(activity).isThirdPartyLogin();
				// The checks run in order: agreement (unless third-party), empty account, invalid
				// characters, email format. The first one that fails shows a toast and nothing is
				// sent.
				if(!passOff && !agreeCheckbox.isChecked()){
					AppUtils.showToastText(act, getString(R.string.check_agree));
				}
				else if (StringUtils.isEmpty(account)) {
					AppUtils.showToastText(act, getString(R.string.sinalogin_check_email));
				} else if(StringUtils.hasInvalidChars(account)) {
					AppUtils.showToastText(view.getContext(), getString(R.string.account_invalid));					
				} else if (!StringUtils.isEmail(account)) {
					AppUtils.showToastText(view.getContext(), getString(R.string.msg_login_email_error));
				} else {
					// All password rules apply only to non-third-party accounts, and so does the
					// 6-character account minimum. Each failed rule returns before the dialog is
					// shown.
					if(!passOff){
						if (StringUtils.isEmpty(password)) {
							AppUtils.showToast(RegistUI.this, R.string.input_password);
							return;
						}
						String repeat = repeatPasswordEdit.getText().toString();
						if (StringUtils.isEmpty(repeat)) {
							AppUtils.showToast(RegistUI.this, R.string.input_repeat_password);
							return;
						}
						// The lengths are measured before trimming. For example, the password "
						// abcd" has 6 characters and passes here, but it is stored as "abcd".
						if (account.length() < 6) {
							AppUtils.showToast(RegistUI.this, R.string.input_account_count);
							return;
						}
						if (password.length() < 6) {
							AppUtils.showToast(RegistUI.this, R.string.input_password_count);
							return;
						}
						// This requires an exact, untrimmed match, so "abc123 " and "abc123" are
						// rejected as different.
						if (password.compareTo(repeat)!=0) {
							AppUtils.showToast(RegistUI.this, R.string.input_repeat_password);
							return;
						}
						if(StringUtils.hasInvalidChars(password)){
							AppUtils.showToastText(view.getContext(), getString(R.string.password_invalid));
							return;
						}
						else if(StringUtils.hasUnsupportedChars(password)){
							AppUtils.showToastText(view.getContext(), getString(R.string.password_invalid));
							return;
						}
						
						RegistUI.this.password = new String(password);
						RegistUI.this.password = RegistUI.this.password.trim();
					}
					else {
						RegistUI.this.password = "";
					}
					
					// The account is trimmed only after validation, so surrounding spaces count
					// toward the 6-character check above.
					account = account.trim();
					// The dialog and the disabled button prevent a second submission until the
					// request's onFinish runs.
					progressDialog.show();
					submitButton.setEnabled(false);
					if(registFrom == FROM_SET_ACCOUNT){
						submitSetAccount(account, RegistUI.this.password);
					}
					else{
						// Only registration sends an invite code; the invite field is hidden in
						// set-account mode.
						String inviteCode = inviteEdit.getText().toString();
						submitRegister(account, RegistUI.this.password, inviteCode);
					}
				}
			}
		});
		protocalLayout = findViewById(R.id.protocal_layout);
		
		// For third-party logins, hiding the password fields and the agreement keeps the screen
		// consistent with the submit handler, which skips those checks.
		if(registFrom == FROM_SET_ACCOUNT){
			progressDialog.setMessage(R.string.setting);
			titleText.setText(R.string.set_account);
			inviteEdit.setVisibility(View.GONE);
			submitButton.setText(R.string.confirm);
			if(AppUtils.getAppContext(this).isThirdPartyLogin()){
				passwordEdit.setVisibility(View.GONE);
				repeatPasswordEdit.setVisibility(View.GONE);
				protocalLayout.setVisibility(View.GONE);
			}
		}
		else{
			progressDialog.setMessage(R.string.registing);
			titleText.setText(R.string.regist);
		}
		
	}

	/**
	 * Sends the registration through RegisterRequest. Of its callbacks, only onFinish has a body
	 * here, and it restores the button and the dialog state.
	 */
	private void submitRegister(final String account, String password, final String inviteCode) {
		new RegisterRequest(this, account, password, inviteCode, new RegisterRequest.RegistCallback() {
			
			@Override
			public void onFinish() {
				submitButton.setEnabled(true);
				progressDialog.dismiss();
			}

			@Override
			public void onRegistered(String username, String password,
					boolean succeed, ScoreInfo scoreInfo) {
				
			}

			@Override
			public void onError(String account, String password) {
				
			}
		}).execute();
	}
	/**
	 * Only runs when a user is logged in, and sends that user's uid along with the new account and
	 * password.
	 */
	private void submitSetAccount(final String account, String password){
		final AppContext appContext = AppUtils.getAppContext(this);
		if(appContext.isLogin()){
			int uid = appContext.getLoginUid();
			new SetAccountRequest(this, account, password, uid, new SetAccountRequest.SetAccountCallback() {
				
				@Override
				public void onSuccess(String nickName, String iconUrl, int prefer) {
					// On success the cached UserInfo takes the returned nickname. The icon URL is
					// replaced only when the returned one is non-empty. The account state is then
					// saved as "1" and the screen closes.
					UserInfo user = appContext.getUserInfo();
					user.setNickName(nickName);
					if(!iconUrl.isEmpty()){
						user.setIconUrl(iconUrl);
					}
					appContext.setUserInfo(user);
					CommonUtil.saveAccountState(activity, "1");					
					AppUtils.showToast(activity, R.string.set_ok);	
					finish();
				}
				
				@Override
				public void onError(String nickName, String iconUrl) {
					
				}
				
				@Override
				public void onFinish() {
					submitButton.setEnabled(true);
					progressDialog.dismiss();
				}
			}).execute();
		}
	}
	/**
	 * The hardware back key always just finishes the activity, even in registration mode where the
	 * on-screen back opens LoginUI.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
