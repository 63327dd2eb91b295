/*
 * Draws a filled circle, optional centered text and a round-capped arc whose sweep is the current
 * progress percent of 360 degrees, starting at the top. Progress stays in 0 to 100 and is driven
 * by a java.util.Timer. start schedules a TimerTask every timeMillis/100 ms that steps progress up
 * for COUNT or down for COUNT_BACK, reports each in-range value to the listener with the id given
 * in setCountdownProgressListener, and posts a redraw. The task runs on the timer's thread while
 * onDraw reads progress on the UI thread. The fill color comes from a ColorStateList resolved
 * against the drawable state.
 */
package cn.qualelor.cartoon.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;

import cn.qualelor.cartoon.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * description:圆形文本进度条
 */
public class CircleTextProgressbar extends View {
    /**
     * 圆环的颜色
     */
    private int circleColor;
    private int progressLineColor = 0xFF0000FF; // 进度条的颜色
    private float progressLineWidth = 8f;// 进度条的宽度
    private Paint mPaint; // 画笔
    /**
     * Reused on every draw and set to the bounds inset by half the stroke width.
     */
    private RectF mArcRect = new RectF();
    /**
     * 100 matches the default COUNT_BACK type, which counts down from full.
     */
    private int progress = 100;  // 当前进度
    private ProgressType mProgressType = ProgressType.COUNT_BACK;// 进度的类型
    /**
     * Total time for 100 steps; the default 3000 ms gives one step every 30 ms.
     */
    private long timeMillis = 3000L; //设置进度的时间
    /**
     * Null until start builds it; stop cancels it and clears it.
     */
    private TimerTask task;
    private Timer timer;

    private OnCountdownProgressListener mCountdownProgressListener;

    //内部文字颜色
    private int inSideTextColor;
    //内部文字
    private String inSideText;
    //内部文字大小
    private float inSideTextSize;
    //是否有内部文字
    private boolean ifHaveText;

    //是否有矩形填充
    private boolean ifHaveFillet;

    private int filletColor;
    private float filletWidth;
    //是否顺时针
    private boolean mIsClockWise;
    /**
     * 圆环的颜色
     */
    private ColorStateList inCircleColors = ColorStateList.valueOf(0);


    public CircleTextProgressbar(Context context) {
        this(context, null);
    }

    public CircleTextProgressbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleTextProgressbar(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleTextProgressbar(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs);
    }

    //初始化
    private void initialize(Context ctx, AttributeSet attrs) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true); //抗锯齿
        mPaint.setDither(true); //防抖动

        TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CircleTextProgressbar);
        if (typedArray.hasValue(R.styleable.CircleTextProgressbar_ctp0InCircleColor)) {
            inCircleColors = typedArray.getColorStateList(R.styleable.CircleTextProgressbar_ctp0InCircleColor);
        } else {
            inCircleColors = ColorStateList.valueOf(0);
        }
        // Resolved once here, and again in drawableStateChanged whenever the view's state changes.
        circleColor = inCircleColors.getColorForState(getDrawableState(), 0);
        progressLineColor = typedArray.getColor(R.styleable.CircleTextProgressbar_ctp1ProgressLineColor, 0xFF0000FF);
        progressLineWidth = typedArray.getDimension(R.styleable.CircleTextProgressbar_ctp2ProgressLineWidth, 8f);

        //放置内部文字
        if (typedArray.hasValue(R.styleable.CircleTextProgressbar_ctp6HaveText)) {
            // An absent attribute leaves ifHaveText false.
            ifHaveText = typedArray.getBoolean(R.styleable.CircleTextProgressbar_ctp6HaveText, false);
        }
        // Text attributes are read only when ctp6HaveText is true. Otherwise inSideText stays null and
        // onDraw skips the text.
        if (ifHaveText) {
            if (typedArray.hasValue(R.styleable.CircleTextProgressbar_ctp3Text)) {
                inSideText = typedArray.getString(R.styleable.CircleTextProgressbar_ctp3Text);
            }
            if (typedArray.hasValue(R.styleable.CircleTextProgressbar_ctp4TextColor)) {
                inSideTextColor = typedArray.getColor(R.styleable.CircleTextProgressbar_ctp4TextColor, 0xFF0000FF);
            }
            if (typedArray.hasValue(R.styleable.CircleTextProgressbar_ctp5TextSize)) {
                // The fallback applies only when the attribute is missing, which hasValue has
                // ruled out, so inSideTextSize is either the XML dimension in pixels or its field
                // default of 0.
                inSideTextSize = typedArray.getDimension(R.styleable.CircleTextProgressbar_ctp5TextSize, 2.1312966E09F);
            }
        }

        //放置矩形填充
        if (typedArray.hasValue(R.styleable.CircleTextProgressbar_ctp7HaveFillet)) {
            ifHaveFillet = typedArray.getBoolean(R.styleable.CircleTextProgressbar_ctp7HaveFillet, false);
        }
        if (ifHaveFillet) {
            if (typedArray.hasValue(R.styleable.CircleTextProgressbar_ctp9FilletColor)) {
                filletColor = typedArray.getColor(R.styleable.CircleTextProgressbar_ctp9FilletColor, 0xFF000000);
            }
            if (typedArray.hasValue(R.styleable.CircleTextProgressbar_ctp8FilletWidth)) {
                // As with the text size, the hasValue check means filletWidth is either the XML
                // dimension or 0, never the fallback.
                filletWidth = typedArray.getDimension(R.styleable.CircleTextProgressbar_ctp8FilletWidth, 2.131297E09F);
            }
        }

        // Every value is read before this line; the TypedArray must not be touched after recycle.
        typedArray.recycle();
        // One Timer per view; its single background thread runs every scheduled task.
        timer = new Timer();
    }

    //--------------------------start获取和设置属性------------------------------------------------
    public void setInCircleColor(@ColorInt int inCircleColor) {
        // circleColor is not updated here, but onDraw resolves the color from inCircleColors
        // directly, so the redraw shows the new color.
        this.inCircleColors = ColorStateList.valueOf(inCircleColor);
        invalidate();
    }

    private void validateCircleColor() {
        int newColor = this.inCircleColors.getColorForState(getDrawableState(), 0);
        // Redraws only when the new state resolves to a different color.
        if (this.circleColor != newColor) {
            this.circleColor = newColor;
            invalidate();
        }
    }


    public void setProgressColor(@ColorInt int progressColor) {
        this.progressLineColor = progressColor;
        invalidate();
    }

    public void setProgressLineWidth(int progressLineWidth) {
        this.progressLineWidth = progressLineWidth;
        invalidate();
    }

    /**
     * Clamped: 150 becomes 100 and -5 becomes 0. postInvalidate lets this be called from a non-UI
     * thread such as the timer's.
     */
    public void setProgress(int progress) {
        this.progress = validateProgress(progress);
        postInvalidate();
    }


    private int validateProgress(int progress) {
        if (progress > 100)
            progress = 100;
        else if (progress < 0)
            progress = 0;
        return progress;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * The step period is computed in start, so a new duration affects only the next start.
     */
    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
        invalidate();
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    /**
     * Progress jumps to the type's start value. A running task keeps going and reads mProgressType
     * on each tick, so it changes direction at once.
     */
    public void setProgressType(ProgressType mProgressType) {
        this.mProgressType = mProgressType;
        this.resetProgress();
        invalidate();
    }


    private void resetProgress() {
        switch (mProgressType) {
            case COUNT:
                this.progress = 0;
                break;
            case COUNT_BACK:
                this.progress = 100;
                break;
            default:
                break;
        }
    }
    public ProgressType getProgressType() {
        return mProgressType;
    }

    /**
     * 进度的类型
     */
    public enum ProgressType {
        COUNT, // 正计时
        COUNT_BACK // 倒计时
    }

    //--------------------------start新加方法-----------------------------------

    //设置进度监听
    public void setCountdownProgressListener(int what, OnCountdownProgressListener mCountdownProgressListener) {
        // what is echoed back in onProgress so one listener can tell several bars apart.
        this.listenerWhat = what;
        this.mCountdownProgressListener = mCountdownProgressListener;
    }


    /**
     * 开始计时
     */
    public void start() {
        // Cancelling first keeps repeated calls from stacking schedules, and because stop clears
        // task, a fresh TimerTask is built below. Progress is not reset, so counting resumes from
        // its current value; reStart resets it first.
        stop();
        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    switch (mProgressType) {
                        case COUNT:
                            progress++;
                            break;
                        case COUNT_BACK:
                            progress--;
                            break;
                        default:
                            break;
                    }

                    // Trace for COUNT_BACK from 100: the ticks give 99 down to 0, each reported
                    // and redrawn. The next tick makes -1, so the task cancels itself and clamps
                    // back to 0 without a callback or redraw.
                    if (progress < 0 || progress > 100) {
                        cancel();
                        progress = validateProgress(progress);
                    } else {
                        if (mCountdownProgressListener != null) {
                            mCountdownProgressListener.onProgress(listenerWhat, progress);
                        }
                        postInvalidate();
                    }
                }
            };
        }
        // Integer division: 3000 gives 30 ms, and anything under 100 gives 0, for which
        // Timer.schedule throws IllegalArgumentException because the period must be positive.
        long between = timeMillis / 100;
        // After cancelTimer the timer is null, so a task is built but never scheduled.
        if (timer != null) {
            timer.schedule(task, 0L, between);
        }
    }

    public void reStart() {
        resetProgress();
        start();
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            // 已取消的TimerTask不能再次调度，下次start时重新创建
            task = null;
        }
    }

    /**
     * A cancelled Timer cannot schedule again and only initialize creates one, so after this call
     * start and reStart no longer animate.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Description:圆形进度条内部监听，用来判断时间是否到
     */
    public interface OnCountdownProgressListener {
        // 倒计时进度改变
        void onProgress(int what, int progress);

    }

    private int listenerWhat = 0;  //监听的标识，回调时传回
    private long startime = 0L;
    final Rect bounds = new Rect();

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onDraw(Canvas canvas) {
        // getDrawingRect includes the scroll offset, so the drawing follows the view's own
        // coordinates.
        this.getDrawingRect(bounds);
        int measureWith = bounds.width();
        // The halving below is integer division: a 201x120 view gives radius 60, and a 101x300
        // view gives 50.
        int measureHeight = bounds.height();
        //取宽高中的最小值作为绘制的圆环的宽
        float radius = measureHeight > measureWith ? measureWith / 2 : measureHeight / 2;
        // 绘制底部圆环
        int newColor = inCircleColors.getColorForState(this.getDrawableState(), 0);
        // The fill uses the color resolved now rather than the cached circleColor.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(newColor);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, mPaint);

        //绘制内部文字
        if (ifHaveText) {
            mPaint.setAntiAlias(true);
            mPaint.setColor(inSideTextColor);
            mPaint.setTextSize(inSideTextSize);
            mPaint.setTextAlign(Paint.Align.CENTER);
            final float textWidth = mPaint.measureText(inSideText);
            // Align.CENTER makes x the horizontal center. Because ascent is negative, an ascent of
            // -30 and a descent of 8 put the baseline 11 px below center, which centers the glyphs
            // vertically.
            float textY = bounds.centerY() - (mPaint.descent() + mPaint.ascent()) / 2; //居中算法
            canvas.drawText(inSideText, bounds.centerX(), textY, mPaint);
        }


        // 绘制进度圆弧
        mPaint.setColor(progressLineColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(progressLineWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);

        // A stroke is drawn centered on its path, so a width of 8 is inset by 4 to stay inside the
        // view. The rect spans the full bounds, so in a non-square view the arc is an ellipse
        // while the filled circle uses the smaller side.
        mArcRect.set(bounds.left + progressLineWidth / 2f, bounds.top + progressLineWidth / 2f,
                bounds.right - progressLineWidth / 2f, bounds.bottom - progressLineWidth / 2f);
        // The sweep starts at 270 degrees, the top; a positive sweep runs clockwise and a negative
        // one counter-clockwise. The int math truncates: progress 33 gives 11880/100 = 118
        // degrees. mIsClockWise defaults to false.
        if (mIsClockWise) {
            //这里是算法，通过当前progress算出0-360，例如progress是等于30，那么就是360*30/100
            canvas.drawArc(mArcRect, 270f, progress * 360 / 100, false, mPaint);
        } else {
            //这里是算法，通过当前progress算出0-360，例如progress是等于30，那么就是360*30/100
            canvas.drawArc(mArcRect, 270f, progress * -360 / 100, false, mPaint);
        }

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);  // 父类实现测量方式
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Keeps circleColor in step with state changes such as pressed.
        validateCircleColor();
    }

    /**
     * No invalidate here; the new direction applies from the next draw.
     */
    public void setRotateType(boolean isClockWise) {
        this.mIsClockWise = isClockWise;
    }
}
