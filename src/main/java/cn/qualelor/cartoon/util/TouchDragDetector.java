/*
 * Records the down position on ACTION_DOWN. On each move it compares the offset from that point
 * with the touch slop to decide whether a drag has begun and which way it goes. The dragging and
 * multi-pointer flags stay set until the next ACTION_DOWN, while the direction is recomputed on
 * every move. On up or cancel, the listener's endDrag is called only if a drag happened.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 跟踪一次触摸手势：是否已拖动、拖动方向、是否多指。
 * 方向：0 未拖动，1 上下，2 向左，3 向右。
 */
public class TouchDragDetector {

    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_VERTICAL = 1;
    public static final int DIRECTION_LEFT = 2;
    public static final int DIRECTION_RIGHT = 3;

    public interface DragListener {
        void endDrag();

        /** 返回大于 0 的值可替换系统的拖动阈值 */
        int getDragSlop(int defaultSlop);
    }

    private final int touchSlop;
    private final boolean horizontal;
    private final DragListener listener;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean multiplePointers;
    private int direction = DIRECTION_NONE;

    /**
     * @param horizontal 为 true 时只在横向位移大于纵向位移时给出左右方向
     */
    public TouchDragDetector(Context context, boolean horizontal, DragListener listener) {
        this.horizontal = horizontal;
        this.listener = listener;
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The listener is asked once, here; zero or a negative value keeps the system slop.
        int custom = listener != null ? listener.getDragSlop(slop) : 0;
        this.touchSlop = custom > 0 ? custom : slop;
    }

    public void onTouchEvent(MotionEvent event) {
        handleTouchEvent(event);
    }

    public void handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                multiplePointers = false;
                direction = DIRECTION_NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiplePointers = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Once past the slop on either axis, the gesture stays a drag even if the finger
                // returns near the start.
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragging = true;
                }
                if (dragging) {
                    // With slop 8, dx -12 and dy 5 give LEFT, and dx 6 and dy 20 give VERTICAL. dx
                    // 10 and dy 15 give RIGHT only when horizontal is false, since then any dx
                    // beyond the slop wins.
                    if (Math.abs(dx) > Math.abs(dy) || !horizontal && Math.abs(dx) > touchSlop) {
                        direction = dx < 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
                    } else {
                        direction = DIRECTION_VERTICAL;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && listener != null) {
                    listener.endDrag();
                }
                break;
            default:
                break;
        }
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean hasMultiplePointers() {
        return multiplePointers;
    }

    public int getDirection() {
        return direction;
    }
}
