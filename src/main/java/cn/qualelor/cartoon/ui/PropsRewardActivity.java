/*
 * Shows a grid of reward props for a book and lets a logged-in user send one, paid in 虫币 or 虫坷垃.
 * Props come first from a cached response under id 38 and then from the network into one shared
 * list. On each resume, loadBalance fetches the account and posts message 0 to the handler, which
 * checks the selected prop's cost against the balance and sets the confirm button, the tip and the
 * cost text. Confirming runs two requests in turn: requestPayIdent gets an encrypted pay
 * identifier, then confirmReward sends it with the goods id, count and book fields, and closes the
 * screen on success.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.PropsAdapter;
import cn.qualelor.cartoon.api.ApiCacheCleaner;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.OrderApiPaths;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.ConfirmPayInfo;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.PropsInfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.CryptoUtils;
import cn.qualelor.cartoon.util.SignUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.ItemAnimator;
import cn.qualelor.cartoon.widget.LoadingDialog3;
import cn.qualelor.cartoon.widget.MyRecyclerView;

import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PropsRewardActivity extends BaseActivity {

    @Bind(R.id.props_RecyclerView)
    MyRecyclerView props_RecyclerView;
    @Bind(R.id.blank_area)
    TextView blank_area;
    @Bind(R.id.close_img)
    TextView close_img;
    @Bind(R.id.tv_mycoin)
    TextView tv_mycoin;
    @Bind(R.id.my_coin_or_score_txt)
    TextView my_coin_or_score_txt;
    @Bind(R.id.tip)
    TextView tip;
    @Bind(R.id.confirm_btn)
    Button confirm_btn;
    @Bind(R.id.tv_mysocre)
    TextView tv_mysocre;
    @Bind(R.id.tv_xiaohao)
    TextView tv_xiaohao;
    @Bind(R.id.tv_danwei)
    TextView tv_danwei;

    private PropsAdapter propsAdapter;
    private LoadingDialog3 loadingDialog;
    private RequestQueue requestManager;
    private AppContext appContext;
    /**
     * Last prop tapped in the grid; while it is null the handler only disables the confirm button.
     */
    private PropsInfo selectedProp;
    /**
     * goodsId and buyCount are copied from selectedProp by the handler and read by confirmReward,
     * so they hold the last values the handler computed.
     */
    private int goodsId;
    private int bookId;
    private int buyCount;
    /**
     * Backs the adapter; loadProps clears and refills this same instance rather than replacing it,
     * so the adapter keeps seeing the current data.
     */
    List<PropsInfo> propsList = new ArrayList<PropsInfo>();
    private String author = "";

    /**
     * Balances set by loadBalance; they stay 0 until the first account response, so any prop with
     * a positive cost shows as unaffordable until then.
     */
    int totalScore = 0;
    int coin = 0;
    int bookType = 0;

    /**
     * Drawables assigned by position to the first six props loaded; later props keep their own
     * source.
     */
    private int[] propsImageIds = {
            R.drawable.props_angle,
            R.drawable.props_card,
            R.drawable.props_baton,
            R.drawable.props_fish,
            R.drawable.props_dont,
            R.drawable.props_letter
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_props_reward);
        ButterKnife.bind(this);
        loadingDialog = new LoadingDialog3(this);
        requestManager = new RequestQueue(this);
        appContext = AppUtils.getAppContext(this);
        // A missing "bookid" extra gives 0, which is sent as book_id in confirmReward.
        bookId = getIntent().getIntExtra("bookid", 0);
        bookType = getIntent().getIntExtra("booktype", 0);
        // The hasExtra check keeps author as "" instead of null when the extra is absent; it is
        // passed to showRewardDone.
        if (getIntent().hasExtra("author")) {
            author = getIntent().getStringExtra("author");
        }
        // initViews must run before loadProps, because loadProps calls refreshData and
        // setLoadState on the adapter created there.
        initViews();
        loadProps();

    }

    /**
     * Starts the confirm button grey and not clickable; the handler turns it on once a prop with a
     * nonzero count is selected.
     */
    private void initViews() {
        props_RecyclerView.setItemAnimator(new ItemAnimator());
        confirm_btn.requestFocus();
        confirm_btn.setText("立即打赏");
        confirm_btn.setClickable(false);
        confirm_btn.setBackgroundResource(R.drawable.recharge_btn_bg_gray);
        confirm_btn.setTextColor(getResources().getColor(R.color.item_book_time));
        propsAdapter = new PropsAdapter(propsList, this, R.layout.props_item);
        // Three columns; orientation 1 is RecyclerView's vertical constant.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setOrientation(1);
        props_RecyclerView.setAdapter(propsAdapter);
        props_RecyclerView.setLayoutManager(layoutManager);
        propsAdapter.setOnPropsClickListener(new PropsAdapter.OnPropsClickListener() {
            @Override
            public void onPropsClick(int position) {
                // Stores the tapped item, then lets the handler recompute the button and cost for
                // it on the main thread.
                PropsRewardActivity.this.selectedProp = (PropsInfo) propsAdapter.getItems().get(position);
                handler.sendEmptyMessage(0);
            }
        });

        // Tapping outside the panel closes the screen with the slide-out animation.
        blank_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.mine_push_bottom_out,
                        R.anim.mine_push_bottom_out);
            }
        });

        close_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens PayActivity and passes the current coin balance as a string, or sends the
                // user to log in.
                if (appContext.isLogin()) {
                    //去充值界面
                    PropsRewardActivity.this.startActivity(new Intent(PropsRewardActivity.this, PayActivity.class).putExtra("mybalance", "" + PropsRewardActivity.this.coin));
                } else {
                    appContext.toLogin();
                }
            }
        });

        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appContext.isLogin()) {
                    // Chooses the action from the button label; the handler sets "前往充值" only when
                    // the 虫币 cost is more than coin, so a click then opens PayActivity instead of
                    // paying.
                    if (confirm_btn.getText().equals("前往充值")) {
                        startActivity(new Intent(PropsRewardActivity.this, PayActivity.class).putExtra("mybalance", "" + PropsRewardActivity.this.coin));
                    } else {
                        // Paying needs a bound phone; without one the user is sent to
                        // RegistPhoneUI with regist_from 1, and no request is made.
                        if (appContext.isBindPhone()) {
                            requestPayIdent();
                        } else {
                            Intent intent = new Intent(activityContext, RegistPhoneUI.class);
                            intent.putExtra("regist_from", 1);
                            AppUtils.startActivity(activityContext, RegistPhoneUI.class, intent);
                        }
                    }
                } else {
                    appContext.toLogin();
                }

            }
        });
        // setting a click listener makes the view clickable again
        confirm_btn.setClickable(false);
    }

    /**
     * Ignores the message contents and recomputes everything from selectedProp, coin and
     * totalScore, so the same message 0 serves both prop taps and balance updates.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (selectedProp == null) {
                confirm_btn.setClickable(false);
            } else {
                buyCount = selectedProp.getNum();
                goodsId = selectedProp.getGoods_id();
                // Only consume_type 0 (虫币) and 1 (虫坷垃) update the views; any other value leaves
                // the button as it was.
                int consume_type = selectedProp.getConsume_type();
                // Example: consume_value 100 and num 3 give totalCost 300; with coin 250 the 虫币
                // branch shows the recharge label.
                int totalCost = selectedProp.getConsume_value() * buyCount;

                // A count of 0 disables the button whatever the balance, and clears the tip.
                if (buyCount == 0) {
                    confirm_btn.setClickable(false);
                    confirm_btn.setBackgroundResource(R.drawable.recharge_btn_bg_gray);
                    confirm_btn.setText("立即打赏");
                    confirm_btn.setTextColor(getResources().getColor(R.color.item_book_time));
                    tip.setText("");
                } else if (consume_type == 1) {
                    //虫坷垃
                    if (totalScore >= 10000 && totalScore < 100000000) {
                        // Integer division truncates: totalScore 25,000 gives 2 and shows
                        // "虫坷垃:2万"; from 100,000,000 up the 亿 unit is used instead.
                        int num = totalScore / 10000;
                        tv_mysocre.setText("虫坷垃:" + num + "" + "万");
                    } else if (totalScore >= 100000000) {
                        int num = totalScore / 100000000;
                        tv_mysocre.setText("虫坷垃:" + num + "" + "亿");
                    } else {
                        tv_mysocre.setText("虫坷垃:" + totalScore);
                    }

                    // Too few 虫坷垃 disables the button; unlike the 虫币 branch, it offers no recharge
                    // route.
                    if (totalCost > totalScore) {
                        confirm_btn.setClickable(false);
                        confirm_btn.setBackgroundResource(R.drawable.recharge_btn_bg_gray);
                        confirm_btn.setText("立即打赏");
                        confirm_btn.setTextColor(getResources().getColor(R.color.item_book_time));
                        tip.setText("虫坷垃不足(´-ι_-｀)");
                        tip.setTextColor(getResources().getColor(R.color.red));
                        tip.setVisibility(View.VISIBLE);
                        my_coin_or_score_txt.setText("" + totalCost);
                    } else {
                        confirm_btn.setClickable(true);
                        confirm_btn.setBackgroundResource(R.drawable.recharge_btn_bg);
                        confirm_btn.setText("立即打赏");
                        confirm_btn.setTextColor(getResources().getColor(R.color.recharge_btn_txt_color));
                        my_coin_or_score_txt.setText("" + totalCost);
                        tip.setVisibility(View.GONE);
                    }
                    tv_xiaohao.setVisibility(View.VISIBLE);
                    tv_danwei.setText("虫坷垃");

                } else if (consume_type == 0) {
                    //虫币
                    if (coin >= 10000 && coin < 100000000) {
                        //万
                        int num = coin / 10000;
                        // Same scaling as for 虫坷垃: coin 123,456 shows "虫币:12万".
                        tv_mycoin.setText("虫币:" + num + "" + "万");
                    } else if (coin >= 100000000) {
                        int num = coin / 100000000;
                        tv_mycoin.setText("虫币:" + num + "" + "亿");
                    } else {
                        tv_mycoin.setText("虫币:" + coin);
                    }

                    // Too few 虫币 keeps the button clickable but relabels it "前往充值"; the confirm
                    // click listener checks that label and routes to PayActivity.
                    if (totalCost > coin) {
                        confirm_btn.setClickable(true);
                        confirm_btn.setBackgroundResource(R.drawable.recharge_btn_bg);
                        confirm_btn.setText("前往充值");
                        confirm_btn.setTextColor(getResources().getColor(R.color.recharge_btn_txt_color));
                        tip.setText("余额不足(´-ι_-｀)");
                        tip.setTextColor(getResources().getColor(R.color.red));
                        tip.setVisibility(View.VISIBLE);
                        my_coin_or_score_txt.setText("" + totalCost);
                    } else {
                        confirm_btn.setClickable(true);
                        confirm_btn.setBackgroundResource(R.drawable.recharge_btn_bg);
                        confirm_btn.setText("立即打赏");
                        confirm_btn.setTextColor(getResources().getColor(R.color.recharge_btn_txt_color));
                        my_coin_or_score_txt.setText("" + totalCost);
                        tip.setVisibility(View.GONE);
                    }
                    tv_xiaohao.setVisibility(View.VISIBLE);
                    tv_danwei.setText("虫币");
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes with the slide-out animation, and the event is still passed on to the
        // superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.mine_push_bottom_out,
                    R.anim.mine_push_bottom_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * load props
     * */
    public void loadProps() {
        // A cached response shows the props at once without the loading dialog; with no cache the
        // dialog shows. Either way the network request below is sent.
        String cacheKey = appContext.getCacheKey();
        String cache = ApiCacheCleaner.getCache(cacheKey, 38);
        if (!StringUtils.isEmpty(cache)) {
            List<PropsInfo> data = (List<PropsInfo>) ((BaseBean) new Gson().fromJson(cache,
                    new TypeToken<BaseBean<List<PropsInfo>>>() {
                    }.getType())).getData();
            // Null or empty cached data leaves the list unchanged, but the adapter is still
            // refreshed and set to load state 1.
            if (data != null && data.size() != 0) {
                for (int i = 0; i < data.size(); i++) {
                    if (propsImageIds.length > i) {
                        data.get(i).setSource(propsImageIds[i]);
                    }
                }
                propsList.clear();
                propsList.addAll(data);
            }
            propsAdapter.refreshData();
            propsAdapter.setLoadState(1);
        } else {
            if (loadingDialog != null)
                loadingDialog.show();
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", appContext.getUserId());
        params.put("ui", 0);
        params.put("ui_id", 0);
        HttpRequest2 request2 = new HttpRequest2(requestManager, this, ApiUrls2.PROPS_LIST,
                1, params, new TypeToken<BaseBean<List<PropsInfo>>>() {
        }.getType(), false, new HttpRequest2.HttpCallback() {

            @Override
            public void onSuccess(Object data, String urlString, int dataType, int type, int totalCount) {
                List<PropsInfo> mProps = (List<PropsInfo>) data;
                // An empty or null network result keeps whatever the cache put in the list rather
                // than clearing it.
                if (mProps != null && mProps.size() != 0) {
                    for (int i = 0; i < mProps.size(); i++) {
                        if (propsImageIds.length > i) {
                            mProps.get(i).setSource(propsImageIds[i]);
                        }
                    }
                    propsList.clear();
                    propsList.addAll(mProps);
                }

                propsAdapter.refreshData();
                propsAdapter.setLoadState(1);
            }

            @Override
            public void onError(HttpResponse error) {
                // The dialog is dismissed on both error and finish, so it closes whether or not
                // the request succeeds.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
            }

            @Override
            public void onFinish(RequestError task) {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
            }
        });
        // Tags the request with the same cache id 38 that was read above.
        request2.setCacheId(38);
        request2.setLoadType(1);
        request2.execute();

    }

    /**
     * 请求打赏标识
     * */
    public void requestPayIdent() {
        // The dialog stays up through both requests of the reward chain; this request's onFinish
        // is empty, so success leaves it for confirmReward to dismiss.
        if (loadingDialog != null)
            loadingDialog.show();
        SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
        Gson gson = new Gson();
        String json = gson.toJson(secrtInfo);

        final CryptoUtils cryptoUtils = new CryptoUtils();
        // The user id is serialised to JSON and encrypted; the same key decrypts the returned pay
        // identifier in onSuccess.
        String encryptJson = cryptoUtils.encrypt(json, "PAY_SECRET_KEY__");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ident_type", 0);
        params.put("en_secrt", encryptJson);
        params.put("userid", appContext.getUserId());
        params.put("ui", 0);
        params.put("ui_id", 0);
        // The signature is computed over the parameters before "sign" is added, so it does not
        // cover itself; any parameter put in after this line is left out of it.
        String sign = SignUtils.sign(params);
        params.put("sign", sign);
        HttpRequest2 request2 = new HttpRequest2(requestManager, this, OrderApiPaths.PAY_IDENT,
                2, params, new TypeToken<BaseBean<Payinfo>>() {
        }.getType(), false, new HttpRequest2.HttpCallback() {

            @Override
            public void onFinish(RequestError task) {
            }

            @Override
            public void onError(HttpResponse error) {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                // On error the chain stops here and confirmReward is never called.
                AppUtils.showToast(PropsRewardActivity.this, error.getMessage(), 2000);
            }

            @Override
            public void onSuccess(Object data, String urlString, int dataType, int type, int totalCount) {
                Payinfo payinfo = (Payinfo) data;
                // The decrypted identifier is passed straight to confirmReward, which re-encrypts
                // it inside a PayIdent for the second request.
                String payIdent = cryptoUtils.decrypt(payinfo.getPay_ident(), "PAY_SECRET_KEY__");
                confirmReward(payIdent);
            }
        });
        request2.setLoadType(1);
        request2.execute();

    }

    /**
     * 确认打赏
     * */
    public void confirmReward(String payIdent) {

        // Uses goodsId and buyCount as last set by the handler; the button is only clickable for a
        // selection the handler has accepted.
        PayIdent pidnet = new PayIdent(payIdent);
        String json = new Gson().toJson(pidnet);
        CryptoUtils cryptoUtils = new CryptoUtils();
        String encryptJson = cryptoUtils.encrypt(json, "PAY_SECRET_KEY__");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ident_type", 0);
        params.put("en_secrt", encryptJson);
        params.put("userid", appContext.getUserId());
        params.put("goods_id", goodsId);
        params.put("buy_count", buyCount);
        params.put("book_id", bookId);
        params.put("book_type", bookType);
        params.put("ui", 0);
        params.put("ui_id", 0);
        // As in requestPayIdent, the signature covers every parameter above, including goods_id,
        // buy_count, book_id and book_type.
        String sign = SignUtils.sign(params);
        params.put("sign", sign);
        HttpRequest2 request2 = new HttpRequest2(requestManager, this, OrderApiPaths.CONFIRM_PAY,
                2, params, new TypeToken<BaseBean<ConfirmPayInfo>>() {
        }.getType(), false, new HttpRequest2.HttpCallback() {


            @Override
            public void onSuccess(Object data, String urlString, int dataType, int type, int totalCount) {
                // On success the screen closes before showRewardDone is called with the author
                // name.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                ConfirmPayInfo confirmPayInfo = (ConfirmPayInfo) data;
                finish();
                overridePendingTransition(R.anim.mine_push_bottom_out,
                        R.anim.mine_push_bottom_out);
                AppUtils.showRewardDone(author, PropsRewardActivity.this);
            }

            @Override
            public void onError(HttpResponse error) {
                // A null error message shows only the failure text, not "null".
                if (error.getMessage() != null) {
                    AppUtils.showToast(PropsRewardActivity.this, error.getMessage() + " " + "打赏失败！", 2000);
                } else {
                    AppUtils.showToast(PropsRewardActivity.this, " " + "打赏失败！", 2000);
                }
            }

            @Override
            public void onFinish(RequestError task) {
                // Closes the dialog that requestPayIdent opened, on both success and failure.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
            }
        });
        request2.setLoadType(1);
        request2.execute();
    }

    //获取虫坷垃和虫币
    public void loadBalance(int acctype) {
        // Nothing is requested when no user is logged in, so the balances keep their last values
        // (0 at first).
        if (appContext.hasLoginUser()) {
            LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("userid", (appContext.hasLoginUser()) ? appContext.getUserId() : 0);
            params.put("type", acctype);
            params.put("ui", uiCode);
            params.put("ui_id", 0);
            RequestBuilder mRequestBuilder = new RequestBuilder(this);
            // Sent as a GET, with the parameters in insertion order because of the LinkedHashMap.
            mRequestBuilder.setPost(false);
            mRequestBuilder.setUrl(ApiUrls2.USER_ACCOUNT);
            mRequestBuilder.setParams(params);
            RequestCallback mJsonResponseHandler = new RequestCallback() {
                @Override
                public void onStart(RequestError task) {

                }

                @Override
                public void onSuccess(Object result, RequestError task) {

                }

                @Override
                public void onFailure(HttpResponse error, RequestError task) {

                }

                @Override
                public void onFinish(boolean fromCache, RequestError task) {

                }

                @Override
                public void onError(HttpResponse error, RequestError task) {

                }

                @Override
                protected HttpResponse parseResponse(String content, HttpResponse error) throws Exception {
                    // The envelope's "data" field is read as a string and parsed again as JSON;
                    // getString throws if it is missing, and the exception leaves parseResponse
                    // before the handler is posted.
                    JSONObject jsonObject = new JSONObject(content);
                    String data = jsonObject.getString("data");
                    JSONObject dataObject = new JSONObject(data);
                    if (dataObject.has("type")) {
                        int type = dataObject.getInt("type");
                    }
                    if (dataObject.has("data")) {
                        JSONObject realData = dataObject.getJSONObject("data");
                        // A missing "total_score" or "coin" key keeps the previous value of that
                        // balance.
                        if (realData.has("total_score")) {
                            totalScore = realData.getInt("total_score");
                            if (totalScore >= 10000 && totalScore < 100000000) {
                                int num = totalScore / 10000;
                                tv_mysocre.setText("虫坷垃:" + num + "" + "万");
                            } else if (totalScore >= 100000000) {
                                int num = totalScore / 100000000;
                                tv_mysocre.setText("虫坷垃:" + num + "" + "亿");
                            } else {
                                tv_mysocre.setText("虫坷垃:" + totalScore);
                            }

                        }
                        if (realData.has("coin")) {
                            coin = realData.getInt("coin");
                            if (coin >= 10000 && coin < 100000000) {
                                int num = coin / 10000;
                                tv_mycoin.setText("虫币:" + num + "" + "万");
                            } else if (coin >= 100000000) {
                                int num = coin / 100000000;
                                tv_mycoin.setText("虫币:" + num + "" + "亿");
                            } else {
                                tv_mycoin.setText("虫币:" + coin);
                            }
                        }

                    }
                    // Posts message 0 so the current selection is checked again against the new
                    // balances, for example after a recharge.
                    handler.sendEmptyMessage(0);
                    return null;

                }
            };
            // The request is queued and then the queue is started.
            requestManager.add(mRequestBuilder, mJsonResponseHandler);
            requestManager.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from PayActivity or login, so the balances
        // and button state refresh.
        loadBalance(2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so it does not outlive the destroyed activity's window.
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }
}
