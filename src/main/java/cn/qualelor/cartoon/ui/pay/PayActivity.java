/*
 * Runs the coin recharge screen: six fixed amount tiles filled from a server goods list, a
 * free-amount text field, and a confirm button. onCreate loads a cached connect string from
 * SharedPreferences and refetches it once it is over ten minutes old, then requests the goods
 * list; both requests share one lazily created RequestQueue that onDestroy cancels and stops.
 * Tapping a tile highlights it, sets selectedAmount from that tile's price, and starts payment at
 * once with type index+1; the confirm button starts payment with whatever selectedAmount holds,
 * using type 0. onActivityResult handles the payment result, hides the paid tile's reward label
 * and shows a success dialog with the new balance.
 */
package cn.qualelor.cartoon.ui.pay;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.ui.login.RegistPhoneUI;
import cn.qualelor.cartoon.ui.mine.DaiBiBillActivity;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 功能描述：用于充值
 */

public class PayActivity extends CollapsingToolbarActivity {
    /**
     * Passed to PayLauncher.startPay and matched in onActivityResult, so a payment result can be
     * told apart from other results.
     */
    private final static int REQUEST_CODE_PAY = 2576;

    NestedScrollView scrollView;
    TextView tvBalance;
    LinearLayout layoutBindPhone;
    LinearLayout layoutMoney0;
    LinearLayout layoutMoney1;
    LinearLayout layoutMoney2;
    LinearLayout layoutMoney3;
    LinearLayout layoutMoney4;
    LinearLayout layoutMoney5;
    TextView tvCoin0;
    TextView tvCoin1;
    TextView tvCoin2;
    TextView tvCoin3;
    TextView tvCoin4;
    TextView tvCoin5;
    TextView tvPrice0;
    TextView tvPrice1;
    TextView tvPrice2;
    TextView tvPrice3;
    TextView tvPrice4;
    TextView tvPrice5;
    private TextView tvCharge0;
    private TextView tvCharge1;
    private TextView tvCharge2;
    private TextView tvCharge3;
    private TextView tvCharge4;
    private TextView tvCharge5;
    private TextView tvReward0;
    private TextView tvReward1;
    private TextView tvReward2;
    private TextView tvReward3;
    private TextView tvReward4;
    private TextView tvReward5;
    TextView tvNeedPay;
    EditText etOtherMoney;
    TextView tvConnectString;
    RequestQueue requestManager;
    AppContext appContext;
    /**
     * Goods returned by the server, indexed in the same order as the six tiles; null until
     * fetchRechargeGoods parses a response.
     */
    ArrayList<PayBean> payBeans;
    //0,1,2,3,4,5
    private int selectedIndex = -1;
    /**
     * Both are set from the goods response, false and 0 when the server reports no extra ratio.
     */
    boolean hasExtraRatio = true;
    int extraRatio = 0;
    private EventTracker2 statHelper;
    /**
     * Text shown on screen and in the success dialog; persisted together with the time it was
     * fetched.
     */
    String connectString;
    /**
     * Amount as a whole-number string, set either from a tile price or from the typed text; the
     * last of the two to change wins.
     */
    private String selectedAmount;
    private TextView tvLimitCoin;
    private TextView tvLimitHint;

    /**
     * Read from the launching intent; forwarded to ZpChongLimit when the limit hint is tapped.
     */
    private int limitCoin=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        initViews();
        setTitle("我的虫币");
        appContext = (AppContext) getApplicationContext();
        // The prefs file and key share the name connectString; connecttime stores the fetch time
        // in milliseconds.
        SharedPreferences sharedPreferences = getSharedPreferences("connectString", MODE_PRIVATE);
        connectString = sharedPreferences.getString("connectString", "");
        long connectTime = sharedPreferences.getLong("connecttime", 0L);
        // With a default of "", this check passes on first launch too; connectTime then defaults
        // to 0, so the elapsed time is far over the limit and a fetch follows.
        if (connectString != null) {
            tvConnectString.setText(connectString);
            // 1000 * 60 * 10 = 600000 ms, so the cached text is kept for ten minutes before being
            // refreshed in the background while still shown.
            if (System.currentTimeMillis() - connectTime > 1000 * 60 * 10) {
                fetchConnectString();
            }
        } else {
            fetchConnectString();
        }

        // Without a connection the goods are never requested, so payBeans stays null and tiles
        // keep their layout text.
        if (appContext.isNetworkConnected()) {
            fetchRechargeGoods();
        }

        String balance = getIntent().getStringExtra("mybalance");
        tvBalance.setText(balance);

         limitCoin = getIntent().getIntExtra("limit_coin", 0);
         // Concatenating with "" makes this a String; passing the int directly would select the
         // setText overload that treats it as a string resource id.
         tvLimitCoin.setText(""+limitCoin);


        // The bind phone row is shown only for accounts with no mobile number.
        if (appContext.hasMobile()) {
            layoutBindPhone.setVisibility(View.GONE);
        } else {
            layoutBindPhone.setVisibility(View.VISIBLE);
        }

        layoutBindPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // regist_from 1 tells RegistPhoneUI where it was opened from.
                Intent intent = new Intent(mThis, RegistPhoneUI.class);
                intent.putExtra("regist_from", 1);
                AppUtils.startActivityWithIntent(mThis,RegistPhoneUI.class,intent);
            }
        });

        // All six tiles share one listener; the tags set below are how it knows which tile was
        // tapped.
        layoutMoney0.setOnClickListener(moneyClickListener);
        layoutMoney1.setOnClickListener(moneyClickListener);
        layoutMoney2.setOnClickListener(moneyClickListener);
        layoutMoney3.setOnClickListener(moneyClickListener);

        layoutMoney4.setOnClickListener(moneyClickListener);
        layoutMoney5.setOnClickListener(moneyClickListener);
        // Tags are boxed Integers 0 to 5, matching payBeans indexes and the cases in
        // highlightSelected and updateRewardViews.
        layoutMoney0.setTag(0);
        layoutMoney1.setTag(1);
        layoutMoney2.setTag(2);
        layoutMoney3.setTag(3);
        layoutMoney4.setTag(4);
        layoutMoney5.setTag(5);
        etOtherMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The typed text is put directly into the HTML string, followed by the unit in a
                // grey font tag.
                tvNeedPay.setText(Html.fromHtml(s+"<font color='#333333'>元</font>"));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing cancels any tile choice: highlights are cleared, the typed text becomes
                // the amount, and selectedIndex returns to -1.
                resetItemStyles();
                selectedAmount = etOtherMoney.getText().toString();
                selectedIndex = -1;
            }
        });
    }

    /**
     * Must run before anything in onCreate touches the view fields, since every field here is
     * filled by findViewById.
     */
    private void initViews() {
        statHelper = new EventTracker2(this);
        scrollView = (NestedScrollView) findViewById(R.id.scrollview);
        tvBalance = (TextView) findViewById(R.id.tv_balance);
        tvLimitHint = (TextView) findViewById(R.id.t_xianzhichongbi);
        tvLimitCoin = (TextView) findViewById(R.id.t_limit_coin);
        layoutBindPhone = (LinearLayout) findViewById(R.id.ll_bindphone);
        layoutMoney0 = (LinearLayout) findViewById(R.id.ll_money_0);
        layoutMoney1 = (LinearLayout) findViewById(R.id.ll_money_1);
        layoutMoney2 = (LinearLayout) findViewById(R.id.ll_money_2);
        layoutMoney3 = (LinearLayout) findViewById(R.id.ll_money_3);
        layoutMoney4 = (LinearLayout) findViewById(R.id.ll_money_4);
        layoutMoney5 = (LinearLayout) findViewById(R.id.ll_money_5);

        tvCoin0 = (TextView) findViewById(R.id.tv_chongbi_0);
        tvCoin1 = (TextView) findViewById(R.id.tv_chongbi_1);
        tvCoin2 = (TextView) findViewById(R.id.tv_chongbi_2);
        tvCoin3 = (TextView) findViewById(R.id.tv_chongbi_3);
        tvCoin4 = (TextView) findViewById(R.id.tv_chongbi_4);
        tvCoin5 = (TextView) findViewById(R.id.tv_chongbi_5);
        tvPrice0 = (TextView) findViewById(R.id.tv_money_0);
        tvPrice1 = (TextView) findViewById(R.id.tv_money_1);
        tvPrice2 = (TextView) findViewById(R.id.tv_money_2);
        tvPrice3 = (TextView) findViewById(R.id.tv_money_3);
        tvPrice4 = (TextView) findViewById(R.id.tv_money_4);
        tvPrice5 = (TextView) findViewById(R.id.tv_money_5);
        tvCharge0 = (TextView) findViewById(R.id.tv_charge_0);
        tvCharge1 = (TextView) findViewById(R.id.tv_charge_1);
        tvCharge2 = (TextView) findViewById(R.id.tv_charge_2);
        tvCharge3 = (TextView) findViewById(R.id.tv_charge_3);
        tvCharge4 = (TextView) findViewById(R.id.tv_charge_4);
        tvCharge5 = (TextView) findViewById(R.id.tv_charge_5);
        tvReward0 = (TextView) findViewById(R.id.tv_reward_0);
        tvReward1 = (TextView) findViewById(R.id.tv_reward_1);
        tvReward2 = (TextView) findViewById(R.id.tv_reward_2);
        tvReward3 = (TextView) findViewById(R.id.tv_reward_3);
        tvReward4 = (TextView) findViewById(R.id.tv_reward_4);
        tvReward5 = (TextView) findViewById(R.id.tv_reward_5);
        tvNeedPay = (TextView) findViewById(R.id.tv_needpay);
        etOtherMoney = (EditText) findViewById(R.id.et_other_money);
        tvConnectString = (TextView) findViewById(R.id.tv_diertiao);
        // Confirm logs two analytics events and then submits the current selectedAmount, whether
        // it came from a tile or the text field.
        TextView btnConfirm = (TextView) findViewById(R.id.btn_pay_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (statHelper != null) {
                    statHelper.trackEvent("我的虫币->立即充值", 423);
                }
                MobclickAgent.onEvent(mThis, "event_charge");
                submitSelectedPay();
            }
        });
        // The toolbar's relative area opens DaiBiBillActivity when tapped.
        toolbarHelper.setGone(true);
        toolbarHelper.getRelative().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivity(PayActivity.this, DaiBiBillActivity.class);
            }

        });

        // Opens ZpChongLimit with the limit coin count read in onCreate.
        tvLimitHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (statHelper != null) {
                    statHelper.trackEvent("我的虫币->限时虫币", 424);
                }
                Intent intent = new Intent(PayActivity.this, ZpChongLimit.class);
                intent.putExtra("limit_coin", limitCoin);
                startActivity(intent);
            }
        });


    }


    /**
     * Requests the connect string; the response handler stores it with the current time and shows
     * it, and nothing else happens on failure, so the cached or empty text stays on screen.
     */
    private void fetchConnectString() {
        HashMap<String, Object> paramsRecent = new HashMap<String, Object>();
        paramsRecent.put("userid", appContext.getUserId());
        paramsRecent.put("ui", 0);
        paramsRecent.put("ui_id", 0);
        // The sign is computed from the three entries already in the map and added last, so it
        // does not cover itself; adding parameters after this line would leave them out of the
        // signature.
        paramsRecent.put("sign", QuickAsy.getSign(paramsRecent));

        if (NetworkUtils.isNetworkAvailable(mThis)) {
            // The queue is shared with fetchRechargeGoods, so whichever request runs first creates
            // it.
            if (requestManager == null) {
                requestManager = new RequestQueue(PayActivity.this);
            }
            RequestBuilder builder = new RequestBuilder(PayActivity.this);
            builder.setUrl(ApiUrls.PAY_CONNECT_STRING);
            builder.setParams(paramsRecent);


            RequestCallback recentCallback = new RequestCallback() {
                @Override
                protected HttpResponse parseResponse(String result, HttpResponse response) throws Exception {
                    // Only a response containing a data key changes anything; otherwise the stored
                    // text and time are left as they were.
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("data")) {
                        connectString = jsonObject.getString("data");
                        SharedPreferences sharedPreferences = getSharedPreferences("connectString", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("connectString", connectString);
                        editor.putLong("connecttime", System.currentTimeMillis());
                        // commit writes synchronously, so the new time is saved before the view
                        // updates.
                        editor.commit();
                        tvConnectString.setText(connectString);
                    }

                    // Returning null leaves any further result handling to the library; all work
                    // is done inside this method.
                    return null;
                }

                @Override
                public void onStart(RequestError error) {

                }

                @Override
                public void onFailure(HttpResponse response, RequestError error) {

                }

                @Override
                public void onError(HttpResponse response, RequestError error) {

                }

                @Override
                public void onFinish(boolean success, RequestError error) {

                }

                @Override
                public void onSuccess(Object data, RequestError error) {

                }
            };
            requestManager.add(builder, recentCallback);
        }
    }

    /**
     * Requests the goods list for the six tiles; unlike fetchConnectString, no sign parameter is
     * added here.
     */
    private void fetchRechargeGoods() {
        HashMap<String, Object> paramsRecent = new HashMap<String, Object>();
        paramsRecent.put("userid", appContext.getUserId());
        paramsRecent.put("ui", 0);
        paramsRecent.put("ui_id", 0);

        if (NetworkUtils.isNetworkAvailable(mThis)) {
            if (requestManager == null) {
                requestManager = new RequestQueue(PayActivity.this);
            }
            RequestBuilder builder = new RequestBuilder(PayActivity.this);
            builder.setParams(paramsRecent);
            builder.setUrl(ApiUrls.PAY_GOODS);

            RequestCallback recentCallback = new RequestCallback() {
                @Override
                protected HttpResponse parseResponse(String result, HttpResponse response) throws Exception {
                    // The body is parsed as BaseBean wrapping ChangeGoodsBean, whose own data
                    // field holds the list of PayBean tiles.
                    Gson gson12 = new Gson();
                    BaseBean<ChangeGoodsBean> bean = gson12.fromJson(result, new TypeToken<BaseBean<ChangeGoodsBean>>() {
                    }.getType());
                    ChangeGoodsBean goodsBean = bean.getData();
                    // If the response has no data, goodsBean is null and this call throws, so the
                    // scroll view below is never made visible.
                    extraRatio  = goodsBean.getExtra_ratio();

                    if (extraRatio == 0) {
                        hasExtraRatio = false;
                    } else {
                        hasExtraRatio = true;
                    }

                    // The list is stored before binding so that later tile taps can read each
                    // tile's price.
                    payBeans = goodsBean.getData();
                    if (payBeans != null) {
                        bindGoods(payBeans);
                    }
                    // The content is revealed only after a response parses, even when its list is
                    // null and no tile was filled.
                    scrollView.setVisibility(View.VISIBLE);
                    return null;
                }

                @Override
                public void onStart(RequestError error) {

                }

                @Override
                public void onFailure(HttpResponse response, RequestError error) {

                }

                @Override
                public void onError(HttpResponse response, RequestError error) {

                }

                @Override
                public void onFinish(boolean success, RequestError error) {

                }

                @Override
                public void onSuccess(Object data, RequestError error) {

                }
            };
            requestManager.add(builder, recentCallback);
        }
    }

    /**
     * Expects at least six items; the list is read by fixed index 0 to 5, so a shorter list throws
     * IndexOutOfBoundsException partway through filling the tiles.
     */
    private void bindGoods(ArrayList<PayBean> payBeans) {

        // Each tile shows its coin count with the coin unit appended, and the server's description
        // text in the price view.
        tvCoin0.setText(payBeans.get(0).getCoin() + "虫币");
        tvPrice0.setText(payBeans.get(0).getNew_description());
        tvCoin1.setText(payBeans.get(1).getCoin() + "虫币");
        tvPrice1.setText(payBeans.get(1).getNew_description());
        tvCoin2.setText(payBeans.get(2).getCoin() + "虫币");
        tvPrice2.setText(payBeans.get(2).getNew_description());
        tvCoin3.setText(payBeans.get(3).getCoin() + "虫币");
        tvPrice3.setText(payBeans.get(3).getNew_description());
        tvCoin4.setText(payBeans.get(4).getCoin() + "虫币");
        tvPrice4.setText(payBeans.get(4).getNew_description());
        tvCoin5.setText(payBeans.get(5).getCoin() + "虫币");
        tvPrice5.setText(payBeans.get(5).getNew_description());
        // Index -1 makes updateRewardViews fill all six reward labels from the list rather than
        // clear one.
        updateRewardViews(payBeans, -1);
        resetItemStyles();
    }

    /**
     * With updateIndex 0 to 5, hides that tile's charge marker and clears its reward text,
     * ignoring payBeans. With -1, rebuilds all six labels from payBeans, or does nothing if
     * payBeans is null.
     */
    private void updateRewardViews(ArrayList<PayBean> payBeans, int updateIndex) {
        if (updateIndex != -1) {
            if (updateIndex == 0) {
                tvCharge0.setVisibility(View.INVISIBLE);
                tvReward0.setText("");
            } else if (updateIndex == 1) {
                tvCharge1.setVisibility(View.INVISIBLE);
                tvReward1.setText("");
            } else if (updateIndex == 2) {
                tvCharge2.setVisibility(View.INVISIBLE);
                tvReward2.setText("");
            } else if (updateIndex == 3) {
                tvCharge3.setVisibility(View.INVISIBLE);
                tvReward3.setText("");
            } else if (updateIndex == 4) {
                tvCharge4.setVisibility(View.INVISIBLE);
                tvReward4.setText("");
            } else if (updateIndex == 5) {
                tvCharge5.setVisibility(View.INVISIBLE);
                tvReward5.setText("");
            }
        } else {
            // Called with null from onActivityResult when the payment came from typed text, so
            // nothing changes in that case.
            if (payBeans != null) {
                // A reward of 0 hides the marker with INVISIBLE, not GONE, so the tile keeps its
                // layout size.
                tvCharge0.setVisibility(payBeans.get(0).getRecharge_reward() == 0 ? View.INVISIBLE : View.VISIBLE);
                tvReward0.setText(TextUtils.isEmpty(payBeans.get(0).getRecharge_reward_dec()) ? "" : payBeans.get(0).getRecharge_reward_dec());
                tvCharge1.setVisibility(payBeans.get(1).getRecharge_reward() == 0 ? View.INVISIBLE : View.VISIBLE);
                tvReward1.setText(TextUtils.isEmpty(payBeans.get(1).getRecharge_reward_dec()) ? "" : payBeans.get(1).getRecharge_reward_dec());
                tvCharge2.setVisibility(payBeans.get(2).getRecharge_reward() == 0 ? View.INVISIBLE : View.VISIBLE);
                tvReward2.setText(TextUtils.isEmpty(payBeans.get(2).getRecharge_reward_dec()) ? "" : payBeans.get(2).getRecharge_reward_dec());
                tvCharge3.setVisibility(payBeans.get(3).getRecharge_reward() == 0 ? View.INVISIBLE : View.VISIBLE);
                tvReward3.setText(TextUtils.isEmpty(payBeans.get(3).getRecharge_reward_dec()) ? "" : payBeans.get(3).getRecharge_reward_dec());
                tvCharge4.setVisibility(payBeans.get(4).getRecharge_reward() == 0 ? View.INVISIBLE : View.VISIBLE);
                tvReward4.setText(TextUtils.isEmpty(payBeans.get(4).getRecharge_reward_dec()) ? "" : payBeans.get(4).getRecharge_reward_dec());
                tvCharge5.setVisibility(payBeans.get(5).getRecharge_reward() == 0 ? View.INVISIBLE : View.VISIBLE);
                tvReward5.setText(TextUtils.isEmpty(payBeans.get(5).getRecharge_reward_dec()) ? "" : payBeans.get(5).getRecharge_reward_dec());

            }
        }

    }


    /**
     * Puts all six tiles back to a white background and default text colours; called before a new
     * highlight so only one tile looks selected.
     */
    private void resetItemStyles() {
        layoutMoney0.setBackgroundColor(getResources().getColor(R.color.white));
        layoutMoney1.setBackgroundColor(getResources().getColor(R.color.white));
        layoutMoney2.setBackgroundColor(getResources().getColor(R.color.white));
        layoutMoney3.setBackgroundColor(getResources().getColor(R.color.white));
        layoutMoney4.setBackgroundColor(getResources().getColor(R.color.white));
        layoutMoney5.setBackgroundColor(getResources().getColor(R.color.white));
        tvCoin0.setTextColor(getResources().getColor(R.color.update_txt_color));
        tvCoin1.setTextColor(getResources().getColor(R.color.update_txt_color));
        tvCoin2.setTextColor(getResources().getColor(R.color.update_txt_color));
        tvCoin3.setTextColor(getResources().getColor(R.color.update_txt_color));
        tvCoin4.setTextColor(getResources().getColor(R.color.update_txt_color));
        tvCoin5.setTextColor(getResources().getColor(R.color.update_txt_color));
        tvPrice0.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
        tvPrice1.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
        tvPrice2.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
        tvPrice3.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
        tvPrice4.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
        tvPrice5.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
    }

    /**
     * Styles a single tile as selected; any index outside 0 to 5, such as -1, changes nothing.
     */
    private void highlightSelected(int index) {
        if (index == 0) {
            layoutMoney0.setBackgroundResource(R.drawable.shape_select_money);
            tvCoin0.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
            tvPrice0.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
        } else if (index == 1) {
            layoutMoney1.setBackgroundResource(R.drawable.shape_select_money);
            tvCoin1.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
            tvPrice1.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
        } else if (index == 2) {
            layoutMoney2.setBackgroundResource(R.drawable.shape_select_money);
            tvCoin2.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
            tvPrice2.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
        } else if (index == 3) {
            layoutMoney3.setBackgroundResource(R.drawable.shape_select_money);
            tvCoin3.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
            tvPrice3.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
        } else if (index == 4) {
            layoutMoney4.setBackgroundResource(R.drawable.shape_select_money);
            tvCoin4.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
            tvPrice4.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
        } else if (index == 5) {
            layoutMoney5.setBackgroundResource(R.drawable.shape_select_money);
            tvCoin5.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
            tvPrice5.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
        }
    }

    /**
     * A tile tap both selects the tile and starts payment straight away, without waiting for the
     * confirm button.
     */
    View.OnClickListener moneyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetItemStyles();
            // The tag set in onCreate is a boxed Integer, so this cast unboxes it to the tile
            // index.
            int selectindex = (int) v.getTag();
            selectedIndex = selectindex;
            highlightSelected(selectedIndex);
            selectPayAmount(selectedIndex);
            // If goods have not loaded, selectPayAmount leaves selectedAmount unchanged, so the
            // amount submitted is whatever it held before, or nothing if it is still null.
            if (selectedAmount != null) {
                // Payment type is the tile index plus one, so tiles map to types 1 to 6; type 0 is
                // used by the confirm button.
                submitPayAmount(selectedAmount, (selectedIndex + 1));
            }
        }
    };

    /**
     * Does nothing while payBeans is null.
     */
    private void selectPayAmount(final int selectIndex) {
        if (payBeans != null) {
            // Integer division drops any remainder: a price of 600 gives "6", and 650 also gives
            // "6".
            selectedAmount = "" + (payBeans.get(selectIndex).getPrice() / 100);
        }
    }

    /**
     * 提交选择的充值金额
     */
    private void submitSelectedPay() {
        // A logged-out user gets a toast and no payment starts.
        if (!AppUtils.getAppContext(mThis).isLoggedIn()) {
            Toast.makeText(mThis, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // A null or empty amount does nothing and shows no message. Text that is not a whole
        // number, such as "6.5", or that is outside int range counts as zero.
        if (selectedAmount != null && !selectedAmount.equals("")) {
            int price = parseAmount(selectedAmount);
            if (price == 0) {
                Toast.makeText(this, "请输入正确的充值金额", Toast.LENGTH_SHORT).show();
                return;
            }
            PayLauncher payLauncher = new PayLauncher();
            payLauncher.startPay(this, appContext.getChannel(), selectedAmount, 0, REQUEST_CODE_PAY);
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

    /**
     * Same checks as submitSelectedPay, but for a tile tap: the amount comes from the tile and the
     * type is passed in as index plus one.
     */
    private void submitPayAmount(String amount, int type) {
        if (!AppUtils.getAppContext(mThis).isLoggedIn()) {
            Toast.makeText(mThis, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty or null amount returns without any message.
        if (amount != null && !amount.equals("")) {
            int price = parseAmount(amount);
            if (price == 0) {
                Toast.makeText(this, "请输入正确的充值金额", Toast.LENGTH_SHORT).show();
                return;
            }
            PayLauncher payLauncher = new PayLauncher();
            // Passes REQUEST_CODE_PAY, the code onActivityResult matches to update the screen.
            payLauncher.startPay(this, appContext.getChannel(), amount, type, REQUEST_CODE_PAY);

        }
    }

    /**
     * Acts only on RESULT_OK with the pay request code; cancelled or failed payments leave the
     * screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PAY:
                    // Clears the reward label of the tile just paid for; selectedIndex is -1 for a
                    // typed amount, which together with null payBeans changes nothing.
                    updateRewardViews(null, selectedIndex);
                    // Assumes a successful result always carries an intent; the new coin total
                    // from it is shown in both the dialog and the balance view.
                    String curCoin = data.getStringExtra("cur_coin");
                    Dialog dlg = new Dialog(mThis, R.style.AutoChangeDialog);
                    dlg.setContentView(R.layout.dialog_pay_success);
                    TextView tvCurCoin = (TextView) dlg.findViewById(R.id.tv_cur_coin);
                    TextView tvConnect = (TextView) dlg.findViewById(R.id.tv_connect);
                    tvCurCoin.setText(curCoin);
                    if (tvBalance != null) {
                        tvBalance.setText(curCoin);
                    }
                    // Uses the last connect string loaded from prefs or the network; it is empty
                    // if neither produced one.
                    tvConnect.setText(connectString);
                    dlg.show();
                    MobclickAgent.onEvent(mThis, "event_charge_ok");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cancels pending requests so their handlers do not update views after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestManager != null) {
            // Nulling the field lets a later fetch create a new queue rather than reuse a stopped
            // one.
            requestManager.cancelAll();
            requestManager.stop();
            requestManager = null;
        }
        ButterKnife.unbind(this);
    }
}
