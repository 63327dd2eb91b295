// Stand-in for RongCloud IMKit's AsyncImageView (io.rong.imkit.widget), an IM UI library that no
// registry serves: an ImageView for avatars.
package io.rong.imkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AsyncImageView extends ImageView {

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
