/*
 * Turns each offset change into EXPANDED, COLLAPSED or IDLE and calls onStateChanged only when the
 * state differs from the last one, so subclasses see transitions rather than every pixel of
 * scroll.
 */
package cn.qualelor.cartoon.widget;

import android.support.design.widget.AppBarLayout;

/**
 * 把 AppBarLayout 的位移变成 展开 / 折叠 / 中间 三种状态，状态改变时回调一次
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED, COLLAPSED, IDLE
    }

    /**
     * Starts as IDLE, so a first offset of 0 reports EXPANDED.
     */
    private State current = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        State state;
        // With a scroll range of 300, offset -300 is COLLAPSED and -120 is IDLE.
        if (verticalOffset == 0) {
            state = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            state = State.COLLAPSED;
        } else {
            state = State.IDLE;
        }
        if (state != current) {
            current = state;
            onStateChanged(appBarLayout, state);
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
}
