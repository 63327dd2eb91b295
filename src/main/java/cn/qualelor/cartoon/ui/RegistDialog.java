/*
 * Phone number and SMS code screen. Intent extras prefill the country name, title, country code,
 * area, number and code, and "type" picks the mode: 1 relabels the send button and hides both
 * hints. The send button checks the typed number and opens ConfirmPhoneDialog. The next button
 * needs a "phone_key" from the intent plus a typed code, then runs VerifyCodeTask, which checks
 * them through CartoonHelper.checkPhoneKey and opens RegistPassword on success. The back key goes
 * to LoginUI instead of closing the screen.
 */
package cn.qualelor.cartoon.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.login.RegistPassword;

public class RegistDialog extends BaseActivity {
    /**
     * Default code, replaced by the "phone_tab_num" extra. It is forwarded to ConfirmPhoneDialog
     * as "phone_area".
     */
    private String countryCode = "86";
    private String phoneNum = "";
    private String phoneArea = "";
    /**
     * Non-empty only when the intent carries "phone_key". While it is empty, the next button
     * refuses to continue.
     */
    private String phoneKey = "";
    private View backView;
    private Button nextButton;
    private TextView countryNameText;
    private ImageView pickImage;
    private Button sendSmsButton;
    private int dialogType;

    private TextView phoneTitleText;
    private EditText phoneNumEdit;
    private EditText smsNumEdit;
    private TextView registHitHint;
    private TextView compactHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setPageName("RegistDialog");
        setContentView(R.layout.regist_dialog);
        compactHint = (TextView) findViewById(R.id.compact_hint);
        registHitHint = (TextView) findViewById(R.id.regist_hit_hint);
        backView = findViewById(R.id.regist_dialog_back);
        backView.setOnClickListener(AppUtils.getBackListener(this));

        countryNameText = (TextView) findViewById(R.id.choose_country_name);
        Intent intent = getIntent();
        dialogType = intent.getIntExtra("type", 0);
        if (intent.hasExtra("SortModel")) {
            String sNameString = intent.getStringExtra("SortModel");
            countryNameText.setText(sNameString);
        }
        phoneTitleText = (TextView) findViewById(R.id.phone_title);
        if (intent.hasExtra("phone")) {
            String sPhoneString = intent.getStringExtra("phone");
            phoneTitleText.setText(sPhoneString);
        }
        if (intent.hasExtra("phone_tab_num")) {
            countryCode = intent.getStringExtra("phone_tab_num");
        }
        if (intent.hasExtra("phone_area")) {
            phoneArea = intent.getStringExtra("phone_area");
        }
        phoneNumEdit = (EditText) findViewById(R.id.phone_num_edit);
        if (intent.hasExtra("phone_num")) {
            phoneNum = intent.getStringExtra("phone_num");
            phoneNumEdit.setText(phoneNum);
        }
        smsNumEdit = (EditText) findViewById(R.id.sms_num_edit);
        if (intent.hasExtra("phone_key")) {
            phoneKey = intent.getStringExtra("phone_key");
            smsNumEdit.setText(phoneKey);
        }
        pickImage = (ImageView) findViewById(R.id.choose_pic);
        pickImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        sendSmsButton = (Button) findViewById(R.id.get_sms_btn);
        if (isSendCodeMode()) {
            sendSmsButton.setText(R.string.send_verification);
            compactHint.setVisibility(View.GONE);
            registHitHint.setVisibility(View.GONE);
        }
        sendSmsButton.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                String sPhoneNum = phoneNumEdit.getText().toString();
                // Fewer than 11 characters is rejected, so 10 digits shows the error and 11 or
                // more proceeds. There is no upper limit or digit-only check.
                if (sPhoneNum != null && !sPhoneNum.isEmpty()) {
                    if (sPhoneNum.length() < 11) {
                        AppUtils.showToast(RegistDialog.this,R.string.input_phone_num_error);
                    } else {
                        Intent intent = new Intent(RegistDialog.this,
                                ConfirmPhoneDialog.class);
                        intent.putExtra("phone_num", new String(sPhoneNum));
                        intent.putExtra("phone_area", new String(countryCode));
                        intent.putExtra("type", dialogType);
                        // Passes the typed number, the country code and the dialog type on, so the
                        // confirm screen keeps the same mode.
                        AppUtils.startActivity(RegistDialog.this,ConfirmPhoneDialog.class,intent);
                    }
                } else {
                    AppUtils.showToast(RegistDialog.this,R.string.input_phone_num);
                }
            }
        });
        nextButton = (Button) findViewById(R.id.regsit_btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The order of checks is the intent-supplied key first, then the code typed into
                // smsNumEdit.
                if (phoneKey.isEmpty()) {
                    AppUtils.showToast(RegistDialog.this,R.string.not_get_phone_key);
                    return;
                }
                String code = smsNumEdit.getText().toString();
                if (code == null || code.isEmpty()) {
                    AppUtils.showToast(RegistDialog.this,R.string.input_phone_msg_num);
                    return;
                }
                // Sends the area and number that came in through the intent extras, not the
                // current text of phoneNumEdit.
                verifyCode(code, phoneArea, phoneNum);
            }
        });
    }

    protected void verifyCode(String code, String phoneArea,
            String phoneNum) {
        // Only null is rejected here, so empty strings still reach the request.
        if (code == null || phoneArea == null || phoneNum == null) {
            AppUtils.showToast(RegistDialog.this,R.string.phone_msg_num_error);
            return;
        }
        (new VerifyCodeTask(this, phoneArea, phoneNum, code, dialogType))
                .start();
    }

    private boolean isSendCodeMode() {
        return dialogType == 1;
    }

    /**
     * Keeps its arguments in the task's extras bundle. buildRequest reads them back to form the
     * check request, handleResponse hands off to parseResponse, and onSuccess forwards area,
     * number and type.
     */
    public class VerifyCodeTask extends RequestTask {

        public VerifyCodeTask(Activity activity, String phoneArea,
                String phoneNum, String phoneKey, int type) {
            super(activity);
            getExtras().putString("phone_area", phoneArea);
            getExtras().putString("phone_num", phoneNum);
            getExtras().putString("phone_key", phoneKey);
            getExtras().putInt("type", type);
        }

        @Override
        protected void onSuccess(Message msg) {
            // Shows a fixed message before leaving for the next screen.
            AppUtils.showMessage(context, "\u9a8c\u8bc1\u6210\u529f");
            // msg.obj is the parsed reply, released once the next screen is started.
            ApiResponse2.ResponseHolder verifyResult = (ApiResponse2.ResponseHolder) msg.obj;

            String phoneArea = getExtras().getString("phone_area");
            String phoneNum = getExtras().getString("phone_num");
            int type = getExtras().getInt("type");
            // Carries area, number and type on to RegistPassword.
            Intent intent = new Intent(context, RegistPassword.class);
            intent.putExtra("phone_area", new String(phoneArea));
            intent.putExtra("phone_num", new String(phoneNum));
            intent.putExtra("type", type);
            AppUtils.startActivity(context,RegistPassword.class,intent,true);
            verifyResult.reset();
        }

        @Override
        protected void onResponse(Message msg) {
            super.onResponse(msg);
            Log.d("confirm", "fail");
        }

        @Override
        protected String buildRequest() throws ApiException {
            // The phoneKey sent here is the code passed to the constructor, which is the text
            // typed into smsNumEdit.
            return CartoonHelper.checkPhoneKey((AppContext) getApplicationContext(), getExtras()
                    .getString("phone_area"), getExtras().getString("phone_num"), getExtras()
                    .getString("phone_key"), getExtras().getInt("type"));
        }

        @Override
        protected String handleResponse(String phoneKey, Message msg)
                throws ApiException {
            return parseResponse(phoneKey, msg);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back opens LoginUI and consumes the event. Every other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	AppUtils.startActivity(this,LoginUI.class,true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
