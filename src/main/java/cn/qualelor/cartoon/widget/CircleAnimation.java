/*
 * Starts an endless spin of an ImageView around its own center, one turn per second.
 */
package cn.qualelor.cartoon.widget;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * 图片绕中心不停旋转。
 */
public class CircleAnimation {

	public static void startRotateAnimation(ImageView view) {
		// A pivot of 0.5 of the view's own width and height is its center.
		RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(1000);
		anim.setRepeatCount(Animation.INFINITE);
		// Linear keeps the speed constant, so there is no easing or pause where each turn repeats.
		anim.setInterpolator(new LinearInterpolator());
		view.startAnimation(anim);
	}
}
