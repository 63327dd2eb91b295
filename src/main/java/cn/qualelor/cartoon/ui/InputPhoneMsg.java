/*
 * Screen where the user types the code sent to their phone and submits it for verification. The
 * area code, number and request type come from the launching intent; the submit button checks the
 * input and starts a VerifyPhoneTask. On success the task opens RegistPassword with the same area,
 * number and type and finishes this screen.
 */
package cn.qualelor.cartoon.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.model.PhoneVerifyModel;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;

@SuppressLint("NewApi")
public class InputPhoneMsg extends BaseActivity {
	private TextView phoneNumText;
	private EditText phoneMsgInput;
	private Button submitButton;
	private String phoneNumber;
	private String phoneArea;
	private int msgType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("InputPhoneMsg");
		setContentView(R.layout.input_phone_msg);
		
		phoneNumText = (TextView)findViewById(R.id.phone_num_text);
		phoneMsgInput = (EditText)findViewById(R.id.phone_msg_input_edit);
		Intent intent = getIntent();
		// The number is read only when an area is supplied; without the phone_area extra both stay
		// null and every submit ends in the error toast from submitPhoneMsg.
		if(intent.hasExtra("phone_area")){
			phoneNumber = intent.getStringExtra("phone_num");
			phoneArea = intent.getStringExtra("phone_area");
			phoneNumText.setText(BookNavigator.formatPhoneNumber(phoneArea, phoneNumber));
		}
		// Type defaults to 0 when absent and is passed unchanged to the server call and the next
		// screen.
		msgType = intent.getIntExtra("type", 0);
		submitButton = (Button) findViewById(R.id.submit_phone_msg_btn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String msg = phoneMsgInput.getText().toString();
				if(msg==null || msg.isEmpty()){
					AppUtils.showToast(InputPhoneMsg.this,R.string.input_phone_msg_num);
				}else{
					submitPhoneMsg(msg, phoneArea, phoneNumber);
				}
			}
		});
	}
	
	protected void submitPhoneMsg(final String msg, final String area, final String num){
		// Any missing piece, including an area or number that never came in the intent, shows an
		// error toast instead of sending a request.
		if(msg==null || area==null || num==null){
			AppUtils.showToast(this,R.string.phone_msg_num_error);
		}else{
			final VerifyPhoneTask task = new VerifyPhoneTask(this,area,num,msg,msgType);
			task.start();
		}
	}
	
	/**
	 * Stores its inputs in the request's params Bundle, so doInBackground and onSuccess read the
	 * same values that were set in the constructor.
	 */
	public class VerifyPhoneTask extends ApiRequest{

		public VerifyPhoneTask(Activity activity, String area, String phone, String content, int type) {
			super(activity);
			Bundle data = getParams();
			data.putString("phone_area", area);
			data.putString("phone_num", phone);
			// The code the user typed is sent under the key phone_key.
			data.putString("phone_key", content);
			data.putInt("type", type);
		}

		@Override
		protected String doInBackground() throws RequestError {
			Bundle data = getParams();
			String area = data.getString("phone_area");
			String phone = data.getString("phone_num");
			String content = data.getString("phone_key");
			int type = data.getInt("type");
			// Runs off the main thread; the returned raw response is then handed to parseResponse.
			String result = BookNavigator.verifyPhoneCode((AppContext) getApplication(),area,phone,content,type);
			return result;
		}

		@Override
		protected void onSuccess(Message msg) {
			AppUtils.showMessage(activity,"验证成功");
			// Expects msg.obj to hold a PhoneVerifyModel.Result, presumably set while parsing the
			// response; any other non-null object makes this cast throw.
			PhoneVerifyModel.Result back = (PhoneVerifyModel.Result) msg.obj;
			String area = getParams().getString("phone_area");
			String num = getParams().getString("phone_num");
			int type = getParams().getInt("type");
			Intent intent = new Intent(activity,RegistPassword.class);
			intent.putExtra("phone_area", new String(area));
			intent.putExtra("phone_num", new String(num));
			intent.putExtra("type", type);
			AppUtils.startActivityAndFinish(activity,RegistPassword.class, intent,true);
			// Called only after the next screen has been launched and this one finished.
			back.complete();	
		}

		@Override
		protected String parseResponse(String data, Message msg)
				throws RequestError {
			return handleResponse(data,msg);
		}
	}
	
}
