/*
 * Tells a listener when scrolling has come to rest after the finger lifts. On ACTION_UP it posts a
 * message 20 ms later, and the handler compares the scroll position saved in lastY with the
 * current one. While they differ it posts again and saves the new position; once they match it
 * calls the listener. lastY is shared between onTouchEvent, which sets it on every touch event,
 * and the polling handler.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * description: NestedScrollView滑动停止监听
 */
public class CustomNestedScrollView extends NestedScrollView {

    private NestedScrollChangeListener mOnScrollChangeListener;
    public CustomNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNestedScrollView(Context context) {
        super(context);
    }

    private int touchEventId = -9983761;
    private int lastY;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, normally the
     * UI thread, so the polls run there.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            View scrollViewMidle = (View)msg.obj;

            if (msg.what==touchEventId){
                // Two polls 20 ms apart, so at least one frame lies between them, with the same
                // scrollY count as stopped. A fling ending at 520 stores 520, the next poll also
                // sees 520, and the listener fires once.
                if(lastY==scrollViewMidle.getScrollY()){
                    if(mOnScrollChangeListener!=null){
                        mOnScrollChangeListener.onScrollChanged();
                    }
                }else{
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scrollViewMidle), 20);
                    lastY = scrollViewMidle.getScrollY();
                }
            }
        }
    };
    public interface NestedScrollChangeListener{
        void onScrollChanged();
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
        //控制器停止后的接口回调在onTuchEvent方法中
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Stored on every event, ACTION_UP included, so without a fling the first poll 20 ms later
        // already matches and the listener fires then.
        lastY = getScrollY();
        switch (action){
            // ACTION_CANCEL does not start polling, so a cancelled gesture never reports a stop.
            case MotionEvent.ACTION_UP:
                //手指松开后通过Handler轮询滚动位置，判断是否已停止滚动
                handler.sendMessageDelayed(handler.obtainMessage(touchEventId, this), 20);
                break;
            default:
                break;
        }
        // Delegating keeps normal dragging and flinging working.
        return super.onTouchEvent(ev);
    }



    /**
     * 设置滑动停止监听
     * @param mOnScrollChangeListener
     */
     public void setScrollChangeListener(NestedScrollChangeListener mOnScrollChangeListener){
        // With no listener the polling still runs but reports nothing.
        this.mOnScrollChangeListener = mOnScrollChangeListener;
    }

}
