/*
 * Runs a chained card animation in which a moving card view is placed over the picked card,
 * pulsed, slid horizontally, shrunk, flown toward a target image's row, then replaced by a plain
 * ImageView that slides while the container fades out. Each step starts the next from its
 * onAnimationEnd, so the order is swapAndFly, scaleUp, slideHorizontally, scaleDown, flyToTarget,
 * slideIn, with fadeOut running alongside. The primary flag set by swapAndFly is shared state that
 * later callbacks read to pick background drawables. Listeners in pendingListeners get onFinish(1)
 * when the container's fade ends. exitWithDialog separately slides the target image out, shows a
 * dialog and slides the image back once a choice is made.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.callback.SexChooseCallback;
import cn.qualelor.cartoon.dialog.GenderHeadDialog;
import cn.qualelor.cartoon.listener.FlyListener;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：卡片上升动画
 */
public class CardFlyAnimator {

    /**
     * Called directly at the end of the flight only when context is null; the constructor also
     * puts it in pendingListeners.
     */
    private FlyListener listener = null;
    private RelativeLayout container = null;
    /**
     * When null, flyToTarget builds no replacement image and notifies listener at once instead of
     * fading the container.
     */
    private Context context = null;
    /**
     * Set on each swapAndFly and read by later callbacks to choose between rect_gray_14 and
     * rect_gray_13.
     */
    private boolean primary = true;
    /**
     * Cleared right after being notified in fadeOut, so each entry gets onFinish from here at most
     * once.
     */
    private List<FlyListener> pendingListeners = new ArrayList<>();
    /**
     * Target whose on-screen top is where flyToTarget sends the card; exitWithDialog also slides
     * it.
     */
    private ImageView imageView = null;
    /**
     * Built on the first exitWithDialog and reused, so its distance is the imageView width
     * measured on that first call.
     */
    private TranslateAnimation slideAnimation;

    public CardFlyAnimator(Context context,
                           FlyListener listener,
                           ImageView imageView,
                           RelativeLayout container) {

        this.listener = listener;
        this.container = container;
        this.context = context;
        this.imageView = imageView;
        // Seeded here so the container fade at the end of the chain notifies the constructor's
        // listener.
        this.pendingListeners.add(listener);
    }

    /**
     * 动画开始
     * @param primary 是否第一项
     * @param view 被改变位置的view
     * @param first 第一个view
     * @param second 第二个view
     * @param destWidth 目标宽度
     */
    public void swapAndFly(boolean primary, final View view, View first, View second,
                           final int destWidth){

        this.primary = primary;
        // The moving view starts exactly over whichever card primary selects.
        int[] location = new int[2];
        if (primary) {
            first.getLocationOnScreen(location); // 获取view当前位置
        }else{
            second.getLocationOnScreen(location);
        }
        int originalX = location[0], originalY = location[1];
        placeAt(view, originalX, originalY);
        view.setVisibility(View.VISIBLE);
//        第一步，重新布局，方便下一步
        if (primary) {
            // Hiding the original leaves only the moving copy visible at the same spot.
            first.setVisibility(View.INVISIBLE);
        }
        else{
            second.setVisibility(View.INVISIBLE);
        }
//        第二步，等比例放大
        scaleUp(view, destWidth);

        //        透明
        fadeOut(primary ? second : first, 300, 1);

    }

    /**
     * 重新布局(修改 view 上下左右边距)
     * @param view 要改变位置的view
     * @param x 要设置的新横坐标
     * @param y 要设置的新纵坐标
     */
    public void placeAt(View view,
                        int x,
                        int y){
        // If container is null, parentLocation stays {0,0} and x, y are used as raw screen
        // coordinates.
        int[] parentLocation = new int[2];
        if (container != null) {
            container.getLocationOnScreen(parentLocation);
        }
        // Example: container at screen (0,200) and card at (40,500) give left margin 40 and top
        // margin 300.
        x -= parentLocation[0];
        y -= parentLocation[1];
        // Copying the current params keeps the view's width and height; with width 200 and x 40
        // the right margin becomes 40 + 200 + 50 = 290.
        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
        marginParams.setMargins(x, y, x + marginParams.width + 50, y + marginParams.height + 50); //增加 50 px 间距处理
        // Screen coordinates become margins relative to the container, the parent RelativeLayout.
        // The new params come from margins alone, so they carry no positioning rules.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(marginParams);
        view.setLayoutParams(params);
    }

    /**
     * 等比例放大
     * @param view 要放大的动画view
     * @param destWidth 目标宽度
     */
    public void scaleUp(final View view,
                        final int destWidth){
        // Pivot at the centre, so the card grows evenly around its middle.
        ScaleAnimation scaleAnimation =
                new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); // 从 1：1 放大到 1.5：1.5
        scaleAnimation.setDuration(300);
        // One reversed repeat plays 300 ms up to 1.5x and 300 ms back to 1x, 600 ms in all, ending
        // at normal size.
        scaleAnimation.setRepeatCount(1);
        scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
        scaleAnimation.setFillAfter(true);
        // The listener is attached just after starting; callbacks come on later frames, so
        // onAnimationEnd still arrives.
        view.startAnimation(scaleAnimation);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Only after the pulse finishes does the horizontal slide start.
            @Override
            public void onAnimationEnd(Animation animation) {
//                水平移动
                slideHorizontally(view, destWidth);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 等比例缩小
     * @param view 要缩小的动画view
     */
    public void scaleDown(final View view){
        // Halves the card around its centre over 300 ms.
        ScaleAnimation scaleAnimation =
                new ScaleAnimation(1, 0.5f, 1, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); // 从 1：1 缩小到 0.5：0.5
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillAfter(true);
        view.startAnimation(scaleAnimation);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Setting the view's own scale keeps it at half size once flyToTarget's
                // translation replaces this animation and its fill.
                view.setScaleX(0.5f);
                view.setScaleY(0.5f);
                flyToTarget(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 水平移动
     * @param view 要移动的动画view
     * @param destWidth 目标宽度
     */
    public void slideHorizontally(final View view,
                                  final int destWidth){
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int orgSuccessX = location[0];

        // Moves the card's centre to destWidth/2 using integer division; example: destWidth 1080,
        // left 100, width 300 gives 540 - (100 + 150) = 290.
        final float distance = (destWidth/2 - (orgSuccessX + view.getWidth()/2));
        TranslateAnimation translateAnimation =
                new TranslateAnimation(0, distance, 0, 0); // 平滑移动到 distance 距离
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(700);
        view.startAnimation(translateAnimation);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing first drops the held offset, so the layout move below doesn't shift the
                // card twice.
                view.clearAnimation();
                int l = view.getLeft() + (int) distance;
                int r = l + view.getWidth();
                int t = view.getTop();
                int b = t + view.getHeight();
                // layout moves it at once; placeAt then stores the new screen position as margins
                // so the next layout pass keeps it there.
                view.layout(l, t, r, b);

//                切换后的位置
                int[] finalLocation = new int[2];
                view.getLocationOnScreen(finalLocation);
                int finalX = finalLocation[0], finalY = finalLocation[1];
                placeAt(view, finalX, finalY);
                // The view must be a SimpleDraweeView: its controller is cleared next, leaving
                // just this background drawable showing.
                if (primary) {
                    view.setBackgroundResource(R.drawable.rect_gray_14);

                } else{
                    view.setBackgroundResource(R.drawable.rect_gray_13);
                }
                ((SimpleDraweeView)view).setController(null); // 取消关联
//                缩小
                 scaleDown(view);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * 卡片飞向 imageView 所在位置
     * @param view 要移动的动画view
     */
    public void flyToTarget(final View view){

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int originalSuccessX = location[0], originalSuccesY = location[1];
        // Stays 0 when imageView is null, so the card then flies toward the top of the screen.
        int originalCircleY = 0;

        if (imageView != null) {
            int[] circleLocation = new int[2];
            imageView.getLocationOnScreen(circleLocation);
            originalCircleY = circleLocation[1];
        }

        // Negative, moving the card left; example: X 390, width 300 gives 300/2/2 = 75 and
        // distanceX = -(390 + 75) = -465.
        final float distanceX =  - (originalSuccessX + view.getWidth()/2/2);
        // Brings the card's top to the target image's top.
        final float distanceY = originalCircleY - originalSuccesY;
        TranslateAnimation translateAnimation =
                new TranslateAnimation(0, distanceX, 0, distanceY); // 平滑移动到 distanceX 距离
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(600);
        view.startAnimation(translateAnimation);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // As in slideHorizontally, the held offset is dropped before the real layout move.
                view.clearAnimation();
                int l = view.getLeft() + (int) distanceX;
                int r = l + view.getWidth();
                int t = view.getTop() + (int) distanceY;
                int b = t + view.getHeight();

                view.layout(l, t, r, b);

                //                切换后的位置
                int[] finalLocation = new int[2];
                view.getLocationOnScreen(finalLocation);
                int finalX = finalLocation[0], finalY = finalLocation[1];

                // Without a context no replacement image can be created, so the container fade and
                // the pendingListeners notice are skipped.
                if (context == null) {
                    if (listener != null) {
                        listener.onFinish(1);
                    }
                 }else
                 {
                    ImageView imageView = new ImageView(context);
                    if (primary) {
                        imageView.setBackgroundResource(R.drawable.rect_gray_14);

                    }else {
                        imageView.setBackgroundResource(R.drawable.rect_gray_13);
                    }

                    // Height comes from the target image, falling back to half the card's height
                    // when there is none or it isn't laid out yet (height 0).
                    int imageHeight = 0;
                    if (CardFlyAnimator.this.imageView != null) {

                        imageHeight = CardFlyAnimator.this.imageView.getHeight();
                    }

                    if (imageHeight == 0) {
                        imageHeight = view.getHeight() / 2;
                    }
                    RelativeLayout.LayoutParams imageLayoutParams =
                            new RelativeLayout.LayoutParams(view.getWidth(), imageHeight);
                    imageView.setLayoutParams(imageLayoutParams);
                    // Placed half a card width left of the card's final screen X, at the same top.
                    placeAt(imageView, finalX - view.getWidth() / 2, finalY);
                    // The card is removed from layout; the plain image takes its place.
                    view.setVisibility(View.GONE);

                    // With no container the image is never shown and slideIn never runs, so no
                    // fade and no pendingListeners notice follow.
                    if (container != null) {
                        container.addView(imageView);
                        // Example: finalX -75 and width 300 give (-75 + 100) * 2 = 50 px of
                        // travel, using integer division for 300/3.
                        slideIn(imageView, (finalX + view.getWidth() / 3) * 2);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 水平平移，开始时让容器渐变消失
     * @param view 要移动的动画view
     * @param destX 平移的目标距离
     */
    public void slideIn(final View view,
                        int destX){
        view.getLocationOnScreen(new int[2]);

        // Slides from -0.5 px to destX px over 400 ms, holding the end position.
        TranslateAnimation slideinAnimation = new TranslateAnimation(-0.5f, destX, 0, 0);
        slideinAnimation.setFillAfter(true);
        slideinAnimation.setDuration(400);
        view.startAnimation(slideinAnimation);

        slideinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The container fade starts with the slide and lasts 1000 ms; element 0 makes its
                // end notify and clear pendingListeners.
                if (container != null) {
                    fadeOut(container, 1000, 0);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 渐变消失
     * @param view 渐变view
     * @param duration 渐变时间
     * @param element 为 0 时结束后通知所有监听并清空
     */
    public void fadeOut(final View view,
                        long duration,
                        final int element){
        // Full opacity to transparent; fillAfter keeps it invisible until it is set GONE.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE also removes the faded view from layout.
                view.setVisibility(View.GONE);
                // Only element 0 notifies; swapAndFly passes 1, so the other card fading out tells
                // nobody.
                if (element == 0) {
                    for (int i = 0; i < pendingListeners.size(); i++) {
                        pendingListeners.get(i).onFinish(1);
                    }
                    pendingListeners.clear();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 收起动画
     * @param sex 性别，1 为男
     * @param dialog 收起后显示的对话框
     */
    public void exitWithDialog(final int sex,
                               final GenderHeadDialog dialog){

        imageView.getLocationOnScreen(new int[2]);

        // Slides imageView left by its own width and holds there until the dialog choice brings it
        // back.
        if (slideAnimation == null) {
            slideAnimation =
                    new TranslateAnimation(0, -imageView.getWidth(), 0, 0);
        }
        slideAnimation.setFillAfter(true);
        slideAnimation.setDuration(400);
        imageView.startAnimation(slideAnimation);

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // With a null dialog nothing else happens and the image stays shifted.
                if (dialog != null) {
                    dialog.show();
                    // On a choice the image becomes clickable and shows the boy picture when sex
                    // is 1, the girl picture for any other value.
                    dialog.setCallback(new SexChooseCallback() {
                        @Override
                        public void onChosen(String param) {
                            if (imageView != null) {
                                imageView.setClickable(true);
                                imageView.setBackgroundResource(sex == 1 ? R.mipmap.zp_boy :
                                                R.mipmap.zp_girl2);
                            }

                            // The reverse of slideAnimation: from one width to the left back to
                            // its original spot.
                            TranslateAnimation slideOutAnimation = new TranslateAnimation(-imageView.getWidth(), 0 , 0,0);
                            slideOutAnimation.setFillAfter(true);
                            slideOutAnimation.setDuration(400);
                            imageView.startAnimation(slideOutAnimation);

                        }
                    });
                    // Called after the callback is set, so a choice made from the head view can
                    // reach it.
                    dialog.showHead(sex);

                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
