package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * ScrollImage 的图片画廊：一次滑动只翻一张；手指按住时暂停父控件的自动轮播，松开后恢复
 */
@SuppressWarnings("deprecation")
public class GuideGallery extends Gallery {

	private ScrollImage parentScrollImage;
	private boolean paused;

	public GuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParentScrollImage(ScrollImage parent) {
		this.parentScrollImage = parent;
	}

	/**
	 * 手指按在画廊上时为 true，此时自动轮播的翻页被跳过
	 */
	public boolean IsGalleryPaused() {
		return paused;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 按滑动方向只翻一张
		int keyCode = e2.getX() > e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, null);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			paused = true;
			if (parentScrollImage != null) {
				parentScrollImage.pause();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			paused = false;
			if (parentScrollImage != null) {
				parentScrollImage.resume();
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
}
