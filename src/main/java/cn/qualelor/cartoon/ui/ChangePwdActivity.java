/*
 * Lets the signed-in user change their password. The submit handler runs a chain of checks and
 * stops at the first that fails, showing a toast or message. The checks are: an account is
 * present, both fields are filled, both are at least six characters, the repeat matches, the new
 * password passes the format rules, the old one matches the stored password and the new one
 * differs from it. Only then does changePassword start PasswordUpdateTask. On success it saves the
 * new password, clears the session data and sends the user to the login screen.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.loader.PasswordUpdateTask;
import cn.qualelor.cartoon.umeng.SocialEventTracker;
import cn.qualelor.cartoon.umeng.SocialStatistics;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;

/**
 * 修改密码
 */
public class ChangePwdActivity extends BaseActivity {

    private View backLayoutView;

    private TextView titleText;

    private EditText oldPwdEdit;

    private EditText newPwdEdit;

    private EditText repeatPwdEdit;

    private Button submitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("ChangePwdActivity");
        setContentView(R.layout.change_password);
        activity = this;
        this.backLayoutView = findViewById(R.id.back_layout);
        this.backLayoutView.setOnClickListener(AppUtils.backClickListener(this));
        this.titleText = (TextView) findViewById(R.id.title_txt);
        this.titleText.setText(R.string.change_pwd);
        this.oldPwdEdit = (EditText) findViewById(R.id.old_password_edit);
        this.newPwdEdit = (EditText) findViewById(R.id.password_edit);
        this.repeatPwdEdit = (EditText) findViewById(R.id.repeat_password_edit);
        this.submitBtn = (Button) findViewById(R.id.submit_password_btn);
        this.submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(activity);
                String oldPwd = oldPwdEdit.getText().toString();
                String newPwd = newPwdEdit.getText().toString();
                String repeatPwd = repeatPwdEdit.getText().toString();
                AppContext appContext = AppUtils.getAppContext((Context) activity);
                String account = appContext.getUserName();
                // Checked first, so no other message appears when no one is signed in.
                if (StringUtils.isEmpty(account)) {
                    AppUtils.showToast(activity, R.string.msg_login_error);
                } else if (StringUtils.isEmpty(oldPwd)) {
                    AppUtils.showToast(activity, R.string.input_old_password);
                } else if (StringUtils.isEmpty(newPwd)) {
                    AppUtils.showToast(activity, R.string.input_new_password);
                } else if (oldPwd.length() < 6 || newPwd.length() < 6) {
                    AppUtils.showToast(activity, R.string.input_password_count);
                } else if (newPwd.compareTo(repeatPwd) != 0) {
                    AppUtils.showToast(activity, R.string.input_repeat_password);
                } else if (StringUtils.isInvalidPassword(newPwd)) {
                    AppUtils.showMessage(v.getContext(), getString(R.string.password_invalid));
                } else {
                    // This second group compares against the password kept in AppContext, so the
                    // old password is checked locally before any request is sent.
                    String password=appContext.getPassword();
                    if (!oldPwd.equals(password)){
                        AppUtils.showMessage(v.getContext(), getString(R.string.old_pwd_error));
                    }else if (newPwd.equals(password)) {
                        AppUtils.showMessage(v.getContext(), getString(R.string.pwd_same_error));
                    }else if (StringUtils.isInvalidAccount(newPwd)) {
                        AppUtils.showToast(activity, R.string.account_invalid);
                    } else {
                        int userId = appContext.getUserId();
                        changePassword(account, oldPwd, newPwd, userId);
                    }
                }

            }
        });

    }

    /**
     * 修改密码
     *
     * @param account
     *            帐号
     * @param oldPwd
     *            旧密码
     * @param newPwd
     *            新密码
     * @param userId
     *            用户id
     */
    protected void changePassword(final String account, String oldPwd,
            String newPwd, int userId) {
        PasswordUpdateTask task = new PasswordUpdateTask(this, account, oldPwd, newPwd, userId,
            new PasswordUpdateTask.PasswordUpdateListener() {

                @Override
                public void onSuccess(String account, String newPassword) {
                    AppContext appContext = AppUtils.getAppContext((Context) activity);
                    // The result is applied only if the reply's account is still the signed-in
                    // one, so a reply for a different user changes nothing here.
                    if (account.equals(appContext.getUserName())) {
                        AppUtils.showToast(appContext, R.string.change_pwd_ok);
                        // The user id is read before clearUserInfo runs, so the statistics update
                        // still gets the id of the user who changed the password.
                        int userId=appContext.getUserId();
                        appContext.setPassword(newPassword);
                        appContext.clearUserInfo();
                        SocialStatistics.updateUser(appContext,userId);
                        SocialEventTracker.reset();
                        CollectLoader.clearCache(activity);
                        Intent intent=new Intent(activity,LoginUI.class);
                        intent.putExtra("type",1);
                        // The login screen is opened with type 1 in its intent, and the final
                        // argument is passed through to AppUtils.startActivity.
                        AppUtils.startActivity(activity,LoginUI.class,intent,true);
                    }
                }

            });
        task.execute();

    }

}
