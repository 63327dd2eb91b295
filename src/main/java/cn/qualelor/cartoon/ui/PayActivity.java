/*
 * Coin top-up screen. onCreate shows a cached connect string, refreshing it when it is over ten
 * minutes old, and requests the top-up goods when the network is up. When the goods arrive,
 * bindPayBeans fills six fixed options and preselects index 2. Taps go through moneyClickListener,
 * which clears all highlights, highlights the tapped option and recomputes amount from its price.
 * The custom-amount field also overwrites amount as the user types. onConfirm checks login, phone
 * binding and amount before opening the payment screen, and onActivityResult shows a success
 * dialog with the new coin count and the connect string.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.SignUtils;
import cn.qualelor.cartoon.qcbean.BaseBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 充值金币界面
 */
public class PayActivity extends BaseActivity {

    /**
     * Request code that lets onActivityResult pick out the payment screen's result.
     */
    private static final int REQUEST_CODE_PAY = 0xa10;
    @Bind(R.id.title_txt)
    TextView titleTxt;
    @Bind(R.id.tv_pay_bill)
    TextView payBillTxt;
    @Bind(R.id.scrollview)
    ScrollView scrollview;
    @Bind(R.id.iv_no_net)
    ImageView iv_no_net;//没有网络
    @Bind(R.id.tv_balance)
    TextView tv_balance;
    @Bind(R.id.ll_bindphone)
    LinearLayout ll_bindphone;

    /**
     * The six option containers, indexed 0 to 5. The tag set in onCreate equals each container's
     * index into payBeans.
     */
    @Bind(R.id.ll_money_0)
    LinearLayout ll_money_0;
    @Bind(R.id.ll_money_1)
    LinearLayout ll_money_1;
    @Bind(R.id.ll_money_2)
    LinearLayout ll_money_2;
    @Bind(R.id.ll_money_3)
    LinearLayout ll_money_3;
    @Bind(R.id.ll_money_4)
    LinearLayout ll_money_4;
    @Bind(R.id.ll_money_5)
    LinearLayout ll_money_5;

    /**
     * Coin-count labels for the six options, filled by bindPayBeans from each PayBean's coin
     * value.
     */
    @Bind(R.id.tv_chongbi_0)
    TextView tv_chongbi_0;
    @Bind(R.id.tv_chongbi_1)
    TextView tv_chongbi_1;
    @Bind(R.id.tv_chongbi_2)
    TextView tv_chongbi_2;
    @Bind(R.id.tv_chongbi_3)
    TextView tv_chongbi_3;
    @Bind(R.id.tv_chongbi_4)
    TextView tv_chongbi_4;
    @Bind(R.id.tv_chongbi_5)
    TextView tv_chongbi_5;

    /**
     * Price-description labels for the six options, paired by index with the coin labels.
     */
    @Bind(R.id.tv_money_0)
    TextView tv_money_0;
    @Bind(R.id.tv_money_1)
    TextView tv_money_1;
    @Bind(R.id.tv_money_2)
    TextView tv_money_2;
    @Bind(R.id.tv_money_3)
    TextView tv_money_3;
    @Bind(R.id.tv_money_4)
    TextView tv_money_4;
    @Bind(R.id.tv_money_5)
    TextView tv_money_5;

    /**
     * Shows the amount to pay followed by "元". It is updated both from the selected option and
     * from the custom-amount field.
     */
    @Bind(R.id.tv_needpay)
    TextView tv_needpay;
    @Bind(R.id.et_other_money)
    EditText et_other_money;

    @Bind(R.id.tv_diertiao)
    TextView tv_diertiao;

    /**
     * Created lazily by whichever fetch runs first, then shared by both fetches.
     */
    RequestQueue requestExecutor;
    AppContext appContext;

    /**
     * Starts as the cached value from SharedPreferences and is replaced by the server's "data"
     * string. It is shown in tv_diertiao and again in the payment-success dialog.
     */
    String connectString;
    /**
     * Null until fetchGoods parses a response, and updateAmount does nothing while it is null.
     */
    ArrayList<PayBean> payBeans;

    /**
     * The amount in yuan as text. It comes from the selected option's price divided by 100, or
     * from whatever was typed in et_other_money. It stays null until one of those sets it.
     */
    private String amount;

    /**
     * Set by fetchGoods: false when the server's extra_ratio is 0, and true otherwise.
     */
    boolean extraRatioEnabled = true;//是否启用赠送
    int extraRatio = 0;//赠送比例

    /**
     * Index of the last chosen preset option. It starts at 0, and bindPayBeans sets it to 2. It is
     * used to restore the highlight and amount when the custom field is cleared.
     */
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // Must run after setContentView and before any bound field is touched.
        ButterKnife.bind(this);
        titleTxt.setText("充值虫币");
        appContext = (AppContext) this.getApplicationContext();

        SharedPreferences sp = getSharedPreferences("connectString", MODE_PRIVATE);
        // With "" as the default, connectString is never null here. On a first launch both keys
        // are missing, so connecttime is 0 and the elapsed time is far over ten minutes, which
        // triggers a fetch.
        connectString = sp.getString("connectString", "");
        long connecttime = sp.getLong("connecttime", 0);
        if (connectString != null) {
            tv_diertiao.setText(connectString);
            //缓存超过10分钟重新请求
            if (System.currentTimeMillis() - connecttime > 10 * 60 * 1000) {
                fetchConnectString();
            }
        } else {
            fetchConnectString();
        }


        // When offline, only the no-network image is shown. The scroll view is made visible only
        // after fetchGoods parses a response.
        if (appContext.isNetworkAvailable()) {
            fetchGoods();
        } else {
            iv_no_net.setVisibility(View.VISIBLE);
        }

        // Tapping the no-network image retries fetchGoods only if the network is now available.
        // Otherwise the tap does nothing.
        iv_no_net.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appContext.isNetworkAvailable()) {
                    fetchGoods();
                }
            }
        });

        String mybalance = getIntent().getStringExtra("mybalance");

        tv_balance.setText(mybalance);

        //判断是否绑定了手机
        if (appContext.isPhoneBound()) {
            ll_bindphone.setVisibility(View.GONE);
        } else {
            ll_bindphone.setVisibility(View.VISIBLE);
        }

        // Opens phone registration with regist_from set to 1, the same request onConfirm makes for
        // an unbound user.
        ll_bindphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(context, RegistPhoneUI.class);
                intent1.putExtra("regist_from", 1);
                AppUtils.startActivity(context, RegistPhoneUI.class, intent1);
            }
        });

        // All six options share one listener, which tells them apart by tag.
        ll_money_0.setOnClickListener(moneyClickListener);
        ll_money_1.setOnClickListener(moneyClickListener);
        ll_money_2.setOnClickListener(moneyClickListener);
        ll_money_3.setOnClickListener(moneyClickListener);
        ll_money_4.setOnClickListener(moneyClickListener);
        ll_money_5.setOnClickListener(moneyClickListener);

        // The tags must be the Integers 0 to 5, because the listener unboxes getTag() to an int
        // and uses it as an index into payBeans.
        ll_money_0.setTag(0);
        ll_money_1.setTag(1);
        ll_money_2.setTag(2);
        ll_money_3.setTag(3);
        ll_money_4.setTag(4);
        ll_money_5.setTag(5);

        et_other_money.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Echoes the raw typed text at once, so typing "50" shows "50元".
                tv_needpay.setText(s + "元");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears every preset highlight, so a typed amount visually deselects the
                // options. The typed text then becomes amount, for example "50".
                resetMoneyViews();

                //用户是否有输入自定义的金额
                amount = et_other_money.getText().toString();
                // When the field is emptied, the preset at selectedIndex is highlighted again and
                // its price restored. If payBeans has not loaded yet, amount stays "" and the
                // label shows just "元".
                if (amount == null || amount.equals("")) {
                    resetMoneyViews();
                    highlightOption(selectedIndex);
                    updateAmount(selectedIndex);
                    tv_needpay.setText(amount + "元");
                }
            }
        });

    }

    //获取 connectString 并缓存
    private void fetchConnectString() {
        // The userid, ui and ui_id values are the fields that get signed.
        HashMap<String, Object> params = new HashMap<String, Object>();// 请求参数
        params.put("userid", appContext.getUserId()); // userid
        params.put("ui", 0);
        params.put("ui_id", 0);
        // The signature is computed before "sign" is put into the map, so it covers only the three
        // fields above. Any new parameter must be added before this call to be included.
        String sign = SignUtils.sign(params);
        params.put("sign", sign);

        if (requestExecutor == null) {
            requestExecutor = new RequestQueue(this);
        }
        RequestBuilder requestBuilder = new RequestBuilder(this);
        requestBuilder.setUrl(ApiUrls2.URL_CONNECT_STRING);
        requestBuilder.setParams(params);

        // All the work happens in parseResponse. The other callbacks are empty, so a failed
        // request leaves the cached string and its timestamp unchanged.
        RequestCallback responseHandler = new RequestCallback() {
            @Override
            protected HttpResponse parseResponse(String responseBody, HttpResponse httpResponse) throws Exception {
                // A body without a "data" key changes nothing. A body that is not JSON makes
                // JSONObject throw, and parseResponse passes that exception to the request
                // library.
                JSONObject json = new JSONObject(responseBody);
                if (json.has("data")) {
                    connectString = json.getString("data");
                    SharedPreferences sharedPreferences = getSharedPreferences("connectString", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("connectString", connectString);
                    // This timestamp drives the ten-minute freshness check in onCreate.
                    editor.putLong("connecttime", System.currentTimeMillis());
                    // commit writes synchronously, so the cache is on disk before the label is
                    // updated.
                    editor.commit();

                    tv_diertiao.setText(connectString);
                }
                return null;
            }

            @Override
            public void onStart(RequestError request) {

            }

            @Override
            public void onSuccess(Object data, RequestError request) {

            }

            @Override
            public void onFailure(HttpResponse httpResponse, RequestError request) {

            }

            @Override
            public void onError(HttpResponse httpResponse, RequestError request) {

            }

            @Override
            public void onFinish(boolean isCancel, RequestError request) {

            }
        };
        requestExecutor.add(requestBuilder, responseHandler);
    }

    //获取充值商品列表
    private void fetchGoods() {
        // Sent without a sign field, unlike fetchConnectString.
        HashMap<String, Object> params = new HashMap<String, Object>();// 请求参数
        params.put("userid", appContext.getUserId());
        params.put("ui", 0);
        params.put("ui_id", 0);

        if (requestExecutor == null) {
            requestExecutor = new RequestQueue(this);
        }

        RequestBuilder requestBuilder = new RequestBuilder(this);
        requestBuilder.setParams(params);
        requestBuilder.setUrl(ApiUrls2.URL_GOODS);

        RequestCallback responseHandler = new RequestCallback() {
            @Override
            protected HttpResponse parseResponse(String responseBody, HttpResponse httpResponse) throws Exception {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type
                // BaseBean<ChangeGoodsBean>, so Gson can build the nested bean.
                Type type = new TypeToken<BaseBean<ChangeGoodsBean>>() {
                }.getType();

                // If the body has no data object, changeGoodsBean is null and the next line
                // throws. The scroll view then stays hidden and the no-network image keeps its
                // current state.
                BaseBean<ChangeGoodsBean> base = gson.fromJson(responseBody, type);
                ChangeGoodsBean changeGoodsBean = base.getData();
                extraRatio = changeGoodsBean.getExtra_ratio();
                // Example: an extra_ratio of 0 turns the bonus flag off, and an extra_ratio of 10
                // turns it on.
                if (extraRatio == 0) {
                    extraRatioEnabled = false;
                } else {
                    extraRatioEnabled = true;
                }
                payBeans = changeGoodsBean.getData();
                // When the list is null, the option labels keep their layout text, but the scroll
                // view is still shown below.
                if (payBeans != null) {
                    bindPayBeans(payBeans);
                }

                // Reached only after a successful parse, so the content appears and the retry
                // image hides together.
                scrollview.setVisibility(View.VISIBLE);
                iv_no_net.setVisibility(View.GONE);
                return null;
            }

            @Override
            public void onStart(RequestError request) {

            }

            @Override
            public void onSuccess(Object data, RequestError request) {

            }

            @Override
            public void onFailure(HttpResponse httpResponse, RequestError request) {

            }

            @Override
            public void onError(HttpResponse httpResponse, RequestError request) {

            }

            @Override
            public void onFinish(boolean isCancel, RequestError request) {

            }
        };
        requestExecutor.add(requestBuilder, responseHandler);


    }

    /**
     * Fills the option labels from the first six entries. A list shorter than six throws
     * IndexOutOfBoundsException partway through, and entries beyond the sixth are ignored.
     */
    private void bindPayBeans(ArrayList<PayBean> payBeans) {
        tv_chongbi_0.setText(payBeans.get(0).getCoin() + "虫币");
        tv_money_0.setText(payBeans.get(0).getNew_description());
        tv_chongbi_1.setText(payBeans.get(1).getCoin() + "虫币");
        tv_money_1.setText(payBeans.get(1).getNew_description());
        tv_chongbi_2.setText(payBeans.get(2).getCoin() + "虫币");
        tv_money_2.setText(payBeans.get(2).getNew_description());
        tv_chongbi_3.setText(payBeans.get(3).getCoin() + "虫币");
        tv_money_3.setText(payBeans.get(3).getNew_description());
        tv_chongbi_4.setText(payBeans.get(4).getCoin() + "虫币");
        tv_money_4.setText(payBeans.get(4).getNew_description());
        tv_chongbi_5.setText(payBeans.get(5).getCoin() + "虫币");
        tv_money_5.setText(payBeans.get(5).getNew_description());

        // Runs the same sequence as a tap on option 2: reset, highlight, compute amount, show it.
        // It then records 2 in selectedIndex, so clearing the custom field later returns to this
        // default.
        resetMoneyViews();
        highlightOption(2);
        updateAmount(2);
        tv_needpay.setText(amount + "元");
        selectedIndex = 2;
    }

    /**
     * Shared tap handler for the six options. The colors must be reset before highlighting,
     * because highlightOption does not clear the other options.
     */
    View.OnClickListener moneyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetMoneyViews();
            int tag = (int) v.getTag();
            selectedIndex = tag;
            highlightOption(selectedIndex);
            updateAmount(selectedIndex);
            // amount is still null only if the goods are not loaded and nothing has been typed. In
            // that case the pay label is left unchanged.
            if (amount != null) {
                tv_needpay.setText(amount + "元");
            }
        }
    };

    /**
     * setBackgroundColor replaces the selected drawable that highlightOption set, so every option
     * returns to the unselected look.
     */
    private void resetMoneyViews() {
        ll_money_0.setBackgroundColor(getResources().getColor(R.color.white));
        ll_money_1.setBackgroundColor(getResources().getColor(R.color.white));
        ll_money_2.setBackgroundColor(getResources().getColor(R.color.white));
        ll_money_3.setBackgroundColor(getResources().getColor(R.color.white));
        ll_money_4.setBackgroundColor(getResources().getColor(R.color.white));
        ll_money_5.setBackgroundColor(getResources().getColor(R.color.white));
        tv_chongbi_0.setTextColor(getResources().getColor(R.color.update_txt_color));
        tv_chongbi_1.setTextColor(getResources().getColor(R.color.update_txt_color));
        tv_chongbi_2.setTextColor(getResources().getColor(R.color.update_txt_color));
        tv_chongbi_3.setTextColor(getResources().getColor(R.color.update_txt_color));
        tv_chongbi_4.setTextColor(getResources().getColor(R.color.update_txt_color));
        tv_chongbi_5.setTextColor(getResources().getColor(R.color.update_txt_color));
        tv_money_0.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
        tv_money_1.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
        tv_money_2.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
        tv_money_3.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
        tv_money_4.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
        tv_money_5.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
    }

    /**
     * Styles only the option at selectedIndex and leaves the others as they are. An index outside
     * 0 to 5 changes nothing. The parameter shadows the field of the same name.
     */
    private void highlightOption(int selectedIndex) {
        if (selectedIndex == 0) {
            ll_money_0.setBackgroundResource(R.drawable.shape_select_money);
            tv_chongbi_0.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
            tv_money_0.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
        } else if (selectedIndex == 1) {
            ll_money_1.setBackgroundResource(R.drawable.shape_select_money);
            tv_chongbi_1.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
            tv_money_1.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
        } else if (selectedIndex == 2) {
            ll_money_2.setBackgroundResource(R.drawable.shape_select_money);
            tv_chongbi_2.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
            tv_money_2.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
        } else if (selectedIndex == 3) {
            ll_money_3.setBackgroundResource(R.drawable.shape_select_money);
            tv_chongbi_3.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
            tv_money_3.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
        } else if (selectedIndex == 4) {
            ll_money_4.setBackgroundResource(R.drawable.shape_select_money);
            tv_chongbi_4.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
            tv_money_4.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
        } else if (selectedIndex == 5) {
            ll_money_5.setBackgroundResource(R.drawable.shape_select_money);
            tv_chongbi_5.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
            tv_money_5.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
        }
    }

    /**
     * Does nothing while payBeans is null, so amount keeps its previous value. An index at or past
     * the list size throws. If getPrice returns an integer type the division truncates, so 2999
     * gives "29".
     */
    private void updateAmount(int selectedIndex) {
        if (payBeans != null) {
            amount = payBeans.get(selectedIndex).getPrice() / 100 + "";
        }
    }

    /**
     * Returns the amount as an int, or 0 when it is not a valid whole number.
     */
    private int parseAmount(String amount) {
        try {
            return Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @OnClick(R.id.back_layout)
    void onBack() {
        finish();
    }

    /**
     * Opens the bill history screen.
     */
    @OnClick(R.id.tv_pay_bill)
    void toPointBill() {
        AppUtils.startActivity(this, DaiBiBillActivity.class);
    }


    /**
     * Three gates in order: logged in, phone bound, non-empty amount. An empty amount does nothing
     * and shows no message.
     */
    @OnClick(R.id.btn_pay_confirm)
    void onConfirm() {
        if (!AppUtils.getUserInfo(context).isLogin()) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            if (appContext.isPhoneBound()) {
                if (amount != null && !amount.equals("")) {
                    // A zero amount such as "0" or "00", or one that is not a whole number, is
                    // rejected with a toast.
                    if (parseAmount(amount) == 0) {
                        Toast.makeText(PayActivity.this, "请输入正确的充值金额", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent1 = new Intent(context, PayPlatformActivity.class);
                        // The amount is passed on as the same text shown to the user, under the
                        // "money" extra.
                        intent1.putExtra("money", amount);
                        // Started for a result so the payment outcome comes back to
                        // onActivityResult under REQUEST_CODE_PAY.
                        startActivityForResult(intent1, REQUEST_CODE_PAY);
                    }

                }
            } else {//绑定手机
                Intent intent1 = new Intent(context, RegistPhoneUI.class);
                intent1.putExtra("regist_from", 1);
                AppUtils.startActivity(context, RegistPhoneUI.class, intent1);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result for REQUEST_CODE_PAY is handled. The returned intent is read
        // without a null check, so it must carry "cur_coin".
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PAY:
                    String cur_coin = data.getStringExtra("cur_coin");
                    // A new dialog is built for each successful payment. It shows connectString as
                    // it is at that moment, which is "" if the string was never fetched or cached.
                    final Dialog dialog = new Dialog(context, R.style.AutoChangeDialog);
                    dialog.setContentView(R.layout.dialog_pay_success);
                    TextView tv_cur_coin = (TextView) dialog.findViewById(R.id.tv_cur_coin);
                    TextView tv_connect = (TextView) dialog.findViewById(R.id.tv_connect);
                    tv_cur_coin.setText(cur_coin);
                    tv_connect.setText(connectString);
                    dialog.show();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the bound view fields after the activity's own teardown.
        ButterKnife.unbind(this);
    }
}
