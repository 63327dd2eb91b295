/*
 * Collects the SMS verification code for a phone number passed in by the previous screen and
 * verifies it on the server. The submit button checks that the code is non-empty, and startVerify
 * checks that code, area and number are all present. VerifyPhoneTask then sends them through
 * CartoonHelper.requestPhoneRegister. On success the task opens RegistPassword with the same area,
 * number and type.
 */
package cn.qualelor.cartoon.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;

/**
 *
 * 输入手机验证信息
 *
 */
@SuppressLint("NewApi")
public class InputPhoneMsg extends BaseActivity {

    private String phoneNum;
    private String phoneArea;
    private TextView phoneNumText;
    private EditText msgEdit;
    private Button submitButton;
    /**
     * Read from the type extra, 0 when missing, and carried through the task to RegistPassword
     * unchanged.
     */
    private int msgType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("InputPhoneMsg");
        setContentView(R.layout.input_phone_msg);
        phoneNumText = (TextView) findViewById(R.id.phone_num_text);
        msgEdit = (EditText) findViewById(R.id.phone_msg_input_edit);

        Intent i = getIntent();
        // The number and area are only read when the phone_area extra exists; otherwise both stay
        // null and startVerify rejects any submission.
        if (i.hasExtra("phone_area")) {
            phoneNum = i.getStringExtra("phone_num");
            phoneArea = i.getStringExtra("phone_area");
            String showText = CartoonHelper.formatPhoneNumber(phoneArea,
                    phoneNum);
            phoneNumText.setText(showText);
        }

        msgType = i.getIntExtra("type", 0);

        submitButton = (Button) findViewById(R.id.submit_phone_msg_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String vp_key = msgEdit.getText().toString();
                // An empty code shows a toast, and nothing is verified.
                if (vp_key == null || vp_key.isEmpty()) {
                    AppUtils.showToast(InputPhoneMsg.this, R.string.input_phone_msg_num);
                    return;
                } else {
                    startVerify(vp_key, phoneArea, phoneNum);
                }
            }

        });

    }

    protected void startVerify(String key, String area, final String phone) {

        // Any null argument, such as a missing number when the intent lacked phone_area, shows an
        // error toast instead of starting the task.
        if (key == null || area == null || phone == null) {
            AppUtils.showToast(this, R.string.phone_msg_num_error);
        } else {
            new VerifyPhoneTask(this, area, phone, key, msgType).start();
        }

    }

    /**
     * An inner class, so buildRequest can reach this activity's Application. All inputs travel in
     * the task's extras, which buildRequest and onSuccess both read.
     */
    public class VerifyPhoneTask extends RequestTask {

        public VerifyPhoneTask(Activity context, String area, String phone,
                               String key, int type) {
            super(context);
            getExtras().putString("phone_area", area);
            getExtras().putString("phone_num", phone);
            getExtras().putString("phone_key", key);
            getExtras().putInt("type", type);
        }

        @Override
        protected String handleResponse(String response, Message msg)
                throws ApiException {
            // Parsing is delegated to parseResponse inherited from RequestTask.
            return parseResponse(response, msg);
        }

        @Override
        protected String buildRequest() throws ApiException {
            final AppContext appContext = (AppContext) InputPhoneMsg.this.getApplication();

            final String phoneArea = getExtras().getString("phone_area");
            final String phoneNum = getExtras().getString("phone_num");
            final String key = getExtras().getString("phone_key");
            final int type = getExtras().getInt("type");

            // The raw response text from requestPhoneRegister is returned as the result of
            // buildRequest.
            final String response = CartoonHelper.requestPhoneRegister(
                    appContext, phoneArea, phoneNum, key, type);
            return response;
        }

        @Override
        protected void onSuccess(Message msg) {
            AppUtils.showMessage(context, "验证成功");
            // msg.obj is cast to ResponseHolder and reset only after the next screen has been
            // opened.
            ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
            String phoneArea = getExtras().getString("phone_area");
            String phoneNum = getExtras().getString("phone_num");
            int type = getExtras().getInt("type");
            // RegistPassword gets the area, number and type from the extras, but not the
            // verification key.
            Intent i = new Intent(context, RegistPassword.class);

            i.putExtra("phone_area", new String(phoneArea));
            i.putExtra("phone_num", new String(phoneNum));
            i.putExtra("type", type);

            AppUtils.openActivity(context, RegistPassword.class, i, true);
            holder.reset();
        }

    }

}
