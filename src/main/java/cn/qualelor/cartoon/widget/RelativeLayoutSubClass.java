/*
 * A RelativeLayout with no added behaviour; both constructors only pass through to the parent.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 帖子详情的主体布局。
 */
public class RelativeLayoutSubClass extends RelativeLayout {

	public RelativeLayoutSubClass(Context context) {
		super(context);
	}

	public RelativeLayoutSubClass(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
