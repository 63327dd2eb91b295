/*
 * Fades a view from fully opaque to transparent over 500 ms, then sets it GONE and reports a
 * position to an optional FlyListener. Each request stores the view in the shared target field and
 * posts message 0 to the Handler with a 250 ms delay. The handler starts the one shared animation
 * on whatever target holds when the message arrives, and onAnimationEnd acts on that same field.
 * Only hideWithPosition checks and clears the ready flag.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import cn.qualelor.cartoon.listener.FlyListener;

public class FadeOutHelper implements Animation.AnimationListener{
	
	private AlphaAnimation fadeAnimation;
	private View target;
	private int position;
	
	private Context context;
	private boolean ready = true;
	
	private FlyListener listener;
	
	public FadeOutHelper(Context context){
		this.context = context;
		if (fadeAnimation == null) {
			// One AlphaAnimation is built per helper and this object is its listener, so every
			// fade, whichever method asked for it, ends in onAnimationEnd.
			fadeAnimation = new AlphaAnimation(1.f, 0.f);
			fadeAnimation.setAnimationListener(this);
			fadeAnimation.setDuration(500);
		}
	}
	
public FadeOutHelper(Context context, FlyListener listener) {
		this.context = context;
		this.listener = listener;
		if (fadeAnimation == null) {
			fadeAnimation = new AlphaAnimation(1.f, 0.f);
			fadeAnimation.setAnimationListener(this);
			fadeAnimation.setDuration(500);
		}
	}
	
	public void hideWithPosition(View target, int position){
		// A call while a fade is pending hides this view at once instead of queuing a second fade.
		// ready stays false, so the pending fade keeps its view and position.
		if(!ready){
			target.setVisibility(View.GONE);
			if (listener != null) {
				listener.onFinish(position);
			}
			return;
		}
		this.target = target;
		this.position = position;
		ready = false;
		handler.sendEmptyMessageDelayed(0, 250);
	}

	public void fadeOut(View target){
		this.target = target;
		handler.sendEmptyMessageDelayed(0, 250);
	}

	/**
	 * The listener set here stays for all later fades; onFinish gets the last position stored by
	 * hideWithPosition, or 0 if none was stored.
	 */
	public void fadeOutAndNotify(View target, FlyListener listener){
		this.listener = listener;
		this.target = target;
		handler.sendEmptyMessageDelayed(0, 250);
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				target.startAnimation(fadeAnimation);
				break;

			default:
				break;
			}
		};
	};
	
	@Override
	public void onAnimationEnd(Animation animation) {
		ready = true;
		animation.cancel();
		target.clearAnimation();
		target.setVisibility(View.GONE);
		if (listener != null) {
			listener.onFinish(position);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

}
