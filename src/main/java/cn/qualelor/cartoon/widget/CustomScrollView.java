package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener once a scroll started by lifting the finger has come to rest.
 */
public class CustomScrollView extends ScrollView {

    public interface ScrollChangeListener {
        void onScrollChanged();
    }

    private ScrollChangeListener mOnScrollChangeListener;
    private int touchEventId = -9983761;
    private int lastY;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnScrollChangeListener(ScrollChangeListener listener) {
        this.mOnScrollChangeListener = listener;
    }

    // Polls the scroll position every 10 ms after the finger is lifted and
    // notifies the listener once the scrolling has stopped.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            View view = (View) msg.obj;

            // Only messages posted by this class use this what code. Each pass compares the offset
            // recorded last time with the current one, so the listener fires once two samples
            // taken 20 ms apart, with at least one frame between them, match.
            if (msg.what == touchEventId) {
                if (lastY == view.getScrollY()) {
                    if (mOnScrollChangeListener != null) {
                        mOnScrollChangeListener.onScrollChanged();
                    }
                } else {
                    // Still moving: sample again in 20 ms and remember this offset for the next
                    // comparison.
                    handler.sendMessageDelayed(
                            handler.obtainMessage(touchEventId, view), 20);
                    lastY = view.getScrollY();
                }
            }
        }

    };

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        lastY = getScrollY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                // Polling starts on lift so any fling that follows is waited out; the view travels
                // to the handler in msg.obj.
                handler.sendMessageDelayed(handler.obtainMessage(touchEventId, this), 20);
                break;
        }
        return super.onTouchEvent(ev);
    }

}
