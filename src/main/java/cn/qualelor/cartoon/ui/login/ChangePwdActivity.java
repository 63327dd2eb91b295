/*
 * Lets a logged-in user change their password. The submit handler checks the three inputs against
 * each other and against the account and password held in AppContext. Only when every check passes
 * does requestChangePwd run. That method picks the plain or third-party variant from the stored
 * platform info, encrypts the old and new passwords with CryptoUtils2 and posts them to the
 * change-password URL. A zero error code from ResponseParser leads to onChangePwdSuccess, which
 * stores the new password, clears the session and sends the user to LoginUI.
 */
package cn.qualelor.cartoon.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.ThirdPartyLoginRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.umeng.UmengAccountHelper;
import cn.qualelor.cartoon.umeng.UmengPageStats;
import cn.qualelor.cartoon.util2.ResponseParser;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.Map;

import okhttp3.Call;

public class ChangePwdActivity extends BaseActivity {

    private View backLayout;
    private TextView titleText;

    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText repeatPwdEdit;
    private Button submitButton;

    /**
     * Set to true by requestChangePwd when the stored platform info is valid. This class has no
     * assignment back to false, so once it is set, later submissions from this screen keep taking
     * the platform branch.
     */
    protected boolean thirdPartyLogin;
    /**
     * Both platform values are trimmed copies from the platform info map and are sent as the
     * platform and uid parameters.
     */
    private String platformFrom;
    private String platformUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("ChangePwdActivity");
        setContentView(R.layout.change_password);
        // mThis serves as the context inside the click listener and onChangePwdSuccess, so it has
        // to be set before any click can arrive.
        mThis = this;

        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(AppUtils.getBackClickListener(this));

        titleText = (TextView) findViewById(R.id.title_txt);
        titleText.setText(R.string.change_pwd);

        oldPwdEdit = (EditText) findViewById(R.id.old_password_edit);
        newPwdEdit = (EditText) findViewById(R.id.password_edit);
        repeatPwdEdit = (EditText) findViewById(R.id.repeat_password_edit);

        submitButton = (Button) findViewById(R.id.submit_password_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before any check, so it closes even when a check below
                // rejects the input.
                AppUtils.hideKeyboard(mThis);
                String oldPassword = oldPwdEdit.getText().toString();
                String newPassword = newPwdEdit.getText().toString();
                String repeatPassword = repeatPwdEdit.getText().toString();

                AppContext ac = AppUtils.getAppContext(mThis);
                String userAccount = ac.getUserAccount();

                // Checks run in a fixed order, and the first failure shows its message and
                // returns, so nothing is sent to the server unless every check passes.
                if (StringUtils.isEmpty(userAccount)) {
                    AppUtils.showToast(mThis, R.string.msg_login_error);
                    return;
                }

                if (StringUtils.isEmpty(oldPassword)) {
                    AppUtils.showToast(mThis, R.string.input_old_password);
                    return;
                }

                if (StringUtils.isEmpty(newPassword)) {
                    AppUtils.showToast(mThis, R.string.input_new_password);
                    return;
                }

                // Both passwords need at least six characters: an old password of "12345" is
                // rejected here even if the new one is long enough.
                if (oldPassword.length() < 6 || newPassword.length() < 6) {
                    AppUtils.showToast(mThis, R.string.input_password_count);
                    return;
                }

                // compareTo returns zero only for identical strings, so an empty or differing
                // repeat entry stops here.
                if (newPassword.compareTo(repeatPassword) != 0) {
                    AppUtils.showToast(mThis, R.string.input_repeat_password);
                    return;
                }

                if (StringUtils.isInvalidPassword(newPassword)) {
                    AppUtils.showMessage(v.getContext(),
                            getString(R.string.password_invalid));
                    return;
                }

                // The old password is compared with the copy held in AppContext, so a wrong old
                // password is caught locally without a request.
                String currentPwd = ac.getUserPwd();

                if (!oldPassword.equals(currentPwd)) {
                    AppUtils.showMessage(v.getContext(),
                            getString(R.string.old_pwd_error));
                    return;
                }

                if (newPassword.equals(currentPwd)) {
                    AppUtils.showMessage(v.getContext(),
                            getString(R.string.pwd_same_error));
                    return;
                }

                // The new password also goes through the account-character check and is rejected
                // when that check flags it.
                if (StringUtils.isInvalidAccount(newPassword)) {
                    AppUtils.showToast(mThis, R.string.account_invalid);
                    return;
                }
                int userId = ac.getUserId();
                requestChangePwd(userAccount, oldPassword, newPassword, userId);

            }

        });

    }

    protected void requestChangePwd(String userAccount, String oldPassword,
                                    String newPassword, int userId) {

        Map<String, String> platformInfo = ThirdPartyLoginRequest
                .getPlatformInfo(this);
        // Platform info is only read into the fields when isValid accepts the map.
        if (ThirdPartyLoginRequest.isValid(platformInfo)) {
            thirdPartyLogin = true;
            platformFrom = platformInfo.get("platform_from").trim();
            platformUid = platformInfo.get("platform_uid").trim();
        }

        // Only the values handed to encrypt are trimmed; newPassword goes on as typed and is the
        // value onChangePwdSuccess later stores.
        String trimmedOldPwd = oldPassword.trim();
        String trimmedNewPwd = newPassword.trim();

        String cryOldPwd = CryptoUtils2.encrypt(trimmedOldPwd);
        String cryNewPwd = CryptoUtils2.encrypt(trimmedNewPwd);
        // Both branches post to the same URL with the same signature key; the platform branch adds
        // the platform and uid parameters.
        if (thirdPartyLogin) {
            postChangePwdWithPlatform(userAccount, newPassword, cryOldPwd,
                    cryNewPwd, userId, platformFrom, platformUid);
        } else {
            postChangePwd(userAccount, newPassword, cryOldPwd, cryNewPwd, userId);
        }

    }

    private void postChangePwd(final String userAccount,
                               final String newPassword,
                               String cryOldPwd, String cryNewPwd, int userId) {

        // The request is signed with the change_pwd key and carries the encrypted old and new
        // passwords plus the numeric user id as text.
        HttpClient.post()
                .url(ApiUrls.CHANGE_PWD)
                .addParam("pwd", cryOldPwd)
                .addParam("new_pwd", cryNewPwd)
                .addParam("userid", String.valueOf(userId)).sign(true, "change_pwd").build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResult((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (!NetworkUtils.isNetworkAvailable(ChangePwdActivity.this)) {
                        }
                        // Any transport failure shows the exception text to the user, and the
                        // stored password is left unchanged.
                        AppUtils.showMessage(ChangePwdActivity.this, e.toString());
                    }

                    public void handleResult(final String response_text, int id) {
                        // Only an error code of zero continues to onChangePwdSuccess; any other
                        // code ends the handling in this class.
                        if (ResponseParser.parseErrorCode(response_text,
                                ChangePwdActivity.this) == 0) {
                            onChangePwdSuccess(userAccount, newPassword);
                        }
                    }

                });
    }

    private void postChangePwdWithPlatform(final String userAccount,
                                           final String newPassword, String cryOldPwd, String cryNewPwd,
                                           int userId, final String platformFrom, final String platformUid) {
        // Same request as postChangePwd, with two extra parameters taken from the trimmed platform
        // info.
        HttpClient.post()
                .url(ApiUrls.CHANGE_PWD)
                .addParam("pwd", cryOldPwd)
                .addParam("new_pwd", cryNewPwd)
                .addParam("userid", String.valueOf(userId))
                .addParam("platform", platformFrom)
                .addParam("uid", platformUid).sign(true, "change_pwd").build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResult((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (!NetworkUtils.isNetworkAvailable(ChangePwdActivity.this)) {
                        }
                        AppUtils.showMessage(ChangePwdActivity.this, e.toString());
                    }

                    public void handleResult(final String response_text, int id) {
                        if (ResponseParser.parseErrorCode(response_text,
                                ChangePwdActivity.this) == 0) {
                            onChangePwdSuccess(userAccount, newPassword);
                        }
                    }

                });

    }

    /**
     * Runs only if the account that sent the request is still the account in AppContext when the
     * response arrives. The steps are: toast, read uid, store the new password, clear user data,
     * sign off with uid, reset page stats, sync collections, then open LoginUI with type 1.
     */
    private void onChangePwdSuccess(final String userAccount, final String newPassword) {
        final AppContext ac = AppUtils.getAppContext(mThis);
        if (userAccount.equals(ac.getUserAccount())) {
            AppUtils.showToast(ac, R.string.change_pwd_ok);
            // uid is read before clearUserData runs and is the value later handed to signOff.
            int uid = ac.getUserId();
            ac.updateUserPassword(newPassword);
            ac.clearUserData();
            UmengAccountHelper.signOff(ac, uid);
            UmengPageStats.reset();
            CollectManager.syncCollects(mThis);

            Intent i = new Intent(mThis, LoginUI.class);
            i.putExtra("type", 1);
            AppUtils.openActivity(mThis, LoginUI.class, i, true);
        }
    }

}
