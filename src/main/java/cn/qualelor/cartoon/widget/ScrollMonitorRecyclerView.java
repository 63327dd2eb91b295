/*
 * Extends RecyclerView with two opt-in scroll listeners. One shows or hides a back-to-top button;
 * the other reports scroll direction to a ScrollMonitorListener. Each setter adds a new
 * OnScrollListener, so calling one twice adds two. Each listener casts the current layout manager
 * on every callback, so a manager of the matching type must be set.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ScrollMonitorRecyclerView extends RecyclerView {

    /**
     * True after a positive dy hid the button, false after a zero or negative dy showed it.
     */
    private boolean isUpGlide;
    private ImageView goTopBtn;

    public ScrollMonitorRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollMonitorRecyclerView(final Context context, @Nullable final AttributeSet attrs,
                                     final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 回到顶部按钮是否显示的监听接口
     * @param btn 回到顶部按钮
     */
    public void setScrollGirdListener(final ImageView btn) {
        // Needs a GridLayoutManager, or the cast throws. The button is hidden whenever the first
        // visible item is position 0 or its top edge sits exactly at 0. Otherwise it hides on a
        // positive dy and shows on a zero or negative dy.
        goTopBtn = btn;
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                GridLayoutManager lm = (GridLayoutManager) getLayoutManager();
                // Nothing changes while no view is laid out for the first visible position.
                View firstVisiableChildView = lm.findViewByPosition(lm.findFirstVisibleItemPosition());
                if (firstVisiableChildView != null) {

                    if (lm.findViewByPosition(lm.findFirstVisibleItemPosition()).getTop() == 0 || lm.findFirstVisibleItemPosition() == 0) {
                        btn.setVisibility(View.GONE);
                    } else {

                        if (dy > 0) {
                            btn.setVisibility(View.GONE);
                            isUpGlide = true;
                        } else {
                            btn.setVisibility(View.VISIBLE);
                            isUpGlide = false;
                        }
                    }
                }
            }
        });
    }
    /**
     * 设置滑动监听
     */
    public void setScrollListener() {
        // Needs a LinearLayoutManager, and a GridLayoutManager also qualifies. Every callback
        // prints dx and dy to standard output.
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
                System.out.println("dx " + dx + " dy " + dy);
                View firstVisiableChildView = lm.findViewByPosition(lm.findFirstVisibleItemPosition());
                if (firstVisiableChildView != null) {
                    // Steps of 10 px or less in either direction are ignored. For example, dy 15
                    // reports false, dy -12 reports true, and dy 6 reports nothing.
                    if (dy > 10) {
                        if (monitorListener != null) {
                            monitorListener.isScrollTop(false);
                        }

                    } else if (dy < -10) {
                        if (monitorListener != null) {
                            monitorListener.isScrollTop(true);
                        }
                    }
                }
            }

        });
    }

    public void setScrollMonitorListener(ScrollMonitorListener monitorListener) {
        this.monitorListener = monitorListener;
    }

    /**
     * Read at each callback, so it may be set before or after setScrollListener.
     */
    private ScrollMonitorListener monitorListener;

    public interface ScrollMonitorListener {
        void isScrollTop(boolean isShow);
    }
}
