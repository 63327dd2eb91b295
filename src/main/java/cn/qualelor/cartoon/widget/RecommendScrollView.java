/*
 * A ScrollView that stretches a 16:9 header ScrollImage when the user drags down while scrolled to
 * the top, and springs it back over 200 ms on release. dispatchTouchEvent records where the press
 * started. onTouchEvent resizes the image during the move and, on release, may start the refresh.
 * The refresh needs the view at the top, a stretch in progress and a drag of more than 200 dp; it
 * then shows and rotates the progress image and calls OnRefreshListener. The image, the progress
 * view and the listener must be set before touches arrive. The screen size comes only from the
 * constructor that takes two ints; the other constructors leave it at 0.
 */
package cn.qualelor.cartoon.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

public class RecommendScrollView extends ScrollView {
    ScrollImage scrollImage; // Zoom的View
    int screen_w;// 屏幕宽度
    int screen_h;// 屏幕高度
    private OnRefreshListener onRefreshListener;

    private float lastDownY ;// 最后按下y轴坐标
    private Context context;
    ImageView iv_circle;
    public RecommendScrollView(Context context) {
        super(context);
    }

    public RecommendScrollView(Context context, int screen_w, int screen_h) {
        super(context);
        this.context = context;
        this.screen_w = screen_w;
        this.screen_h = screen_h;
    }

    public RecommendScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecommendScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollImage(ScrollImage scrollImage) {
        this.scrollImage = scrollImage;
    }
    public void setOnRefreshListener(
            OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }
    public void setProgressView(ImageView iv_circle){
        this.iv_circle = iv_circle;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // The press position is taken here, before any child can consume the event, so the release
        // check in onTouchEvent always has a starting point.
        float y = event.getY();


        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                lastDownY = y;

                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);

    }


    /**
     * Once a stretch begins it stays on until release or cancel, even if the scroll position
     * leaves 0.
     */
    private Boolean mScaling = false;// 是否正在缩放
    private float mFirstPosition = 0;


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewGroup.LayoutParams lp =scrollImage.getLayoutParams();

        float currentY = event.getY();


        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:
                // 如果scrollview是在顶部，则视为拉伸图片
                if (mScaling || getScrollY() == 0) {

                    if (!mScaling) {
                        // The anchor for the stretch is the first move event seen at the top, not
                        // the original press.
                        mFirstPosition = event.getY();
                    }
                    // Example: a 100 px drag gives a distance of 60; with screen_w 1080 the height
                    // becomes (1080 + 60) * 9 / 16 = 641. An upward drag gives a negative
                    // distance, which falls through to normal scrolling without starting a
                    // stretch.
                    int distance = (int) ((event.getY() - mFirstPosition) * 0.6);// 滚动距离乘以一个系数
                    if (distance < 0)
                        break;
                    mScaling = true;
                    // 動態改變 imageView 的寬度和高度
                    lp.width = screen_w;
                    lp.height = (screen_w + distance) * 9 / 16;
                    scrollImage.setLayoutParams(lp);

                    // The move is consumed so the ScrollView does not scroll while the image
                    // stretches.
                    return true;

                }
                break;

            case MotionEvent.ACTION_UP:
                // scrollView正在缩放时，以及滑动到顶部时，“放手”事件会瞬间从move直接跳到up，因此move来不及判断是否需要拉伸，必须在此进行判断
                if(getScrollY() == 0 && (float) (currentY - lastDownY) > dip2px(getContext(),200) && mScaling
                        ){
                    // The progress image is shown only while it is GONE, so repeated releases do
                    // not start overlapping refreshes.
                    if(iv_circle.getVisibility() == View.GONE){
                        iv_circle.setVisibility(View.VISIBLE);
                        startCircleAnimation();
                        loadDataForThreeSecond(iv_circle, System.currentTimeMillis());
                    }

                }
                mScaling = false;
                replyImage();
                break;
            case MotionEvent.ACTION_CANCEL:
                mScaling = false;
                replyImage();
                break;
            default:
                break;
        }


        // Release and cancel still reach ScrollView so its normal touch handling runs.
        return super.onTouchEvent(event);
    }
    private void loadDataForThreeSecond(View pb, long timeMillis) {
        onRefreshListener.onPullDownToRefresh(pb);


    }
    /**
     * 圆点滚动动画
     */

    private void startCircleAnimation(){
        CircleAnimation.startRotateAnimation(iv_circle);
    }
    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel; at density 3, 200 dp gives
     * 600 px.
     */
    private int dip2px(Context context, int value) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (value * scale + 0.5f);
    }
    @SuppressLint("NewApi")
    public void replyImage() {

        final ViewGroup.LayoutParams lp =scrollImage.getLayoutParams();
        final float w = scrollImage.getLayoutParams().width;// 图片当前宽度
        final float h = scrollImage.getLayoutParams().height;// 图片当前高度
        final float newW = screen_w;// 图片原宽度
        // The resting height uses integer arithmetic: 1080 * 9 / 16 = 607.
        final float newH = screen_w*9/16;// 图片原高度

        // 计算动画过程中图片宽度逐渐减少的差值
        ValueAnimator anim = ObjectAnimator.ofFloat(0.0F, 1.0F).setDuration(
                200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 获取当前动画的进度值，0-1之间
                float cVal = (Float) animation.getAnimatedValue();
                // Linear interpolation from the current size to the resting size. Example: h 641
                // and newH 607 give 624 at progress 0.5.
                lp.width = (int) (w - (w - newW) * cVal);
                // 根据当前的宽度按照比例缩放
                lp.height = (int) (h - (h - newH) * cVal);
                scrollImage.setLayoutParams(lp);
            }
        });
        anim.start();
    }
    public interface
            OnRefreshListener {
        public void onPullDownToRefresh(View pb);
    }
}
