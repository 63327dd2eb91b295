/*
 * Hosts a two-tab picker, with a mall tab and a backpack tab, for choosing an item to reward a
 * book with, and carries out the purchase. The fragments post EventBus messages that switch the
 * confirm button between reward, disabled and recharge states and record the chosen goods id and
 * count. Confirming either opens PayActivity to recharge or runs a two-step request chain:
 * requestPayIdent fetches an encrypted pay identifier, then confirmPayment sends it back with the
 * goods, count and book to confirm the reward. The activity registers with EventBus in bindViews
 * and unregisters in onDestroy, so messages are only handled between those points.
 */
package cn.qualelor.cartoon.ui.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ClearableFragmentAdapter;
import cn.qualelor.cartoon.api2.UrlConfig;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.ConfirmPayInfo;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.PropsInfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.widget.CustomViewpager;
import cn.qualelor.cartoon.widget.LoadingTranslucentDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles clicks on the recharge text, the confirm button and the blank area, and receives integer
 * codes from fragments through onFragmentInteraction.
 */
public class NewPropsRewardActivity extends BaseActivity implements View.OnClickListener, FragmentInteractionListener {

    private TextView payCentreText;
    private Button confirmButton;
    private TabLayout tabLayout;
    private CustomViewpager viewPager;
    private View blankArea;
    /**
     * The public coin and limitCoin fields of this fragment are read as the balance and limit
     * passed to PayActivity.
     */
    private PropsRewardFragment mallFragment;
    private BackPackFragment backpackFragment;

    private ClearableFragmentAdapter pagerAdapter;
    /**
     * The order matches the order the fragments are added to the adapter, so position 0 is the
     * mall and 1 is the backpack.
     */
    private String[] tabTitles = new String[]{"商城", "背包"};
    private AppContext appContext;
    private LoadingTranslucentDialog loadingDialog;
    private RequestQueue requestQueue;
    /**
     * goodsId and buyCount are only set by a code 11 message in changeBtnText and stay 0 until one
     * arrives.
     */
    private int bookId, goodsId, buyCount;
    private Payinfo payInfo;
    private EventTracker2 tracker;
    /**
     * author keeps its empty default unless the intent carries an author extra; fromSource is
     * later used as the key of the result message posted on activation.
     */
    private String author = "", fromSource;
    int reserved = 0;
    int bookType = 0;

    /**
     * A value of 1 selects the v3 confirm URL and the getId goods id; any other value uses the
     * default URL and getGoods_id.
     */
    private int payType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("NewPropsRewardActivity");
        setContentView(R.layout.activity_new_props_reward);
        appContext = AppUtils.getAppContext(this);
        // Missing bookid or booktype extras fall back to 0, which is then sent as-is in the
        // confirm request.
        bookId = getIntent().getIntExtra("bookid", 0);
        bookType = getIntent().getIntExtra("booktype",0);
        if (getIntent().hasExtra("author")) {
            author = getIntent().getStringExtra("author");
        }
        fromSource = getIntent().getStringExtra("from");
        tracker = new EventTracker2(this);
        // Tab 0 is already selected before bindListeners attaches the tab listener, so the first
        // mall view is logged here instead of in onTabSelected.
        tracker.onEvent("打赏道具选择->商城", 420);
        // Order matters: the views must be bound before adjustPagerHeight and setupTabsAndAdapter
        // use them, and listeners are attached last.
        bindViews();
        adjustPagerHeight();
        setupTabsAndAdapter();
        bindListeners();
    }

    /**
     * Overrides the pager height with 465 dp only when width, height and density all match; for
     * example, a 1080x1920 screen at density 3.0 keeps the layout's own height.
     */
    public void adjustPagerHeight() {
        //获取当前分辨率
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float density = dm.density;
        // 2.75 is exactly representable as a float, so the exact equality check can match the
        // reported density.
        if ((width == 1080 && height == 1920) && (float) 2.75 == density) {
            viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DensityUtils.dpToPx(NewPropsRewardActivity.this, 465.0F)));
        }
    }

    private void bindViews() {
        payCentreText = (TextView) findViewById(R.id.pay_centre_tv);
        confirmButton = (Button) findViewById(R.id.confirm_btn);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (CustomViewpager) findViewById(R.id.viewpager);
        viewPager.setScanScroll(false);
        blankArea = findViewById(R.id.blank_area);
        // Registration must happen before the fragments post their button-state messages; the
        // matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void setupTabsAndAdapter() {
        loadingDialog = new LoadingTranslucentDialog(this);
        pagerAdapter = new ClearableFragmentAdapter(getSupportFragmentManager(), this);
        // Only the mall fragment receives the book id; the backpack fragment gets empty arguments.
        mallFragment = PropsRewardFragment.newInstance(bookId, "");
        pagerAdapter.addFragment(mallFragment);
        backpackFragment = BackPackFragment.newInstance("", "");
        pagerAdapter.addFragment(backpackFragment);
        viewPager.setAdapter(pagerAdapter);
        //将TabLayout与Viewpager绑定在一起
        tabLayout.setupWithViewPager(viewPager);
        //给Tablayout添加Tab的时候  给tab设置自定义布局
        for (int i = 0; i < tabTitles.length; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            //给Tab设置自定义布局
            tab.setCustomView(R.layout.tab_pay_view);
            TextView textView = (TextView) tab.getCustomView().findViewById(R.id.tab_pay_tv);
            // Only the first tab's custom views are marked selected up front, because no listener
            // is attached yet to mirror the initial selection.
            if (i == 0) {
                textView.setSelected(true);
                if (tab.getCustomView() != null) {
                    tab.getCustomView().findViewById(R.id.tab_pay_view).setSelected(true);
                }
            }
            //设置Tab选项标题
            textView.setText(tabTitles[i]);
        }
        // A single queue is shared by both payment requests.
        requestQueue = new RequestQueue(this);
    }

    private void bindListeners() {
        payCentreText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        blankArea.setOnClickListener(this);
        // Keeps the selected flags of each tab's custom views in step with the tab selection and
        // logs which tab the user opened.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // 修改选中tab的状态
                tab.getCustomView().findViewById(R.id.tab_pay_view).setSelected(true);
                tab.getCustomView().findViewById(R.id.tab_pay_tv).setSelected(true);
                // Because tabs and pages share positions, the tab index can be used directly as
                // the pager item.
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 0) {
                    if (tracker != null) {
                        tracker.onEvent("打赏道具选择->商城", 420);
                    }
                } else {
                    if (tracker != null) {
                        tracker.onEvent("打赏道具选择->背包", 421);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //取消未选中标签的选中状态
                tab.getCustomView().findViewById(R.id.tab_pay_view).setSelected(false);
                tab.getCustomView().findViewById(R.id.tab_pay_tv).setSelected(false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the panel with the same slide-out animation as a blank-area tap, and
        // the event is still passed to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.mine_push_bottom_out, R.anim.mine_push_bottom_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.blank_area:
                finish();
                overridePendingTransition(R.anim.mine_push_bottom_out, R.anim.mine_push_bottom_out);
                break;
            // Opens the recharge page with the mall fragment's balance and limit, or 0 for both if
            // that fragment is null.
            case R.id.pay_centre_tv:
                if (appContext.isNetworkConnected()) {
                    if (tracker != null) {
                        tracker.onEvent("打赏道具选择->充值中心", 422);
                    }
                    int coin = 0;
                    int limit = 0;
                    if (mallFragment != null) {
                        coin = mallFragment.coin;
                        limit = mallFragment.limitCoin;
                    }
                    Intent intent = new Intent(this, PayActivity.class);
                    // The balance is sent as a String and the limit as an int.
                    intent.putExtra("mybalance", coin + "");
                    intent.putExtra("limit_coin", limit);
                    startActivity(intent);
                } else {
                    appContext.checkNetworkAndTip();
                }

                break;
            case R.id.confirm_btn:
                if (appContext.isNetworkConnected()) {
                    // The action depends on the exact text set in changeBtnText: code 13 sets the
                    // recharge text, so a tap opens PayActivity; otherwise the reward payment
                    // starts.
                    if (confirmButton.getText().equals("立即充值")) {
                        int coin = 0;
                        int limit = 0;
                        if (mallFragment != null) {
                            coin = mallFragment.coin;
                            limit = mallFragment.limitCoin;
                        }
                        Intent intent = new Intent(this, PayActivity.class);
                        intent.putExtra("mybalance", coin + "");
                        intent.putExtra("limit_coin", limit);
                        startActivity(intent);
                    } else {
                        // Uses the goodsId, buyCount and payType last stored by a code 11 message.
                        requestPayIdent();
                    }

                } else {
                    appContext.checkNetworkAndTip();
                }
                break;
        }
    }

    @Override
    public void onFragmentInteraction(Object obj) {
        try {
            switch ((int) obj) {
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                    break;
                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    break;
            }
        } catch (Exception e) {

        }
    }


    /**
     * First step of the payment. It shows the loading dialog, which stays up through
     * confirmPayment on success and is dismissed here only on error.
     */
    public void requestPayIdent() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        // The user id is wrapped, serialized to JSON and encrypted with the same key string later
        // used to decrypt the reply.
        SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
        String str = new Gson().toJson(secrtInfo);
        EncryptMD5CustomAES codeNum = new EncryptMD5CustomAES();
        String endata = codeNum.encode(str, "AES_KEY_16_CHARS");
        Map<String, Object> parms = new HashMap<>();
        parms.put("ident_type", 0);
        parms.put("en_secrt", endata);
        parms.put("userid", appContext.getUserId());
        parms.put("ui", 0);
        parms.put("ui_id", 0);
        // The sign is computed from the map as filled so far, so any parameter put after this line
        // is not covered by it.
        parms.put("sign", QuickAsy.getSign(parms));

        // The TypeToken tells the request to parse the body as BaseBean<Payinfo>, which is why
        // onSuccess can cast the object to Payinfo.
        Type type = new TypeToken<BaseBean<Payinfo>>() {
        }.getType();
        HttpRequest3 authRequest = new HttpRequest3(requestQueue, NewPropsRewardActivity.this, UrlConfig.payPrepareUrl, 2, parms, type, false, new HttpRequest3.ApiCallback() {
            @Override
            public void onSuccess(Object object, String msg, int action, int err, int desc) {
                Payinfo getCodeBean = (Payinfo) object;
                // The decrypted identifier is passed straight to the second request while the
                // loading dialog is left showing.
                String payIdent = codeNum.decode(getCodeBean.getPay_ident(), "AES_KEY_16_CHARS");//解密
                confirmPayment(payIdent);
            }

            @Override
            public void onError(RequestError requestErrorBean) {
                // On failure the chain stops here; the dialog is dismissed and the server's
                // message is shown.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                AppUtils.showToast(NewPropsRewardActivity.this, requestErrorBean.getErrorMsg(), 2000);
            }

            @Override
            public void onResponse(HttpResponse httpResponse) {

            }
        });
        authRequest.setRequestFlag(1);
        authRequest.start();
    }

    /**
     * Second step of the payment. The plain identifier from requestPayIdent is re-wrapped,
     * encrypted again and sent with the selected goods, count and book.
     */
    public void confirmPayment(String payIdent) {
        PayIdent secrtInfo = new PayIdent(payIdent);
        String str = new Gson().toJson(secrtInfo);
        EncryptMD5CustomAES codeNum = new EncryptMD5CustomAES();
        String endata = codeNum.encode(str, "AES_KEY_16_CHARS");
        Map<String, Object> parms = new HashMap<>();
        parms.put("ident_type", 0);
        parms.put("en_secrt", endata);
        parms.put("userid", appContext.getUserId());
        // These hold whatever code 11 last stored, or 0 if no item has been chosen.
        parms.put("goods_id", goodsId);
        parms.put("buy_count", buyCount);
        parms.put("book_id", bookId);
        parms.put("book_type",bookType);
        parms.put("ui", 0);
        parms.put("ui_id", 0);
        parms.put("sign", QuickAsy.getSign(parms));
        String targetUrl;
        // Example: an item picked with type_pay 1 stores payType 1 and its getId, so the request
        // goes to the v3 URL.
        if (payType == 1) {
            targetUrl = UrlConfig.payConfirmV3Url;
        } else {
            targetUrl = UrlConfig.payConfirmUrl;
        }
        Type type = new TypeToken<BaseBean<ConfirmPayInfo>>() {
        }.getType();
        HttpRequest3 authRequest = new HttpRequest3(requestQueue, NewPropsRewardActivity.this, targetUrl, 2, parms, type, false, new HttpRequest3.ApiCallback() {
            @Override
            public void onSuccess(Object object, String msg, int action, int err, int desc) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ConfirmPayInfo confirmPayInfo = (ConfirmPayInfo) object;
                // The activity closes on every successful confirm; the result is then either
                // handed to other subscribers or shown as a dialog.
                finish();
                overridePendingTransition(R.anim.mine_push_bottom_out, R.anim.mine_push_bottom_out);
                // When is_activation is 1, a code 4 message keyed by fromSource carries the
                // confirm info; otherwise the reward-success dialog is shown with the author name.
                if (confirmPayInfo.getIs_activation() == 1) {
                    EventBusMessage eventBusMessage = new EventBusMessage<ConfirmPayInfo>();
                    eventBusMessage.setCode(4);
                    eventBusMessage.setValue(fromSource, confirmPayInfo);
                    EventBus.getDefault().post(eventBusMessage);
                } else {
                    AppUtils.showRewardSuccess(author, NewPropsRewardActivity.this);
                }

            }

            @Override
            public void onError(RequestError requestErrorBean) {
                // A null error message would print "null" if concatenated, so only the fixed
                // failure text is shown then.
                if (requestErrorBean.getErrorMsg() != null) {
                    AppUtils.showToast(NewPropsRewardActivity.this, requestErrorBean.getErrorMsg() + " 打赏失败！", 2000);
                } else {
                    AppUtils.showToast(NewPropsRewardActivity.this, " 打赏失败！", 2000);
                }
            }

            @Override
            public void onResponse(HttpResponse httpResponse) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
        authRequest.setRequestFlag(1);
        authRequest.start();
    }

    /**
     * Runs on the main thread because it changes views. Code 11 enables rewarding and records the
     * item, 12 disables the button, 13 turns it into a recharge button, and other codes are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void changeBtnText(EventBusMessage<PropsInfo> event) {
        if (event != null) {
            switch (event.getCode()) {
                case 11:
                    confirmButton.setClickable(true);
                    confirmButton.setBackgroundResource(R.drawable.recharge_btn_bg);
                    confirmButton.setText("立即打赏");
                    confirmButton.setTextColor(getResources().getColor(R.color.recharge_btn_txt_color));
                    PropsInfo data = event.getData();
                    if (data != null) {
                        payType = event.getType_pay();
                        // Example: with type_pay 1 and an item whose id is 7, goodsId becomes 7;
                        // with any other type_pay, goods_id is used instead.
                        if (event.getType_pay() == 1) {
                            goodsId = data.getId();
                        } else {
                            goodsId = data.getGoods_id();
                        }
                        buyCount = data.getNum();
                    }
                    break;
                case 12:
                    // A disabled button keeps the previously stored goodsId and buyCount; only the
                    // next code 11 replaces them.
                    confirmButton.setClickable(false);
                    confirmButton.setText("立即打赏");
                    confirmButton.setBackgroundResource(R.drawable.recharge_btn_bg_gray_2);
                    confirmButton.setTextColor(getResources().getColor(R.color.ks_b2b2b2));
                    break;
                case 13:
                    confirmButton.setClickable(true);
                    confirmButton.setBackgroundResource(R.drawable.recharge_btn_bg);
                    // This text is what onClick compares against to open the recharge page instead
                    // of paying.
                    confirmButton.setText("立即充值");
                    confirmButton.setTextColor(getResources().getColor(R.color.recharge_btn_txt_color));
                    break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed, cancelled and cleared so it does not outlive the activity
        // window.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog.cancel();
            loadingDialog = null;
        }
        // Pairs with the register call in bindViews so no further messages reach this destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }
}
