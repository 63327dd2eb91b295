/*
 * Login form. It is pre-filled from the stored UserInfo when remember-me was set, and it swaps to
 * a loading view while a LoginTask runs. Login fails or errors switch the form back and show the
 * close button again, and success shows a toast. The loading swap on click and the switch back in
 * LoginTask must stay paired.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.model.UserInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;

public class LoginDialog extends BaseActivity {
	public static final int LOGIN_STATE_IDLE = 0;
	public static final int LOGIN_STATE_LOADING = 1;
	public static final int LOGIN_STATE_FAILED = 2;
	
	private ViewSwitcher viewSwitcher; 
	private TextView closeButton;
	private TextView loginButton;
	private AutoCompleteTextView accountInput;
	private EditText passwordInput;
	private AnimationDrawable loadingAnimation;
	private View loadingView;
	private CheckedTextView rememberMeCheck;
	
	private InputMethodManager inputMethodManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("LoginDialog");
		setContentView(R.layout.login_dialog);
		inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		viewSwitcher = (ViewSwitcher) findViewById(R.id.logindialog_view_switcher);
		loadingView = findViewById(R.id.login_loading);
		accountInput = (AutoCompleteTextView) findViewById(R.id.login_account);
		passwordInput = (EditText) findViewById(R.id.login_password);
		
		rememberMeCheck = (CheckedTextView) findViewById(R.id.login_checkbox_rememberMe);
		// The click handler flips the check state so each tap toggles it.
		rememberMeCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rememberMeCheck.toggle();
			}
		});
		
		closeButton =(TextView) findViewById(R.id.login_close_button);
		closeButton.setOnClickListener(AppUtils.getBackClickListener(this));
		
		loginButton = (TextView) findViewById(R.id.login_btn_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before validating, so it also closes when a field is
				// empty.
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				String email = accountInput.getText().toString();
				String pwd = passwordInput.getText().toString();
				boolean remember = rememberMeCheck.isChecked();
				
				if(StringUtils.isEmpty(email)) {
					AppUtils.showMessage(v.getContext(), getString(R.string.msg_login_email_null));
				} else if (StringUtils.isEmpty(pwd)) {
					AppUtils.showMessage(v.getContext(), getString(R.string.msg_login_pwd_null));
				} else {
					// Hidden while the request runs and shown again only in onFailure and onError.
					closeButton.setVisibility(View.GONE);
					// The loading view's background must be an AnimationDrawable, or this cast
					// throws.
					loadingAnimation = (AnimationDrawable) loadingView.getBackground();
					loadingAnimation.start();
					// Moves to the loading child; onFailure and onError call showPrevious to
					// return to the form, and a successful login never switches back.
					viewSwitcher.showNext();
					Log.d("Login", "onClick");
					startLogin(email, pwd, remember);
				}
			}
		});
		
		// Pre-fills only when a stored user has remember-me set.
		UserInfo info = ((AppContext) getApplication()).getUserInfo();
		if(info != null && info.isRememberMe()) {	
			// The remember-me box is ticked only when a saved account exists, while a saved
			// password is filled in regardless.
			if(!StringUtils.isEmpty(info.getAccount())) {
				accountInput.setText(info.getAccount());
				accountInput.selectAll();
				rememberMeCheck.setChecked(info.isRememberMe());
			}
			if(!StringUtils.isEmpty(info.getPassword())) {
				passwordInput.setText(info.getPassword());
			}
		}
	}

	private void startLogin(String email, String pwd, boolean remember) {
		LoginTask task = new LoginTask(LoginDialog.this, email, pwd, remember);
		task.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and is still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public class LoginTask extends BaseLoginCallback {

		public LoginTask(Activity sender, String email, String pwd,
				boolean remember) {
			super(sender, email, pwd, remember, 0);
		}
		
		@Override
		public void onLoginSuccess(UserInfo result) {
			super.onLoginSuccess(result);
			AppUtils.showToast(activity, R.string.msg_login_success);
		}

		@Override
		public void onFailure(Message result) {
			// The form is restored before super runs, so it is back in view whatever the base
			// class does with the failure.
			Log.d("LoginFail", "LoginFail");
			viewSwitcher.showPrevious();
			closeButton.setVisibility(View.VISIBLE);
			super.onFailure(result);
		}

		@Override
		public void onError(Message result) {
			viewSwitcher.showPrevious();
			closeButton.setVisibility(View.VISIBLE);
			super.onError(result);
		}
	}
}
