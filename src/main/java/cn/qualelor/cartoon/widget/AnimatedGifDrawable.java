package cn.qualelor.cartoon.widget;

import java.io.InputStream;

import cn.qualelor.cartoon.widget.giftext.GifDrawalbe;

/**
 * 表情动图：从流中读出 gif，按时间播放；每画一帧通知监听者刷新（放在文字里时没有 Drawable 回调）
 */
public class AnimatedGifDrawable extends GifDrawalbe {

	public interface UpdateListener {
		void update();
	}

	private final UpdateListener listener;

	public AnimatedGifDrawable(InputStream in, UpdateListener listener) {
		super(in);
		this.listener = listener;
	}

	/** GifDrawalbe asks for the next frame here; in text nobody holds the callback, so the listener redraws. */
	@Override
	public void invalidateSelf() {
		if (listener != null) {
			listener.update();
		}
	}
}
