/*
 * Page for editing the welcome text and a checkbox setting sent to the server as 1 or 0. onCreate
 * binds the views, then loads the current text and type from WelcomeSpeechRepository and fills the
 * editor and checkbox on success. A checkbox tap submits at once with type 0; the save button
 * submits with type 1 after an empty check. networkSetting mirrors the checkbox and is what gets
 * sent.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.presenter.WelcomeSpeechRepository;
import cn.qualelor.cartoon.ui.base.BaseActivity;

public class ZpFocusWelcomeActivity extends BaseActivity implements View.OnClickListener{

    private TextView titleText;
    private TextView saveText;
    private EditText welcomeEdit;
    private TextView countText;
    private CheckBox networkCheckBox;
    private WelcomeSpeechRepository presenter;
    private AppContext appContext;

    /**
     * Stays true until the load returns. A welcome type of 0 then sets it to false, and any other
     * type sets it to true.
     */
    private boolean networkSetting = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.zp_focus_welcome);
        initViews();
        appContext = AppUtils.getAppContext(this);
        presenter = new WelcomeSpeechRepository();
        presenter.loadWelcomeSpeech(appContext.getUserId(), new LoadCallback() {
            @Override
            public void onSuccess(String result) {

                // An empty stored text leaves the editor as it is.
                if(!TextUtils.isEmpty(presenter.getWelcomeSpeech())){
                    welcomeEdit.setText(presenter.getWelcomeSpeech());
                }

                networkSetting = presenter.getWelcomeType()!=0;
                networkCheckBox.setChecked(networkSetting);
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    private void initViews() {
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        titleText = (TextView) findViewById(R.id.title_txt);
        saveText = (TextView) findViewById(R.id.sign_layout);
        networkCheckBox = (CheckBox)findViewById(R.id.network_setting);
        countText = (TextView) findViewById(R.id.t_lenght);
        welcomeEdit = (EditText) findViewById(R.id.editText);
        titleText.setText(R.string.setting_huanyin);
        backLayout.setOnClickListener(this);
        saveText.setOnClickListener(this);
        // A click listener is used instead of a checked-change listener, so the setChecked calls
        // from the load and failure callbacks do not trigger a submit.
        networkCheckBox.setOnClickListener(this);
        networkCheckBox.setChecked(networkSetting);
        welcomeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the trimmed length against 200. For example, "  hi " shows "2 / 200". The
                // limit is only displayed here and is not enforced.
                String scontent = welcomeEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(scontent)) {
                    String tmp = welcomeEdit.getText().toString().trim();
                    countText.setText(tmp.length() + " / 200");
                } else {
                    countText.setText("0 / 200");
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back_layout:
                finish();
                break;

            case R.id.network_setting:
                // A click has already toggled the box; setting it to the inverse of the old flag
                // makes the view agree with the flag flipped on the next line.
                networkCheckBox.setChecked(!networkSetting);
                // The flip must come before submitWelcome, which sends networkSetting. A failed
                // request flips it back.
                networkSetting = networkSetting?false:true;
                submitWelcome(0);

                break;

            case R.id.sign_layout:
                // Text that is empty or only whitespace is refused before any request.
                if(TextUtils.isEmpty(welcomeEdit.getText().toString().trim())){
                    AppUtils.showToast(this, "欢迎语不能为空");
                    break;
                }
                submitWelcome(1);

                break;
        }
    }
    
    /**
     * Type 1 comes from the save button and closes the page on success. Type 0 comes from the
     * checkbox and keeps it open. A failure shows its message; for type 0 it also restores the
     * previous checkbox setting.
     */
    public void submitWelcome(final int type) {
        // Both types send the current trimmed text and the flag, so a checkbox tap also sends
        // whatever is in the editor, even empty text.
        presenter.saveWelcomeSpeech(type, appContext.getUserId(), welcomeEdit.getText().toString().trim(), networkSetting ? 1 : 0, new LoadCallback() {
            @Override
            public void onSuccess(String result) {
                // 点击保存时成功后关闭页面
                if(type==1){
                    finish();
                }
            }

            @Override
            public void onFailure(String message) {
                if(type==0){
                    networkSetting = !networkSetting;
                    networkCheckBox.setChecked(networkSetting);
                }
                if(!TextUtils.isEmpty(message)){
                    AppUtils.showToast(ZpFocusWelcomeActivity.this, message);
                }
            }
        });
    }

}
