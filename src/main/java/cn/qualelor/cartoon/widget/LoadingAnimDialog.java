/*
 * Shows a full-screen loading dialog with a looping frame animation, a progress bar and a random
 * caption, and dismisses itself once the bar reaches 100. The overridden show() posts two handler
 * messages. One raises the bar in 14-unit steps up to 84, but only while the network is connected
 * or the dialog is marked as from a download. The other picks the caption. A later disdialog()
 * call adds the last 16 units after one second and then checks for 100 before dismissing. Taps on
 * the back layout and every key press go to the registered MyCallBacklistener, which must be set
 * before either can happen.
 */
package cn.qualelor.cartoon.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseDialog;

/**
 * 载入提示动画对话框
 *
 */
public class LoadingAnimDialog extends BaseDialog {
    /**
     * 上下文环境
     */
    private Context mContext;
    /**
     * 动画背景图片的父容器
     */
    private View loading_layout;
    /**
     * Clickable container whose taps are forwarded to the callback's finish() instead of closing
     * the dialog directly.
     */
    private RelativeLayout back_layout;
    /**
     * 布局参数
     */
    private WindowManager.LayoutParams lp;
    /**
     * 动画背景图片
     */
    private AnimationDrawable loadingAnimation;
    /**
     * Supplies the network-connected check that handler cases 1 and 3 read each time they run.
     */
    private AppContext appContext;
    /**
     * 是否来自下载
     */
    private boolean isfromdown = false;

    /**
     * When true, the handler steps progress and shows a random caption even with no network
     * connection.
     */
    public boolean isfromdown() {
        return isfromdown;
    }

    public void setIsfromdown(boolean isfromdown) {
        this.isfromdown = isfromdown;
    }

    /**
     * Left null by the one-argument constructor.
     */
    private Activity mParentActivity;
    /**
     * 进度条
     */
    private ProgressBar progressBar;

    /**
     * Case 3 picks an index from 0 to 75, so this array must hold at least 76 entries or the
     * lookup throws ArrayIndexOutOfBoundsException.
     */
    private String[] txts = {"\u8d2b\u4e73\u662f\u7a00\u6709\u8d44\u6e90\u3002(\uff61\u2022\u02c7\u2038\u02c7\u2022\uff61)",
            "\u9519\u7684\u4e0d\u662f\u6211\uff0c\u662f\u4e16\u754c\u3002\u0669(\u2718\u0434\u2718\u0e51;)\u06f6",
            "\u5982\u679c\u7a0b\u5e8f\u6709BUG\uff0c\u90fd\u662f\u65f6\u81e3\u7684\u9519\u3002",
            "\u5440\u5566\u90a3\u4e00\u5361\u3002(\u3003\uff89\u03c9\uff89)",
            "\u53ef\u7231\u5373\u6b63\u4e49\u3002(\u0e51\u2022\u3142\u2022)\u0648\u2727",
            "\u5c0f\u5b66\u751f\u771f\u7684\u662f\u592a\u68d2\u4e86\uff01(\uff61\uff65\uff40\u03c9\u00b4\uff65\uff61)",
            "\u6211\u4ee5\u524d\u548c\u4f60\u4e00\u6a23\u4e5f\u662f\u500b\u5192\u96aa\u5bb6\uff0c\u76f4\u5230\u6211\u7684\u819d\u84cb\u4e2d\u4e86\u4e00\u7bad\u3002",
            "\u6211\u5df2\u7ecf\u770b\u5230\u7ed3\u5c40\u4e86\u3002(\u0e51\u2022\u3142\u2022)\u0648\u2727",
            "\u8fd9\u4e48\u53ef\u7231\u4e00\u5b9a\u662f\u7537\u5b69\u5b50\u3002",
            "\u5973\u53cb\u662f\u4ec0\u4e48\uff1f\u80fd\u5403\u5417\uff1f(\u3000\u02d9-\u02d9\u3000)",
            "\u6218\u6597\u529b\u53ea\u67095\u7684\u6e23\u6e23\u3002",
            "\u524d\u65b9\u4fa6\u6d4b\u5230\u4e0d\u660e\u7c7b\u522b\u7684\u9ad8\u80fd\u53cd\u5e94\uff01\u8bf7\u975e\u6218\u6597\u4eba\u5458\u8fc5\u901f\u64a4\u79bb\uff01:;((\u2022\ufe4f\u2022\u0e51)));",
            "\u80f8\u90e8\u53ea\u662f\u88c5\u9970\uff0c\u4f60\u4eec\u7537\u4eba\u600e\u4e48\u4f1a\u61c2\uff01(\uff61\u2022\u02c7\u2038\u02c7\u2022\uff61)",
            "\u80f8\u90e8\u4ec0\u4e48\u7684\uff0c\u660e\u660e\u53ea\u662f\u88c5\u9970\u3002(\u3000\u02d9-\u02d9\u3000)",
            "\u8fd9\u65f6\u53ea\u8981\u5fae\u7b11\u5c31\u53ef\u4ee5\u4e86\u3002",
            "\u548c\u6211\u7b7e\u8ba2\u5951\u7ea6\uff0c\u6210\u4e3a\u9b54\u6cd5\u5c11\u5973\u5427\uff01(\uff61\uff65\uff40\u03c9\u00b4\uff65\uff61)",
            "\u6b63\u9762\u4e0a\u6211\u554a\uff01(\u3003\uff89\u03c9\uff89)",
            "\u5728\u59b9\u59b9\u7684\u623f\u95f4\u7528\u59b9\u59b9\u7684\u7535\u8111\u73a9\u5bf9\u59b9\u59b9\u800d\u6d41\u6c13\u7684\u6e38\u620f\u3002\u563f\u563f\u563f~",
            "\u6211\u4e0d\u662floli\u63a7\uff0c\u53ea\u662f\u559c\u6b22\u7684\u5973\u751f\u78b0\u5de7\u662f\u4e2aloli\u3002(\uff61\u2022\u02c7\u2038\u02c7\u2022\uff61)",
            "\u4f60\u5df2\u7ecf\u6b7b\u4e86\u3002\u54bb\u266a~\u30fd(\u2022\u0300\u03c9\u2022\u0301 )\u309d\u2727",
            "\u4e0d\u8981\u8bf4\u4f60\u4ec0\u4e48\u90fd\u6ca1\u6709\uff0c\u4f60\u4e0d\u662f\u8fd8\u6709\u751f\u547d\u5417\uff1f(\uff61\u2022\u02c7\u2038\u02c7\u2022\uff61)",
            "\u7edd\u671b\u4e86\uff0c\u6211\u5bf9\u8fd9\u4e2a\u5145\u6ee1\u57fa\u4f6c\u7684\u4e16\u754c\u7edd\u671b\u4e86\uff01(\u3000\u02d9-\u02d9\u3000)",
            "\u4f60\u4ec0\u4e48\u65f6\u5019\u4ea7\u751f\u4e86\u5927\u89d2\u866b\u91cc\u6709\u59b9\u5b50\u7684\u9519\u89c9\uff1f(\u3000\u02d9-\u02d9\u3000)",
            "\u5199\u4f5c\u7ec5\u58eb\u8bfb\u4f5c\u53d8\u6001\u3002",
            "\u5c31\u7b97\u662f\u59b9\u59b9\uff0c\u53ea\u8981\u6709\u7231\u5c31\u6ca1\u95ee\u9898\u4e86\u5427\uff01",
            "\u5927\u8471\u63d2\u83ca\u82b1\u6cbb\u7597\u611f\u5192~",
            "\u8bf6\uff0c\u6211\u51e0\u5c81\u4e86\uff1f\u5973\u5b69\u5b50\u7684\u5e74\u9f84\u662f\u7981\u6b62\u4e8b\u9879\u3002",
            "\u4e0d\u4f5c\u6b7b\u5c31\u4e0d\u4f1a\u6b7b\uff0c\u4e3a\u4ec0\u4e48\u4e0d\u660e\u767d!",
            "\u4eba\u88ab\u6740\u5c31\u4f1a\u6b7b\uff0c\u7b80\u79f0\u6740\u5fc5\u6b7b\u3002",
            "\u8fd9\u91cc\u662f\u53ea\u6709\u7ec5\u58eb\u77e5\u9053\u7684\u4e16\u754c\u3002",
            "\u524d\u7565\uff0c\u5929\u56fd\u7684\u8282\u64cd\u541b\u3002",
            "\u4e0d\u8981\u505a\u767d\u65e5\u68a6\u4e86\uff0c\u5934\u8111\u7a0d\u5fae\u51b7\u9759\u4e00\u4e0b\u5427",
            "\u5728\u865a\u6784\u7684\u6545\u4e8b\u5f53\u4e2d\u5bfb\u6c42\u771f\u5b9e\u611f\u7684\u4eba\u8111\u888b\u4e00\u5b9a\u6709\u95ee\u9898\uff01",
            "\u8bf8\u541b\uff0c\u6211\u559c\u6b22\u6218\u4e89\uff01",
            "\u6b7b\u5b85\u4e5f\u8981\u8c08\u604b\u7231\uff01",
            "\u6559\u7ec3\uff0c\u6211\u60f3\u6253\u7bee\u7403\uff01",
            "\u6211\u8bf4\uff0c\u90a3\u8fb9\u7684\u4eba\u5168\u90fd\u662f\u7ec5\u58eb\u5417\uff1f",
            "\u8bf6\uff0c\u95ee\u6211\u4e3a\u4ec0\u4e48\u4f1a\u8fd9\u4e9b\uff1f\u8fd9\u662f\u6211\u7238\u7238\u5728\u590f\u5a01\u5937\u6559\u6211\u7684\uff01",
            "\u91cd\u8981\u7684\u4e8b\u60c5\u8981\u8bf4\u4e09\u904d",
            "\u8b66\u5bdf\u53d4\u53d4\uff0c\u5c31\u662f\u8fd9\u4e2a\u4eba\uff01",
            "\u52c7\u58eb\u559c\u6b22\u5de8\u4e73\u6709\u4ec0\u4e48\u9519\uff0c\u4e0d\u5982\u8bf4\u6b63\u56e0\u4e3a\u662f\u52c7\u58eb\u624d\u559c\u6b22\u5de8\u4e73\u3002",
            "\u7537\u4eba\u53d8\u6001\u6709\u4ec0\u4e48\u9519\uff01",
            "\u5192\u9669\u5bb6\u7ffb\u62bd\u5c49\u6709\u4ec0\u4e48\u4e0d\u5bf9\uff01",
            "\u554a\uff0c\u754c\u9762\u4e0d\u597d\u770b\uff1f\u8bf7\u4e0d\u8981\u5728\u610f\u8fd9\u4e9b\u7ec6\u8282\u3002",
            "\u5c31\u7b97\u4e0d\u7ed3\u5a5a\u6709\u59b9\u59b9\u4e0d\u5c31\u597d\u4e86\u5417\uff1f",
            "\u6bcf\u6b21\u770b\u5230\u5927BOSS\uff0c\u6709\u4e00\u79cd\u6740\u4e86\u4ed6\u5c31\u80fd\u5347\u7ea7\u7684\u611f\u89c9\uff01\u8bf4\u4e0d\u5b9a\u8fd8\u4f1a\u7206\u597d\u591a\u91d1\u5e01\uff1f",
            "\u5feb\u770b\u4ed6\u753b\u98ce\u548c\u6211\u4eec\u4e0d\u4e00\u6837\uff01",
            "\u8bf7\u53eb\u6211\u8ba1\u5212\u901a\u3002",
            "\u6211\u8981\u6210\u4e3a\u65b0\u4e16\u754c\u7684\u5361\u5bc6\uff01",
            "\u5077\u5077\u7684\u5403\u6389\u4e86\u522b\u4eba\u7684\u96f6\u98df\uff0c\u563f\u563f\u3002\u4ec0\u4e48\uff1f\u8bf4\u6211\u72af\u7f6a\uff1f\u4e0d\u88ab\u53d1\u73b0\u5c31\u4e0d\u7b97\u72af\u7f6a\u54e6~",
            "\u6211\u2026\u6211\u624d\u4e0d\u662f\u80d6\u3002\u6211\u53ea\u662f\u662f\u8f93\u7ed9\u4e86\u5730\u7403\u7684\u91cd\u529b\u3002",
            "\u8fd9\u867d\u7136\u662f\u6e38\u620f\uff0c\u4f46\u53ef\u4e0d\u662f\u95f9\u7740\u73a9\u7684",
            "Niconiconi\uff5e",
            "\u6211\u7684\u8f66\u91cc\u6709\u7a7a\u8c03\uff0c\u6211\u4eec\u53bb\u90a3\u91cc\u804a\u5427\u3002",
            "\u54fc\uff0c\u73b0\u5728\u7684\u6f2b\u753b\u554a\uff0c\u753b\u4e2a\u8f6f\u59b9\u5b50\u786c\u8bf4\u662f\u7537\u7684\uff01",
            "\u4e00\u5bf9\u767e\u5408\u4e00\u5bf9\u57fa\uff0c\u5269\u4e0b\u4e00\u4e2a\u662f\u82e6\u903c\u3002",
            "\u57fa\uff0c\u672c\u56fd\u60c5\uff01", "\u6027\u522b\u4e0d\u540c\u600e\u4e48\u8c08\u604b\u7231\uff01",
            "\u5927\u89d2\u866b\u5f88\u840c\u7684\uff0c\u4f60\u4eec\u4e0d\u8981\u9ed1\u5979\u3002",
            "\u603b\u6709\u4e00\u5929\u4f60\u4eec\u4f1a\u770b\u7740\u6211\u753b\u7684\u4e1c\u897f\u64b8\uff01",
            "\u6253\u571f\u8c6a\uff0c\u5206\u624b\u529e\uff01",
            "\u80f8\u4e0d\u5e73\u4f55\u4ee5\u5e73\u5929\u4e0b\uff0c\u4e73\u4e0d\u5de8\u4f55\u4ee5\u805a\u4eba\u5fc3\uff01",
            "\u795d\u5929\u4e0b\u6709\u60c5\u4eba\u7ec8\u6210\u5144\u59b9",
            "\u5c0f\u9e1f\u6e38\u5bb6\u8981\u5c0f\u5fc3\u4e00\u4e2a\u53ebX\u592a\u7684\u7537\u4eba\uff01",
            "\u751f\u4e0d\u5982\u52a0\u901f\u732a,\u6b7b\u4e0d\u5982\u526a\u5200\u72d7\uff01",
            "\u9053\u6b49\u65f6\u9732\u51fa\u80f8\u90e8\u662f\u5e38\u8bc6\uff01",
            "\u592a\u592a\u6211\u559c\u6b22\u4f60\u554a\uff01",
            "\u6211\u5e73\u80f8\u6211\u9a84\u50b2\uff0c\u6211\u4e3a\u56fd\u5bb6\u7701\u5e03\u6599\uff01",
            "\u6211\u4eec\u7684\u540c\u5fd7\u904d\u5e03\u4e94\u6e56\u56db\u6d77\uff0c\u751a\u81f3\u6253\u5165\u4e86\u67d0\u4e9b\u7ec4\u7ec7\u7684\u5185\u90e8\uff01",
            "\u7384\u4e0d\u6551\u975e\uff0c\u6c2a\u4e0d\u6539\u547d", "\u6ef4\uff0c\u5b66\u751f\u5361\uff01",
            "\u8001\u53f8\u673a\uff0c\u5feb\u5f00\u8f66\u5e26\u5e26\u6211~",
            "\u70b9\u51fb\u5c4f\u5e55\u4e2d\u592e\u4f1a\u663e\u793a\u83dc\u5355\u680f\u54e6~", "El psy congroo",
            "\u6709\u6ca1\u6709wifi\uff01\u6709\u6ca1\u6709wifi\uff01\u6709\u800c\u4e14\u8010\u7528\u4e94\u6bdb\u7684",
            "\u4eba\u7c7b\u4e3a\u4ec0\u4e48\u8981\u4e92\u76f8\u4f24\u5bb3\uff01"};

    /**
     * Passes preventCancel false, so setCanceledOnTouchOutside is never called, and leaves
     * isfromdown at false.
     */
    public LoadingAnimDialog(Context context) {
        super(context, R.style.Dialog);
        init(context, false);
    }

    /**
     * The context must be an Activity or the cast below throws ClassCastException; preventCancel
     * true stops touches outside the window from cancelling the dialog.
     */
    public LoadingAnimDialog(Context context, boolean preventCancel,
                             boolean isfromdown) {
        super(context, R.style.Dialog);
        this.isfromdown = isfromdown;
        this.mParentActivity = (Activity) context;
        init(context, preventCancel);
    }

    /**
     * 初始化布局与动画
     */
    private void init(Context context, boolean preventCancel) {
        this.mContext = context;
        // Resolved once here and reused for every network check the handler makes.
        appContext = AppUtils.getAppContext(mContext);

        View view = LayoutInflater.from(context).inflate(
                R.layout.loadingdialog_anim_circle, null);
        // The content view must be set before the dialog-level findViewById calls below, which
        // search this inflated tree.
        setContentView(view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // Both window dimensions are set to MATCH_PARENT so the dialog covers the whole screen,
        // not just its content size.
        lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        if (preventCancel) {
            setCanceledOnTouchOutside(false);
        }

        loading_layout = view.findViewById(R.id.loading_layout);
        // The background is set from the resource and read back, so that resource must be an
        // animation list or the AnimationDrawable cast fails.
        loading_layout.setBackgroundResource(R.drawable.anim_login_loading);
        loadingAnimation = (AnimationDrawable) loading_layout.getBackground();
        // Started at construction, not in show(), so the animation runs from creation until
        // dismiss() stops it.
        loadingAnimation.start();

        back_layout = (RelativeLayout) findViewById(R.id.back_layout);
        back_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Throws NullPointerException if setMyCallBacklistener was not called before the
                // tap.
                myCallBacklistener.finish();

            }
        });
        dialog_txt = (TextView) findViewById(R.id.dialog_txt);
    }

    private TextView dialog_txt;
    private MyCallBacklistener myCallBacklistener;

    @Override
    public void show() {
        // Resets the bar so a reused dialog starts again from zero; case 4 relies on it ending at
        // exactly 100.
        progressBar.setProgress(0);
        // Message 1 begins the self-rescheduling progress steps, and message 3 sets the caption
        // once.
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessage(3);
    }

    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so the dialog
     * must be created on a thread that has one, which in practice is the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Each pass adds 14 and reposts after 30 ms: 0, 14, 28, 42, 56, 70, 84, which
                    // is six steps or about 180 ms. With no network and isfromdown false, nothing
                    // is posted and the bar stays at 0.
                    if (appContext.isNetworkConnected() || isfromdown()) {
                        if (progressBar.getProgress() < 84) {
                            progressBar.incrementProgressBy(14);
                            handler.sendEmptyMessageDelayed(1, 30);
                        } else {
                            // Clears any pending step messages so the bar holds at 84 until
                            // message 2 arrives.
                            handler.removeMessages(1);
                        }
                    }
                    break;
                case 2:
                    // From the resting value of 84 this gives 84 + 16 = 100, the value case 4
                    // tests for.
                    progressBar.incrementProgressBy(16);
                    handler.sendEmptyMessage(4);
                    break;
                case 4:
                    // Exact equality: if case 1 never ran, message 2 leaves the bar at 16, so this
                    // test fails and the dialog stays open.
                    if (progressBar.getProgress() == 100) {
                        // The cast in the three-argument constructor sets mParentActivity; the
                        // one-argument constructor leaves it null. A dialog built that way is
                        // dismissed here without the finishing check.
                        if (mParentActivity == null
                                || !mParentActivity.isFinishing()) {
                            dismiss();
                        }
                    }
                    break;
                case 3:
                    // Math.random() is in [0, 1), so the value scaled by 76 truncates to an index
                    // from 0 to 75.
                    int i = (int) (0 + Math.random() * (76));
                    // The fixed notice is chosen only when there is no connection and the dialog
                    // is not from a download; otherwise a random entry from txts is shown.
                    if (!appContext.isNetworkConnected() && !isfromdown()) {
                        dialog_txt.setText(" 网络连接失败，请检查网络设置");
                    } else {
                        dialog_txt.setText(txts[i]);
                    }
                    break;

                default:
                    break;
            }
        }

    };

    public void disdialog() {

        // Posts the final step after a one-second delay. If case 1 is still stepping when it
        // fires, the bar can pass 84 before 16 is added.
        handler.sendEmptyMessageDelayed(2, 1000);

    }

    @Override
    public void dismiss() {
        // Stops the frame animation before the window is removed, so it does not keep cycling
        // after the dialog closes.
        loadingAnimation.stop();
        super.dismiss();
    }

    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                return true;
            }
            return false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, not just back, is handed to the callback, and returning true stops the
        // dialog's default key handling, including cancel on back.
        myCallBacklistener.finish();
        return true;
    }

    public void setMyCallBacklistener(MyCallBacklistener myCallBacklistener) {
        this.myCallBacklistener = myCallBacklistener;
    }

    /**
     * Implemented by the owner to react when the user tries to leave the loading screen by tapping
     * the back layout or pressing a key.
     */
    public interface MyCallBacklistener {
        void finish();
    }
}
