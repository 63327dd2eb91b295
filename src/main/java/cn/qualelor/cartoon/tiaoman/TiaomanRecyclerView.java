/*
 * Wraps RecyclerView with one flag, noScroll, that both touch hooks check before they delegate.
 * While the flag is on, the short-circuit means the superclass never sees the event, so the list
 * neither claims a gesture nor scrolls.
 */
package cn.qualelor.cartoon.tiaoman;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 条漫阅读列表: 章节锁定时可禁止手势滚动(只留预览页), 点击仍传给页面
 */
public class TiaomanRecyclerView extends RecyclerView {

    /**
     * False by default, so the view scrolls like a plain RecyclerView until setNoScroll(true) is
     * called.
     */
    private boolean noScroll;

    public TiaomanRecyclerView(Context context) {
        super(context);
    }

    public TiaomanRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return !noScroll && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return !noScroll && super.onTouchEvent(e);
    }
}
