/*
 * Wraps one AnimatedGifDrawable in a span so an animated emoticon can sit inside text.
 */
package cn.qualelor.cartoon.widget;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * 把表情动图放进文字里的 span
 */
public class AnimatedImageSpan extends DynamicDrawableSpan {

	private final AnimatedGifDrawable drawable;

	public AnimatedImageSpan(AnimatedGifDrawable drawable) {
		// Bottom alignment puts the image's bottom on the line's bottom instead of on the
		// baseline.
		super(ALIGN_BOTTOM);
		this.drawable = drawable;
	}

	@Override
	public Drawable getDrawable() {
		// Always the same instance, so the gif keeps its frame state between draws.
		return drawable;
	}
}
