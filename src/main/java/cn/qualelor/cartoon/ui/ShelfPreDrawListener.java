/*
 * Puts the shelf's arrow on a hardware layer just before the first draw, then removes itself.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import cn.qualelor.cartoon.R;

/**
 * 书架第一次绘制前：指示箭头改用硬件层（它随标签切换做动画），随后注销自己。
 */
public class ShelfPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

	private final FragmentNewBookShelf shelf;

	public ShelfPreDrawListener(FragmentNewBookShelf shelf) {
		this.shelf = shelf;
	}

	@Override
	public boolean onPreDraw() {
		View view = shelf.getView();
		view.findViewById(R.id.bookshelf_arrow).setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// Removing itself makes this run once per registration.
		view.getViewTreeObserver().removeOnPreDrawListener(this);
		// Returning true lets the pending frame draw.
		return true;
	}
}
