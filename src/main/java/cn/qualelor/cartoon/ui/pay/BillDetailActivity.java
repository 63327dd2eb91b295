/*
 * Shows the details of one coin log entry. onCreate reads the entry id and a type flag from the
 * launching intent, binds the views, picks the title from the flag, and then requests the entry
 * from the server using the current user's id and the entry id. The success callback fills four
 * text views from the first item of the returned list, so initViews must run before
 * loadBillDetail.
 */
package cn.qualelor.cartoon.ui.pay;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.BillDetail;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 账单详情
 */
public class BillDetailActivity extends BaseActivity {
	private int orderId,type;
	private TextView titleText,orderIdText,contentText,moneyText,timeText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_detail);
		// A missing "orderId" extra becomes 0, and that 0 is still sent as the "id" parameter.
		orderId = getIntent().getIntExtra("orderId", 0);
		type = getIntent().getIntExtra("type", 0);
		initViews();
		loadBillDetail();
	}
	
	private void initViews(){
		findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackListener(this));
		titleText = (TextView) findViewById(R.id.title_txt);
		// Only type 0 gets the consume title; every other value, such as 1 or -1, gets the
		// recharge title.
		if(type==0){
			titleText.setText(R.string.consume_detail);
		}else{
			titleText.setText(R.string.recharge_detail);
		}
		orderIdText = (TextView)findViewById(R.id.tv_order_id);
		contentText = (TextView)findViewById(R.id.tv_content);
		moneyText = (TextView)findViewById(R.id.tv_money);
		timeText = (TextView)findViewById(R.id.tv_time);
	}
	
	/**
	 * 获取账单详情
	 */
	private void loadBillDetail(){
		int userId = AppUtils.getAppContext(this).getUserId();
		// The TypeToken carries the generic List<BillDetail> type, so the callback receives an
		// already parsed list as an Object.
		HttpRequest2 request = new HttpRequest2(this,new TypeToken<List<BillDetail>>(){}.getType(),new HttpRequest2.SuccessCallback() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object obj) {
				if(obj!=null){
					List<BillDetail> details = (List<BillDetail>)obj;
					// A null result or an empty list leaves the views as laid out, and entries
					// after the first are ignored.
					if(details.size()>0){
						BillDetail detail = details.get(0);
						orderIdText.setText(TextUtils.isEmpty(detail.getOrder_sn())?"":detail.getOrder_sn());
						contentText.setText(TextUtils.isEmpty(detail.getDescription())?"":detail.getDescription());
						String moneyUnit = getResources().getString(R.string.ks_money_unit);
						// The unit string is appended only when the coin text is non-empty; for
						// example, "50" is shown as "50" followed by the unit.
						moneyText.setText(TextUtils.isEmpty(detail.getCoin())?"":detail.getCoin()+moneyUnit);
						// The time is scaled by 1000 before formatting, and the long literal makes
						// the product a long, so a value like 1500000000 gives 1500000000000
						// instead of overflowing an int.
						timeText.setText(StringUtils.formatTime(detail.getCommittime()*1000l));
					}
				}
			}
		});
		request.setShowLoading(true);
		request.setUrl(ApiUrls.USER_COIN_LOG_DETAIL);
		request.addParam("userid", userId);
		request.addParam("id", orderId);
		request.sendRequest(true,"get_user_coin_log_detail");
		request.execute();
	}

}
