/*
 * Page for editing the user's personal signature. It shows a live character count and submits the
 * text to the SET_SIGNATURE endpoint as a signed GET. A response code of 0 records a tracking
 * event and closes the page. Any other code shows the server's "msg" if present. appContext is set
 * after initViews and is read only when submitting.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * 个性签名
 */

public class ZpIndividualitySignature extends BaseActivity implements
		OnClickListener {

	private ClearAutoCompleteTextView signatureEdit;
	private AppContext appContext;
	private TextView countText;
	private EventTracker2 statistics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zp_individuality_signature);
		initViews();

		appContext = AppUtils.getAppContext(this);
		

	}

	private void initViews() {
		// The tracker is created with the views and used later in the response handler to record a
		// successful submit.
		statistics = new EventTracker2(this);
		RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		TextView titleText = (TextView) findViewById(R.id.title_txt);
		countText = (TextView) findViewById(R.id.t_number);

		Button submitText = (Button) findViewById(R.id.login_btn_lg);
		submitText.setText("提交");
		signatureEdit = (ClearAutoCompleteTextView) findViewById(R.id.login_password);
		signatureEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Emptiness is checked on the raw text, but the count uses the trimmed text, so "
				// " shows "0/20". The 20 is only displayed and is not enforced here.
				if (!TextUtils.isEmpty(signatureEdit.getText().toString())) {
					String tmp = signatureEdit.getText().toString().trim();
					countText.setText(tmp.length() + "/" + 20);
				} else {
					countText.setText("0/" + 20);
				}
			}

		});
		titleText.setText("个性签名");
		backLayout.setOnClickListener(this);
		submitText.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_layout:
			finish();
			break;

		case R.id.login_btn_lg:
			// Whitespace-only input is refused; otherwise the trimmed text is submitted.
			if (TextUtils.isEmpty(signatureEdit.getText().toString().trim())) {
				AppUtils.showToast(this, "个性签名不能为空");
				break;
			}
			submitSignature(signatureEdit.getText().toString().trim());
			break;
		}
	}

	private void submitSignature(String sig) {
		// The text is passed through StringUtils.encodeContent before being placed in the request
		// parameters.
		sig = StringUtils.encodeContent(sig);
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", appContext.getUserId() + "");
		params.put("content", sig + "");

		// The request is a signed GET whose parameters are the user id and the encoded content.
		HttpClient.get().url(ApiUrls.SET_SIGNATURE).params(params).sign(true, null).build()
				.execute(new ResultCallback2() {

					@Override
					public void onResponse(Object response, int id) {
						handleResponse((String)response,id);
					}

					// Network errors show a toast and keep the page open.
					@Override
					public void onError(Call request, Exception e, int id) {
						AppUtils.showToast(ZpIndividualitySignature.this, "提交失败，请检查网络");
					}



					public void handleResponse(String response, int id) {

						JsonUtils ju = new JsonUtils();
						// The code is read from the JSON body. On a non-zero code with an empty or
						// missing "msg", nothing is shown and the page stays open.
						if (ju.getJsonIntValue(response, "code") == 0) {
							if (statistics!= null) {
								statistics.trackEvent("个性签名->提交", 417);
							}
							finish();
						} else {
							if (!TextUtils.isEmpty(ju.getJsonStringValue(
									response, "msg"))) {
								AppUtils.showToast(
										ZpIndividualitySignature.this,
										ju.getJsonStringValue(response, "msg"));
							}
						}
					}

				});
	}

}
