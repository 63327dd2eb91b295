/*
 * Shows a pay-to-read panel for a batch of chapters and makes the purchase through two signed,
 * encrypted requests. bindData stores the chapters, the bean and the rate, works out the total and
 * collects the chapter ids. After that, the auto-buy toggle recalculates the total from those same
 * fields. Pressing buy while logged in calls requestPayInfo. On success it decrypts an identifier
 * and hands it to confirmBuy, which posts the collected ids and reports the bought ids to
 * BuyChapterListener before closing. Each dismissal first notifies the optional DismissListener.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.ui.base.BaseDialog;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 阅读付费弹框
 */
public class PayReadDialog extends BaseDialog {
    ImageButton closeButton;
    Button lockButton;
    TextView totalTv;//总价格
    TextView discountTv;//折扣

    ImageView checkIcon;//自动购买
    TextView hintTv;//是否购买下一章
    TextView balanceTv;//虫币余额

    LinearLayout timeLayout;//剩余时间
    LinearLayout centerLayout;
    ImageView lockIcon;
    TextView leftTimeTv;

    private TextView saleDiscountTv;//折扣
    private DismissListener dismissListener;

    //是否自动购买下一章，取值 1 或 -1
    private int autoBuy = 1;
    /**
     * Kept by bindData; the toggle handlers read its sale discount and requestPayInfo writes the
     * auto-buy flag into it, so bindData must run before either is used.
     */
    private PayDialogBean payInfo;
    private long secondsPerDay = 1 * 24 * 60 * 60;// 一天的秒数
    private long secondsPerHour = 1 * 60 * 60;// 一小时的秒数
    private long secondsPerMinute = 1 * 60;// 一分钟的秒数

    //购买的所有章节的id
    ArrayList<Integer> chapterIds;
    //购买的所有的章节对象
    ArrayList<CartoonBookChapterInfo> chapters;

    Context context;
    BuyChapterListener buyListener;
    AppContext appContext;
    RequestQueue requestQueue;
    /**
     * 总价钱
     */
    int totalPrice;
    LoadingDialog loadingDialog;
    /**
     * Set by bindData and kept at the same scale (0.8 stays 0.8) after the label text is built.
     * The toggle handlers use it to reprice the chapters, and 0 means no discount.
     */
    double discountRate = 0;

    public PayReadDialog(Context context, BuyChapterListener listener) {
        super(context, R.style.Dialog);
        this.context = context;
        this.buyListener = listener;
        this.appContext = (AppContext) context.getApplicationContext();
        // The content is set in the constructor, so the views exist right away and bindData can be
        // called before show().
        setContentView(R.layout.payread_dialog);

        requestQueue = new RequestQueue(context);

        initViews();
    }

    public void setDismissListener(DismissListener li) {
        this.dismissListener = li;
    }

    private void initViews() {
        closeButton = (ImageButton) findViewById(R.id.ibtn_close_dialog);
        lockButton = (Button) findViewById(R.id.btn_lock);
        totalTv = (TextView) findViewById(R.id.tv_cost_total);
        discountTv = (TextView) findViewById(R.id.tv_zhekou);
        checkIcon = (ImageView) findViewById(R.id.iv_gou_next);
        balanceTv = (TextView) findViewById(R.id.tv_yue);
        hintTv = (TextView) findViewById(R.id.tv_tishi);

        timeLayout = (LinearLayout) findViewById(R.id.ll_time);
        centerLayout = (LinearLayout) findViewById(R.id.ll_center);
        lockIcon = (ImageView) findViewById(R.id.iv_chongniang_suo);
        leftTimeTv = (TextView) findViewById(R.id.tv_lefttime);

        saleDiscountTv = (TextView) findViewById(R.id.tv_discount);

        // Filled by bindData and sent by confirmBuy as the cid parameter.
        chapterIds = new ArrayList<>();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Flips autoBuy between 1 and -1 and swaps the check image. Without a sale discount,
        // unchecking reprices every chapter at full price, and checking applies discountRate
        // again. With a sale discount, the total shown by bindData stays the same.
        checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoBuy == 1) {//选中
                    checkIcon.setImageResource(R.drawable.iv_unselect_nextcp);
                    autoBuy = -1;
                    if (payInfo.getDiscount_sale() > 0) {
                    } else {
                        totalPrice = 0;
                        for (int i = 0; i < chapters.size(); i++) {
                            totalPrice += chapters.get(i).getPrice();
                        }
                    }

                } else if (autoBuy == -1) {//取消选中
                    checkIcon.setImageResource(R.drawable.iv_select_nextcp);
                    autoBuy = 1;
                    if (payInfo.getDiscount_sale() > 0) {

                    } else {
                        totalPrice = 0;
                        for (int i = 0; i < chapters.size(); i++) {
                            if (discountRate != 0) {
                                // Each chapter is rounded up on its own, so two chapters priced 5
                                // at 0.9 cost 5 + 5 = 10, not ceil(9) = 9. The += on an int
                                // narrows the double from Math.ceil without an explicit cast.
                                totalPrice += Math.ceil(chapters.get(i).getPrice() * discountRate);
                            } else {
                                totalPrice += chapters.get(i).getPrice();
                            }
                        }
                    }
                }

                totalTv.setText("" + totalPrice);
            }
        });

        // Tapping the hint text does exactly what tapping the check icon does, so either one
        // toggles auto-buy.
        hintTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoBuy == 1) {//选中
                    checkIcon.setImageResource(R.drawable.iv_unselect_nextcp);
                    autoBuy = -1;
                    if (payInfo.getDiscount_sale() > 0) {

                    } else {
                        totalPrice = 0;
                        for (int i = 0; i < chapters.size(); i++) {
                            totalPrice += chapters.get(i).getPrice();
                        }
                    }

                } else if (autoBuy == -1) {//取消选中
                    checkIcon.setImageResource(R.drawable.iv_select_nextcp);
                    autoBuy = 1;
                    if (payInfo.getDiscount_sale() > 0) {

                    } else {
                        totalPrice = 0;
                        for (int i = 0; i < chapters.size(); i++) {
                            if (discountRate != 0) {
                                totalPrice += Math.ceil(chapters.get(i).getPrice() * discountRate);
                            } else {
                                totalPrice += chapters.get(i).getPrice();
                            }
                        }
                    }
                }
                totalTv.setText("" + totalPrice);
            }
        });

        // Not logged in means the login screen opens and no request is sent.
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appContext.isUserLogged()) {
                    requestPayInfo();
                } else {
                    context.startActivity(new Intent(context, LoginUI.class));
                }
            }
        });

        // Only the close button or a finished purchase closes the dialog; tapping outside does
        // not.
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The listener runs before the base dismissal on every close path, including the close button
     * and both purchase outcomes.
     */
    @Override
    public void dismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    /**
     * Resets the total and clears the id list, so calling this again replaces the earlier state
     * rather than adding to it. Ids are collected in every pricing branch, so confirmBuy always
     * sends the full chapter set that was bound.
     */
    public void bindData(String title, String yuemoney, double discountRate, String money, ArrayList<CartoonBookChapterInfo> chapters, PayDialogBean payInfo) {
        this.payInfo = payInfo;
        totalPrice = 0;
        this.chapters = chapters;
        this.discountRate = discountRate;
        //设置虫币的余额
        balanceTv.setText(yuemoney);
        chapterIds.clear();

        // There are three pricing paths: a logged-in user with a sale discount, a logged-in user
        // without one (the result depends on autoBuy), and a user who is not logged in, who pays
        // the plain sum.
        if (appContext.getUserId() > 0) {
            if (payInfo.getDiscount_sale() > 0) {
                if (saleDiscountTv.getVisibility() == View.GONE)
                    saleDiscountTv.setVisibility(View.VISIBLE);
                if (discountTv.getVisibility() == View.VISIBLE)
                    discountTv.setVisibility(View.GONE);
                totalPrice = 0;
                for (int i = 0; i < chapters.size(); i++) {
                    if (this.discountRate != 0) {
                        totalPrice += Math.ceil(chapters.get(i).getPrice() * this.discountRate);
                    } else
                        totalPrice += chapters.get(i).getPrice();
                    chapterIds.add(chapters.get(i).getCid());
                }

                // The rate is scaled by ten for the label and then divided back: 0.8 becomes 8.0,
                // shown as 8.0折, and then returns to 0.8 for the toggle repricing.
                this.discountRate = this.discountRate * 100 / 10;
                saleDiscountTv.setText(this.discountRate + "折");
                this.discountRate /= 10;
            } else {
                // With auto-buy off, every chapter costs full price. Math.ceil here has no effect
                // on a whole price.
                if (autoBuy == -1) {
                    totalPrice = 0;
                    for (int i = 0; i < chapters.size(); i++) {
                        totalPrice += Math.ceil(chapters.get(i).getPrice());
                        chapterIds.add(chapters.get(i).getCid());
                    }
                } else if (autoBuy == 1) {
                    totalPrice = 0;
                    for (int i = 0; i < chapters.size(); i++) {
                        if (discountRate != 0) {
                            totalPrice += Math.ceil(chapters.get(i).getPrice() * discountRate);
                        } else
                            totalPrice += chapters.get(i).getPrice();
                        chapterIds.add(chapters.get(i).getCid());
                    }
                }
                if (saleDiscountTv.getVisibility() == View.VISIBLE)
                    saleDiscountTv.setVisibility(View.GONE);
                // Shows the time-limited discount label only for a nonzero rate. A rate of 0
                // leaves the label's visibility as it was.
                if (this.discountRate != 0) {
                    this.discountRate = this.discountRate * 100 / 10;
                    discountTv.setText("限时" + this.discountRate + "折");
                    discountTv.setVisibility(View.VISIBLE);
                    this.discountRate /= 10;
                }
            }
        } else {
            totalPrice = 0;
            for (int i = 0; i < chapters.size(); i++) {
                totalPrice += chapters.get(i).getPrice();
                chapterIds.add(chapters.get(i).getCid());
            }
        }

        totalTv.setText("" + totalPrice);


        if (payInfo != null) {
            long cut_charge = payInfo.getCur_tt();
            long free_watch_time = payInfo.getCharge_end();
            // Same countdown rule as the lock dialog: visible only when the current time is
            // positive and before charge_end.
            if (cut_charge > 0 && free_watch_time > cut_charge) {
                timeLayout.setVisibility(View.VISIBLE);
                showLeftTime(free_watch_time - cut_charge);
            }else{
                timeLayout.setVisibility(View.GONE);
            }
        }
    }

    //显示还有多长时间可以免费观看
    private void showLeftTime(long cutCharge) {

        // Repeats the lock dialog's formatting: the largest unit that the seconds exceed decides
        // the format, and the smaller unit is truncated by the integer division.
        long day_sec = secondsPerDay;
        long hour_sec = secondsPerHour;
        long minute_sec = secondsPerMinute;
        if (cutCharge > day_sec) {
            int leftTime_d1 = (int) (cutCharge / day_sec);
            int leftTime_h1 = Math.round((cutCharge % day_sec) / hour_sec);
            leftTimeTv.setText(leftTime_d1 + "天" + leftTime_h1 + "小时");
        } else if (cutCharge > hour_sec) {
            int leftTime_h2 = (int) (cutCharge / hour_sec);
            int leftTime_m2 = Math.round((cutCharge % hour_sec) / minute_sec);
            leftTimeTv.setText(leftTime_h2 + "小时" + leftTime_m2 + "分钟");
        } else if (cutCharge > minute_sec) {
            int leftTime_m3 = (int) (cutCharge / minute_sec);
            int leftTime_s3 = Math.round(cutCharge % minute_sec);
            leftTimeTv.setText(leftTime_m3 + "分钟" + leftTime_s3 + "秒");
        } else {
            leftTimeTv.setText(cutCharge + "秒");
        }
    }

    private void requestPayInfo() {
        // With no network, a toast is shown and nothing else happens, and the dialog stays open.
        if (!appContext.isNetworkConnected()) {
            Toast.makeText(context, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
        } else {//请求支付的id
            // The user id is serialized to JSON and AES-encoded under a fixed key, and then sent
            // as en_secrt.
            SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
            Gson gson = new Gson();
            String jsondata = gson.toJson(secrtInfo);
            final EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
            String enSecret = aes.encode(jsondata, "AES_KEY_PLACEHOLDER");
            Map<String, Object> paraMap = new HashMap<String, Object>();
            paraMap.put("ident_type", 0);
            paraMap.put("en_secrt", enSecret);
            paraMap.put("userid", appContext.getUserId());
            paraMap.put("ui", 0);
            paraMap.put("ui_id", 0);
            // The signature is added last so it covers every parameter already in the map. Adding
            // any parameter after this line would leave it unsigned.
            paraMap.put("sign", QuickAsy.getSign(paraMap));
            HttpRequest3 request = new HttpRequest3(requestQueue, context,
                    ApiUrls.GET_PAY_IDENT, 2, paraMap, new TypeToken<BaseBean<Payinfo>>() {
            }.getType(), false, new HttpRequest3.ApiCallback() {
                @Override
                public void onSuccess(Object data, String tip, int errorCode, int method, int responseCode) {
                    Payinfo info = (Payinfo) data;
                    // The current autoBuy choice is copied into the bean before confirmBuy runs,
                    // which also sends the same value as auto.
                    payInfo.setIs_auto(autoBuy);
                    // The returned pay identifier is decoded with the same key that encoded the
                    // request and is then passed on to confirm the purchase. Failure and error
                    // responses do nothing, so the dialog stays open.
                    String identCode = aes.decode(info.getPay_ident(), "AES_KEY_PLACEHOLDER");
                    confirmBuy(identCode);
                }

                @Override
                public void onFailure(HttpResponse response) {

                }

                @Override
                public void onError(RequestError requestError) {

                }
            });
            request.setRequestMode(1);
            request.execute();
        }
    }

    //确认购买章节
    public void confirmBuy(String ident) {
        // The decoded identifier is wrapped, serialized and encoded again before it is sent, so it
        // never travels in plain text in this request.
        PayIdent identObj = new PayIdent(ident);
        Gson gson = new Gson();
        String secrt = gson.toJson(identObj);
        EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
        String en_secrt = aes.encode(secrt, "AES_KEY_PLACEHOLDER");

        // The ids go as one JSON array string, for example [12,13].
        String cid = gson.toJson(chapterIds);
        //请求确认购买
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("ident_type", 0);
        paraMap.put("en_secrt", en_secrt);
        paraMap.put("userid", appContext.getUserId());
        paraMap.put("cid", cid);
        paraMap.put("auto", autoBuy);
        paraMap.put("ui", 0);
        paraMap.put("ui_id", 0);
        // This request is signed with an extra name argument, unlike the pay-id request. As
        // before, every parameter must be put before this line.
        paraMap.put("sign", QuickAsy.getSign(paraMap, "confirm_buy_chapter"));
        HttpRequest3 request = new HttpRequest3(requestQueue, context,
                ApiUrls.CONFIRM_BUY_CHAPTER, 2, paraMap, new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
        }.getType(), false, new HttpRequest3.ApiCallback() {
            @Override
            public void onSuccess(Object data, String tip, int errorCode, int method, int responseCode) {
                // The listener receives the ids the server reports, which may differ from
                // chapterIds, and then the dialog closes.
                ArrayList<Integer> cids = ((ConfirmBuyChapterBean) data).getCid();
                buyListener.onBought(cids);
                dismiss();
            }

            @Override
            public void onFailure(HttpResponse response) {
                Log.e("error", response.getCode()+response.getMessage());
                // Response code 23 is handled like a success, except that the listener gets the
                // locally collected chapterIds. Every failure closes the dialog, while an error
                // response leaves it open.
                if (response != null && response.getCode() == 23) {
                    buyListener.onBought(chapterIds);
                }
                dismiss();

            }

            @Override
            public void onError(RequestError requestError) {

            }
        });
        request.setRequestMode(1);
        request.execute();
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Receives the chapter ids to treat as bought once a purchase ends.
     */
    public interface BuyChapterListener {
        void onBought(ArrayList<Integer> integers);
    }
}
