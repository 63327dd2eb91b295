/*
 * Shows one coin-log entry for the signed-in user. onCreate reads the entry id and a type flag
 * from the launching intent. initViews picks the title from that flag and binds the four text
 * views. loadBillDetail then requests the entry, and its callback fills those views from the first
 * element of the returned list. The views must be bound before the request starts, because the
 * callback writes to them.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.BillDetail;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class BillDetailActivity extends BaseActivity {

    private TextView orderIdText;
    private TextView contentText;
    private TextView moneyText;
    private TextView timeText;
    private TextView titleText;

    /**
     * A value of 0 selects the consume title; any other value selects the recharge title.
     */
    private int type;
    /**
     * Defaults to 0 when the intent has no "orderId" extra, and is sent to the server as the "id"
     * parameter.
     */
    private int orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_detail);
        orderId = getIntent().getIntExtra("orderId", 0);
        type = getIntent().getIntExtra("type", 0);
        // Must run before loadBillDetail so that the fields the response callback writes to are
        // already set.
        initViews();
        loadBillDetail();
    }

    private void initViews() {
        findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackClickListener(this));

        titleText = (TextView) findViewById(R.id.title_txt);
        if (type == 0) {
            titleText.setText(R.string.consume_detail);
        } else {
            titleText.setText(R.string.recharge_detail);
        }
        orderIdText = (TextView) findViewById(R.id.tv_order_id);
        contentText = (TextView) findViewById(R.id.tv_content);
        moneyText = (TextView) findViewById(R.id.tv_money);
        timeText = (TextView) findViewById(R.id.tv_time);
    }

    private void loadBillDetail() {
        int appUserId = AppUtils.getAppContext((Context) this).getUserId();
        JsonRequest request = new JsonRequest(this, new TypeToken<List<BillDetail>>() {
        }.getType(), new JsonRequest.AdLoadCallback() {

            @Override
            public void onLoaded(Object data) {
                if (data != null) {
                    // The response is parsed as a list through the TypeToken above, and only
                    // element 0 is shown. An empty list or null data leaves every view as laid
                    // out.
                    List<BillDetail> details = (List<BillDetail>) data;
                    if (details.size() > 0) {
                        BillDetail detail = details.get(0);
                        orderIdText.setText(TextUtils.isEmpty(detail.getOrder_sn()) ? "" : detail
                                .getOrder_sn());
                        contentText
                                .setText(TextUtils.isEmpty(detail.getDescription()) ? "" : detail
                                        .getDescription());
                        String ksCoinTxt = getResources().getString(R.string.ks_money_unit);
                        // The unit string is appended only when a coin amount is present; an empty
                        // amount shows a blank field with no unit.
                        moneyText.setText(TextUtils.isEmpty(detail.getCoin()) ? "" : detail
                                .getCoin() + ksCoinTxt);
                        // committime is scaled by 1000L before formatting. The long literal makes
                        // the product long, so a value such as 1700000000 becomes 1700000000000
                        // instead of overflowing int.
                        timeText.setText(StringUtils.formatTime(detail.getCommittime() * 1000L));
                    }
                }
            }
        });
        request.setShowLoading(true);
        request.setUrl(ApiUrls2.USER_COIN_LOG_DETAIL_URL);
        request.addParam("userid", appUserId);
        request.addParam("id", orderId);
        request.setApiName(true, "get_user_coin_log_detail");
        request.execute();
    }

}
