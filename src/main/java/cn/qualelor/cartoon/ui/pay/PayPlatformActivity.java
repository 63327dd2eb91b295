/*
 * Lets the user top up a given amount through Alipay, WeChat or QQ Wallet. A click leads to
 * startPurchase, which hands the pay type to PayHelper; order data then comes in through
 * onPayDataReady, is stored in payData and dispatched to the matching SDK call. Alipay runs on a
 * worker thread and posts its result to PayHandler on the UI thread. WeChat and QQ results arrive
 * as broadcasts caught by PayResultReceiver. Each success ends in submitResult, which reads the
 * stored payData, so that field must be set before any result comes back. The receiver lives from
 * initViews until onDestroy.
 */
package cn.qualelor.cartoon.ui.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.PayComplete;
import cn.qualelor.cartoon.bean.PayData;
import cn.qualelor.cartoon.bean.PayResult;
import cn.qualelor.cartoon.callback.PayCallback;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.presenter.PayHelper;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 支付平台选择
 *
 */

public class PayPlatformActivity extends BaseActivity implements View.OnClickListener,PayCallback {
    public static final String TAG = "PayPlatformActivity";
    /**
     * Used here only as the intent action registered in initViews, so a result broadcast must
     * carry exactly this action to reach PayResultReceiver.
     */
    public static final String ALI_NOTIFY_URL = "http://paytest.example/app/ali_notify_url";
    // 充值金额
    private int money = 0;

    /**
     * Pay type codes are the distinct values 1, 2 and 4. dispatchPay compares them with ==, and
     * the same code is passed to PayHelper and submitResult.
     */
    private static final int PAY_ALIPAY = 0x1;
    private static final int PAY_WEIXIN = 0x2;
    private static final int PAY_QQ   = 0x4;


    TextView payNumText;
    private IWXAPI wxApi;
    TextView connectText;
    TextView titleText;
    private IOpenApi openApi;//QQ 支付对象
    final String appId = "YOUR_QQ_APP_ID";// qq支付参数
    /**
     * Callback scheme given to the QQ SDK in payQq; it is "qwallet" followed by the same text as
     * appId, so both must change together.
     */
    private String callbackScheme = "qwalletYOUR_QQ_APP_ID";
    /**
     * Taken from the launching intent (default 0) and passed unchanged to every PayHelper call.
     */
    private int position = 0;
    // 微信支付请求是否已发出
    private boolean paySent;
    /**
     * 支付帮助类
     */
    private PayHelper payHelper = null;

    private PayResultReceiver receiver;
    /**
     * 支付结果
     *
     */
    class PayResultReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two flags are checked separately, so an intent with both wx and qq set to true
            // runs both handlers, each reading its own errCode extra.
            if(intent.getBooleanExtra("wx", false)){
                handleWxResult(intent);
            }
            if(intent.getBooleanExtra("qq", false)){
                handleQqResult(intent);
            }
        }
    }

    private static final int PAY_ALIPAY_RESULT = 1;
    /**
     * Order data from the latest onPayDataReady. The WeChat and QQ result handlers read it later,
     * when the broadcast arrives.
     */
    private PayData payData;

    /**
     * Created while the activity is built on the UI thread, so messages sent from the Alipay
     * worker thread are handled there, where Toasts can be shown.
     */
    private Handler handler = new PayHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_platform);

        initViews();
        setupViews();
        // The activity serves both as the context and as the PayCallback whose onPayDataReady gets
        // the prepared order.
        payHelper = new PayHelper(this,this);
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_txt);
        payNumText = (TextView) findViewById(R.id.tv_pay_num);
        connectText = (TextView) findViewById(R.id.tv_connect);

        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        RelativeLayout rl_alipay = (RelativeLayout) findViewById(R.id.rl_alipay);
        RelativeLayout rl_weixin = (RelativeLayout) findViewById(R.id.rl_weixin);
        RelativeLayout rl_qqpay = (RelativeLayout) findViewById(R.id.rl_qqpay);

        backLayout.setOnClickListener(this);
        rl_alipay.setOnClickListener(this);
        rl_weixin.setOnClickListener(this);
        rl_qqpay.setOnClickListener(this);

        // The amount must come as a string extra holding an integer; a missing or non-numeric
        // value makes parseInt throw and onCreate fail.
        money = Integer.parseInt(getIntent().getStringExtra("money"));
        position = getIntent().getIntExtra("position",0);
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp("YOUR_WX_APP_ID");

        receiver = new PayResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ALI_NOTIFY_URL);
        // From API level 33 the receiver is registered as not exported, so only broadcasts sent
        // from inside this app are delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        openApi = OpenApiFactory.getInstance(this,appId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViews; without it the receiver would outlive the
        // activity.
        unregisterReceiver(receiver);
    }

    private void setupViews() {
        titleText.setText(getResources().getString(R.string.pay_platform_title));
        payNumText.setText("￥" + money);
        // Reads the label from the private preferences file "connectString"; a missing key gives
        // an empty label.
        String connect = getSharedPreferences("connectString", Context.MODE_PRIVATE).getString("connectString", "");
        if (connect != null){
            connectText.setText(connect);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                finish();
                break;
            case R.id.rl_alipay:
                //支付宝
                startPurchase(PAY_ALIPAY);
                break;
            case R.id.rl_weixin:
                //微信
                if (wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI()){
                    startPurchase(PAY_WEIXIN);
                }else{
                    Toast.makeText(mThis,"请确认安装微信客户端",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_qqpay:
                if  (openApi.isMobileQQInstalled()){
                startPurchase(PAY_QQ);
                }else{
                    Toast.makeText(mThis,"请确认安装QQ客户端",Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    /**
     * 发起支付
     */
    private void startPurchase(int payType){
        // Passes the payData stored from the previous onPayDataReady (null before the first one),
        // together with the amount and position.
        payHelper.purchase(payType, payData, this.money, position);
    }



    @Override
    public void onPayDataReady(int payType, PayData payData) {
        // Stored before dispatching so the broadcast handlers can submit this order once the
        // WeChat or QQ result comes back.
        this.payData = payData;
        dispatchPay(payType, payData);
    }

    /**
     * 支付分配处理
     */
    private void dispatchPay(int payType, PayData payData) {
        // A payType that matches none of the three codes is ignored silently.
        if (payType == PAY_ALIPAY) {
            payAlipay(payData);
        } else if (payType == PAY_WEIXIN) {
            payWeixin(payData);
        }else if (payType == PAY_QQ){
            payQq(payData);
        }
    }

    /**
     * 提交支付结果
     *
     */
    private void submitResult(int payType, PayData data){
        payHelper.submitPayResult(payType, data, position);
    }

    /**
     * 上报购买结果
     *
     */
    private void reportPayResult(int payType, PayData data) {
        final int uid = AppUtils.getInstance(mThis).getUserId();
        HttpRequest2 mHttp = new HttpRequest2(mThis,
                PayComplete.class, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object result) {
            }
        });
        mHttp.setUrl(ApiUrls.PAY_COMPLETE);
        mHttp.setPostMethod(true);
        mHttp.setShowProgress(true);
        mHttp.addParam("userid", Integer.valueOf(uid));
        mHttp.addParam("preid", data.getPreid());
        mHttp.addParam("order", data.getOrder());
        mHttp.addParam("pay_type", Integer.valueOf(payType));
        mHttp.execute();
    }

    /**
     * 微信支付
     *
     */
    private void payWeixin(PayData payData) {
        Map<String, String> extra =  payData.getExtra();
        // A null or empty extra map sends no request and only shows a server error toast.
        if (extra != null && extra.size() != 0) {
            try {
                PayReq req = new PayReq();
                req.appId = extra.get("appid");
                req.partnerId = extra.get("partnerid");
                req.prepayId = extra.get("prepayid");
                req.nonceStr = extra.get("noncestr");
                req.timeStamp = extra.get("timestamp");
                req.packageValue = extra.get("package");
                req.sign = extra.get("sign");
                req.extData = "app data";

                wxApi.sendReq(req);
                // 提交支付
                paySent = true;
            } catch (Exception e) {
                // Any exception while building or sending the request is shown to the user as a
                // toast with its message.
                Toast.makeText(mThis, "异常：" + e.getMessage(), Toast.LENGTH_SHORT)
                        .show();
            }
        }else{
            Toast.makeText(mThis, "服务器请求错误", Toast.LENGTH_SHORT)
                    .show();
        }
    }


    /**
     * QQ支付
     */
    private void payQq(PayData payData) {
        Map<String, String> params = payData.getExtra();
        if (TextUtils.isEmpty(params.get("prepay_id"))) {
            Toast.makeText(this, "tokenId is null.", Toast.LENGTH_LONG).show();
        }
        //存储用于支付请求的所需参数的类
        PayApi api = new PayApi();
        api.appId = params.get("appid");

        api.serialNumber = params.get("out_trade_no");
        api.callbackScheme = callbackScheme;
        api.tokenId = params.get("prepay_id");
        api.pubAcc = "";
        api.pubAccHint = "";
        // The nonce uses milliseconds and the timestamp seconds, each from its own clock read;
        // only the nonce is part of the signed string.
        api.nonce = String.valueOf(System.currentTimeMillis());
        api.timeStamp = System.currentTimeMillis() / 1000;
        // 解密服务端下发的 AppSecretKey
        String url = params.get("ak");
        // The "ak" entry is decoded with a fixed key into the HMAC key that signQqParams uses.
        String AppSecretKey = new EncryptMD5CustomAES().decode(url, "YOUR_DECRYPT_KEY");
        api.bargainorId = params.get("mch_id");// 商户ID

        try {
            // Signing must come after appId, bargainorId, nonce and tokenId are set, since all
            // four enter the signed string. On failure the trace is printed and payment stops with
            // no message to the user.
            signQqParams(api, AppSecretKey);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // 检查支付参数是否有效
        if (api.checkParams()) {
            openApi.execApi(api);
        }

    }

    /**
     * Builds "appId=..&bargainorId=..&nonce=..&pubAcc=&tokenId=.." in that fixed order, with
     * pubAcc empty to match api.pubAcc. It signs the string with HMAC-SHA1 using the key plus a
     * trailing '&', then stores the Base64 result without line breaks in api.sig. For example,
     * appId A, bargainorId B, nonce 123 and tokenId T give
     * "appId=A&bargainorId=B&nonce=123&pubAcc=&tokenId=T".
     */
    public void signQqParams(PayApi api, String appKey) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("appId=").append(api.appId);
        sb.append("&").append("bargainorId=").append(api.bargainorId);
        sb.append("&").append("nonce=").append(api.nonce);
        sb.append("&").append("pubAcc=").append("");
        sb.append("&").append("tokenId=").append(api.tokenId);

        appKey = appKey + "&";

        SecretKeySpec key = new SecretKeySpec(appKey.getBytes("UTF-8"),
                "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key);
        byte[] text = sb.toString().getBytes("UTF-8");
        byte[] sig_byte = mac.doFinal(text);
        api.sig = Base64.encodeToString(sig_byte, Base64.NO_WRAP);
        api.sigType = "HMAC-SHA1";
    }




    /**
     * 支付宝支付
     *
     */
    private void payAlipay(final PayData data) {
        // The "extra" entry of the map holds the complete order string handed to the Alipay SDK.
        final String aliExtra = (String) data.getExtra().get("extra");
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(mThis);
                // pay blocks until Alipay returns, which is why it runs on a separate thread
                // instead of the UI thread.
                String result = alipay.pay(aliExtra, true);
                // The raw result is written into the same PayData, which then travels as msg.obj,
                // so the handler gets both the order and its result.
                data.setResult(result);
                Message msg = new Message();
                msg.what = PAY_ALIPAY_RESULT;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private String formatMoney(String money) {
        String formated = "0";
        try {
            double amount = Double.parseDouble(money) / 100.0;
            formated = String.valueOf(amount);
        } catch (Exception e) {
        }
        return formated;
    }

    public void handleQqResult(Intent intent){
        if(intent.getBooleanExtra("qq", false)){
        // A missing errCode defaults to -1 and is shown as a failure. Codes 0 and 1 both submit
        // the result, and any other code is ignored.
        int wxCode = intent.getIntExtra("errCode", -1);
        switch (wxCode) {

            case -1:
                Toast.makeText(mThis, "支付失败", Toast.LENGTH_SHORT).show();
                break;

            case 0:
                // 购买成功，上报购买结果
                submitResult(PAY_QQ, payData);
                break;
            case 1:
                Logger.log(PayPlatformActivity.class.getName(),"是否是选择的微信支付");
                submitResult(PAY_QQ, payData);
                break;
            case -2:
                Toast.makeText(mThis, "取消支付", Toast.LENGTH_SHORT).show();
                break;
        }
        }
    }

    public void handleWxResult(Intent intent){
        if(intent.getBooleanExtra("wx", false)){
            // The default -10086 matches no case, so a broadcast without errCode does nothing.
            int wxCode = intent.getIntExtra("errCode", -10086);
            switch (wxCode) {
                case -1:
                    Toast.makeText(mThis, "支付出现异常", Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    Toast.makeText(mThis, "取消支付", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    // 购买成功，上报购买结果
                    submitResult(PAY_WEIXIN, payData);
                    break;
            }
        }
    }


    class PayHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PAY_ALIPAY_RESULT:
                    PayData payData = (PayData) msg.obj;
                    // PayResult parses the raw Alipay string returned by pay, and the branches
                    // below decide on its resultStatus alone.
                    PayResult result = new PayResult(payData.getResult());
                    // 支付结果处理
                    result.getResult();
                    String resultStatus = result.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        submitResult(PAY_ALIPAY, payData);
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(mThis, "支付结果确认中", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // 其他状态视为支付失败
                        Toast.makeText(mThis, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }


}
