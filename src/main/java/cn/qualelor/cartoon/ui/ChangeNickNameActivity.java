/*
 * Lets the signed-in user change their nickname. A click on submit hides the keyboard and returns
 * early while a request is pending or the network is down. It then checks the name for emptiness,
 * then validity, then length, showing a message on the first failure. A name that passes shows the
 * loading dialog, sets submitting and goes to the presenter. submitNickName runs
 * NickNameUpdateTask with the stored account, token and user id. Success stores the nickname and
 * closes the screen, while failure hides the dialog and clears submitting so the user can retry.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.loader.NickNameUpdateTask;
import cn.qualelor.cartoon.presenter.NickNamePresenter;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.LoadingDialog2;

/**
 * <p>Description: 修改昵称</p>
 */
public class ChangeNickNameActivity extends BaseActivity implements NickNamePresenter.NickNameView {

    protected NickNamePresenter presenter;

    protected LoadingDialog2 loadingDialog;

    protected EditText nameEdit;

    protected Button submitBtn;

    /**
     * Set when a request starts and cleared only by the failure callbacks; while it is true,
     * further submit clicks do nothing.
     */
    protected boolean submitting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("ChangeNickNameActivity");
        activity = this;
        setContentView(R.layout.change_nick);
        presenter=new NickNamePresenter(this);
        // The presenter is built with this activity and also has it attached as its view; submit
        // clicks reach it through submitNickName.
        presenter.attachView(this);
        loadingDialog=new LoadingDialog2(this,true);
        //返回
        findViewById(R.id.back_layout).setOnClickListener(
                AppUtils.backClickListener(this));
        ((TextView)findViewById(R.id.title_txt)).setText(R.string.change_nickname);
        nameEdit = (EditText) findViewById(R.id.input_name);
        submitBtn = (Button) findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(activity);
                if (submitting
                 || !AppUtils.isNetworkAvailable(activity)) {
                    return;
                }
                String name = nameEdit.getText().toString();
                String oldName = AppUtils.getAppContext((Context) activity).getUserName();
                    if (StringUtils.isEmpty(name)) {
                        AppUtils.showToast(activity, R.string.nick_name_empty);
                    }else if(StringUtils.isInvalidNickName(name)){
                        AppUtils.showMessage(v.getContext(), getString(R.string.nick_name_invalid));
                    }else if (name.length()>8){
                        AppUtils.showToast(activity, R.string.nick_name_length);
                    } else {
                        loadingDialog.show();
                        submitting = true;
                        presenter.submitNickName(name);
                    }
            }
        });

    }

    @Override
    public void submitNickName(String name) {
        AppContext appContext = AppUtils.getAppContext((Context) activity);
        String account = appContext.getUserName();
        // The stored token is what the task receives in its password position.
        String pwd =  appContext.getToken();
        int userId = appContext.getUserId();
        NickNameUpdateTask task = new NickNameUpdateTask(this, name, account, pwd, userId,
            new NickNameUpdateTask.NickNameUpdateListener() {

                @Override
                public void onSuccess(String account, String nick) {
                    AppContext appContext = AppUtils.getAppContext((Context) activity);
                    String name = appContext.getUserName();
                    // The nickname is stored only if the account the reply is for is still the
                    // signed-in one; otherwise only the toast and finish happen.
                    if (account.compareTo(name) == 0) {
                        appContext.setNickName(nick);
                    }
                    AppUtils.showToast(appContext, R.string.nick_name_OK);
                    finish();
                }

                @Override
                public void onFailed() {
                    // Resetting here lets the submit button work again after a failed update.
                    loadingDialog.dismiss();
                    submitting = false;
                }

            });
        task.execute();

    }

    @Override
    public void onSubmitComplete(String account, String nick) {

    }

    @Override
    public void onSubmitFailed(String account, String nick) {
        // Same reset as the task's failure path, plus a toast telling the user the name was
        // invalid.
        loadingDialog.dismiss();
        submitting = false;
        AppUtils.showToast(this, R.string.nick_name_invalid);
    }
}
