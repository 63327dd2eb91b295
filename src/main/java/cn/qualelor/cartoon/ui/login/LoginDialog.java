/*
 * Presents an account and password login form, checks that both fields are filled, then swaps the
 * ViewSwitcher to an animated loading view and runs a LoginTask subclass in the background. That
 * inner task switches back to the form and shows the close button again in onResponse and onError,
 * and adds a success toast on login. On creation the form is prefilled from the locally stored
 * user, but only when that user chose to be remembered.
 */
package cn.qualelor.cartoon.ui.login;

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
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;

public class LoginDialog extends BaseActivity {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_DONE = 2;
    private TextView loginButton;
    private AutoCompleteTextView accountEdit;
    private EditText passwordEdit;
    private CheckedTextView rememberMe;
    private TextView closeButton;
    private InputMethodManager inputMethodManager;
    private AnimationDrawable loadingAnimation;
    private View loadingView;
    private ViewSwitcher switcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("LoginDialog");
        setContentView(R.layout.login_dialog);
        // Kept so the submit handler can hide the soft keyboard.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);


        switcher = (ViewSwitcher) findViewById(R.id.logindialog_view_switcher);
        loadingView = findViewById(R.id.login_loading);

        accountEdit = (AutoCompleteTextView) findViewById(R.id.login_account);
        passwordEdit = (EditText) findViewById(R.id.login_password);
        rememberMe = (CheckedTextView) findViewById(R.id.login_checkbox_rememberMe);
        // The listener toggles the check state on each tap, and the submit handler reads isChecked
        // at that moment.
        rememberMe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rememberMe.toggle();
            }
        });

        closeButton = (TextView) findViewById(R.id.login_close_button);
        closeButton.setOnClickListener(AppUtils.createCloseListener(this));
        loginButton = (TextView) findViewById(R.id.login_btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden on every tap, even when validation then fails.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                String account = accountEdit.getText().toString();
                String passwd = passwordEdit.getText().toString();

                boolean isRememberMe = rememberMe.isChecked();
                // The account is checked first, so with both fields empty only the account message
                // is shown.
                if (StringUtils.isEmpty(account)) {
                    AppUtils.showMessage(v.getContext(), getString(R.string.msg_login_email_null));
                } else if (StringUtils.isEmpty(passwd)) {
                    AppUtils.showMessage(v.getContext(), getString(R.string.msg_login_pwd_null));
                } else {
                    // Hiding close and calling showNext here must stay paired with showPrevious
                    // and restoring close in onResponse and onError.
                    closeButton.setVisibility(View.GONE);
                    // The cast requires the loading view's background to be an AnimationDrawable.
                    // The animation is started just before showNext reveals it.
                    loadingAnimation = (AnimationDrawable) loadingView.getBackground();
                    loadingAnimation.start();
                    switcher.showNext();
                    Log.d("Login", "onClick");
                    startLogin(account, passwd, isRememberMe);
                }
            }
        });

        // Prefill happens only for a remembered user. The checkbox is set only inside the account
        // branch, so a remembered user with an empty account leaves it unchecked. selectAll lets
        // typing replace the stored account.
        UserInfo2 localUser = ((AppContext) getApplication()).buildUserBean();
        if (localUser != null) {
            boolean remember = localUser.isRememberMe();
            if (remember) {
                if (!StringUtils.isEmpty(localUser.getAccount())) {
                    accountEdit.setText(localUser.getAccount());
                    accountEdit.selectAll();
                    rememberMe.setChecked(localUser.isRememberMe());
                }
                if (!StringUtils.isEmpty(localUser.getPassword())) {
                    passwordEdit.setText(localUser.getPassword());
                }

            }
        }
    }

    private void startLogin(String account, String passwd, boolean isRememberMe) {

        // Each valid tap builds and starts a new task, which carries the values read from the form
        // at that moment.
        new LoginDialogTask(this, account, passwd, isRememberMe).start();

    }

    /**
     * 登录任务
     */
    public class LoginDialogTask extends cn.qualelor.cartoon.ui.login.LoginTask {
        public LoginDialogTask(Activity context, String account, String passwd,
                         boolean isRememberMe) {
            super(context, account, passwd, isRememberMe, 0);
        }

        @Override
        public void onLoginSuccess(UserInfo2 user) {
            // Base success handling runs before the toast is shown.
            super.onLoginSuccess(user);
            AppUtils.showToast(context, R.string.msg_login_success);
        }

        @Override
        public void onResponse(Message msg) {
            Logger.d("LoginFail", "LoginFail");
            // Returns to the form view so the user can edit and resubmit.
            switcher.showPrevious();
            closeButton.setVisibility(View.VISIBLE);
            super.onResponse(msg);

        }

        @Override
        public void onError(Message msg) {
            switcher.showPrevious();
            closeButton.setVisibility(View.VISIBLE);
            super.onError(msg);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes the activity, and the key is still passed on to the superclass.
                finish();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
