/*
 * Briefly shows a boy or girl head image for the chosen sex, then shrinks and fades it out and
 * closes the dialog. showHead starts a hold animation whose end triggers playExitAnimation, and
 * the exit's end calls closeDialog. The back key also calls closeDialog directly. closeDialog acts
 * only while the dialog is showing, so the callback's onChosen with an empty string fires at most
 * once however many paths reach it.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.callback.SexChooseCallback;
import cn.qualelor.cartoon.ui.base.BaseDialog;

/**
 * <p>描述：选中的性别头像</p>
 */
public class GenderHeadDialog extends BaseDialog {

    private ImageView iv;
    private SexChooseCallback callback;
    private ScaleAnimation scaleAnimation;
    private AlphaAnimation alphaAnimation;
    /**
     * The exit animations are created on first use and kept for later calls.
     */
    private AnimationSet animationSet;

    public GenderHeadDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.zp_sex_chessone_dialog);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    public void setCallback(SexChooseCallback callback) {
        this.callback = callback;
    }

    private void initViews() {
        iv = (ImageView) findViewById(R.id.imageview);
    }

    public void showHead(int sex) {
        // A value of 1 selects the boy image; any other value, including 0, selects the girl
        // image.
        if (sex == 1) {
            iv.setBackgroundResource(R.mipmap.zp_head_boy);
        } else {
            iv.setBackgroundResource(R.mipmap.zp_head_girl);
        }
        // Scales from 1 to 1, so the image stays at full size; with one reverse repeat of 500 ms,
        // the hold lasts about 1000 ms before the exit starts.
        ScaleAnimation animation = new ScaleAnimation(1, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setFillAfter(true);
        animation.setDuration(500);
        iv.startAnimation(animation);
        // Only the end event is used, to chain into the exit animation.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                playExitAnimation();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void playExitAnimation() {

        //缩小
        if (scaleAnimation == null) {
            scaleAnimation = new ScaleAnimation(1, 0.2f, 1, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillAfter(true);
        // Each end listener leads to closeDialog, whose isShowing guard means repeated calls
        // notify at most once.
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //关闭当前窗口
                closeDialog();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        //渐变消失
        if (alphaAnimation == null) {
            alphaAnimation = new AlphaAnimation(1, 0);
        }
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //关闭当前窗口
                closeDialog();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (animationSet == null) {
            animationSet = new AnimationSet(false);
        }
        animationSet.setFillAfter(false);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        iv.startAnimation(animationSet);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes through closeDialog and returns false, so the key is reported as not
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeDialog();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void closeDialog() {
        if (isShowing()) {
            dismiss();
            if (callback != null) {
                // Notified with an empty string; no chosen value is passed on.
                callback.onChosen("");
            }
        }
    }

}
