/*
 * Shows a chapter unlock panel with a six-column grid of selectable payment amounts, the coin
 * balance, the total price with an optional discount label, a countdown to free viewing and a
 * comment-count badge. All views and the amount adapter are created in onCreate. Because of that,
 * setPayList, bindData and updateCommentCount only work after the dialog has been created, for
 * example by showing it. bindData works out the price from the chapter list or from the
 * PayDialogBean. Back, comment and buy clicks are passed to a single OnPayLockListener, and the
 * buy button opens the login screen when nobody is logged in.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.PayMoneyAdapter;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.ui.base.BaseDialog;
import cn.qualelor.cartoon.ui.login.LoginUI;

import java.util.ArrayList;

/**
 * 付费解锁弹框
 */
public class PayLockDialog extends BaseDialog implements View.OnClickListener {
    private RecyclerView moneyList;//选择充值金额
    private PayMoneyAdapter moneyAdapter;//价格平铺适配器
    private RelativeLayout backLayout;//退出
    private TextView commentTv;//评论
    private TextView costTotalTv;//需支付的总金额
    private TextView discountTv;//折扣  ？折
    private LinearLayout timeLayout;//剩余时间
    private TextView leftTimeTv;//剩余时间
    private Button lockButton;//购买
    private TextView balanceTv;//余额
    private TextView commentNumTv;//评论数量

    private Context context;
    private OnPayLockListener listener;
    private AppContext appContext;

    /**
     * Rebuilt from zero on each bindData call, so calling it again never adds to an earlier total.
     */
    private int totalPrice;
    /**
     * Unit sizes in seconds that showLeftTime uses to split a remaining duration into two display
     * units.
     */
    private long secondsPerDay = 1 * 24 * 60 * 60;// 一天的秒数
    private long secondsPerHour = 1 * 60 * 60;// 一小时的秒数
    private long secondsPerMinute = 1 * 60;// 一分钟的秒数

    public PayLockDialog(Context context) {
        super(context, R.style.Dialog_props_new);
        this.context = context;

        // The application singleton answers the login and user-id checks made in onClick and
        // bindData.
        appContext = AppContext.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_horizontal_pay_lock_new);

        // Order matters: initRecycler and bindListeners use the fields that initViews fills, and
        // they would fail on nulls if run first.
        initViews();
        initRecycler();
        bindListeners();
    }

    private void initViews() {
        moneyList = (RecyclerView) this.findViewById(R.id.rv_money);
        backLayout = (RelativeLayout) this.findViewById(R.id.back_layout);
        commentTv = (TextView) this.findViewById(R.id.comment_tv);
        costTotalTv = (TextView) this.findViewById(R.id.tv_cost_total);
        discountTv = (TextView) this.findViewById(R.id.tv_discount);
        timeLayout = (LinearLayout) this.findViewById(R.id.ll_time);
        leftTimeTv = (TextView) this.findViewById(R.id.tv_lefttime);
        lockButton = (Button) this.findViewById(R.id.btn_lock);
        balanceTv = (TextView) this.findViewById(R.id.tv_yue);
        commentNumTv = (TextView) this.findViewById(R.id.tv_comment_num);
    }

    private void initRecycler() {
        // Six columns, so up to six amount options fit in one row before the grid wraps.
        moneyList.setLayoutManager(new GridLayoutManager(getContext(), 6));
        moneyAdapter = new PayMoneyAdapter(context);
        moneyList.setAdapter(moneyAdapter);
    }

    private void bindListeners() {
        backLayout.setOnClickListener(this);
        commentTv.setOnClickListener(this);
        lockButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout: {
                if (listener != null) {
                    listener.onBackClick();
                }
                break;
            }

            case R.id.comment_tv: {
                if (listener != null) {
                    listener.onCommentClick();
                }
                break;
            }

            // A logged-in user gets the selected amount passed to the listener. Anyone else is
            // sent to the login screen, and the dialog stays open.
            case R.id.btn_lock: {
                if (appContext.isUserLogged()) {
                    // The adapter price is divided by 100 with integer division, so 600 becomes 6
                    // and 650 also becomes 6. Any price below 100 gives 0, and then the listener
                    // is not called.
                    int price = moneyAdapter.getSelectedItem().getPrice()/100;
                    if (price != 0 && listener != null) {
                        // The price goes out as a string, and the position is 1-based, so the
                        // first grid item is sent as 1.
                        listener.onLockClick(price + "", moneyAdapter.getSelectedPosition() + 1);
                    }
                } else {
                    context.startActivity(new Intent(context, LoginUI.class));
                }
                break;
            }
        }
    }

    /**
     * moneyAdapter only exists after onCreate, so calling this before the dialog is created throws
     * a NullPointerException.
     */
    public void setPayList(ArrayList<PayBean> list) {
        moneyAdapter.setData(list);
    }

    //显示还有多长时间可以免费观看
    private void showLeftTime(long cutCharge) {
        // The largest unit that the remaining seconds exceed decides the format. For example,
        // 90061 seconds is 1 day and 3661 seconds left over, which shows as 1天1小时. Exactly 86400
        // is not greater than a day, so it shows as 24小时0分钟. The division is on whole numbers, so
        // the smaller unit is truncated before Math.round sees it.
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

    /**
     * The badge is hidden for a null, empty or "0" count and shown with the text for any other
     * value. The visibility is only changed when it differs from the current state.
     */
    public void updateCommentCount(String count) {
        if (!TextUtils.isEmpty(count)) {
            if (!count.equals("0")) {
                if (commentNumTv.getVisibility() == View.GONE)
                    commentNumTv.setVisibility(View.VISIBLE);
                commentNumTv.setText(count);
            } else {
                if (commentNumTv.getVisibility() == View.VISIBLE)
                    commentNumTv.setVisibility(View.GONE);
            }
        } else {
            if (commentNumTv.getVisibility() == View.VISIBLE)
                commentNumTv.setVisibility(View.GONE);
        }
    }

    /**
     * The total is the sum of the chapter prices. When the list is empty, it is the bean's price,
     * but only if its lock data has at least one item, and otherwise it stays 0. Logged-in users
     * with a sale discount see ceil(total × discountRate): a total of 25 at 0.85 is 21.25, which
     * shows as 22. Users who are not logged in always see the plain sum.
     */
    public void bindData(String yue, ArrayList<CartoonBookChapterInfo> chapterlist, PayDialogBean payInfo, double discountRate) {
        totalPrice = 0;
        balanceTv.setText("虫币余额" + yue);

        if (chapterlist.size() > 0) {
            for (int i = 0; i < chapterlist.size(); i++) {
                totalPrice += chapterlist.get(i).getPrice();
            }
        } else {
            if (payInfo.getLock_data() != null && payInfo.getLock_data().getData() != null && payInfo.getLock_data().getData().size() > 0) {
                totalPrice = payInfo.getPrice();
            }
        }

        if (appContext.getUserId() > 0) {
            if (payInfo.getDiscount_sale() > 0) {
                if (discountTv.getVisibility() == View.GONE) discountTv.setVisibility(View.VISIBLE);
                // The sale value is multiplied by 100 and divided by 10, which is the same as
                // multiplying by ten, and the result is shown with 折 after it. The amount charged
                // comes from the separate discountRate argument.
                double zhekou = Double.parseDouble((payInfo.getDiscount_sale() * 100 / 10) + "");
                discountTv.setText(zhekou + "折");
                costTotalTv.setText((int) Math.ceil(totalPrice * discountRate) + "");

            } else {
                if (discountTv.getVisibility() == View.VISIBLE) discountTv.setVisibility(View.GONE);
                costTotalTv.setText("" + (int) Math.ceil(totalPrice));
            }
        } else {
            costTotalTv.setText(totalPrice + "");
        }


        if(payInfo!=null){
            long cut_charge = payInfo.getCur_tt();
            long free_watch_time = payInfo.getCharge_end();
            // The countdown row shows only when the current time is positive and still before
            // charge_end. The gap between them in seconds is what showLeftTime formats.
            if (cut_charge > 0 && free_watch_time > cut_charge) {
                timeLayout.setVisibility(View.VISIBLE);
                //显示还有多长时间可以免费观看
                showLeftTime(free_watch_time - cut_charge);
            } else {
                timeLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A null argument is ignored, so the listener set before it stays in place.
     */
    public void setListener(OnPayLockListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    public interface OnPayLockListener {
        void onBackClick();

        void onCommentClick();

        void onLockClick(String price, int num);
    }
}
