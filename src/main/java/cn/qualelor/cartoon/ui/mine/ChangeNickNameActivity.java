/*
 * Lets the user submit a new nickname and shows when it may next be changed. onCreate wires the
 * submit button, which validates the input and posts it through submitNickName, and calls
 * loadChangeTime, which fetches the change window and writes it into the hint text. The submitting
 * flag blocks repeat submissions while a request is in flight and is cleared on the failure paths
 * in the response handling. On success the new nickname is stored in the app context, the raw
 * response is returned with result code 1021, and the activity finishes.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.NickName;
import cn.qualelor.cartoon.bean.NickNameBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.ThirdPartyLoginRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;

import okhttp3.Call;

public class ChangeNickNameActivity extends BaseActivity {
	protected LoadingDialog loadingDialog;
	protected EditText nameInput;
	protected Button submitButton;
	/**
	 * True from a validated tap until a failure path clears it; success does not clear it because
	 * the activity finishes.
	 */
	protected boolean submitting;
	private TextView hintText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("ChangeNickNameActivity");

		// Assigned before the listeners below use mThis as their context.
		mThis = this;

		setContentView(R.layout.change_nick);
		loadingDialog = new LoadingDialog(ChangeNickNameActivity.this, true);
		findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackListener(this));
		((TextView)findViewById(R.id.title_txt)).setText(R.string.change_nickname);
		hintText=(TextView) findViewById(R.id.nickname_hint_new_tv);
		nameInput=(EditText) findViewById(R.id.input_name);
		submitButton = (Button)findViewById(R.id.submit_btn);
		submitButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// 隐藏软键盘
				AppUtils.hideSoftKeyboard(mThis);
				// The keyboard is hidden first, then a tap is ignored while a submission is in
				// flight or the network is unavailable.
				if (submitting || !AppUtils.isNetworkAvailable(mThis)) return;
				String content = nameInput.getText().toString();
				AppContext appContext = AppUtils.getAppContext(mThis);
				String user = appContext.getUserAccount();
				// Checks run in order: empty, then rejected by StringUtils.isInvalid, then longer
				// than 10 UTF-16 chars, so an 11-character name fails only the last check.
				if (StringUtils.isEmpty(content)) {
					AppUtils.showToast(mThis, R.string.nick_name_empty);
				}else if (StringUtils.isInvalid(content)){
					AppUtils.showToast(v.getContext(),getString(R.string.nick_name_invalid));
				}
				else if(content.length()>10){
					AppUtils.showToast(mThis, R.string.nick_name_length);
				}
				else {
					loadingDialog.show();
					submitting = true;
					submitNickName(content);
				}
			}

		});
		loadChangeTime();
	}

	private void submitNickName(String content) {
		AppContext appContext = AppUtils.getAppContext(mThis);
		String username;
		// The email is sent as the username when one is stored; otherwise the account name is
		// used.
		if (TextUtils.isEmpty(appContext.getAccountEmail())) {
			username = appContext.getUserAccount();
		} else {
			username = appContext.getAccountEmail();
		}
		String pwd = appContext.getUserPwd();
		int userid = appContext.getUserId();
		boolean hasBound = ThirdPartyLoginRequest
				.isBound(this);
		// The real user id is sent only when ThirdPartyLoginRequest reports a binding; otherwise 0
		// goes out.
		userid = hasBound ? userid : 0;
		Logger.d("第三方登录", "-------->   content=" + content+"   account="+username+"   userid="+userid);
		HttpClient.post().url(ApiUrls.CHANGE_NICK_URL).addParam("nickname", content)
				.addParam("username",username).addParam("pwd",pwd).addParam("userid",String.valueOf(userid))
				.sign(true, "change_nick").build()
				.execute(new ResultCallback2() {
					@Override public void onResponse(Object response,int id) {
                            this.handleNickResponse((String) response,id);
                        }

					// A transport failure closes the dialog and re-enables submitting without
					// showing a message.
					@Override public void onError(Call call, Exception e, int id){
						loadingDialog.dismiss();
						submitting = false;
					}

					@Override public void getErrorCode(int errorCode, String errorContent) {
                            AppUtils.showToast(ChangeNickNameActivity.this,
                                    "code:" + errorCode + "  " + errorContent, Toast.LENGTH_SHORT);
                        }

					// The JSON is parsed into NickNameBean, and only code 0 takes the success
					// branch; any other code shows the server's msg.
					public void handleNickResponse(String response,int id) {
						loadingDialog.dismiss();
						AppContext appContext = AppUtils.getAppContext(mThis);
						if (response != null) {
							Logger.d("第三方登录", "-------->   response=" + response);
							NickNameBean data = new Gson().fromJson(response,NickNameBean.class);
							if (data != null) {
								if (data.getCode() == 0) {
								    NickName nickName = data.getData();
								    if (nickName != null) {
                                        // The stored nickname is updated only when the response
                                        // carries data, but the success toast and result still
                                        // follow.
                                        appContext.updateUserNickname(nickName.getNickname());
                                    }
									AppUtils.showToast(appContext, R.string.nick_name_OK);
									Intent intent = new Intent();
									intent.putExtra("response", response);
									// The caller receives result code 1021 with the raw JSON under
									// the "response" extra.
									setResult(1021,intent);
									finish();
								} else {
									submitting = false;
									AppUtils.showToast(ChangeNickNameActivity.this, data.getMsg(), Toast.LENGTH_SHORT);
								}
							} else {
								AppUtils.showToast(ChangeNickNameActivity.this, "解析失败", Toast.LENGTH_SHORT);
								submitting = false;
							}
                        } else {
                            AppUtils.showToast(ChangeNickNameActivity.this, "服务器返回为空", Toast.LENGTH_SHORT);
                            submitting = false;
						}
                    }
				});
	}
	/**
	 * Any failure here is ignored, so the hint keeps its layout text.
	 */
	private void loadChangeTime(){
		int userid = AppUtils.getAppContext(mThis).getUserId();
		HttpClient.get().url(ApiUrls.CHANGE_NICK_TIME_URL).addParam("userid", String.valueOf(userid)).sign(true, "get_change_nick_time").build()
				.execute(new ResultCallback2() {
					@Override public void onResponse(Object response, int id) {
                            this.handleTimeResponse((String) response, id);
                        }

					@Override public void onError(Call call, Exception e, int id) {}

					public void handleTimeResponse(String response, int id) {

						if (response != null) {
							NickNameBean data = new Gson().fromJson(response, NickNameBean.class);
							if (data != null) {
								if (data.getCode() == 0) {
                                    NickName nickName = data.getData();
                                    if (nickName != null) {
                                        // A start_time of 0 makes the hint give the waiting period
                                        // in days; otherwise it gives the moment start_time +
                                        // space, both in seconds, after which a change is allowed.
                                        if (nickName.getStart_time() == 0) {
                                            hintText.setText("* 修改昵称后" + formatDays(nickName.getSpace()) + "内将不能再次修改");
                                        } else {
                                            hintText.setText("* " + formatDate(nickName.getStart_time() + nickName.getSpace()) + " 后可更改昵称");
                                        }
                                    }
                                }
                            }
                        }
                    }
				});
	}

	private String formatDate(long date){
		// Uses the device's default time zone and locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Converts seconds to the milliseconds SimpleDateFormat expects; date is a long, so the
		// multiply does not overflow int.
		return sdf.format(date * 1000);
	}
	private String formatDays(int days){
		// Seconds to whole days, rounded up: 86400 gives 1, 90000 gives 1.04 and so 2, and 0 gives
		// 0; the 60.d makes the division floating point so ceil sees the fraction.
		return (int)Math.ceil(days / (24 * 60 * 60.d)) + "天";
	}
}
