/*
 * Builds a tip PopupWindow whose content is an image from resId and runs it on timers through a
 * Handler. Message 0, posted 2000 ms after construction, hands the popup to TipsCallback.onShown;
 * message 1, posted 3000 ms after dismissLater, hides the MainActivity window view, clears its
 * showConcernHint flag, calls onTimeout and dismisses the popup. The context must be a
 * MainActivity, since message 1 casts it.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.MainActivity;

public class TipsPopupWindow {

    private PopupWindow popup;
    private Context context;
    private Handler handler = new Handler() {
        @RequiresApi(api = 19)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 显示提示框
                    if (callback != null) callback.onShown(popup);
                    break;
                case 1:// 提示框消失
                    ((MainActivity) context).setWindowViewVisible(false);//关闭窗口显示
                    ((MainActivity) context).showConcernHint = false;
                    if (callback != null) callback.onTimeout();
                    if (popup != null) {
                        popup.dismiss();
                        // Both references are dropped once the popup is dismissed, and only when
                        // popup was not already null.
                        popup = null;
                        handler = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private final TipsCallback callback;
    private final int resId;

    public TipsPopupWindow(final Context context, final TipsCallback callback, final int resId) {
        this.context = context;
        this.popup = new PopupWindow(context);
        this.resId = resId;
        setupPopup();
        // callback is assigned after setupPopup has posted message 0; this works because that
        // message runs only after the 2000 ms delay, by which time the constructor has finished.
        this.callback = callback;
    }

    private void setupPopup() {
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes ACTION_OUTSIDE and ACTION_DOWN, so those touches never reach the popup's
                // window.
                return event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_DOWN;
            }
        });
        ImageView img = new ImageView(this.context);
        img.setImageResource(this.resId);
        this.popup.setAnimationStyle(R.style.TipsPoPuWindow_anim_style);
        this.popup.setFocusable(true);
        this.popup.setTouchable(true);
        this.popup.setOutsideTouchable(true);
        this.popup.setBackgroundDrawable(new BitmapDrawable());
        this.popup.update();
        this.popup.setContentView(img);
        // Posting here, during construction, starts the 2000 ms show timer before the caller can
        // do anything else.
        this.handler.sendEmptyMessageDelayed(0, 2000);
    }

    public void dismissLater(int x, int y) {
        // The 3000 ms count starts at this call, not at the moment the popup appeared.
        this.handler.sendEmptyMessageDelayed(1, 3000);
    }

    public static interface TipsCallback {
        public void onShown(PopupWindow popup);

        public void onTimeout();
    }
}
