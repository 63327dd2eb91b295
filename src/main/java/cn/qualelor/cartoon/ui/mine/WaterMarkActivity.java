/*
 * Lets the user choose whether saved images get a watermark and sends each change to the server.
 * The checkbox starts from the value stored in the app context, and tapping the row flips it. The
 * change listener then posts the new value. A successful response writes the server's mark_set
 * back into the app context, while a failed request resets the checkbox to the stored value.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.WaterMarkBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.GsonUtils;

import com.http.HttpClient;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;

import okhttp3.Call;

/**
 * 图片水印设置
 *
 */
public class WaterMarkActivity extends BaseActivity {  
	private View backLayout;
	private TextView titleText;
	private LinearLayout watermarkSettingLayout;
	private CheckBox watermarkCheck;
	private AppContext appContext;
	/**
	 * This flag is true only while onError resets the checkbox, so the change listener skips that
	 * change instead of posting it again.
	 */
	private boolean restoringCheck;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watermark);
		appContext = AppUtils.getAppContext(mThis);
		initViews();
	}
	
	private void initViews(){
		backLayout = findViewById(R.id.back_layout);
		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText(R.string.img_water_mark);
		watermarkSettingLayout = (LinearLayout) findViewById(R.id.watermarkSetting);
		watermarkCheck = (CheckBox) findViewById(R.id.watermark_setting);
		
		boolean isChecked = appContext.isSaveWaterMark();
		// The initial state is set before the change listener is attached, so opening the screen
		// does not send a request.
		watermarkCheck.setChecked(isChecked);
		
		watermarkSettingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flipping the checkbox here fires its change listener, so a row tap and a direct
				// checkbox tap follow the same path.
				boolean isChecked = watermarkCheck.isChecked();
				watermarkCheck.setChecked(!isChecked);
			}
		});
		
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		watermarkCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (restoringCheck) {
					return;
				}
				// Checked sends type 1 and unchecked sends type 0.
				int saveWaterMark = isChecked?1:0;
				setWatermark(saveWaterMark);
			}
		});
		
	}
	
	private void setWatermark(final int saveWaterMark){
		PostFormBuilder builder = HttpClient.post().url(ApiUrls.WATER_MARK_SETTING);
		builder.addParam("userid", String.valueOf(appContext.getUserId()))  
               .addParam("type", String.valueOf(saveWaterMark))
               .sign(true, null)
               .build()  
               .execute(new ResultCallback2() {
					@Override
					public void onError(Call call, Exception e, int id) {
						restoringCheck = true;
						watermarkCheck.setChecked(appContext.isSaveWaterMark());
						restoringCheck = false;
					}
					
					@Override
					public void onResponse(Object response, int id) {
						handleResponse((String)response, id);
					}
				});
	}
	
	private void handleResponse(String json, int id) {
		BaseBean<WaterMarkBean> bean = GsonUtils.fromJsonToBean(json, WaterMarkBean.class);
		// A non-zero code leaves the stored setting unchanged while the checkbox keeps the new
		// state. On success, a mark_set of 1 stores true and any other value stores false.
		if (bean.getCode() == 0) {
			WaterMarkBean waterMarkBean = bean.getData();
			if(waterMarkBean.getMark_set()==1){
				appContext.setSaveWaterMark(true);
			}else{
				appContext.setSaveWaterMark(false);
			}
		}
	}
}
