/*
 * Turns two-finger MotionEvents into rotation steps. On each move it takes the slope of the line
 * through pointers 0 and 1, converts it and the previous slope to angles, and passes the
 * difference in degrees, with the midpoint of the two fingers, to the listener. Whenever a pointer
 * goes down or up, the baseline slope is taken again so the next step starts from the current
 * finger positions.
 */
package cn.qualelor.cartoon.gesture;

import android.view.MotionEvent;

/**
 * Description:双手指旋转,判断时针方向
 */
public class RotationDetector {

    //手指最大旋转角度大于此值则不响应
    private static final int MAX_ANGLE = 120;

    private RotationListener listener;

    //first touch
    private float x0;
    private float y0;

    //second touch
    private float x1;
    private float y1;

    //latest slope
    private float slope;

    //previous slope
    private float prevSlope;


    public RotationDetector(RotationListener listener) {
        this.listener = listener;
    }

    /**
     * 获取旋转轴心位置,顺时针或逆时针输出角度偏移量
     */
    public void onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:

                // With exactly two pointers, including the moment a third lifts and leaves two,
                // the baseline is taken from indices 0 and 1.
                if (event.getPointerCount() == 2) {
                    prevSlope = computeSlope(event);

                } else if (event.getPointerCount() > 2) {
                    // With more fingers, indices 0 and 1 may now refer to other fingers, so the
                    // baseline is taken from the fingers that hold those indices after this event.
                    int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                            ? event.getActionIndex() : -1;
                    prevSlope = computeSlope(event, skip);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    slope = computeSlope(event);
                    // atan gives an angle within (-90, 90) degrees. Example: a line turning past
                    // vertical goes from 85 to -85, so result is -170; that exceeds MAX_ANGLE and
                    // the step is not reported.
                    double angle = Math.atan(this.slope);
                    double prevAngle = Math.atan(this.prevSlope);

                    double result = Math.toDegrees(angle) - Math.toDegrees(prevAngle);

                    //顺时针旋转为正
                    if (Math.abs(result) <= MAX_ANGLE)
                        listener.onRotate((float) result,  ( x1 + x0) / 2, ( y1 + y0) / 2);
                    // Updated even when the step was dropped, so the next step is measured from
                    // where the fingers are now.
                    prevSlope = slope;
                }

                break;

            default:
                break;
        }

    }


    private float computeSlope(MotionEvent event) {
        this.x0 = event.getX(0);
        this.y0 = event.getY(0);
        this.x1 = event.getX(1);
        this.y1 = event.getY(1);
        // Also stores the coordinates used for the pivot midpoint. Equal x values give an infinite
        // float slope, which atan maps to 90 degrees.
        return (this.y1 - this.y0) / (this.x1 - this.x0);
    }

    /**
     * Like computeSlope(event), but leaves out the pointer at index skip (-1 leaves out none).
     */
    private float computeSlope(MotionEvent event, int skip) {
        // Index choice: skip 0 uses pointers 1 and 2, skip 1 uses 0 and 2, and -1 or any index of
        // 2 or more uses 0 and 1.
        int first = skip == 0 ? 1 : 0;
        int second = (skip == 0 || skip == 1) ? 2 : 1;
        this.x0 = event.getX(first);
        this.y0 = event.getY(first);
        this.x1 = event.getX(second);
        this.y1 = event.getY(second);
        return (this.y1 - this.y0) / (this.x1 - this.x0);
    }


}
